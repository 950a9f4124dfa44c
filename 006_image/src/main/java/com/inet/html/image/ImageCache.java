package com.inet.html.image;

import com.inet.html.utils.InetStreamHandler;
import com.inet.html.utils.Logger;
import com.inet.html.utils.SoftHashMap;
import com.inet.html.utils.URLUtils;
import com.inet.protocol.data.Handler;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cache for all needed images for all the browser instances on this JVM.
 */
public class ImageCache {

  private static final String CACHE_PREFIX = "CACHE:";

  private ImageFetcher fetcher = new ImageFetcher();

  /**
   * All browser instances on the same JVM share this cache. The soft reference implicates, that the garbage collector 
   * will remove the images in low memory situations
   */
  private SoftHashMap<Object, RemoteImage> cache = new SoftHashMap<Object, RemoteImage>();
  
  /** 
   * id used to add Images to the cache
   */
  private AtomicLong idCounter = new AtomicLong(1000000);

  private static ImageCache staticInstance = null;
  
  /**
   * get the static instance of the image cache
   * @return the image cache
   */
  public static synchronized ImageCache getStaticInstance() {
    if (staticInstance == null) {
      staticInstance = new ImageCache();
    }
    return staticInstance;
  }
  
  /**
   * Reserve (if needed) a place in the cache for the image with the given location and start loading it if a place
   * was reserved.
   * @param src the source of the image
   * @param base the base HTML url
   * @param observer of image changes
   * @return the RemoteImage instance containing the image
   */
  public RemoteImage getImage( String src, URL base, AnimationObserver observer ) {
    RemoteImage img = null;

    // CACHE: keys are only ever created by registerImage or addImage, so an unknown one cannot be
    // loaded and is reported as an error.
    if( isCacheReference( src ) ) {
      synchronized( cache ) {
        img = cache.get( src );
      }
      if( img != null ) {
        img.addObserver( observer );
        return img;
      } else {
        sendError( observer );
        return null;
      }
    }
    URL location = getTarget( src, base );
    if( location == null ) {
      sendError( observer );
      return null;
    }
    // Wraps the location in a stream handler that sends the base page as referrer; the plain
    // location stays the cache key.
    URL url = getURLwithReferrer( location, base );
   
    synchronized( cache ) {
      img = cache.get( location );
    }
    if( img != null ) {
      img.addObserver( observer );
    } else {
      // Two callers missing the same location may both reach this point; the fetcher then joins
      // the second to a thread already loading that URL, but only while it is being loaded, so a
      // queued duplicate can still be fetched twice.
      img = fetcher.getImage( url, observer );
      synchronized( cache ) {
        // The key is the resolved location, not the referrer URL, so lookups from different base
        // pages share one entry.
        cache.put( location, img );
      }
    }
    return img;
  }

  /**
   * Create an {@link RemoteImage} for the image and add it to the cache.
   * @param src the source of the image
   * @param base a base to resolve relative urls
   * @param image the image to add
   */
  public void addImage( String src, URL base, Image image ) {
    RemoteImage img = new RemoteImage( image );
    if( isCacheReference( src ) ) {
      synchronized( cache ) {
        // For a CACHE: key this stores under the string and then continues with the previous entry
        // (null if none); getTarget then resolves the src against base as an ordinary URL.
        img = cache.put( src, img );
      }
    }
    URL location = getTarget( src, base );
    if( location == null ) {
      return;
    }
    synchronized( cache ) {
      cache.put( location, img );
    }
  }

  /**
   * Remove a entry by key immediately. This will not affect ongoing loads for the same image but will remove the image
   * from the cache so other browser instances cannot use it anymore.
   * @param src the source of the image
   * @param base a base to resolve relative urls
   * @return true if entry existed in cache
   */
  public boolean removeKey( String src, URL base ) {
    if( isCacheReference( src ) ) {
      synchronized( cache ) {
        return cache.remove( src ) != null;
      }
    }
    URL location = getTarget( src, base );
    if( location != null ) {
      synchronized( cache ) {
        return cache.remove( location ) != null;
      }
    }
    return false;
  }

  /**
   * Get an Image from the cache if it has finished loading.
   * @param src the source of the image
   * @param base a base to resolve relative urls
   * @return Image, or <code>null</code> if the image is not in the cache or not yet loaded
   */
  public Image getCachedImage( String src, URL base ) {
    RemoteImage img = null;
    if( isCacheReference( src ) ) {
      synchronized( cache ) {
        img = cache.get( src );
      }
    } else {
      URL location = getTarget( src, base );
      if( location != null ) {
        synchronized( cache ) {
          img = cache.get( location );
        }
      }
    }
    // Status 2 is taken here as fully loaded; any other status yields null even though the entry
    // exists.
    if( img != null && img.getStatus() == 2 ) {
      return img.getContent();
    }
    return null;
  }

