package com.inet.html;

import com.inet.annotations.PublicApi;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.Styles;
import com.inet.html.utils.InetStreamHandler;
import com.inet.html.utils.Logger;
import com.inet.html.utils.URLUtils;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.html.HTMLDocument;

/**
 * <p>
 * Html document with CSS support.
 * </p>
 * <p>
 * You can use {@link #setDocumentProperty(Object, Object)} or
 * {@link #setDocumentProperties(Dictionary)} to set
 * {@link #PROPERTY_DEFAULT_STYLE_CLASS},
 * {@link #PROPERTY_CONNECTION_TIMEOUT} and
 * {@link #PROPERTY_CONFIGURATION}.
 * </p>
 */
@PublicApi
public class InetHtmlDocument extends HTMLDocument implements CssDocument {

    /**
     * Provide an timeout to load an resource.<br>
     * The value is used by the document as a property.
     * <pre>
     * Dictionary&lt;Object, Object&gt; properties = new Hashtable&lt;Object, Object&gt;( 1 );
     * properties.put( InetHtmlDocument.PROPERTY_CONNECTION_TIMEOUT, url -&gt; {
     *         if( "http".equalsIgnoreCase(url.getProtocol()) ) {
     *             return (int) TimeUnit.SECONDS.toMillis(1);
     *         }
     *         return (int) TimeUnit.SECONDS.toMillis(30);
     *     } );
     * doc.setDocumentProperties( properties );
     * </pre>
     */
    @PublicApi
    public interface TimeoutProvider {
        /**
         * @param url for the timeout
         * @return the timeout in milliseconds.
         * @see #getReadTimeout(URL)
         */
        int getTimeout( URL url );

        /**
         * Get the read timeout for the URl. The {@link #getTimeout(URL)} is used for the
         * connection timeout.
         * <p>
         * By default {@link #getTimeout(URL)} is used.
         * </p>
         * 
         * @param url the resource for which the timeout is provided
         * @return the timeout
         */
        default int getReadTimeout( URL url ) {
            // Providers that don't override this use the same value for connect and read.
            return getTimeout( url );
        }
    }

    /**
     * The {@link TimeoutProvider} use the value for all URLs.
     */
    private static class StaticTimeout implements TimeoutProvider {

        private int timeout;

        public StaticTimeout( int timeout ) {
            super();
            this.timeout = timeout;
        }

        /** {@inheritDoc} */
        @Override
        public int getTimeout( URL url ) {
            return timeout;
        }

    }

    /**
     * use the event only if we should not lock the events.
     */
    @Override
    protected void fireInsertUpdate( DocumentEvent e ) {
        // While events are locked, inserts and removes neither count as a revision nor reach the
        // listeners.
        if( !eventsLocked ) {
            // The revision is bumped before listeners run, so listeners already see the new
            // revision number.
            revision++;
            fireDocumentEvent( e );
        }
    }

    /**
     * use the event only if we should not lock the events.
     */
    @Override
    protected void fireRemoveUpdate( DocumentEvent e ) {
        if( !eventsLocked ) {
            revision++;
            fireDocumentEvent( e );
        }
    }

    /**
     * Notify all document listeners of the event, in reverse order of registration.
     */
    private void fireDocumentEvent( DocumentEvent e ) {
        if( e == null ) {
            return;
        }
        Object[] listeners = listenerList.getListenerList();
        // The listener list holds pairs of class and listener, so the walk steps by two from the
        // last pair; 3 listeners give 6 slots, visited at 4, 2, 0.
        for( int i = listeners.length - 2; i >= 0; i -= 2 ) {
            if( listeners[i] == DocumentListener.class ) {
                // Each listener gets its own try, so one failing listener does not stop the others
                // from being told.
                try {
                    if( e.getType() == DocumentEvent.EventType.INSERT ) {
                        ((DocumentListener)listeners[i + 1]).insertUpdate( e );
                    } else if( e.getType() == DocumentEvent.EventType.REMOVE ) {
                        ((DocumentListener)listeners[i + 1]).removeUpdate( e );
                    } else {
                        ((DocumentListener)listeners[i + 1]).changedUpdate( e );
                    }

                } catch( Exception ex ) {
                    if( Logger.doesLog( 1 ) ) {
                        Logger.error( ex );
                    }
                }
            }
        }
    }

    /***********************************************************************
     * additional document configuration
     **********************************************************************/

    private StyleResolver styleResolver;

    private boolean eventsLocked = false;

    private String defaultStyleName = null;

    /**
     * Until a configuration property is set, the mail editor configuration applies, so
     * getConfiguration never returns null unless null is put in by other means.
     */
    private InetHtmlConfiguration configuration = InetHtmlConfiguration.getMailEditorConfig();

    /**
     * <p>
     * Note: the value of this property is an {@link InetHtmlConfiguration}.
     * </p>
     */
    public static final Object PROPERTY_CONFIGURATION;

    /**
     * <p>
     * The name of the default style class.
     * </p>
     */
    public static final Object PROPERTY_DEFAULT_STYLE_CLASS;

