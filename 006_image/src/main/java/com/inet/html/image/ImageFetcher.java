/*
 * Loads images in the background for RemoteImage objects and streams their progress to observers.
 * getImage puts a RemoteImage with its progressive flag on a queue shared by every ImageFetcher,
 * and starts a worker if fewer than THREAD_COUNT are alive. Each worker takes queued entries until
 * the queue is empty and then leaves the shared thread list. It loads each image either through
 * the AWT Toolkit or through ImageIO. With ImageIO, GIFs are read frame by frame with delay and
 * bounds from the GIF metadata, and other formats as a single image. Progressive reads push
 * partial pixels and completion through the two listener classes, and openStreamFromURL supplies
 * the byte stream, following one redirect and unpacking gzip.
 */
package com.inet.html.image;

import com.inet.html.views.RenderContext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOReadUpdateListener;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetch images in threads remotly.
 */
public class ImageFetcher {

    /**
     * True if the JWebEngine should use the Toolkit to load images instead of
     * the ImageIO. The ImageIO has some advantages (like progressive loading)
     * but in some cases the Toolkit is still better.
     */
    private static boolean useToolkit = false;

    static {
        // Turns off the ImageIO disk cache for the whole JVM, so image input streams are buffered
        // in memory instead of temporary files.
        ImageIO.setUseCache(false);
    }

    /**
     * Set whether the image fetcher should use the Toolkit for image loading.
     * 
     * @param useToolkit true to use the toolkit for image loading, false to use
     *        the ImageIO (default).
     */
    public static void setUseToolkit( boolean useToolkit ) {
        // Static and read by every worker at the start of each queued image, so a change affects
        // images taken from the queue afterwards, including those already waiting.
        ImageFetcher.useToolkit = useToolkit;
    }

    /**
     * Shared by all ImageFetcher instances; offer on this unbounded queue never rejects an entry.
     */
    private static LinkedBlockingQueue<ImageLoadData> pending = new LinkedBlockingQueue<ImageLoadData>();
    /**
     * Workers currently alive; it is also the lock that makes a worker's empty-poll-and-exit
     * atomic with the size check in checkThreadStates.
     */
    private static Vector<FetcherThread> threads = new Vector<FetcherThread>();
    /**
     * Upper bound on concurrent workers.
     */
    private static int THREAD_COUNT = 5;
    /**
     * Frame delay used when a GIF frame has no readable delayTime in its metadata.
     */
    private static int DEFAULT_DELAY = 100;

    /**
     * Create a new ImageFetcher.
     */
    public ImageFetcher() {
    }

    /**
     * Get an image form the given location.
     * 
     * @param location the URL where the image data can be found.
     * @param progressive load progressive or wait for the full image data.
     * @param observer the observer to add to the new image.
     * @return the RemoteImage object that will load the image remote from
     *         location.
     */
    public RemoteImage getImage( URL location, boolean progressive, AnimationObserver observer ) {
        // A null location queues nothing, starts no thread and gives the observer no update.
        if( location == null ) {
            return null;
        }
        // Only images a worker is loading right now are shared; a location that is still waiting
        // in the queue gets a second RemoteImage and is loaded twice.
        synchronized( threads ) {
            for( FetcherThread t : threads ) {
                if( t.img != null && t.img.getImage() != null && location.equals( t.img.getImage().getLocation() ) ) {
                    RemoteImage img = t.img.getImage();
                    img.addObserver( observer );
                    // A late observer may have missed the size update, so the known width and
                    // height are sent again through the image.
                    if( img.getWidth() > 0 || img.getHeight() > 0 ) {
                        img.imageUpdate( ImageObserver.WIDTH | ImageObserver.HEIGHT, 0, 0, img.getWidth(), img.getHeight() );
                    }
                    return img;
                }
            }
        }
        RemoteImage img = new RemoteImage( location );
        img.addObserver( observer );
        pending.offer( new ImageLoadData( img, progressive ) );
        // Runs after the offer, so a worker that finds five threads already running will still see
        // the new entry when it next polls.
        checkThreadStates();
        return img;
    }

