// Stand-in: hands on to Lucene's CJK analyzer.
package org.eclipse.epf.web.search.analysis;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public class CJKAnalyzer extends Analyzer {

    private final Analyzer analyzer = new org.apache.lucene.analysis.cjk.CJKAnalyzer();

    public TokenStream tokenStream(String fieldName, Reader reader) {
        return analyzer.tokenStream(fieldName, reader);
    }
}
