package com.inet.html.image;

import com.inet.html.InetHtmlDocument;
import com.inet.html.parser.URLResolver;
import com.inet.html.utils.Logger;
import com.inet.html.views.RenderContext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOReadUpdateListener;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class to load images from a remote location.
 */
public class ImageFetcher {

    private static boolean useToolkit = false;

    /**
     * Sets whether images should be loaded with toolkit or default Java code.<br/>
     * Toolkit image loading does not apply the EXIF orientation tag.
     *
     * @param useToolkit
     *            true to load images with the AWT toolkit
     */
    public static void setUseToolkit( boolean useToolkit ) {
        ImageFetcher.useToolkit = useToolkit;
    }

    /**
     * Static to not use a disc cache.
     */
    static {
        ImageIO.setUseCache( false );
    }

    private static LinkedBlockingQueue<ImageLoadData> pending = new LinkedBlockingQueue<ImageLoadData>();

    private static Vector<FetcherThread> threads = new Vector<FetcherThread>();

    private static int THREAD_COUNT = 5;

    private static int DEFAULT_DELAY = 100;

    /**
     * Create a new ImageFetcher.
     */
    public ImageFetcher() {
        // do nothing
    }

    /**
     * Get a RemoteImage from a URL.
     *
     * @param url
     *            url for the image.
     * @param timeout
     *            timeout for loading and reading the image <code>0</code> wait forever
     * @param progressive
     *            flag if the image should be loaded progressive.
     * @param observer
     *            observer for this request.
     * @return a new remote image, <code>null</code> if the url is <code>null</code>.
     * @deprecated use {@link #getImage(URL, TimeoutProvider, boolean, AnimationObserver)}
     */
    @Deprecated
    public RemoteImage getImage( URL url, int timeout, boolean progressive, AnimationObserver observer ) {
        return getImage( url, u -> timeout, progressive, observer );
    }

    /**
     * Get a RemoteImage from a URL.
     *
     * @param url
     *            url for the image.
     * @param timeout
     *            timeout for loading and reading the image <code>0</code> wait forever
     * @param progressive
     *            flag if the image should be loaded progressive.
     * @param observer
     *            observer for this request.
     * @return a new remote image. <code>null</code> if the <code>url</code> is <code>null</code>
     */
    public RemoteImage getImage( URL url, InetHtmlDocument.TimeoutProvider timeout, boolean progressive,
                                 AnimationObserver observer ) {
        if( url == null ) {
            return null;
        }
        return getImage( new URLResolver( url ), timeout, progressive, observer );
    }

    /**
     * Get a RemoteImage from a ressource location.
     *
     * @param resolver
     *            to resolve ressources for this image.<br/>
     *            <p>
     *            Do not set the <code>resolver</code> to <code>null</code>.
     * @param timeout
     *            timeout for loading and reading the image <code>0</code> wait forever
     * @param progressive
     *            flag if the image should be loaded progressive.<br/>
     *            Progressive only make sense for huge images and to show them over a slow network connection to the
     *            client. To generate smiles, images on page with just a small effect or optical correctness images
     *            should be loaded not progressive.
     * @param observer
     *            observer for this request.
     * @return a new remote image.
     * @deprecated use {@link #getImage(URLResolver, TimeoutProvider, boolean, AnimationObserver)}
     */
    @Deprecated
    public RemoteImage getImage( URLResolver resolver, int timeout, boolean progressive, AnimationObserver observer ) {
        return getImage( resolver, u -> timeout, progressive, observer );
    }