  /**
   * resolve the src String to an URL for an image
   * @param src String with the url
   * @param base URL for relative urls
   * @return URL to the image
   */
  private URL getTarget( String src, URL base ) {
    URL location;
    if( base == null ) {
      Logger.warning( "Missing base URL for image '" + src + "'. This image may not load." );
    }
    try {
      // encode the url
      try {
        // The src is transcoded to UTF-8 before resolving so that non-ASCII characters form a
        // valid URL; the raw form is only the fallback when the encoding is unavailable.
        location = new URL( base, URLUtils.transcode( src, "UTF-8" ) ); // encode to UTF-8
      } catch( UnsupportedEncodingException e1 ) {
        if( Logger.doesLog( 2 ) ) {
          Logger.error( e1 );
        }
        location = new URL( base, src ); // try the default
      }
    } catch( MalformedURLException e ) {
      // we allow the data url
      if( src.startsWith( "data:" ) ) {
        try {
          // A "data:" src fails in the URL constructor because no handler is registered, so one is
          // put into the handler table by reflection before retrying; any failure here ends as a
          // null location and an error log.
          Field f = URL.class.getDeclaredField( "handlers" );
          f.setAccessible( true );
          @SuppressWarnings("unchecked")
          Hashtable<String, URLStreamHandler> handlers = (Hashtable<String, URLStreamHandler>)f.get( null );
          handlers.put( "data", new Handler() );
          location = new URL( src );
        } catch( Throwable t ) {
          location = null;
        }
      } else {
        location = null;
      }
      if( location == null ) {
        if( Logger.doesLog( 2 ) ) {
          Logger.error( e );
        }
        return null;
      }
    }
    // Locations the security manager refuses are treated like unresolvable ones, so callers send
    // an error instead of connecting.
    if( !isAllowedToConnectTo( location ) ) {
      return null;
    }
    return location;
  }

  /**
   * Send that something went wrong to the observer
   * @param observer to send to
   */
  private void sendError( ImageObserver observer ) {
    if( observer != null ) {
      observer.imageUpdate( null, ImageObserver.ERROR, 0, 0, 0, 0 );
    }
  }

  /**
   * Add an image to the image cache.
   * @param img the image to add
   * @return the key to the image in the cache
   */
  public String registerImage( Image img ) {
    // Ids start above 1000000 and only grow, so each call yields a fresh key of the form
    // CACHE:1000001, CACHE:1000002 and so on.
    long num = idCounter.incrementAndGet();
    String id = CACHE_PREFIX + num;
    synchronized( cache ) {
      cache.put( id, new RemoteImage( img ) );
    }
    return id;
  }

  /**
   * Check if the given location is cache credencial.
   * @param src the target to check
   * @return true, if the target is in form <code>CACHE:&lt;number&gt;</code>
   */
  public static boolean isCacheReference( String src ) {
    return src != null && src.startsWith( CACHE_PREFIX );
  }

  /**
   * Get an URL which does link to the source, but has the base URL set as referer.
   * @param src the source
   * @param base the base
   * @return the new URL, or the the same if no referer can be set
   */
  private URL getURLwithReferrer( URL src, URL base ) {
    if( src == null ) {
      return null;
    }
    InetStreamHandler connection = new InetStreamHandler( src );
    connection.setReferrer( base );
    // Rebuilds the file part as path, query and fragment, e.g. "/a.png?x=1#y", so the new URL
    // differs from src only in its handler.
    String path = src.getPath() + (src.getQuery() != null ? "?" + src.getQuery() : "") + (src.getRef() != null ? "#" + src.getRef() : "");
    try {
      return new URL( src.getProtocol(), src.getHost(), src.getPort(), path, connection );
    } catch( MalformedURLException e ) {
      return src;
    } catch( SecurityException e ) {
      // if there is a security manager active, this could fail
      if( Logger.doesLog( 4 ) ) {
        Logger.debug( "Could not attach referrer due to security restriction. URL was '" + src + "'" );
      }
      return src;
    }
  }

  /**
   * Check the security manager for permission to connect.
   * @param src the source
   * @return true, if the java security settings allow us to connect to this location, false otherwise
   */
  private boolean isAllowedToConnectTo( URL src ) {
    SecurityManager security = System.getSecurityManager();
    if( src != null && security != null ) {
      String host = src.getHost();
      int port = src.getPort();
      if( port == -1 ) {
        port = src.getDefaultPort();
      }
      // Without a host, such as a file or data URL, no connect check is made and the location is
      // allowed.
      if( host != null ) {
        // Securitymanager is telling us, if we can open this connection
        try {
          security.checkConnect( host, port );
        } catch( SecurityException e ) {
          return false;
        }
      }
    }
    return true;
  }
}
