/*
 * Answers GET requests by running a Lucene full-text search over an index loaded into memory and
 * returning the matching documents as an RSS or Atom feed built with the ROME syndication API. The
 * index path is set once in init; doGet reads the request parameters, calls search, optionally
 * caps the number of entries per uma.type, and maps each hit's stored fields onto a feed entry.
 * search builds the query text from detectHyphenated and getTagsCondition. It keeps one static
 * searcher, shared by every request and every servlet instance.
 */
package com.ibm.rmc.rss.servlet;

import com.sun.syndication.feed.synd.SyndCategory;
import com.sun.syndication.feed.synd.SyndCategoryImpl;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.store.RAMDirectory;
import org.eclipse.epf.web.search.IndexLoader;
import org.eclipse.epf.web.search.analysis.CJKAnalyzer;
import org.eclipse.epf.web.search.analysis.ChineseAnalyzer;
import org.eclipse.epf.web.search.analysis.TextAnalyzer;
import org.eclipse.epf.web.search.utils.UNCUtil;
import org.eclipse.epf.web.search.utils.XMLUtil;

/**
 * Servlet that returns search results as a syndication feed.
 * 
 */
public class RSSServlet extends HttpServlet {

    /**
     * Created lazily on the first search that reaches it and reused from then on, so the index is
     * read from disk only once and later changes to the index files are not seen.
     */
    private static Searcher searcher;

    private static final long serialVersionUID = 1L;

    /**
     * Charset the container is assumed to have used when decoding request parameters; convert
     * re-encodes with it to get the raw bytes back.
     */
    private static final String DefaultEncoding = "iso-8859-1"; //$NON-NLS-1$

    /**
     * Charset the raw parameter bytes are then decoded with in convert.
     */
    private static final String ServletEncoding = "utf-8"; //$NON-NLS-1$

    /**
     * Filesystem path of the index; stays null if init fails, in which case search returns null
     * and the feed has no entries.
     */
    private static String _indexPath = null;

    /**
     * @see javax.servlet.http.HttpServlet#HttpServlet()
     */
    public RSSServlet() {
        super();

    }

