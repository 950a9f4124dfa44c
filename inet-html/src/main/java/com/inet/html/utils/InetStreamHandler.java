/*
 * Opens connections for a URL: whatever URL it is asked for, it opens the origURL given at
 * construction. For HTTP connections it then adds Referer and User-Agent headers from the values
 * set beforehand. Setters therefore take effect only for connections opened after they are called.
 */
package com.inet.html.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.annotation.SuppressFBWarnings;

/**
 * @see URLStreamHandler
 */
public class InetStreamHandler extends URLStreamHandler {

    /**
     * Null means no Referer header is sent.
     */
    private URL referrer;

    /**
     * Null means the connection's default User-Agent is kept.
     */
    private String ua;

    private final URL origURL;

    /**
     * @param origURL the URL
     */
    public InetStreamHandler( URL origURL) {
        this.origURL = origURL;
    }

    /**
     * @param referrer the referrer
     */
    public void setReferrer( URL referrer ) {
        this.referrer = referrer;
    }

    /**
     * @param ua User-Agent string to send
     */
    public void setUserAgent( String ua ) {
        this.ua = ua;
    }

    /**
     * @see java.net.URLStreamHandler#openConnection(URL)
     */
    @Override
    @SuppressFBWarnings(value="URLCONNECTION_SSRF_FD",
            justification = "Convenience method to set the user-agent field when opening a URL connection.")
    protected URLConnection openConnection( URL u ) throws IOException {
        // The argument u is ignored; the stored URL is opened.
        URLConnection con = origURL.openConnection();
        setProperties(con);
        return con;
    }

    /**
     * @see java.net.URLStreamHandler#openConnection(URL, Proxy )
     */
    @Override
    @SuppressFBWarnings(value="URLCONNECTION_SSRF_FD",
            justification = "Convenience method to set the user-agent field when opening a URL connection.")
    protected URLConnection openConnection( URL u, Proxy p ) throws IOException {
        // Same as above, but the connection goes through the given proxy.
        URLConnection con = origURL.openConnection( p );
        setProperties(con);
        return con;
    }

    /**
     * Sets the referrer and user-agent fields of an HTTP connection.
     * @param con the connection
     */
    private void setProperties(URLConnection con) {
        // Non-HTTP connections, such as file URLs, are returned without extra headers.
        if( !(con instanceof HttpURLConnection) ) {
            return;
        }

        if( referrer != null ) {
            // Referer is added alongside any existing value, while User-Agent below replaces any
            // existing one.
            con.addRequestProperty( "Referer", referrer.toExternalForm() );
        }
        if( ua != null ) {
            con.setRequestProperty( "User-Agent", ua );
        }
    }
}
