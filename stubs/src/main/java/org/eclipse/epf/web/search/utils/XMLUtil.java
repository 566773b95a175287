// Stand-in: XML text helper, written from the servlet's calls alone.
package org.eclipse.epf.web.search.utils;

public class XMLUtil {

    /**
     * @return The text with &, <, >, " and ' written as XML entities.
     */
    public static String escape(String str) {
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                .replace("\"", "&quot;").replace("'", "&apos;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