    /**
     * Resolves the searchIndex init parameter, taken relative to the web application, to a real
     * filesystem path. Any failure is only logged, so the servlet still starts.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            _indexPath = config.getServletContext().getRealPath(
                    config.getInitParameter("searchIndex")); //$NON-NLS-1$
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reinterprets a string that was decoded as ISO-8859-1 but sent as UTF-8. For example, "é"
     * arrives as the two bytes C3 A9, is decoded as "Ã©", and is turned back into "é" here. If the
     * charset conversion throws, the input is returned unchanged.
     */
    private String convert(String str) {
        String newStr;
        try {
            byte[] bytes = str.getBytes(DefaultEncoding);
            newStr = new String(bytes, ServletEncoding);
            System.out.println("convert " + str + " -> " + newStr);
            return newStr;
        } catch (Exception e) {

        }
        return str;

    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // The content type is set before getWriter so that the writer uses UTF-8.
        response.setContentType("text/xml; charset=utf-8"); //$NON-NLS-1$
        PrintWriter out = response.getWriter();

        /*
         * Search parameters + searchString The search string + order The order flag + maxResultsPerType The flag to sort elements type
         * + findElementsOfType The flag to filter by uma;type RSS parameters + feedType The feed type + title The title + link The link
         * + desc The description + language The language + copyright The copyright
         */

        String searchString = request.getParameter("searchString"); //$NON-NLS-1$
        String order = request.getParameter("order"); //$NON-NLS-1$
        String maxResultsPerType = request.getParameter("maxResultsPerType"); //$NON-NLS-1$
        String findElementsOfType = request.getParameter("findElementsOfType"); //$NON-NLS-1$

        String feedType = request.getParameter("feedType"); //$NON-NLS-1$
        String tags = request.getParameter("tags"); //$NON-NLS-1$
        String title = request.getParameter("title"); //$NON-NLS-1$
        String link = request.getParameter("link"); //$NON-NLS-1$
        String desc = request.getParameter("desc"); //$NON-NLS-1$
        String language = request.getParameter("language"); //$NON-NLS-1$
        String copyright = request.getParameter("copyright"); //$NON-NLS-1$

        // With no feedType parameter the feed is written as RSS 2.0.
        if (null == feedType) {
            feedType = "rss_2.0";
        }

        String _queryString = null;

        // An absent or empty searchString leaves the query null, so search then runs only if
        // findElementsOfType is given.
        if (searchString != null && searchString.length() != 0) {
            searchString = convert(searchString);
            // Colons are blanked so that user text cannot be read by the query parser as
            // field:value syntax.
            _queryString = searchString.replace(':', ' ');
        }
        try {
            // Taking the request URL up to its last slash gives the base that entry links are
            // built on. For example, ".../docs/rss" yields ".../docs".
            String requestUrl = request.getRequestURL().toString();

            // Get the context of the root resource
            String _pathDocumentBase = requestUrl.substring(0, requestUrl.lastIndexOf('/'));
            String _siteFolderName = IndexLoader.getSiteFolderName(_pathDocumentBase);
            String analyzerName = IndexLoader.getAnalyzerName();

            try {
                Hits _hits = search(_indexPath, _queryString, "contents", analyzerName, order, findElementsOfType, tags); //$NON-NLS-1$
                // search may return null, which is treated as zero hits and yields an empty feed
                // rather than an error.
                int _numHits = _hits != null ? _hits.length() : 0;

                // This map stores all the different UMA types and correspond
                // number of the UMA object
                Map<String, Integer> resultNumberPerType = null;
                // The map is created only when a per-type cap is requested; a null map disables
                // the cap further down.
                if (null != maxResultsPerType)
                    resultNumberPerType = new HashMap<String, Integer>();

                SyndFeed feed = new SyndFeedImpl();
                feed.setFeedType(feedType);

                feed.setTitle(title != null ? title : "");
                feed.setLink(link != null ? link : "http://intranet.example");
                feed.setDescription(desc != null ? desc : "");
                feed.setLanguage(language != null ? language : "en-us"); //$NON-NLS-1$
                feed.setCopyright(copyright != null ? copyright : "");

                List<SyndEntry> entries = new ArrayList<SyndEntry>();

                // Hits are read in the order search returned them, which is score order unless an
                // order field was given.
                for (int i = 0; i < _numHits; i++) {

                    Document doc = _hits.doc(i);

                    Field url = doc.getField("url");
                    Field titleField = doc.getField("title");
                    Field summary = doc.getField("summary");
                    Field umaType = doc.getField("uma.type");

                    // To limit the number of hits for each element type
                    if (null != resultNumberPerType) {
                        // type
                        String elementType = umaType != null ? umaType.stringValue() : null;
                        // number

                        Integer elementNumber = resultNumberPerType.get(elementType);
                        // The first hit of a type is stored with count 1 and always kept. Later
                        // hits increment the count and are skipped once it passes the cap. With
                        // maxResultsPerType=2, the third hit of a type is dropped. A hit with no
                        // uma.type field is counted under the null key, and a non-numeric cap
                        // throws NumberFormatException, which is answered with a 500.
                        if (null == elementNumber)
                            resultNumberPerType.put(elementType, 1);
                        else {
                            elementNumber++;
                            resultNumberPerType.put(elementType, elementNumber);
                            if (elementNumber > Integer.valueOf(maxResultsPerType))
                                continue;
                        }
                    }

                    // A hit without a url field produces no entry, although it has already been
                    // counted against its type's cap above.
                    SyndEntry entry = new SyndEntryImpl();

                    // if url is not null then process others.
                    if (null != url) {
                        StringBuffer bufferURL = new StringBuffer();
                        // The link is the request base followed by the part of the stored URL
                        // after the site folder name, so entries point at pages served next to
                        // this servlet instead of at the indexed file location.
                        String strUrl = url.stringValue();
                        bufferURL.append(_pathDocumentBase).append(
                                strUrl.substring(strUrl.indexOf(_siteFolderName)
                                        + _siteFolderName.length()));
                        // add to xml
                        if (null != strUrl) {
                            strUrl = XMLUtil.escape(strUrl);
                            entry.setLink(UNCUtil.convertFilenameToUNC(bufferURL.toString()));
                        }

                        if (null != titleField) {
                            String strTitle = titleField.stringValue();
                            if (null != strTitle) {
                                entry.setTitle(strTitle);
                            }
                        }

                        // The uma.type value becomes the entry's single category.
                        if (null != umaType) {
                            String strUmaType = umaType.stringValue();
                            if (null != strUmaType) {
                                SyndCategory cate = new SyndCategoryImpl();
                                cate.setName(strUmaType);
                                List<SyndCategory> cateList = new ArrayList<SyndCategory>();
                                cateList.add(cate);
                                entry.setCategories(cateList);
                            }
                        }

                        // The stored summary becomes a plain-text description.
                        if (null != summary) {
                            String strSummary = summary.stringValue();
                            if (null != strSummary) {
                                SyndContent description = new SyndContentImpl();
                                description.setType("text/plain");
                                description.setValue(strSummary);
                                entry.setDescription(description);
                            }
                        }

                        entries.add(entry);
                    }
                }

                feed.setEntries(entries);
                SyndFeedOutput output = new SyndFeedOutput();
                // The whole feed is serialized to a string first and then printed, so a
                // serialization failure happens before anything is written.
                out.print(output.outputString(feed));
            } catch (Exception e) {
                e.printStackTrace();
                // Search and feed-building failures get a 500 response.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

        } catch (Exception e) {
            // Failures while deriving the base URL or reading IndexLoader are only logged, and the
            // response is left with an empty body.
            e.printStackTrace();
        }

    }

    /**
     * This method is used to search the index for documents matching a query.
     * 
     * @param indexLocation
     *            This string represents the lcoation of the index directory for searching.
     * @param inputQuery
     *            A text string representing the search query.
     * @param searchField
     *            A text string representing the field to be searched.
     * @param analyzerName
     *            The name of the analyzer to use.
     * @param sortField
     *            String that contains the sort fields.
     * @param findElementsOfType
     *            String that contains the uma.type related to the search query.
     * @param tags
     *            Tags from search box splited by comma.
     * @return The hits for the relevant documents, or null.
     */
    public static Hits search(String indexLocation, String inputQuery, String searchField,
            String analyzerName, String sortField, String findElementsOfType, String tags) {

        Hits hits = null;
        Query q = null;
        String queryString = null;

        // The tag clause is appended to the query text in every case, including when only a type
        // filter is searching.
        String condition = getTagsCondition(tags);

        // Make sure you have all you need before trying to search something.
        if ((indexLocation != null && (((inputQuery != null && inputQuery.length() != 0) || findElementsOfType != null))
                && (searchField != null && searchField.length() != 0))) {

            // A search needs an index path and a non-empty field, plus either query text or a type
            // filter; otherwise null is returned without touching the searcher.
            try {
                queryString = RSSServlet.detectHyphenated(inputQuery);

                if ((queryString != null && queryString.length() != 0 || findElementsOfType != null)) {

                    // The first caller's indexLocation decides which index is loaded; later calls
                    // reuse that searcher whatever location they pass.
                    if (searcher == null) {
                        searcher = new IndexSearcher(new RAMDirectory(indexLocation));
                    }

                    if (searcher != null) {

                        Sort sort = null;

                        if (sortField != null) {

                            // A non-null sortField sorts by that field. A null Sort leaves the
                            // results in relevance order.
                            sort = new Sort(sortField);
                        }

                        String filter = "";

                        if (findElementsOfType != null) {
                            // The type filter is appended as a field clause. Because the default
                            // operator is AND, it further restricts the free-text terms.
                            filter = " uma.type:" + findElementsOfType;
                        }

                        try {

                            Analyzer analyzer = null;

                            // Only the exact name "CJKAnalyzer" selects that analyzer; every other
                            // value, including null, uses TextAnalyzer.
                            if (analyzerName != null
                                    && analyzerName.equals("CJKAnalyzer")) {
                                analyzer = new CJKAnalyzer();
                            }

                            if (analyzer == null) {
                                analyzer = new TextAnalyzer();
                            }

                            QueryParser parser = new QueryParser(searchField, analyzer);

                            // All terms of the query must match.
                            parser.setDefaultOperator(QueryParser.AND_OPERATOR);

                            if (queryString != null) {
                                // The parsed text has the form: query terms, then " uma.type:T",
                                // then " (tags:a OR tags:b)", with the missing parts left out.
                                q = parser.parse(queryString + filter + condition);
                            } else {
                                q = parser.parse(filter + condition);
                            }

                            if (q != null) {
                                hits = searcher.search(q, sort);
                            }

                        } catch (Throwable th) {
                            // On failure, fall back to the same search with the
                            // Chinese analyzer below.
                            hits = null;

                        }

                        // This second pass runs when the first parse or search threw, or gave null
                        // hits. It reparses the same query with ChineseAnalyzer; exceptions here
                        // reach the outer handlers, which log them and return null.
                        if (hits == null) {
                            QueryParser chineseParser = new QueryParser(searchField, new ChineseAnalyzer());
                            chineseParser.setDefaultOperator(QueryParser.AND_OPERATOR);
                            q = chineseParser.parse((queryString != null ? queryString : "") + filter + condition);
                            if (q != null) {
                                hits = searcher.search(q, sort);
                                if (hits != null) {
                                    return hits;
                                }
                            }
                        }
                    }
                }

            } catch (ParseException pe) {
                pe.printStackTrace();
            } catch (IOException io) {
                io.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Null means no search was run or every attempt failed; a search with no matches returns
        // an empty Hits instead.
        return hits;
    }

    /**
     * This method is used to detect hyphenated terms in a search query string. If every term contains a hyphen and none starts with a
     * quote, each term is wrapped in quotes so that it is searched as a phrase; otherwise the query is returned unchanged.
     * 
     * @param queryString
     *            The search query to be tested for hyphens.
     * @return A converted query string.
     */
    public static String detectHyphenated(String queryString) {

        if (queryString == null) {
            return null;
        } else {

            // Tokens are split on whitespace, so the result uses single spaces whatever spacing
            // the input had.
            StringTokenizer spaceTokenizer = new StringTokenizer(queryString);

            String word;
            StringBuffer wordBuffer = new StringBuffer();

            while (spaceTokenizer.hasMoreTokens()) {

                word = spaceTokenizer.nextToken();

                // Quoting makes the parser treat a term like "foo-bar" as a phrase rather than
                // reading the hyphen as an operator.
                if ((word.indexOf('-') != -1) && !word.startsWith("\"")) {

                    // Wrap the hyphenated term in quotes.
                    wordBuffer.append("\"");
                    wordBuffer.append(word);
                    wordBuffer.append("\"");
                } // end if
                else {
                    // A single token without a hyphen, or one already starting with a quote,
                    // cancels all quoting. "foo-bar baz-qux" becomes "\"foo-bar\" \"baz-qux\"",
                    // while "foo-bar baz" comes back unchanged.
                    return queryString;
                }
                // End else
                if (spaceTokenizer.hasMoreTokens()) {
                    wordBuffer.append(" ");
                }
            } // end while
            // Input made only of whitespace has no tokens and so returns an empty string.
            return wordBuffer.toString();

        }

    }

    /**
     * Turns a comma-separated tag list into an OR group on the tags field, with a leading space so
     * it can be appended to other query text. For example, "a,b" gives " (tags:a OR tags:b)".
     */
    public static String getTagsCondition(String tags) {
        if (null == tags)
            return "";

        // split drops trailing empty strings, so input made only of commas yields an empty array
        // and no condition.
        String[] tagArray = tags.split(",");

        if (0 == tagArray.length)
            return "";

        String result = "";
        for (String tag : tagArray) {
            // The first tag starts the expression and each later tag is joined with OR. Tags are
            // not trimmed, so any spaces after a comma stay inside the clause text passed to the
            // parser.
            if (result == "")
                result = "tags:" + tag;
            else
                result += " OR tags:" + tag;
        }

        // Parentheses keep the OR group together as one clause, so the AND default between the
        // other query parts still applies to it as a whole.
        result = " (" + result.trim() + ")";
        return result;
    }
}