    /**
     * Get a RemoteImage from a ressource location.
     *
     * @param resolver
     *            to resolve ressources for this image.<br/>
     *            <p>
     *            Do not set the <code>resolver</code> to <code>null</code>.
     * @param timeout
     *            timeout for loading and reading the image <code>0</code> wait forever
     * @param progressive
     *            flag if the image should be loaded progressive.<br/>
     *            Progressive only make sense for huge images and to show them over a slow network connection to the
     *            client. To generate smiles, images on page with just a small effect or optical correctness images
     *            should be loaded not progressive.
     * @param observer
     *            observer for this request.
     * @return a new remote image.
     */
    public RemoteImage getImage( URLResolver resolver, InetHtmlDocument.TimeoutProvider timeout, boolean progressive,
                                 AnimationObserver observer ) {
        // Look for image already load by this fetcher
        synchronized( threads ) {
            Iterator<FetcherThread> iterator = threads.iterator();
            while( iterator.hasNext() ) {
                FetcherThread t = iterator.next();
                ImageLoadData threadImage = t.img;
                if( threadImage != null && threadImage.getImage() != null
                    && resolver.equals( threadImage.getImage().getResolver() ) ) {
                    RemoteImage img = threadImage.getImage();
                    img.addObserver( observer );
                    // sync with previous download and inform the new observer
                    if( img.getWidth() > 0 || img.getHeight() > 0 ) {
                        img.imageUpdate( ImageObserver.WIDTH | ImageObserver.HEIGHT, 0, 0, img.getWidth(),
                                img.getHeight() );
                    }
                    return img;
                }
            }
        }

        RemoteImage img = new RemoteImage( resolver, timeout );
        img.addObserver( observer );
        // The image is queued before a worker may be started so a newly created thread finds it; a
        // worker exits as soon as the queue is empty.
        pending.offer( new ImageLoadData( img, progressive ) );
        checkThreadStates();
        return img;
    }

    /**
     * Starts at most one new worker per call, up to THREAD_COUNT; workers remove themselves when
     * they find the queue empty, so this is called after each enqueue.
     */
    private static void checkThreadStates() {
        synchronized( threads ) {
            if( threads.size() >= THREAD_COUNT ) {
                return;
            }
            FetcherThread fetcher = new FetcherThread();
            Thread t = new Thread( fetcher );
            try {
                // Daemon workers do not keep the JVM alive; a security manager refusing this is
                // ignored and the thread runs anyway.
                t.setDaemon( true );
            } catch( SecurityException se ) {
                // ignore
            }
            t.start();
            threads.add( fetcher );
        }
    }

    /**
     * Open the stream to a URL.
     *
     * @param url
     *            URL to the image or a ressource.
     * @param timeout
     *            timeout for loading and reading the image <code>0</code> wait forever
     * @return the stream of the connection.
     * @throws IOException
     *             if an error occured while opening the stream.
     * @throws MalformedURLException
     *             if URL is invalid.
     */
    public static InputStream openStreamFromURL( URL url, int timeout ) throws IOException, MalformedURLException {
        return openStreamFromURL( url, u -> timeout );
    }

    /**
     * Open the stream to a URL.
     *
     * @param url
     *            URL to the image or a ressource.
     * @param timeout
     *            timeout for loading and reading the image <code>0</code> wait forever
     * @return the stream of the connection.
     * @throws IOException
     *             if an error occured while opening the stream.
     * @throws MalformedURLException
     *             if URL is invalid.
     */
    public static InputStream openStreamFromURL( URL url, InetHtmlDocument.@Nullable TimeoutProvider timeout )
                    throws IOException, MalformedURLException {
        java.net.URLConnection outConnection = openConnection( url, timeout );
        return openStream( outConnection );
    }

    /**
     * Open a connection to a URL and resolve redirects (http-3xx).
     *
     * @param url
     *            to connect
     * @param timeout
     *            of connect in ms, -1 for no timeout
     * @return connection
     * @throws IOException
     *             by create the url or open the stream.
     * @throws MalformedURLException
     *             from URL creation
     * @deprecated use {@link #openConnection(URL, InetHtmlDocument.TimeoutProvider)}
     */
    @Deprecated
    public static java.net.URLConnection openConnection( java.net.URL url, int timeout )
                    throws IOException, MalformedURLException {
        return openConnection( url, u -> timeout );
    }

