// Stand-in: file name helper, written from the servlet's calls alone.
package org.eclipse.epf.web.search.utils;

public class UNCUtil {

    /**
     * @return The link with the backslashes of a Windows or UNC path written as URL slashes.
     */
    public static String convertFilenameToUNC(String filename) {
        return filename.replace('\\', '/');
    }
}
