/*
 * Drives RSSServlet without a container. start() indexes the sample data with SiteIndexer into a
 * temporary folder and calls init with a ServletConfig and ServletContext made by proxies, keeping
 * the servlet in a static field that every test shares. getAt() builds a proxy request from
 * name-value pairs and a proxy response whose writer collects the body. feed() parses that body
 * with ROME, and titles() sorts the item titles. start() must run before any request, which setUp
 * ensures here and RSSServletCJKTest ensures for its own analyzer.
 */
package com.ibm.rmc.rss.servlet;

import static org.junit.Assert.assertEquals;

import com.sun.syndication.feed.synd.SyndCategory;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SiteIndexer;

public class RSSServletTest {

    /**
     * These are the sorted titles of every hit for "system". They are also the order that
     * order=title must give, since they are alphabetical.
     */
    private static final List<String> SYSTEM = List.of("Analyst", "Architect", "Design the System", "Find Actors", "Vision");

    /**
     * Set by start(). Every request in these tests goes to this one instance, the concurrent ones
     * included.
     */
    private static RSSServlet servlet;

    @BeforeClass
    public static void setUp() throws Exception {
        // The analyzer is named explicitly because the system property set by an earlier start()
        // stays set for the whole JVM.
        start("TextAnalyzer");
    }

    /**
     * Writes the sample site's index with the given analyzer and starts the servlet on it, as the container does.
     */
    static void start(String analyzerName) throws Exception {
        // SiteIndexer reads the analyzer through IndexLoader.getAnalyzerName, which reads this
        // property, so it must be set before indexing.
        System.setProperty("search.analyzer", analyzerName);
        // A fresh folder on every call means an index written with another analyzer is never
        // reused.
        String index = Files.createTempDirectory("index").toString();
        // The data file path is relative, so it is resolved against the working directory the
        // tests run in.
        SiteIndexer.main(new String[] { "stubs/site.txt", index });
        // getRealPath("/index") answers the temporary folder, and any other path gives null.
        ServletContext context = fake(ServletContext.class, Map.of("getRealPath", Map.of("/index", index)));
        servlet = new RSSServlet();
        // The searchIndex init parameter is the web path "/index", which the fake context maps to
        // the real folder. Any other init parameter gives null.
        servlet.init(fake(ServletConfig.class,
                Map.of("getServletContext", context, "getInitParameter", Map.of("searchIndex", "/index"))));
    }