    /**
     * Open a connection to a URL and resolve redirects (http-3xx).
     *
     * @param url
     *            to connect
     * @param timeout
     *            timeout for loading and reading the image <code>0</code> wait forever
     * @return connection
     * @throws IOException
     *             by create the url or open the stream.
     */
    public static java.net.URLConnection openConnection( java.net.URL url,
                                                         InetHtmlDocument.@Nullable TimeoutProvider timeout )
                    throws IOException {
        java.net.URLConnection outConnection = createConnection( url, timeout );
        RenderContext.setSSLSocketFactory( outConnection );
        // The stream is opened here so the HTTP response code and headers are available for the
        // redirect check.
        InputStream sourceStream = outConnection.getInputStream();
        // resolve redirect
        if( outConnection instanceof java.net.HttpURLConnection ) {
            java.net.HttpURLConnection htpCon = (java.net.HttpURLConnection)outConnection;
            int c = htpCon.getResponseCode();
            // Only one redirect level is followed, and only when a Location header exists; a
            // redirect to another redirect is returned as is.
            if( c >= 300 && c < 400 ) {
                String location = htpCon.getHeaderField( "Location" );
                if( location != null ) {
                    sourceStream.close();
                    // The redirected connection gets the same timeouts and SSL socket factory as
                    // the first one.
                    outConnection = createConnection( new java.net.URL( location ), timeout );
                    RenderContext.setSSLSocketFactory( outConnection );
                    sourceStream = outConnection.getInputStream();
                }
            }
        }
        return outConnection;
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "The image fetcher can access any location referenced by IMG-elements or background images. But it can only load image ressources, any other content will be ignored.")
    private static @Nonnull java.net.URLConnection createConnection( java.net.URL url,
                                                                     InetHtmlDocument.@Nullable TimeoutProvider timeout )
                    throws IOException {
        java.net.URLConnection connection = url.openConnection();
        if( timeout != null ) {
            int time = timeout.getTimeout( url );
            // Negative values mean "leave the connection default"; 0 means wait forever.
            if( time >= 0 ) {
                connection.setConnectTimeout( time );
            }
            time = timeout.getReadTimeout( url );
            if( time >= 0 ) {
                connection.setReadTimeout( time );
            }
        }
        return connection;
    }

    /**
     * Open the stream from a connection. If the connection provide the gzip encoding, the stream is
     * decoded.
     *
     * @param connection
     *            to use
     * @return InputStream of the connection.
     * @throws IOException
     *             exception from connection.
     */
    public static InputStream openStream( java.net.URLConnection connection ) throws IOException {
        InputStream sourceStream = connection.getInputStream();
        if( connection instanceof java.net.HttpURLConnection ) {
            String contentEncoding = ((java.net.HttpURLConnection)connection).getContentEncoding();
            // Only gzip is decoded; other content encodings are passed through unchanged.
            if( contentEncoding != null && contentEncoding.equalsIgnoreCase( "gzip" ) ) {
                sourceStream = new java.util.zip.GZIPInputStream( sourceStream );
            }
        }
        return sourceStream;
    }

    /**
     * Load an image from a file via ImageIO.
     *
     * @param location
     *            the image file.
     * @return the loaded image or <code>null</code> if no image reader is available.
     * @throws IOException
     *             if an error occured while reading the image.
     */
    public static Image fetchImage( File location ) throws IOException {
        // Timeout 0 means no limit for the local file.
        RemoteImage image = new RemoteImage( location.toURI().toURL(), 0 );
        try( ImageInputStream stream = new FileImageInputStream( location ) ) {
            Iterator<ImageReader> imageReaders = ImageIO.getImageReaders( stream );
            if( imageReaders.hasNext() ) {
                ImageReader reader = imageReaders.next();
                fetchImage( stream, reader, false, image );
                return image.getContent();
            } else {
                return null;
            }
        }
    }

