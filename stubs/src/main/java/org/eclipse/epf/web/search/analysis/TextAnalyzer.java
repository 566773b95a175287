// Stand-in: the site's default text analyzer, handing on to Lucene's standard analyzer.
package org.eclipse.epf.web.search.analysis;

import org.apache.lucene.analysis.standard.StandardAnalyzer;

public class TextAnalyzer extends StandardAnalyzer {
}
