package com.inet.html.parser;

import com.inet.html.InetHtmlDocument;
import com.inet.html.image.ImageFetcher;
import com.inet.html.utils.InetStreamHandler;
import com.inet.html.utils.Logger;
import com.inet.protocol.data.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import javax.annotation.SuppressFBWarnings;

/**
 * Helper class to resolve URL strings to URLs and return the content as stream. It supports also referrer for
 * protected content.
 */
public class URLResolver {

    /**
     * Interface implemented by tag parser classes to register their URLResolver object.
     */
    public interface URLResolverContainer {

        /**
         * Set the resolver for the considered tag.
         *
         * @param resolver URLResolver
         */
        public void setResolver( URLResolver resolver );

        /**
         * Get the registered resolver for the considered tag. May be null if it was not set.
         *
         * @return URLResolver or null if none was set.
         */
        public URLResolver getResolver();
    }

    private String target;

    private URL baseURL;

    private String contentType;

    /**
     * @param target String
     */
    public URLResolver( String target ) {
        this.target = target;
    }

    /**
     * Element with URL over a URI string (possible relative)
     *
     * @param target String
     * @param baseURL URL
     */
    public URLResolver( String target, URL baseURL ) {
        this.target = target;
        this.baseURL = baseURL;
    }

    /**
     * Element with URL over a URI string (possible relative)
     *
     * @param target URL
     */
    public URLResolver( URL target ) {
        this.target = target.toString();
    }

    /**
     * @param baseURL set base URL for current element.
     */
    public void setBase( URL baseURL ) {
        this.baseURL = baseURL;
    }

    /**
     * @return base URL
     */
    public URL getBaseURL() {
        return baseURL;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj != null && obj instanceof URLResolver otherUri ) {
            if( baseURL != null && otherUri.baseURL == null || baseURL == null && otherUri.baseURL != null ) {
                return false;
            }
            if( baseURL != null && !baseURL.equals( otherUri.baseURL ) ) {
                return false;
            }
            if( ( target == null ) != ( otherUri.target == null ) ) {
                return false;
            }
            if( target != null && !target.toLowerCase().equals( otherUri.target.toLowerCase() ) ) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the resolved full URL.
     *
     * @return full URL
     * @throws MalformedURLException if the URL can't be resolved
     */
    public URL getFullURL() throws MalformedURLException {
        if( baseURL != null ) {
            return new URL( baseURL, target );
        } else {
            return new URL( target );
        }
    }

    /**
     * @return the URI string that was defined at the element
     */
    public String getOriginalURI() {
        return target;
    }

    /**
     * Get the content of the URL as stream.
     *
     * @param timeout - timeout to open a connection
     * @return InputStream to read the content from
     * @throws MalformedURLException if the URL can't be resolved
     * @throws IOException - if a connection to the URL could not be established
     * @deprecated
     */
    @Deprecated
    public InputStream getContent( int timeout ) throws MalformedURLException, IOException {
        return getContent( url -> timeout );
    }

    /**
     * Get the content of the URL as stream.
     *
     * @param timeout - timeout to open a connection
     * @return InputStream to read the content from
     * @throws MalformedURLException if the URL can't be resolved
     * @throws IOException - if a connection to the URL could not be established
     */
    public InputStream getContent( InetHtmlDocument.TimeoutProvider timeout ) throws MalformedURLException, IOException {
        URL url = getTarget( target, baseURL );
        if( url != null ) {
            if( baseURL != null ) {
                url = getURLwithReferrer( url, baseURL );
            }
        }
        URLConnection connection = ImageFetcher.openConnection( url, timeout );
        contentType = connection.getContentType();
        return ImageFetcher.openStream( connection );
    }

    /**
     * @return the content type of this resolver if known.
     */
    public String getContentType() {
        return contentType;
    }

    private URL getURLwithReferrer( URL url, URL base ) {
        if( url == null ) {
            return null;
        }
        InetStreamHandler urlHandler = new InetStreamHandler( url );
        urlHandler.setReferrer( base );

        String path = url.getPath() + ( url.getQuery() != null ? ( "?" + url.getQuery() ) : "" ) + ( url.getRef() != null ? ( "#" + url.getRef() ) : "" );

        try {
            return new URL( url.getProtocol(), url.getHost(), url.getPort(), path, urlHandler );
        } catch( MalformedURLException e ) {
            return url;
        } catch( SecurityException e ) {
            if( Logger.doesLog( 4 ) ) {
                Logger.debug( "Could not attach referrer due to security restriction. URL was '" + url + "'" );
            }
            return url;
        }
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The SRC of an image can be a local file-URL thus the ImageCache need to check this location for beeing an image.")
    private URL getTarget( String identifier, URL base ) throws IOException {
        if( base == null && !identifier.contains( ":" ) ) {
            // the image is a relative URI but the base is missing
            Logger.warning( "Missing base URL for image '" + identifier + "'. This image may not load." );
        }
        URL url;
        try {
            url = new URL( base, identifier );
        } catch( MalformedURLException e ) {
            if( identifier.startsWith( "data:" ) ) {
                try {
                    // parse it with the handler for the "data" protocol
                    url = new URL( null, identifier, new Handler() );
                } catch( Throwable e1 ) {
                    url = null;
                }
            } else {
                try {
                    File testFile = new File( URLDecoder.decode( identifier, "UTF-8" ) );
                    if( testFile.exists() ) {
                        try {
                            url = testFile.toURI().toURL();
                        } catch( MalformedURLException e1 ) {
                            url = null;
                        }
                    } else {
                        url = null;
                    }
                } catch( Exception e1 ) {
                    url = null;
                }
            }
            if( url == null ) {
                if( Logger.doesLog( 2 ) ) {
                    Logger.error( e );
                }
                throw e;
            }
        }
        try {
            url.toURI();
        } catch( URISyntaxException e ) {
            if( Logger.doesLog( 2 ) ) {
                Logger.error( e.getMessage() );
            }
        }
        if( !isAllowedToConnectTo( url ) ) {
            // we don't own the right to connect
            return null;
        }
        return url;
    }

    /**
     * call securityManager.checkConnect( host, port )
     */
    private boolean isAllowedToConnectTo( URL url ) {
        if( url != null && url.getHost() != null && url.getHost().length() > 0 ) {
            // file-URLs that name a host are not allowed
            if( "file".equals( url.getProtocol() ) ) {
                return false;
            }
        }
        SecurityManager securityManager = System.getSecurityManager();
        if( url != null && securityManager != null ) {
            String host = url.getHost();
            int port = url.getPort();
            if( port == -1 ) {
                port = url.getDefaultPort();
            }
            if( host != null ) {
                try {
                    securityManager.checkConnect( host, port );
                } catch( SecurityException e ) {
                    return false;
                }
            }
        }
        return true;
    }
}