    /**
     * Load the images this class support via ImageIO.
     *
     * @param stream
     *            stream to read the image
     * @param reader
     *            image reader for the stream
     * @param progressive
     *            flag if the image should be loaded progressive
     * @param targetImage
     *            the loaded image is stored in the specified
     *            <code>RemoteImage</code>.
     * @throws IOException
     *             if an error occured while reading the image.
     */
    private static void fetchImage( ImageInputStream stream, ImageReader reader, boolean progressive,
                                    RemoteImage targetImage ) throws IOException {
        ImageProgressiveLoadListener pListener = null;
        ImageLoadListener listener = null;
        // seekForwardOnly and ignoreMetadata are true, yet getImageMetadata(0) is still called
        // below; any failure there only skips the orientation step.
        reader.setInput( stream, true, true );
        int orientation = -1;
        boolean requiresRotation = false;
        BufferedImage image;
        try {
            ImageReadParam param = reader.getDefaultReadParam();
            try {
                /*
                 * Check orientation of JPEG
                 */
                IIOMetadata imageMetadata = reader.getImageMetadata( 0 );
                if( imageMetadata.isStandardMetadataFormatSupported() ) {
                    // Asking for the JPEG native tree throws for non-JPEG readers; the catch below
                    // absorbs that, so PNG or GIF images simply keep orientation -1 and load
                    // unrotated.
                    Node metaTree = imageMetadata.getAsTree( "javax_imageio_jpeg_image_1.0" );
                    NodeList childNodes = metaTree.getChildNodes();
                    for( int i = 0; i < childNodes.getLength(); i++ ) {
                        if( "markerSequence".equals( childNodes.item( i ).getNodeName() ) ) {
                            NodeList markerSequenceChildren = childNodes.item( i ).getChildNodes();
                            for( int j = 0; j < markerSequenceChildren.getLength(); j++ ) {
                                IIOMetadataNode metadataNode = (IIOMetadataNode)markerSequenceChildren.item( j );
                                byte[] bytes = (byte[])metadataNode.getUserObject();
                                if( bytes != null ) {
                                    // The buffer is assumed to hold at least four bytes; a shorter
                                    // marker payload throws here and is caught by the metadata
                                    // handler below, leaving the orientation unknown.
                                    byte[] magicNumber = new byte[4];
                                    ByteBuffer.wrap( bytes ).get( magicNumber );
                                    // Only a marker whose payload starts with the four ASCII bytes
                                    // "Exif" is parsed; findOrientation rechecks the header and
                                    // throws on anything else, which the surrounding catch turns
                                    // into "no rotation".
                                    if( "Exif".equals( new String( magicNumber ) ) ) { //$NON-NLS-1$
                                        orientation = findOrientation( bytes );
                                    }
                                    if( orientation != -1 ) {
                                        break;
                                    }
                                }
                            }
                        }
                        if( orientation != -1 ) {
                            break;
                        }
                    }
                }
            } catch( Throwable t ) {
                if( Logger.doesLog( 4 ) ) {
                    Logger.debug( "Error reading user image meta data" ); //$NON-NLS-1$
                    Logger.warning( t );
                }
            }
            // Orientation 1 is the identity, so only values other than -1 and 1 cause a transform.
            requiresRotation = orientation != -1 && orientation != 1;
            if( requiresRotation ) {
                // force to load whole image.
                progressive = false;
            }
            if( progressive ) {
                pListener = new ImageProgressiveLoadListener( targetImage );
                reader.addIIOReadUpdateListener( pListener );
                listener = new ImageLoadListener( targetImage );
                reader.addIIOReadProgressListener( listener );
            }
            image = reader.read( 0, param );
            int width = image.getWidth();
            int height = image.getHeight();
            if( requiresRotation ) {
                // switch for each orientation type and set
                AffineTransform t = new AffineTransform();
                switch( orientation ) {
                    case 2:
                        t.scale( -1.0, 1.0 );
                        t.translate( -width, 0 );
                        break;
                    case 3:
                        t.translate( width, height );
                        t.rotate( Math.PI );
                        break;
                    case 4:
                        t.scale( 1.0, -1.0 );
                        t.translate( 0, -height );
                        break;
                    case 5:
                        t.rotate( -Math.PI / 2 );
                        t.scale( -1.0, 1.0 );
                        break;
                    case 6:
                        t.translate( height, 0 );
                        t.rotate( Math.PI / 2 );
                        break;
                    case 7:
                        t.scale( -1.0, 1.0 );
                        t.translate( -height, 0 );
                        t.translate( 0, width );
                        t.rotate( 3 * Math.PI / 2 );
                        break;
                    case 8:
                        t.translate( 0, width );
                        t.rotate( 3 * Math.PI / 2 );
                        break;
                }
                AffineTransformOp op = new AffineTransformOp( t, AffineTransformOp.TYPE_BICUBIC );
                // Gray images keep their own color model so the destination stays grayscale; for
                // other types null lets the op choose a compatible model.
                BufferedImage tempImage = op.createCompatibleDestImage( image,
                                                                        image.getType() == BufferedImage.TYPE_BYTE_GRAY
                                                                                        ? image.getColorModel()
                                                                                        : null );
                Graphics2D g = (Graphics2D)tempImage.getGraphics();
                // The transform is applied through the graphics context and drawn at 0,0; the op
                // only serves to size the destination to the transformed bounds.
                g.setTransform( t );
                g.drawImage( image, 0, 0, null );
                g.dispose();
                image = tempImage;
            }
        } finally {
            // Both listeners are always added together, so checking one is enough to remove both,
            // even when read throws.
            if( pListener != null ) {
                reader.removeIIOReadUpdateListener( pListener );
                reader.removeIIOReadProgressListener( listener );
            }
        }
        targetImage.setContent( image );
        // In progressive mode the ImageLoadListener reports ALLBITS on imageComplete, so it is
        // sent here only for non-progressive loads.
        if( !progressive ) {
            targetImage.imageUpdate( ImageObserver.ALLBITS, 0, 0, image.getWidth(), image.getHeight() );
        }
    }

