// Stand-in for the publishing tool's indexing step: writes the sample site's search index
// from a data file of one element a line (path, title, type, tags, summary; tab-separated).
package stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.eclipse.epf.web.search.IndexLoader;
import org.eclipse.epf.web.search.analysis.CJKAnalyzer;
import org.eclipse.epf.web.search.analysis.TextAnalyzer;

public class SiteIndexer {

    /**
     * @param args
     *            The data file and the index folder to write.
     */
    public static void main(String[] args) throws Exception {
        Analyzer analyzer = "CJKAnalyzer".equals(IndexLoader.getAnalyzerName()) ? new CJKAnalyzer() : new TextAnalyzer();
        IndexWriter writer = new IndexWriter(args[1], analyzer, true);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] element = line.split("\t");
            Document doc = new Document();
            doc.add(new Field("url", element[0], Field.Store.YES, Field.Index.NO));
            doc.add(new Field("title", element[1], Field.Store.YES, Field.Index.UN_TOKENIZED));
            doc.add(new Field("uma.type", element[2], Field.Store.YES, Field.Index.UN_TOKENIZED));
            doc.add(new Field("tags", element[3].replace(',', ' '), Field.Store.NO, Field.Index.TOKENIZED));
            doc.add(new Field("summary", element[4], Field.Store.YES, Field.Index.NO));
            doc.add(new Field("contents", element[1] + " " + element[4], Field.Store.NO, Field.Index.TOKENIZED));
            writer.addDocument(doc);
        }
        reader.close();
        writer.optimize();
        writer.close();
    }
}
