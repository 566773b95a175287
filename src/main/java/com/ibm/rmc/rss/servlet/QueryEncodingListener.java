/*
 * Runs at the start of every request and sets a request attribute naming ISO-8859-1 as the query
 * encoding.
 */
package com.ibm.rmc.rss.servlet;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

/**
 * Has Jetty decode each query string as ISO-8859-1, the encoding that RSSServlet.convert() reads it back from.
 * 
 */
public class QueryEncodingListener implements ServletRequestListener {

    public void requestInitialized(ServletRequestEvent event) {
        // This is set when the request starts, so it is in place before the servlet reads any
        // parameter.
        event.getServletRequest().setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "iso-8859-1"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void requestDestroyed(ServletRequestEvent event) {
    }
}