    /**
     * Starts at most one worker per call, so a burst of requests only reaches THREAD_COUNT workers
     * across several getImage calls.
     */
    private static void checkThreadStates() {
        synchronized( threads ) {
            if( threads.size() >= THREAD_COUNT ) {
                return;
            }
            // The worker cannot poll before it is added to the list, because polling needs the
            // threads lock that is held here until after the add.
            FetcherThread fetcher = new FetcherThread();
            Thread thread = new Thread( fetcher );
            try {
                thread.setDaemon( true );
            } catch( SecurityException ex ) {
                // if no daemon thread can be set in strict environments, use
                // normal ones
            }
            thread.start();
            threads.add( fetcher );
        }
    }

    /**
     * One worker; img holds the entry it is loading now, which getImage reads to share that image
     * with later requests.
     */
    private static class FetcherThread implements Runnable {
        private ImageLoadData img;
        
        public FetcherThread() {
        }
        
        @Override
        public void run() {
            try {
                Thread.currentThread().setName( "JWebEngine Image Fetcher" ); //$NON-NLS-1$
            } catch( SecurityException ex ) {
                // if no name can be set in strict environments, use default ones
            }
            try {
                // Runs until the queue is empty; the thread exits as soon as a poll returns
                // nothing, so idle workers do not linger.
                while( true ) {
                    synchronized( threads ) {
                        if( (img = pending.poll()) == null ) {
                            threads.remove( this );
                            return;
                        }
                    }
                    final RemoteImage refImage = img.getImage();
                    if( useToolkit ) {
                        // The Toolkit loads asynchronously, so the worker moves on right away and
                        // the observer below forwards all later progress.
                        refImage.setContent( Toolkit.getDefaultToolkit().createImage( refImage.getLocation() ) );
                        // A width and height of -1 ask for the image at its natural size;
                        // returning false once ALLBITS, ERROR or ABORT arrives ends further
                        // callbacks.
                        Toolkit.getDefaultToolkit().checkImage( refImage.getContent(), -1, -1, new ImageObserver() {
                            @Override
                            public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height ) {
                                refImage.imageUpdate( infoflags, x, y, width, height );
                                if( (infoflags & ImageObserver.ALLBITS) > 0 || (infoflags & (ImageObserver.ERROR | ImageObserver.ABORT)) > 0) {
                                    return false;
                                }
                                return true;
                            }
                        } );
                        continue;
                    }
                    InputStream stream = null;
                    ImageInputStream iis = null;
                    try {
                        stream = openStreamFromURL( refImage.getLocation() );
                        // Uses the first reader ImageIO offers for the stream; if there is none,
                        // the image gets an ERROR update.
                        iis = ImageIO.createImageInputStream( stream );
                        Iterator<ImageReader> iter = ImageIO.getImageReaders( iis );
                        if( iter.hasNext() ) {
                            ImageReader reader = iter.next();
                            if( reader.getFormatName().toLowerCase().equals( "gif" ) ) { //$NON-NLS-1$
                                loadImageGIF( iis, reader );
                            } else {
                                loadImageDefault( iis, reader, img.isProgressive() );
                            }
                        } else {
                            refImage.imageUpdate( ImageObserver.ERROR, 0, 0, 0, 0 );
                        }
                    } catch( IOException ex ) {
                        // An IOException or an unchecked exception from the decoder becomes an
                        // ERROR update, and the thread goes on with the next queued image.
                        refImage.imageUpdate( ImageObserver.ERROR, 0, 0, 0, 0 );
                    } catch( RuntimeException ex ) {
                        // An IOException or an unchecked exception from the decoder becomes an
                        // ERROR update, and the thread goes on with the next queued image.
                        refImage.imageUpdate( ImageObserver.ERROR, 0, 0, 0, 0 );
                    } finally {
                        // The ImageInputStream wraps the raw stream, so it is closed first.
                        if( iis != null ) {
                            try {
                                iis.close();
                            } catch( IOException ex ) {
                                // an IOException while closing a stream is nothing important
                            }
                        }
                        if( stream != null ) {
                            try {
                                stream.close();
                            } catch( IOException ex ) {
                                // an IOException while closing a stream is nothing important
                            }
                        }
                    }
                }
            } finally {
                // Also covers an Error escaping the loop, so the list does not keep a dead worker
                // that would block a replacement; a second remove after a normal exit does
                // nothing.
                threads.remove( this );
            }
        }
        
