// Stand-in: the site's default text analyzer, handing on to Lucene's standard analyzer.
package org.eclipse.epf.web.search.analysis;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

public class TextAnalyzer extends Analyzer {

    private final Analyzer analyzer = new StandardAnalyzer();

    public TokenStream tokenStream(String fieldName, Reader reader) {
        return analyzer.tokenStream(fieldName, reader);
    }
}
