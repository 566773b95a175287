// Stand-in: hands on to Lucene's Chinese analyzer.
package org.eclipse.epf.web.search.analysis;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public class ChineseAnalyzer extends Analyzer {

    private final Analyzer analyzer = new org.apache.lucene.analysis.cn.ChineseAnalyzer();

    public TokenStream tokenStream(String fieldName, Reader reader) {
        return analyzer.tokenStream(fieldName, reader);
    }
}