        /**
         * Metadata is not ignored here because each frame's delay and position come from it; the
         * stream is read forward only.
         */
        private void loadImageGIF( ImageInputStream iis, ImageReader reader ) throws IOException {
            reader.setInput( iis, true, false );
            int imageIndex = 0;
            int maxImages = Short.MAX_VALUE;
            // Frames are read until ImageReader.read throws IndexOutOfBoundsException past the
            // last frame, with at most Short.MAX_VALUE (32767) frames.
            while( imageIndex < maxImages ) {
                try {
                    BufferedImage image = reader.read( imageIndex );
                    Rectangle bounds = null;
                    int delay = DEFAULT_DELAY;
                    IIOMetadata meta = reader.getImageMetadata( imageIndex );
                    if( meta != null ) {
                        Node treeRoot = meta.getAsTree( "javax_imageio_gif_image_1.0" ); //$NON-NLS-1$
                        bounds = getGIFBoundsFromMetadata( treeRoot );
                        delay = getGIFdelay( treeRoot );
                    }
                    // Frames are appended in file order together with their delay and their
                    // position rectangle, which may be null.
                    img.getImage().addContent( image, delay, bounds );
                    imageIndex++;
                } catch( IndexOutOfBoundsException ex ) {
                    return;
                }
            }
        }

        /**
         * Looks only at the first GraphicControlExtension child; a missing, non-numeric or absent
         * delayTime gives DEFAULT_DELAY.
         */
        private int getGIFdelay( Node treeRoot ) {
            for( int i = 0, n = treeRoot.getChildNodes().getLength(); i < n; i++ ) {
                Node node = treeRoot.getChildNodes().item( i );
                if( "GraphicControlExtension".equals( node.getNodeName() ) ) { //$NON-NLS-1$
                    NamedNodeMap atts = node.getAttributes();
                    Node time = atts.getNamedItem( "delayTime" ); //$NON-NLS-1$
                    if( time != null && time.getNodeValue() != null ) {
                        try {
                            return Integer.valueOf( time.getNodeValue() );
                        } catch( NumberFormatException ex ) {
                            // if we can not read the time use the default value
                            break;
                        }
                    }
                    break;
                }
            }
            return DEFAULT_DELAY;
        }
        
        /**
         * Any missing ImageDescriptor attribute throws a NullPointerException and a bad number a
         * NumberFormatException; both make the result null.
         */
        private Rectangle getGIFBoundsFromMetadata( Node treeRoot ) {
            for( int i = 0, n = treeRoot.getChildNodes().getLength(); i < n; i++ ) {
                Node node = treeRoot.getChildNodes().item( i );
                if( "ImageDescriptor".equals( node.getNodeName() ) ) { //$NON-NLS-1$
                    NamedNodeMap atts = node.getAttributes();
                    try {
                        int x = Integer.valueOf( atts.getNamedItem( "imageLeftPosition" ).getNodeValue() ); //$NON-NLS-1$
                        int y = Integer.valueOf( atts.getNamedItem( "imageTopPosition" ).getNodeValue() ); //$NON-NLS-1$
                        int width = Integer.valueOf( atts.getNamedItem( "imageWidth" ).getNodeValue() ); //$NON-NLS-1$
                        int height = Integer.valueOf( atts.getNamedItem( "imageHeight" ).getNodeValue() ); //$NON-NLS-1$
                        return new Rectangle( x, y, width, height );
                    } catch( Exception ex ) {
                        // could not read all data thus result is null
                    }
                    break;
                }
            }
            return null;
        }