    /**
     * Set an {@link TimeoutProvider} or an integer with timeout in milliseconds.
     */
    public static final Object PROPERTY_CONNECTION_TIMEOUT;

    private Dictionary<Object, Object> documentProperties;

    /**
     * Nothing in this class changes this count, so it stays 0 here.
     */
    private int siteCount = 0;

    private int revision = 0;

    /**
     * Allow load images that point to an other host than the Base-HREF.
     * 
     * @param allowInternalImages true to allow load such images
     */
    public void setAllowInternalImages( boolean allowInternalImages ) {
        configuration.setAllowInternalImages( allowInternalImages );
    }

    /**
     * Check if loading images to an different host as the base-href is allowed.
     *
     * @see #setAllowInternalImages(boolean)
     * @return allow load images
     */
    public boolean isAllowInternalImages() {
        return configuration.isAllowInternalImages();
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.text.html.HTMLDocument#getDocumentProperties()
     */
    @Override
    @SuppressWarnings("serial")
    public Dictionary<Object, Object> getDocumentProperties() {
        if( documentProperties == null ) {
            documentProperties = new Hashtable<Object, Object>( 2 ) {

                @Override
                public synchronized Object put( Object key, Object value ) {
                    // Keys are compared by identity, so only the shared constant objects trigger
                    // these side effects; an equal but distinct key is just stored. A
                    // configuration of the wrong type is stored without changing the active
                    // configuration.
                    if( key == PROPERTY_CONFIGURATION && value != null && value instanceof InetHtmlConfiguration ) {
                        configuration = (InetHtmlConfiguration)value;
                    }
                    if( key == PROPERTY_DEFAULT_STYLE_CLASS ) {
                        // The style class name is lower-cased and interned, so later lookups may
                        // compare it by reference; a null value clears the default style.
                        defaultStyleName = value != null ? value.toString().toLowerCase().intern() : null;
                    }

                    if( key == HTMLDocument.StreamDescriptionProperty && value != null ) {
                        // store the stream description in encoded form
                        if( value instanceof URL ) {
                            // Stream descriptions are stored encoded. The new URL is built
                            // relative to the original so that the original's stream handler is
                            // carried over; if that fails, the encoded URL is stored with the
                            // default handler.
                            URL newValue = URLUtils.safeEncode( (URL)value );

                            try {
                                value = new URL( (URL)value, newValue.toString() );
                            } catch( MalformedURLException e ) {
                                if( Logger.doesLog( 4 ) ) {
                                    Logger.debug( "persisiting the stream handler failed, falling back to default" );
                                }
                                value = newValue;
                            }
                        }
                        // A URL value was already replaced above and is no longer a String, so
                        // only string descriptions reach this branch.
                        if( value instanceof String ) {
                            value = URLUtils.safeEncode( (String)value );
                        }

                    }

                    return super.put( key, value );
                }
            };
        }
        return documentProperties;
    }

    /**
     * Set documentProperties list
     * 
     * @param x the new list
     */
    @Override
    public void setDocumentProperties( Dictionary<Object, Object> x ) {
        // The dictionary is created lazily here, so the setDocumentProperty calls below never find
        // it null and their puts always take effect.
        documentProperties = getDocumentProperties();
        Enumeration<Object> keys = x.keys();
        while( keys.hasMoreElements() ) {
            Object key = keys.nextElement();
            // Each entry goes through setDocumentProperty, so the passed dictionary is copied and
            // not adopted; later changes to it do not reach the document.
            setDocumentProperty( key, x.get( key ) );
        }
    }

    /**
     * Set a document property.
     * 
     * @param key The property key
     * @param value the property value
     * @see #getDocumentProperties()
     */
    public void setDocumentProperty( Object key, Object value ) {
        // Until getDocumentProperties or setDocumentProperties has created the dictionary, this
        // call does nothing at all.
        if( documentProperties != null ) {
            documentProperties.put( key, value );
            // This repeats the side effects of the dictionary's put, so configuration and
            // defaultStyleName stay in step with the stored values either way.
            if( key == PROPERTY_CONFIGURATION && value != null && value instanceof InetHtmlConfiguration ) {
                configuration = (InetHtmlConfiguration)value;
            }
            if( key == PROPERTY_DEFAULT_STYLE_CLASS ) {
                defaultStyleName = value != null ? value.toString().toLowerCase().intern() : null;
            }
        }
    }

    /**
     * Get the {@link InetHtmlConfiguration} fot this document.
     * 
     * @return the configuration.
     */
    public InetHtmlConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Create a cached String.
     * 
     * @param value The string to cache
     * @return the interned string.
     */
    public static String getCachedString( String value ) {
        // The value must not be null.
        return value.intern();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.html.css.CssDocument#getStyleNames()
     */
    @Override
    public Enumeration<?> getStyleNames() {
        return styleResolver.getStyleNames();
    }

    /**
     * Get the style sheet with the given name from the style resolver.
     *
     * @param nm the name of the style sheet
     * @return the style sheet
     */
    public Styles getStyleSheet( String nm ) {
        return styleResolver.getStyleSheet( nm );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.html.css.CssDocument#getSiteCount()
     */
    @Override
    public int getSiteCount() {
        return siteCount;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.html.css.CssDocument#getRevision()
     */
    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public HTMLDocument.Iterator getIterator( javax.swing.text.html.HTML.Tag t ) {
        return new InetHtmlDocumentIterator( this, t );
    }

    /**
     * Create a copy of the URL whose stream handler sends the document base as referrer.
     *
     * @param url the url
     * @return the url with referrer, the given url if that is not possible, or null for null
     */
    public URL getURLwithReferrer( URL url ) {
        if( url == null ) {
            return null;
        }
        InetStreamHandler urlHandler = new InetStreamHandler( url );
        urlHandler.setReferrer( getBase() );
        // The query and fragment are added back to the path because this URL constructor takes
        // only a file part; for "/a?x=1#top" the path is "/a?x=1#top".
        String path = url.getPath() + (url.getQuery() != null ? "?" + url.getQuery() : "") + (url.getRef() != null ? "#" + url.getRef() : "");
        try {
            // A user info part in the original URL is not passed on, since only protocol, host,
            // port and file are given.
            return new URL( url.getProtocol(), url.getHost(), url.getPort(), path, urlHandler );
        } catch( MalformedURLException e ) {
            // On failure the caller gets the original URL without a referrer, never null.
            return url;
        } catch( SecurityException e ) {
            if( Logger.doesLog( 4 ) ) {
                Logger.debug( "Could not attach referrer due to security restriction. URL was '" + url + "'" );
            }
            return url;
        }
    }

    @Override
    public boolean readStylesOfVirtualTags() {
        return false;
    }

    /**
     * Extract the charset name from the charset spec of the exception.
     *
     * @param charSetEx the exception
     * @return the charset name
     */
    public static String getEncoding( ChangedCharSetException charSetEx ) {
        String content = charSetEx.getCharSetSpec();
        // A spec without ';' or '=' is taken to be the charset name itself and returned unchanged;
        // null also comes back as null.
        if( content != null && (content.indexOf( ';' ) >= 0 || content.indexOf( '=' ) >= 0) ) {
            String[] parts = content.split( ";" );
            // When no part names a charset, the first part is used, e.g. "text/html; foo=bar"
            // yields "bar".
            String snippet = parts[0];
            for( String part : parts ) {
                if( part.toLowerCase().contains( "charset" ) ) {
                    snippet = part;
                    break;
                }
            }
            parts = snippet.split( "=" );
            // With no '=' in the chosen part, that whole part is returned trimmed.
            if( parts.length < 2 ) {
                // For "text/html; charset=UTF-8" the parts are "text/html" and " charset=UTF-8",
                // which yields "UTF-8".
                return parts[0].trim();
            }
            return parts[1].trim();
        }
        return content;
    }

    /**
     * Get the {@link TimeoutProvider} from the property
     * {@link #PROPERTY_CONNECTION_TIMEOUT}.
     * 
     * @return the provider or {@code null} of the property is not a valid
     *         {@link TimeoutProvider}
     */
    public TimeoutProvider getTimeoutProvider() {
        Object timeout = getProperty( PROPERTY_CONNECTION_TIMEOUT );
        if( timeout == null ) {
            return null;
        } else if( timeout instanceof TimeoutProvider ) {
            return (TimeoutProvider)timeout;
        } else if( timeout instanceof Number ) {
            // Non-integer numbers are cut to an int, so 1500.9 becomes 1500 ms.
            return new StaticTimeout( ((Number)timeout).intValue() );
        } else if( timeout instanceof String ) {
            try {
                // A numeric string such as "5000" becomes a 5000 ms timeout; anything that does
                // not parse counts as no timeout.
                return new StaticTimeout( Integer.parseInt( timeout.toString() ) );
            } catch( NumberFormatException e ) {
                return null;
            }
        }
        return null;
    }

    /**
     * Get the connection timeout.
     * 
     * @param url the url
     * @return The timeout or {@code -4242} if none is set.
     * @deprecated see {@link #getTimeoutProvider()}
     */
    @Deprecated
    public int getConnectionTimeout( URL url ) {
        if( url == null ) {
            // -4242 marks that no timeout could be found, so callers must test for it before using
            // the value as milliseconds.
            return -4242;
        }
        Object timeout = getProperty( PROPERTY_CONNECTION_TIMEOUT );
        if( timeout == null ) {
            return -4242;
        } else if( timeout instanceof TimeoutProvider ) {
            // Only the connection timeout is asked for here; a provider's separate read timeout is
            // not used.
            return ((TimeoutProvider)timeout).getTimeout( url );
        } else if( timeout instanceof Number ) {
            return ((Number)timeout).intValue();
        } else if( timeout instanceof String ) {
            try {
                return Integer.parseInt( timeout.toString() );
            } catch( NumberFormatException e ) {
                return -4242;
            }
        }
        return -4242;
    }
}