    /*
     * Returns the image's orientation based on the given image's Exif data. Returns -1, if the
     * image's Exif data does not contain any orientation information.
     */
    private static int findOrientation( byte[] exifData ) {
        int orientation = -1;
        if( exifData == null || exifData.length == 0 ) {
            return orientation;
        }
        ByteBuffer buf = ByteBuffer.wrap( exifData );
        // The first six bytes must be "Exif" followed by two zero bytes; the int literal is those
        // four ASCII letters read big-endian.
        if( buf.getInt() != 0x45786966 || buf.getShort() != 0x0000 ) {
            throw new IllegalArgumentException( "Invalid EXIF Header!" ); //$NON-NLS-1$
        }
        // Offsets inside the TIFF structure are relative to the byte-order mark, so the slice
        // starting there makes buf.position(offset) below index correctly.
        buf = buf.slice(); // Ignore 2 null bytes, by using a slice, a new ByteBuffer
        // will be created and thus, a new byte order could be set freely
        switch( buf.getShort() ) {
            // Try to extract the byte order.
            case 0x4d4d:
                // When the first two bytes are "MM", then all integers will be saved in
                // big-endian format.
                // For example, the number 1024 would be represented by "00 00 04 00" instead
                // of the little-endian representation "00 04 00 00".
                buf.order( ByteOrder.BIG_ENDIAN );
                break;
            case 0x4949:
                // When the first two bytes are "II", then all integers will be saved in
                // little-endian format.
                // For example, the number 1024 would be represented by "00 04 00 00" instead
                // of the big-endian representation "00 00 04 00".
                buf.order( ByteOrder.LITTLE_ENDIAN );
                break;
            default:
                throw new IllegalArgumentException( "Invalid byte order!" ); //$NON-NLS-1$
        }
        // 42 is the fixed TIFF magic, read in the byte order just chosen, so it also confirms that
        // order.
        if( buf.getShort() != 42 ) {
            throw new IllegalArgumentException( "Invalid TIFF Header!" ); //$NON-NLS-1$
        }
        // The IFD offset is relative to the slice start; an offset beyond the data throws, which
        // the caller's catch absorbs.
        buf.position( buf.getInt() ); // forward to first IFD
        // The tag count is unsigned 16 bits, masked so counts above 32767 do not turn negative.
        int numOfTags = buf.getShort() & 0xFFFF;
        for( int i = 0; i < numOfTags; i++ ) {
            // read records of IFD 0
            short currentTag = buf.getShort();
            if( currentTag == 0x0112 ) { // Check for orientation tag
                // Each IFD entry is 12 bytes: tag(2), type(2), count(4), value(4). After the tag,
                // skipping 6 lands on the value field, whose first short holds the orientation.
                buf.position( buf.position() + 6 ); // Jump over unneeded data
                // Valid orientations are 1 to 8, so only the low byte is kept.
                orientation = buf.getShort() & 0xFF;
                break;
            }
            // Jump over unneeded data
            buf.position( buf.position() + 10 );
        }
        return orientation;
    }

    private static class FetcherThread implements Runnable {

        private ImageLoadData img;

