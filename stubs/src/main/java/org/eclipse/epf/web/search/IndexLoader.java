// Stand-in: the published site's search helper, written from the servlet's calls alone.
package org.eclipse.epf.web.search;

public class IndexLoader {

    /**
     * @return The published site's folder name: the last path segment of the document base.
     */
    public static String getSiteFolderName(String pathDocumentBase) {
        return pathDocumentBase.substring(pathDocumentBase.lastIndexOf('/') + 1);
    }

    /**
     * @return The name of the analyzer the site's index was built with, from the system property
     *         search.analyzer; TextAnalyzer when it is not set.
     */
    public static String getAnalyzerName() {
        return System.getProperty("search.analyzer", "TextAnalyzer"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
