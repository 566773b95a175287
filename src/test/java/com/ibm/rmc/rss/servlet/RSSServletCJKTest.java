/*
 * Checks that a Chinese word is still found after the container has decoded the query as
 * ISO-8859-1, as QueryEncodingListener asks it to.
 */
package com.ibm.rmc.rss.servlet;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in a JVM of its own (the servlet keeps its searcher in a static field), on an index written with the CJK analyzer.
 */
public class RSSServletCJKTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // This sets search.analyzer to CJKAnalyzer before indexing, so the sample site is written
        // with CJK tokens.
        RSSServletTest.start("CJKAnalyzer");
    }

    @Test
    public void chineseWordDecodedAsLatin1IsFound() throws Exception {
        // The word is encoded as UTF-8 and each byte is read back as one Latin-1 char, so its two
        // characters become six chars, which is what the servlet receives.
        String decodedByContainer = new String("术语".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        assertEquals(List.of("术语表"), RSSServletTest.titles(RSSServletTest.feed("searchString", decodedByContainer)));
    }
}