        /**
         * Each worker drains the shared queue and ends when it is empty; img holds the current job
         * so getImage can find in-progress downloads.
         */
        @Override
        public void run() {
            try {
                Thread.currentThread().setName( "JWebEngine Image Fetcher" ); //$NON-NLS-1$
            } catch( SecurityException se ) {
                // ignore
            }
            try {
                while( true ) {
                    synchronized( threads ) {
                        img = pending.poll();
                        if( img == null ) {
                            threads.remove( this );
                            return;
                        }
                    }
                    final RemoteImage refImage = img.getImage();
                    byte[] imageData = null;
                    // The whole resource is buffered in memory first so the raw bytes can be
                    // stored on the image and then decoded from a byte array.
                    try( InputStream in = refImage.getResolver().getContent( refImage.getTimeoutProvider() ) ) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] data = new byte[16384];
                        int nRead;
                        while( ( nRead = in.read( data, 0, data.length ) ) != -1 ) {
                            buffer.write( data, 0, nRead );
                        }
                        imageData = buffer.toByteArray();
                    } catch( Exception e ) {
                        // A download failure notifies observers with ERROR and moves on to the
                        // next queued job instead of stopping the worker.
                        refImage.imageUpdate( ImageObserver.ERROR, 0, 0, 0, 0 );
                        Logger.error( "Exception " + e.getClass() //$NON-NLS-1$
                                      + " while read for data from: " //$NON-NLS-1$
                                      + refImage.getLocationString() );
                        continue;
                    }
                    refImage.setImageData( imageData );// store the image data for later use
                    if( useToolkit ) {
                        refImage.setContent( java.awt.Toolkit.getDefaultToolkit().createImage( imageData ) );
                        java.awt.Toolkit.getDefaultToolkit()
                                        .checkImage( refImage.getContent(), -1, -1, new ImageObserver() {

                                            @Override
                                            public boolean imageUpdate( Image img, int infoflags, int x, int y,
                                                                        int width, int height ) {
                                                refImage.imageUpdate( infoflags, x, y, width, height );
                                                // Returning true keeps the toolkit sending updates
                                                // until ALLBITS, ABORT or ERROR arrives.
                                                if( ( infoflags & ( ImageObserver.ALLBITS ) ) <= 0
                                                    && ( infoflags & ( ImageObserver.ABORT ) ) <= 0
                                                    && ( infoflags & ( ImageObserver.ERROR ) ) <= 0 ) {
                                                    return true;
                                                }
                                                return false;
                                            }
                                        } );
                        continue;
                    }

                    // decode the image data with ImageIO
                    try( ImageInputStream stream = ImageIO
                                    .createImageInputStream( new ByteArrayInputStream( imageData ) ) ) {
                        Iterator<ImageReader> imageReaders = ImageIO.getImageReaders( stream );
                        if( imageReaders.hasNext() ) {
                            ImageReader reader = imageReaders.next();
                            // GIFs go through frame-by-frame decoding to build the animation;
                            // every other format uses the single-image path.
                            if( reader.getFormatName().toLowerCase().equals( "gif" ) ) {
                                loadImageGIF( stream, reader );
                            } else {
                                loadImageDefault( stream, reader, img.isProgressive() );
                            }
                        } else {
                            refImage.imageUpdate( ImageObserver.ERROR, 0, 0, 0, 0 );
                            Logger.error( "No image reader for data from: " //$NON-NLS-1$
                                          + refImage.getLocationString() );
                        }
                    } catch( Throwable ex ) {
                        refImage.imageUpdate( ImageObserver.ERROR, 0, 0, 0, 0 );
                        Logger.error( "Error loading image from : " + refImage.getLocationString() ); //$NON-NLS-1$
                        Logger.error( ex );
                    }
                }
            } finally {
                // Runs on every exit, so the thread count drops and checkThreadStates can start a
                // replacement.
                threads.remove( this );
            }
        }

        /**
         * Reads frames in order until the reader runs out, composing each onto a running backdrop
         * so every added frame is a full picture, or the transparent region cut out of it.
         */
        private void loadImageGIF( ImageInputStream stream, ImageReader reader ) throws IOException {
            // Metadata is not ignored here because delay, bounds and disposal come from it per
            // frame.
            reader.setInput( stream, true, false );

            BufferedImage backdrop = null;
            // Upper bound on frames; the normal end is the IndexOutOfBoundsException when reading
            // past the last frame.
            int maxImages = Short.MAX_VALUE;
            int i = 0;
            while( i < maxImages ) {
                try {
                    BufferedImage image = reader.read( i );

                    Rectangle bounds = null;
                    int delay = DEFAULT_DELAY;
                    int tIndex = -1;
                    boolean restoreBackground = false;
                    IIOMetadata meta = reader.getImageMetadata( i );
                    if( meta != null ) {
                        Node node = meta.getAsTree( "javax_imageio_gif_image_1.0" );
                        bounds = getGIFBoundsFromMetadata( node );
                        delay = getGIFdelay( node );
                        tIndex = getTransparentColorIndex( node );
                        restoreBackground = restoreBackground( node );
                    }

                    if( backdrop == null ) {
                        // The first frame defines the canvas size; ABGR keeps transparency for
                        // later frames.
                        backdrop = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR );
                        backdrop.getGraphics().drawImage( image, 0, 0, null );
                    } else {
                        Graphics g = backdrop.getGraphics();
                        if( restoreBackground ) {
                            // restoreToBackgroundColor is approximated by clearing the whole
                            // canvas to white, not only the frame area.
                            g.setColor( Color.WHITE );
                            g.fillRect( 0, 0, backdrop.getWidth(), backdrop.getHeight() );
                        }
                        if( bounds == null ) {
                            // full image
                            g.drawImage( image, 0, 0, null );
                        } else {
                            // delta image
                            g.drawImage( image, bounds.x, bounds.y, bounds.width, bounds.height, null );
                        }
                        // Index 0 is treated as "no transparency" here, like -1.
                        if( tIndex > 0 ) {
                            // transparent color
                            BufferedImage copy;
                            if( bounds == null ) {
                                copy = new BufferedImage( backdrop.getWidth(), backdrop.getHeight(),
                                                          BufferedImage.TYPE_4BYTE_ABGR );
                                copy.getGraphics().drawImage( backdrop, 0, 0, null );
                            } else {
                                copy = new BufferedImage( bounds.width, bounds.height, BufferedImage.TYPE_4BYTE_ABGR );
                                // The delta area is cut out of the composed backdrop at the
                                // frame's offset, so the stored frame covers exactly its bounds.
                                copy.getGraphics().drawImage( backdrop, -bounds.x, -bounds.y, null );
                            }
                            image = copy;
                        }
                    }
                    img.getImage().addContent( image, delay, bounds );
                    i++;
                } catch( IndexOutOfBoundsException e ) {
                    // no more frames
                    return;
                }
            }
        }

        private int getTransparentColorIndex( Node node ) {
            NodeList list = node.getChildNodes();
            for( int j = 0; j < list.getLength(); j++ ) {
                Node child = list.item( j );
                if( "GraphicControlExtension".equals( child.getNodeName() ) ) {
                    NamedNodeMap atts = child.getAttributes();
                    Node hasTransparency = atts.getNamedItem( "transparentColorFlag" );
                    Node transparencyIndex = atts.getNamedItem( "transparentColorIndex" );
                    // Returns the index only when the flag is "true"; without a flag the search
                    // stops at the first GraphicControlExtension and yields -1.
                    if( hasTransparency != null && Boolean.valueOf( hasTransparency.getNodeValue() ) ) {
                        try {
                            return Integer.valueOf( transparencyIndex.getNodeValue() );
                        } catch( NumberFormatException ex ) {
                            return -1;
                        }
                    }
                    break;
                }
            }
            return -1;
        }

        private boolean restoreBackground( Node node ) {
            NodeList list = node.getChildNodes();
            for( int j = 0; j < list.getLength(); j++ ) {
                Node child = list.item( j );
                if( "GraphicControlExtension".equals( child.getNodeName() ) ) {
                    NamedNodeMap atts = child.getAttributes();
                    Node disposalMethod = atts.getNamedItem( "disposalMethod" );
                    return disposalMethod != null && "restoreToBackgroundColor".equals( disposalMethod.getNodeValue() );
                }
            }
            return false;
        }

        private int getGIFdelay( Node node ) {
            NodeList list = node.getChildNodes();
            for( int j = 0; j < list.getLength(); j++ ) {
                Node child = list.item( j );
                if( "GraphicControlExtension".equals( child.getNodeName() ) ) {
                    NamedNodeMap atts = child.getAttributes();
                    Node timeNode = atts.getNamedItem( "delayTime" );
                    if( timeNode != null && timeNode.getNodeValue() != null ) {
                        try {
                            // GIF delay time is in hundredths of a second as stored in the
                            // metadata; it is passed through unscaled, and parse failures fall
                            // back to DEFAULT_DELAY.
                            return Integer.valueOf( timeNode.getNodeValue() );
                        } catch( NumberFormatException ex ) {
                            // fall back to the default delay
                        }
                    }
                    break;
                }
            }
            return DEFAULT_DELAY;
        }

        private Rectangle getGIFBoundsFromMetadata( Node treeRoot ) {
            NodeList list = treeRoot.getChildNodes();
            for( int j = 0; j < list.getLength(); j++ ) {
                Node child = list.item( j );
                if( "ImageDescriptor".equals( child.getNodeName() ) ) {
                    NamedNodeMap atts = child.getAttributes();
                    // Any missing attribute gives a NullPointerException here, which is caught so
                    // the frame is treated as full-size.
                    try {
                        int x = Integer.valueOf( atts.getNamedItem( "imageLeftPosition" ).getNodeValue() );
                        int y = Integer.valueOf( atts.getNamedItem( "imageTopPosition" ).getNodeValue() );
                        int width = Integer.valueOf( atts.getNamedItem( "imageWidth" ).getNodeValue() );
                        int height = Integer.valueOf( atts.getNamedItem( "imageHeight" ).getNodeValue() );
                        return new Rectangle( x, y, width, height );
                    } catch( Exception e ) {
                        break;
                    }
                }
            }
            return null;
        }

        private void loadImageDefault( ImageInputStream stream, ImageReader reader, boolean progressive )
                        throws IOException {
            fetchImage( stream, reader, progressive, img.getImage() );
        }
    }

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

    private static class ImageProgressiveLoadListener implements IIOReadUpdateListener {

        private final RemoteImage img;

        private int width, height;

        private boolean filled = false;

        public ImageProgressiveLoadListener( RemoteImage img ) {
            this.img = img;
        }

        @Override
        public void imageUpdate( ImageReader source, BufferedImage theImage, int minX, int minY, int width, int height,
                                 int periodX, int periodY, int[] bands ) {
            img.setContent( theImage );
            // Only the first update paints the rest of the image white, so later passes of an
            // interlaced image draw over a filled background.
            if( !filled ) {
                filled = true;
                // fill the missing part of the image to get a visual anim for 'interlaced' images; not for
                // BMP, whose reader decodes a bottom-up image from the bottom, so the rows below are already there
                if( minY == 0 && periodX <= 1 && periodY <= 1 && height < theImage.getHeight()
                    && width == theImage.getWidth()
                    && !source.getOriginatingProvider().getFormatNames()[0].toLowerCase().equals( "bmp" ) ) {
                    Graphics g = theImage.getGraphics();
                    if( theImage.getColorModel().hasAlpha() ) {
                        g.setColor( new Color( 255, 255, 255, 255 ) );
                    } else {
                        g.setColor( Color.WHITE );
                    }
                    g.fillRect( 0, height, width, theImage.getHeight() - height );
                }
            }
            if( theImage != null ) {
                int flags = 0;
                // Compares against the update band's width and height parameters, which shadow the
                // fields; a dimension differing from the band reports WIDTH/HEIGHT instead of
                // SOMEBITS.
                if( theImage.getWidth() != width ) {
                    this.width = theImage.getWidth();
                    flags += ImageObserver.WIDTH;
                }
                if( theImage.getHeight() != height ) {
                    this.height = theImage.getHeight();
                    flags += ImageObserver.HEIGHT;
                }
                if( flags != 0 ) {
                    img.imageUpdate( flags, 0, 0, this.width, this.height );
                    return; // no part call required
                }
            }
            img.imageUpdate( ImageObserver.SOMEBITS, minX, minY, width, height );
        }

        @Override
        public void passComplete( ImageReader source, BufferedImage theImage ) {
            img.setContent( theImage );
            img.imageUpdate( ImageObserver.FRAMEBITS, 0, 0, width, height );
        }

        @Override
        public void passStarted( ImageReader source, BufferedImage theImage, int pass, int minPass, int maxPass,
                                 int minX, int minY, int periodX, int periodY, int[] bands ) {
            img.setContent( theImage );
        }

        @Override
        public void thumbnailPassComplete( ImageReader source, BufferedImage theThumbnail ) {
        }

        @Override
        public void thumbnailPassStarted( ImageReader source, BufferedImage theThumbnail, int pass, int minPass,
                                          int maxPass, int minX, int minY, int periodX, int periodY, int[] bands ) {
        }

        @Override
        public void thumbnailUpdate( ImageReader source, BufferedImage theThumbnail, int minX, int minY, int width,
                                     int height, int periodX, int periodY, int[] bands ) {
        }

    }

    private static class ImageLoadData {

        private RemoteImage image;

        private boolean progressive;

        public ImageLoadData( RemoteImage image, boolean progressive ) {
            this.image = image;
            this.progressive = progressive;
        }

        /**
         * Image to load in this thread
         *
         * @return an image
         */
        public RemoteImage getImage() {
            return image;
        }

        /**
         * If the image should be loaded progressive
         *
         * @return true if the image should be loaded progressive
         */
        public boolean isProgressive() {
            return progressive;
        }
    }
}
