// Stand-in: hands on to Lucene's CJK analyzer.
package org.eclipse.epf.web.search.analysis;

public class CJKAnalyzer extends org.apache.lucene.analysis.cjk.CJKAnalyzer {
}