        /**
         * Listeners are attached before setInput so that every read callback reaches the
         * RemoteImage; without the progressive flag no partial updates are sent.
         */
        private void loadImageDefault( ImageInputStream iis, ImageReader reader, boolean progressive ) throws IOException {
            ImageProgressiveLoadListener pListener = null;
            ImageLoadListener listener = null;
            if( progressive ) {
                pListener = new ImageProgressiveLoadListener( img.getImage() );
                reader.addIIOReadUpdateListener( pListener );
                
                listener = new ImageLoadListener( img.getImage() );
                reader.addIIOReadProgressListener( listener );
            }
            reader.setInput( iis, true, true );
            BufferedImage bi;
            try {
                ImageReadParam param = reader.getDefaultReadParam();
                bi = reader.read( 0, param );
            } finally {
                // Removed even when read throws, so neither listener keeps a reference to the
                // image after the read.
                if( pListener != null ) {
                    reader.removeIIOReadUpdateListener( pListener );
                    reader.removeIIOReadProgressListener( listener );
                }
            }
            // in non-progressive cases we has not received an update. Thus set the content and send a completion note
            img.getImage().setContent( bi );         
            if( !progressive ) {
                // In the progressive case ALLBITS comes instead from
                // ImageLoadListener.imageComplete during the read.
                img.getImage().imageUpdate( ImageObserver.ALLBITS, 0, 0, bi.getWidth(), bi.getHeight() );
            }
        }
    }
    
    /**
     * Turns ImageIO progress events into AWT observer flags: completion becomes ALLBITS, an
     * aborted read ABORT and the end of a sequence FRAMEBITS. The other callbacks are ignored.
     */
    private static class ImageLoadListener implements IIOReadProgressListener {
        private final RemoteImage img;

        public ImageLoadListener( RemoteImage img ) {
            this.img = img;
        }
        
        @Override
        public void imageComplete( ImageReader source ) {
            img.imageUpdate( ImageObserver.ALLBITS, 0, 0, img.getWidth(), img.getHeight() );
        }

        @Override
        public void imageProgress( ImageReader source, float percentageDone ) {

        }

        @Override
        public void imageStarted( ImageReader source, int imageIndex ) {

        }

        @Override
        public void readAborted( ImageReader source ) {
            img.imageUpdate( ImageObserver.ABORT, 0, 0, img.getWidth(), img.getHeight() );
        }

        @Override
        public void sequenceComplete( ImageReader source ) {
            img.imageUpdate( ImageObserver.FRAMEBITS, 0, 0, img.getWidth(), img.getHeight() );
        }

        @Override
        public void sequenceStarted( ImageReader source, int minIndex ) {

        }

        @Override
        public void thumbnailComplete( ImageReader source ) {

        }

        @Override
        public void thumbnailProgress( ImageReader source, float percentageDone ) {

        }

        @Override
        public void thumbnailStarted( ImageReader source, int imageIndex, int thumbnailIndex ) {

        }        
    }

    /**
     * Turns ImageIO pixel updates into observer updates; width and height hold the last size
     * reported and start at 0, so the first update that carries an image reports WIDTH and HEIGHT.
     */
    private static class ImageProgressiveLoadListener implements IIOReadUpdateListener {
        private final RemoteImage img;
        private int width;
        private int height;
        private boolean filled = false;
        
        public ImageProgressiveLoadListener( RemoteImage img ) {
            this.img = img;
        }

        @Override
        public void passComplete( ImageReader source, BufferedImage theImage ) {
            // Uses the stored size, since a finished pass covers the whole image.
            img.setContent( theImage );
            img.imageUpdate( ImageObserver.FRAMEBITS, 0, 0, width, height );
        }

        @Override
        public void passStarted( ImageReader source, BufferedImage theImage, int pass, int minPass, int maxPass, int minX, int minY,
                int periodX, int periodY, int[] bands ) {
            img.setContent( theImage );
        }

        @Override
        public void thumbnailPassComplete( ImageReader source, BufferedImage theThumbnail ) {

        }

        @Override
        public void thumbnailPassStarted( ImageReader source, BufferedImage theThumbnail, int pass, int minPass, int maxPass, int minX, int minY, int periodX,
                int periodY, int[] bands ) {

        }

        @Override
        public void thumbnailUpdate( ImageReader source, BufferedImage theThumbnail, int minX, int minY, int width, int height, int periodX, int periodY, int[] bands ) {

        }

        @Override
        public void imageUpdate( ImageReader source, BufferedImage theImage, int minX, int minY, int width, int height, int periodX, int periodY, int[] bands ) {
            img.setContent( theImage );
            // Only the first update can trigger the white fill.
            if( !filled ) {
                filled = true;
                // Only when the first update starts at the top and covers full, non-interlaced lines
                // the area below it is known to be not yet loaded.
                if( minY == 0 && periodX <= 1 && periodY <= 1 && height < theImage.getHeight() && width == theImage.getWidth() ) {
                    Graphics g = theImage.getGraphics();
                    // fill the area that is not loaded yet with white
                    if( theImage.getColorModel().hasAlpha() ) {
                        // With an alpha channel the fill is given alpha 255, so it is fully
                        // opaque.
                        g.setColor( new Color(255, 255, 255, 255) );
                    } else {
                        g.setColor( Color.WHITE );
                    }
                    g.fillRect( 0, height, width, theImage.getHeight() - height );
                }
            }
            // report a change of the image size before reporting new pixel data
            if( theImage != null ) {
                int w = 0;
                // Here width and height are the update region's parameters, which hide the fields;
                // in the example above the region height 10 differs from 80, so the stored size
                // becomes 100x80 and a HEIGHT update is sent instead of SOMEBITS.
                if( theImage.getWidth() != width ) {
                    this.width = theImage.getWidth();
                    w += ImageObserver.WIDTH;
                }
                if( theImage.getHeight() != height ) {
                    this.height = theImage.getHeight();
                    w += ImageObserver.HEIGHT;
                }
                if( w != 0 ) {
                    img.imageUpdate( w, 0, 0, this.width, this.height );
                    return;
                }
            }
            // Sent only when the region already matches the image size in both width and height.
            img.imageUpdate( ImageObserver.SOMEBITS, minX, minY, width, height );
        }
    }

    /**
     * Open an InputStream from the given URL. This method will follow any
     * redirecting HTTP Response codes to ensure the final URL is opened.
     * 
     * @param url the url to open
     * @return the InputStream from reading the given URL
     * @throws IOException if any error occurs reading the URL.
     * @throws MalformedURLException if the URL can not be parsed.
     */
    public static InputStream openStreamFromURL(URL url) throws IOException, MalformedURLException {
        // The connection is passed to RenderContext.setSSLSocketFactory before getInputStream
        // opens it.
        URLConnection conn = url.openConnection();
        RenderContext.setSSLSocketFactory( conn );
        
        InputStream is = conn.getInputStream();
        if( conn instanceof HttpURLConnection ) {
            HttpURLConnection httpURLConnection = (HttpURLConnection) conn;
            // if the response is a redirect, the connection must be reopened
            int responseCode = httpURLConnection.getResponseCode();
            // HttpURLConnection follows a redirect on its own only within the same protocol, so a
            // 3xx that is still left here, such as http to https, is followed once by hand; a
            // second redirect is not followed.
            if( responseCode >= 300 && responseCode < 400 ) {
                String newURL = httpURLConnection.getHeaderField( "Location" );
                if( newURL != null ) {
                    is.close();
                    // The Location header must be an absolute URL; a relative one throws
                    // MalformedURLException to the caller.
                    URL target = new URL( newURL );
                    if( !isRedirectAllowed( target ) ) {
                        throw new IOException( "Redirect to '" + newURL + "' is not permitted" );
                    }
                    conn = target.openConnection();
                    RenderContext.setSSLSocketFactory( conn );
                    is = conn.getInputStream();
                }
            }
        }
        
        // check for a special header for compressed content
        if( conn instanceof HttpURLConnection) {
            // Checks the connection actually read from, so after a redirect the target's
            // Content-Encoding counts.
            String encoding = ((HttpURLConnection)conn).getContentEncoding();
            if(encoding != null) {
                if( encoding.equalsIgnoreCase("gzip") ) {
                    is = new GZIPInputStream( is );
                }
            } 
        }
        
        return is;
    }

    private static boolean isRedirectAllowed( URL target ) {
        String protocol = target.getProtocol();
        // A redirect may only lead to http or https, so a server cannot switch the load to another
        // scheme.
        if( !"http".equalsIgnoreCase( protocol ) && !"https".equalsIgnoreCase( protocol ) ) { //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        SecurityManager securityManager = System.getSecurityManager();
        if( securityManager != null && target.getHost() != null ) {
            try {
                // An explicit port of -1 means none was given, so the protocol's default port is
                // checked, for example 443 for https.
                securityManager.checkConnect( target.getHost(), target.getPort() != -1 ? target.getPort() : target.getDefaultPort() );
            } catch( SecurityException e ) {
                return false;
            }
        }
        return true;
    }

    /**
     * One queued request: the image to fill and whether its decoding should report partial
     * progress.
     */
    private static class ImageLoadData {
        private RemoteImage image;
        private boolean progressive;

        public ImageLoadData( RemoteImage image, boolean progressive ) {
            this.image = image;
            this.progressive = progressive;
        }

        public RemoteImage getImage() {
            return image;
        }

        public boolean isProgressive() {
            return progressive;
        }
    }
}
