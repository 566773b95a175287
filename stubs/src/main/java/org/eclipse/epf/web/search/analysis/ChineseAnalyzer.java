// Stand-in: hands on to Lucene's Chinese analyzer.
package org.eclipse.epf.web.search.analysis;

public class ChineseAnalyzer extends org.apache.lucene.analysis.cn.ChineseAnalyzer {
}