    /**
     * @return An implementation of the type that answers each method by its name, or by its first argument where the answer is a map.
     */
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        // Every interface method goes through this handler, including toString and hashCode. A
        // name with no answer gives null, and for a method returning a primitive the proxy then
        // throws NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            Object answer = answers.get(method.getName());
            // A map answer is looked up by the first argument. For example, getParameter("title")
            // with no "title" pair gives null, as a real request does for a missing parameter.
            return answer instanceof Map ? ((Map<?, ?>) answer).get(args[0]) : answer;
        }));
    }

    /**
     * @return The body the servlet answers to a request with the given parameter names and values.
     */
    static String get(String... parameters) throws Exception {
        return getAt("http://localhost:8080/site/RSSServlet", parameters);
    }

    static String getAt(String requestUrl, String... parameters) throws Exception {
        // Arguments are taken as name, value pairs. A repeated name keeps its last value, and an
        // odd count throws ArrayIndexOutOfBoundsException.
        Map<String, String> values = new HashMap<String, String>();
        for (int i = 0; i < parameters.length; i += 2) {
            values.put(parameters[i], parameters[i + 1]);
        }
        // A PrintWriter built on a Writer adds no buffer, so the body is complete when doGet
        // returns even if the servlet never flushes.
        StringWriter body = new StringWriter();
        // New proxies are made on each call, so concurrent calls share nothing but the servlet.
        // Response methods other than getWriter do nothing.
        servlet.doGet(fake(HttpServletRequest.class, Map.of("getParameter", values, "getRequestURL",
                new StringBuffer(requestUrl))),
                fake(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(body))));
        return body.toString();
    }

    static SyndFeed feed(String... parameters) throws Exception {
        return new SyndFeedInput().build(new StringReader(get(parameters)));
    }

    static List<String> titles(SyndFeed feed) {
        // Titles are sorted so the assertions don't depend on hit order. getEntries returns a raw
        // List, hence the casts.
        return ((List<?>) feed.getEntries()).stream().map(entry -> ((SyndEntry) entry).getTitle()).sorted()
                .collect(Collectors.toList());
    }

    @Test
    public void searchGivesOneItemPerHit() throws Exception {
        SyndFeed feed = feed("searchString", "system");
        assertEquals("rss_2.0", feed.getFeedType());
        assertEquals(SYSTEM, titles(feed));
        SyndEntry findActors = (SyndEntry) feed.getEntries().stream()
                .filter(entry -> ((SyndEntry) entry).getTitle().equals("Find Actors")).findFirst().get();
        assertEquals("http://localhost:8080/site/tasks/find_actors.html", findActors.getLink());
        // The first category carries the element's type.
        assertEquals("task", ((SyndCategory) findActors.getCategories().get(0)).getName());
        assertEquals("Finds who will use the system, in every case where it meets the world.",
                findActors.getDescription().getValue());
    }

    @Test
    public void feedTypeAndChannel() throws Exception {
        SyndFeed feed = feed("searchString", "system");
        assertEquals(List.of("", "http://intranet.example", "", "en-us", ""), List.of(feed.getTitle(), feed.getLink(),
                feed.getDescription(), feed.getLanguage(), feed.getCopyright()));
        // Each of these parameters replaces the channel default asserted just above.
        feed = feed("searchString", "system", "title", "Method", "link", "http://site.example", "desc", "Hits",
                "language", "de", "copyright", "Team");
        assertEquals(List.of("Method", "http://site.example", "Hits", "de", "Team"), List.of(feed.getTitle(),
                feed.getLink(), feed.getDescription(), feed.getLanguage(), feed.getCopyright()));
        // feedType changes only the format; the hits stay the same.
        feed = feed("searchString", "system", "feedType", "atom_1.0");
        assertEquals("atom_1.0", feed.getFeedType());
        assertEquals(SYSTEM, titles(feed));
    }

    @Test
    public void typeFilterWithAndWithoutSearchString() throws Exception {
        assertEquals(List.of("Analyst", "Architect"), titles(feed("searchString", "system", "findElementsOfType", "role")));
        // With no searchString, the type filter alone lists every artifact, unlike an empty search
        // with no filter, which gives nothing.
        assertEquals(List.of("Architecture Notebook", "Vision", "术语表"), titles(feed("findElementsOfType", "artifact")));
    }

    @Test
    public void tagFilterKeepsHitsWithEitherTag() throws Exception {
        // The tags are comma-separated, and a hit needs only one of them.
        assertEquals(List.of("Analyst", "Architect", "Design the System"),
                titles(feed("searchString", "system", "tags", "design,core")));
    }

    @Test
    public void limitPerType() throws Exception {
        // The cap applies per type. The five "system" hits are Analyst and Architect (role),
        // Design the System and Find Actors (task), and Vision (artifact). A cap of 1 gives 1+1+1
        // = 3 items, and a cap of 2 gives 2+2+1 = 5.
        List<?> entries = feed("searchString", "system", "maxResultsPerType", "1").getEntries();
        assertEquals(Set.of("role", "task", "artifact"), entries.stream()
                .map(entry -> ((SyndCategory) ((SyndEntry) entry).getCategories().get(0)).getName()).collect(Collectors.toSet()));
        assertEquals(3, entries.size());
        assertEquals(5, feed("searchString", "system", "maxResultsPerType", "2").getEntries().size());
    }

    @Test
    public void orderByTitle() throws Exception {
        // These titles are compared unsorted, so this checks the servlet's own order.
        List<?> entries = feed("searchString", "system", "order", "title").getEntries();
        assertEquals(SYSTEM, entries.stream().map(entry -> ((SyndEntry) entry).getTitle()).collect(Collectors.toList()));
    }

    @Test
    public void hyphenatedWordsAreSearchedAsPhrases() throws Exception {
        // "use-case" is searched as the phrase "use case". Find Actors' summary has both words
        // only apart ("use the system, in every case"), so only the two-word search finds it.
        assertEquals(List.of("Analyst"), titles(feed("searchString", "use-case")));
        assertEquals(List.of("Analyst", "Find Actors"), titles(feed("searchString", "use case")));
    }

    @Test
    public void queryThatFailsToParseIsNotSearchedWithoutItsFilters() throws Exception {
        // "core(" fails to parse. The answer is empty, where searching "system" without the
        // filters would have given five hits.
        assertEquals(List.of(), titles(feed("searchString", "system", "findElementsOfType", "role", "tags", "core(")));
    }

    @Test
    public void emptySearchAnswersAnEmptyFeed() throws Exception {
        // An empty searchString and an absent one both give an empty feed. The third call shows
        // the servlet still answers normally afterwards.
        assertEquals(List.of(), titles(feed("searchString", "")));
        assertEquals(List.of(), titles(feed()));
        assertEquals(SYSTEM, titles(feed("searchString", "system")));
    }

    @Test
    public void concurrentRequestsKeepTheirOwnHitsAndLinks() throws Exception {
        // The two requests differ in host and in word, so each body has its own hits and its own
        // link host.
        String[][] requests = { { "http://localhost:8080/site/RSSServlet", "architecture" },
                { "http://127.0.0.1:8080/site/RSSServlet", "use" } };
        // The expected bodies are taken one at a time before any concurrency.
        List<String> expected = List.of(getAt(requests[0][0], "searchString", requests[0][1]),
                getAt(requests[1][0], "searchString", requests[1][1]));
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<String>> answers = new ArrayList<Future<String>>();
        // 400 requests alternate over two threads, and each answer must equal the serial one for
        // its request.
        for (int i = 0; i < 400; i++) {
            String[] request = requests[i % 2];
            answers.add(pool.submit(() -> getAt(request[0], "searchString", request[1])));
        }
        for (int i = 0; i < 400; i++) {
            // get() rethrows anything the servlet threw, wrapped in ExecutionException.
            assertEquals(expected.get(i % 2), answers.get(i).get());
        }
        pool.shutdown();
    }
}
