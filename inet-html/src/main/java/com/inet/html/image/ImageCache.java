package com.inet.html.image;

import com.inet.html.InetHtmlDocument;
import com.inet.html.parser.URLResolver;
import com.inet.html.utils.Logger;
import com.inet.html.utils.SoftHashMap;
import com.inet.html.utils.URLUtils;
import com.inet.protocol.data.Handler;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cache for downloaded images. All image loading is done via this Cache.
 */
public class ImageCache {

    private static final String CACHE_PREFIX = "CACHE:"; //$NON-NLS-1$

    private ImageFetcher fetcher;
    private SoftHashMap<String, RemoteImage> cache = new SoftHashMap<String, RemoteImage>();
    /**
     * Reference ids start above this value, so the first registerImage call yields
     * "CACHE:1000001". The AtomicLong keeps ids unique without taking the cache lock.
     */
    private AtomicLong idCounter = new AtomicLong(1000000);

    private static ImageCache staticInstance = null;

    /**
     * Create a new cache using the given fetcher.
     * 
     * @param fetcher the Fetcher to use for remote image loading.
     */
    public ImageCache(ImageFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Get a static instance of the image cache. This cache will be shared by all
     * JWebEngine objects.
     * 
     * @return the static instance
     */
    public synchronized static ImageCache getStaticInstance() {
        if (staticInstance == null ) {
            staticInstance = new ImageCache(new ImageFetcher());
        }
        return staticInstance;
    }

    /**
     * Get an image specified by the given parameters.
     * 
     * @param identifier The identifier as given by the HTML source - should be usable as an URL
     *        or a reference.
     * @param base The base URL for the request.
     * @param progressive Should the image be loaded progressive? i.e. should the ImageObserver
     *        receive updates while loading the image or notify only once when done.
     * @param observer The ImageObserver requesting this image.
     * @return The loaded image, or one of its references.
     */
    public RemoteImage getImage( String identifier, URL base, boolean progressive, AnimationObserver observer ) {
        return getImage( new URLResolver( identifier, base ), null, progressive, observer );
    }

    /**
     * Get the image that a resolver points to.
     * 
     * @param resolver The identifier as given by the HTML source and the base URL for the request.
     * @param timeout The timeouts for loading the image, or null for the connection defaults.
     * @param progressive Should the image be loaded progressive? i.e. should the ImageObserver
     *        receive updates while loading the image or notify only once when done.
     * @param observer The ImageObserver requesting this image.
     * @return The loaded image, or one of its references.
     */
    public RemoteImage getImage( URLResolver resolver, InetHtmlDocument.TimeoutProvider timeout, boolean progressive, AnimationObserver observer ) {
        String identifier = resolver.getOriginalURI();
        URL base = resolver.getBaseURL();
        RemoteImage ret = null;
        // References are looked up verbatim and never resolved against base. An unknown reference
        // is reported as an error and never triggers a fetch.
        if( isCacheReference( identifier ) ) {
            synchronized( cache ) {
                ret = cache.get( identifier );
            }
            if( ret != null ) {
                ret.addObserver( observer );
                return ret;
            } else {
                sendError( observer );
                return null;
            }
        }
        URL url = getTarget( identifier, base );
        if( url == null ) {
            sendError( observer );
            return null;
        }
        // The fetch resolves against base to send it as referrer. The cache key below is the plain
        // resolved URL, so the same image requested from different pages shares one entry.
        String urlString = url.toString();

        // Lookup and insert are separate locked blocks, so the fetch itself runs outside the lock
        // and never blocks other cache users.
        synchronized( cache ) {
            ret = cache.get( urlString );
        }
        if( ret != null ) {
            ret.addObserver( observer );
        } else {
            ret = fetcher.getImage( new URLResolver( urlString, base ), timeout, progressive, observer );

            synchronized( cache ) {
                cache.put( urlString, ret );
            }
        }
        return ret;
    }

    /**
     * Add the given image to the cache. The cache does not cache the fetched image
     * data, only the resulting Java Image. This means this method can be used to
     * add data that is already fetched to the cache before the image is loaded.
     * 
     * @param identifier it is assumed that the fetching is done for the identifier,
     *        thus any following request to the identifier will use the provided image.
     *        This parameter can be any identifier as supported by <code>getImage</code>.
     * @param base The base URL for this request.
     * @param content The Java Image representation of the data that will be loaded
     *        by the identifier.
     */
    public void addImage( String identifier, URL base, Image content ) {
        RemoteImage cached = new RemoteImage( content );
        if( isCacheReference( identifier ) ) {
            synchronized( cache ) {
                cached = cache.put( identifier, cached );
            }
        }

        // Non-reference identifiers are resolved exactly as in getImage, so a later getImage with
        // the same identifier and base finds this entry instead of fetching.
        URL url = getTarget( identifier, base );
        if( url == null ) {
            return;
        }

        synchronized( cache ) {
            cache.put( url.toString(), cached );
        }
    }

    /**
     * Removes the key from the cache. This method can be used together with
     * <code>addImage</code> to add an image to the cache as explained under
     * <code>addImage</code> or to reload some image.
     * 
     * @param identifier can be anything that <code>addImage</code> supports for
     *        an identifier.
     * @param base The base URL for this request.
     * @return true if the key was found and removed from the cache.
     */
    public boolean removeKey( String identifier, URL base ) {
        if( isCacheReference( identifier ) ) {
            synchronized( cache ) {
                return cache.remove( identifier ) != null;
            }
        }
        URL key = getTarget( identifier, base );
        if( key != null ) {
            synchronized( cache ) {
                return cache.remove( key.toString() ) != null;
            }
        }
        return false;
    }

    /**
     * Retrieves an image from the cache without loading it. This means that
     * if an image is not yet loaded the method will return null.
     * 
     * @param identifier The identifier as used in a previous call to
     *        <code>getImage</code>
     * @param base The same base URL as used in a previous call to
     *        <code>getImage</code>.
     * @return The Java Image if contained in the cache and loaded, null
     *         otherwise.
     */
    public Image getCachedImage( String identifier, URL base ) {
        RemoteImage ret = null;
        if( isCacheReference( identifier ) ) {
            synchronized( cache ) {
                ret = cache.get( identifier );
            }
        } else {
            URL key = getTarget( identifier, base );
            if( key != null ) {
                synchronized( cache ) {
                    ret = cache.get( key.toString() );
                }
            }
        }
        // An entry that is present but has any status other than finished still yields null.
        if( ret != null && ret.getStatus() == RemoteImage.STATUS_FINISHED ) {
            return ret.getContent();
        }
        return null;
    }

    /**
     * Combine the base URL with the path and create a location URL for the
     * resource
     * 
     * @param path the path as specified in the HTML source.
     * @param base the base URL for this request.
     * @return the combined URL.
     */
    private URL getTarget( String path, URL base ) {
        URL url;
        // A null base is only logged. An absolute path still resolves, while a relative one throws
        // and falls through to the fallbacks below.
        if( base == null ) {
            Logger.warning( "Missing base URL for image '"+path+"'. This image may not load." );
        }
        try {
            try {
                // The path goes through URLUtils.transcode with UTF-8 first. The raw path is used
                // only if that encoding is reported as unsupported.
                url = new URL( base, URLUtils.transcode( path, "UTF-8" ) ); //$NON-NLS-1$
            } catch( UnsupportedEncodingException e ) {
                // This should never happen since UTF-8 is a required encoding
                if( Logger.doesLog( 2 ) ) {
                    Logger.error( e );
                }
                url = new URL( base, path );
            }
        } catch( MalformedURLException e ) {
            // A "data:" URL needs a protocol handler before it can be parsed, so it is parsed with
            // the Handler for "data". Any failure leaves url null.
            if( path.startsWith( "data:" ) ) { //$NON-NLS-1$
                try {
                    url = new URL( null, path, new Handler() );
                } catch( Throwable ext ) {
                    url = null;
                }
            } else {
                try {
                    // try it with a direct file access
                    File testFile = new File( URLDecoder.decode( path, "UTF-8" ) );//$NON-NLS-1$
                    if( testFile.exists() ) {
                        try {
                            url = testFile.toURI().toURL();
                        } catch( MalformedURLException ex2 ) {
                            url = null;
                        }
                    } else {
                        url = null;
                    }
                } catch( UnsupportedEncodingException ex ) {
                    url = null;
                }
            }
            // The logged exception is the original parse failure, not one from a fallback.
            if( url == null ) {
                // every image should have a valid path to an image already
                if( Logger.doesLog( 2 ) ) {
                    Logger.error( e );
                }
                return null;
            }
        }
        // Every result, including data: and local-file fallbacks, must pass the connect check, or
        // null is returned.
        if( !isAllowedToConnectTo( url ) ) {
            return null;
        }
        return url;
    }

    private void sendError( ImageObserver observer ) {
        if( observer != null ) {
            observer.imageUpdate( null, ImageObserver.ERROR, 0, 0, 0, 0 );
        }
    }

    /**
     * Cache an Image. Returns a reference in the form of "CACHE:nummber" under
     * which the image can be loaded later.
     * 
     * @param content the image to cache.
     * @return a reference under which the image can be loaded.
     */
    public String registerImage( Image content ) {
        String id = CACHE_PREFIX + idCounter.incrementAndGet();
        synchronized( cache ) {
            cache.put( id, new RemoteImage( content ) );
        }
        return id;
    }

    /**
     * Check if the given identifier is a reference to a cached image.
     * 
     * @param identifier to check
     * @return true if the given identifier is actually some internal reference.
     */
    public static boolean isCacheReference( String identifier ) {
        // The prefix match is case-sensitive, and null is never a reference.
        return identifier != null && identifier.startsWith( CACHE_PREFIX );
    }

    private boolean isAllowedToConnectTo( URL url ) {
        // never allow file URLs with a host name
        if( url != null && url.getHost() != null && url.getHost().length() > 0 && "file".equals( url.getProtocol() ) ) {
            return false;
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
                    // The protocol's default port is used when the URL names none.
                    securityManager.checkConnect( host, port );
                } catch( SecurityException e ) {
                    return false;
                }
            }
        }
        return true;
    }
}
