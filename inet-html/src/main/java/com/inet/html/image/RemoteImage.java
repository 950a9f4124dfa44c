package com.inet.html.image;

import com.inet.html.InetHtmlDocument.TimeoutProvider;
import com.inet.html.parser.URLResolver;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This class is a helper class for the 3 different state of image loading. If the method {@link #addObserver(AnimationObserver)} is called from the HTML
 * renderer this RemoteImage is the connection between the HTML DOM to the decoding thread of the image data. This instance must be provided to the
 * renderer the second time again. This information is cached on the HtmlComponent. If new data is available the
 * {@link AnimationObserver#imageUpdate(Image, int, int, int, int, int)} method of the renderer is called. The image is added by the setContent or
 * addContent method.
 */
public class RemoteImage
{

    /**
     * New image has just created. No content is available yet. The image is currently on the decoder queue.
     */
    public static final int STATUS_NEW = 0;

    /**
     * The decoder is currently working on this image. Be aware, that the multi image flag {@link AnimationObserver#IMG_MULTI_IMAGES} can be set,
     * without a visible decoded image. The reason is, that the first image loading does not do any decoding, but only decode the header of the image
     * to determine if the format support percent image size or not.
     */
    public static final int STATUS_LOADING = 1;

    /**
     * The decoding is done.
     */
    public static final int STATUS_FINISHED = 2;

    /**
     * This is more a internal state, because no decoder was found for the given content. The {@link AnimationObserver#doAnimate()} will return false
     * for all observer and no other method will called.
     */
    public static final int STATUS_INVALID = 3;

    /**
     * The delay value -1 indicates that there is no next step only one image is defined.
     */
    public static final int DELAY_INFINITE = -1;

    private static class ImageStepInfo
    {
        private Image content;

        private int delay;

        private final Rectangle bounds;

        public ImageStepInfo( Image content, int delay, Rectangle bounds )
        {
            this.content = content;
            this.delay = delay;
            this.bounds = bounds;
        }

    }

    private List<ImageStepInfo> images = new ArrayList<ImageStepInfo>( 1 );

    private URLResolver resolver;

    private TimeoutProvider timeout;

    private int height = 0, width = 0;

    private Set<AnimationObserver> observers = new HashSet<>();

    private int status = STATUS_NEW;

    private Thread animator;

    private byte[] imageData;

    /**
     * Remote image without the image loading.
     *
     * @param location the URL of the image
     * @param timeout the timout in milli secounds
     * @deprecated use {@link #RemoteImage(URL, TimeoutProvider)} instead
     */
    @Deprecated
    public RemoteImage( URL location, int timeout )
    {
        this( new URLResolver( location ), timeout );
    }

    /**
     * Remote image without the image loading.
     *
     * @param location the URL of the image
     * @param timeout the provider of the timeout in milli secounds
     */
    public RemoteImage( URL location, @Nullable TimeoutProvider timeout )
    {
        this( new URLResolver( location ), timeout );
    }

    /**
     * Remote image without the image loading.
     *
     * @param resolver the URLResolver of the image
     * @param timeout the timout in milli secounds
     * @deprecated use {@link #RemoteImage(URLResolver, TimeoutProvider)} instead
     */
    @Deprecated
    public RemoteImage( URLResolver resolver, final int timeout )
    {
        // This adapts a fixed timeout to a provider that ignores the location and always returns
        // the same number.
        this( resolver, c -> {
            return timeout;
        } );
    }

    /**
     * Remote image without the image loading.
     *
     * @param resolver the URLResolver of the image
     * @param timeout the provider of the timeout in milli secounds
     */
    public RemoteImage( URLResolver resolver, @Nullable TimeoutProvider timeout )
    {
        this.resolver = resolver;
        this.timeout = timeout;
    }

    /**
     * The constuctor for add a complete image. If one observer joins this instance via {@link #addObserver(AnimationObserver)} the imageUpdate is
     * called directly.
     *
     * @param content the Image
     */
    public RemoteImage( Image content )
    {
        // A null image still ends in the finished state with no frames, so getContent returns null
        // and observers receive ALLBITS with a null image.
        if( content != null )
        {
            images.add( new ImageStepInfo( content, DELAY_INFINITE, null ) );
        }
        status = STATUS_FINISHED;
    }

    /**
     * Get the timeout defined by the {@link TimeoutProvider}. The HTML renderer use the location for the provider (e.g. for the
     * {@link com.inet.html.InetHtmlDocument.DocumentTimeoutProvider} to provide a table with timeouts for a list of locations).
     *
     * @return the timeout
     * @deprecated use {@link #getTimeoutProvider()} instead
     */
    @Deprecated
    public int getConnectionTimeout()
    {
        // When no provider is set, the value -4242 is returned. CssParser treats this same value
        // as "keep the connection's default timeout".
        return timeout == null ? -4242 : timeout.getTimeout( getLocation() );
    }

    /**
     * @return the timeoutProvider
     */
    public @Nullable TimeoutProvider getTimeoutProvider()
    {
        return timeout;
    }

    /**
     * The current URL of the image. This URL can be change if a redirect header was in the HTTP protocol answer. If no additional HTTP redirect is
     * available the protocol finish loading by access the fallback URL to the local file system or the original URL and report an error to the
     * observers. This method generated an URL for every time. If possible use use {@link URLResolver} and call {@link URLResolver#getFullURL()} for
     * the best performance.
     *
     * @return the current URL or null, if open the URL will es not possible
     * @deprecated use {@link #getResolver()} instead
     */
    @Deprecated
    public URL getLocation()
    {
        try
        {
            return resolver.getFullURL();
        }
        catch( MalformedURLException e )
        {
            // If the relative part cannot be resolved against the base, the base URL is returned
            // as a fallback instead of throwing.
            return resolver.getBaseURL();
        }
    }

    /**
     * The current URL of the image. This URL can be change if a redirect header was in the HTTP protocol answer. If no additional HTTP redirect is
     * available the protocol finish loading by access the fallback URL to the local file system or the original URL and report an error to the
     * observers. This method generate a String URI without generation a new instance of URL.
     *
     * @return the current URL or null, if open the URL will es not possible
     */
    public String getLocationString()
    {
        try
        {
            return resolver.getFullURL().toString();
        }
        catch( MalformedURLException e )
        {
            // If resolution fails, the unresolved original URI string is returned so that logging
            // and display still have a value.
            return resolver.getOriginalURI();
        }
    }

    /**
     * The current URL resolver of the image. This URLResolver can be change if a redirect header was in the HTTP protocol answer. If no additional
     * HTTP redirect is available the protocol finish loading by access the fallback URL to the local file system or the original URL and report an
     * error to the observers.
     *
     * @return the resolver, never null
     */
    public URLResolver getResolver()
    {
        return resolver;
    }

    /**
     * The height of the image. If this value is 0, then the remote source did not deliver the size of the image. The value can be not correct for
     * animations and other evil source.
     *
     * @return the height in pixel
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * The width of the image. If this value is 0, then the remote source did not deliver the size of the image. The value can be not correct for
     * animations and other evil source.
     *
     * @return the width in pixel
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Add a observer.
     *
     * @param observer the observer
     */
    public void addObserver( AnimationObserver observer )
    {
        if( observer == null )
        {
            return;
        }
        // The lock order is always the observers set first and then this instance, the same as in
        // checkAnimator. Taking them the other way round here could deadlock against the animator
        // setup.
        synchronized( observers )
        {
            synchronized( this )
            {
                // An observer that arrives after loading has ended and has no animation to follow
                // gets one final update right away and is not stored, so it is never called again.
                // Only a running multi-frame animation needs the observer kept in the set.
                if( status > STATUS_LOADING && ( images.size() <= 1 || !observer.doAnimate() ) )
                {
                    // Only a completed decode reports ALLBITS. An invalid image reports ERROR, so
                    // the renderer can stop waiting for it.
                    final int sendStat = status == STATUS_FINISHED ? ImageObserver.ALLBITS : ImageObserver.ERROR;
                    observer.imageUpdate( getContent(), sendStat, 0, 0, width, height );
                    return;
                }
            }
            // This check keeps a repeated registration from adding a duplicate entry. Because the
            // set is a HashSet, the observer's equals and hashCode decide what counts as a
            // duplicate.
            if( !observers.contains( observer ) )
            {
                observers.add( observer );
            }
            // Adding an observer may be what first makes an animation visible, so the animator
            // thread is started or a single frame is pushed here.
            checkAnimator();
        }
    }

    /**
     * Remove a observer. The implementation will exclude the observers from update messages.
     *
     * @param observer the observer
     */
    public void removeObserver( AnimationObserver observer )
    {
        if( observer == null )
        {
            return;
        }

        synchronized( observers )
        {
            observers.remove( observer );
        }
        // This is called outside the observers lock. When the last animated observer leaves,
        // checkAnimator interrupts the animator thread so it stops sleeping on the frame delay.
        checkAnimator();
    }

    /**
     * Send the imageUpdate to all observers.
     *
     * @param infoflags the info flags of the update
     * @param x the x position
     * @param y the y position
     * @param width the width
     * @param height the height
     * @see AnimationObserver#imageUpdate(Image, int, int, int, int, int)
     */
    public void imageUpdate( int infoflags, int x, int y, int width, int height )
    {
        synchronized( observers )
        {
            // The first update from the decoder moves a new image into loading. A later finished
            // or invalid status is never set back to loading here.
            if( status == STATUS_NEW )
            {
                status = STATUS_LOADING;
            }
            for( AnimationObserver obs : observers )
            {
                obs.imageUpdate( getContent(), infoflags, x, y, width, height );
            }
            // Any terminal flag ends the load. ALLBITS marks it finished, while ABORT or ERROR
            // marks it invalid. Observers are dropped after they have received this last update,
            // so later decoder calls reach nobody.
            if( ( infoflags & ImageObserver.ALLBITS ) > 0 || ( infoflags & ImageObserver.ABORT ) > 0 || ( infoflags & ImageObserver.ERROR ) > 0 )
            {
                status = ( infoflags & ImageObserver.ALLBITS ) > 0 ? STATUS_FINISHED : STATUS_INVALID;
                observers.clear();
            }
        }
    }

    /**
     * @return the current state of this instance. The state can be {@link #STATUS_NEW} for a new instance for a undecoded image, {@link #STATUS_INVALID}
     *         for images which referes to non existing resource or undecodable , {@link #STATUS_LOADING} for a decoding image and
     *         {@link #STATUS_FINISHED} for a decoded image
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * The raw image data, if present.
     *
     * @param imageData image data
     */
    public void setImageData( byte[] imageData )
    {
        this.imageData = imageData;
    }

    /**
     * The raw image data, if present.
     *
     * @return the image data array or null
     */
    public byte[] getImageData()
    {
        return imageData;
    }

    /**
     * Set the content of the image.
     *
     * @param content the content to set
     */
    public void setContent( Image content )
    {
        synchronized( this )
        {
            // Any earlier frames are discarded, so this always ends with at most one frame. With a
            // null content the list is left empty and the status is left unchanged.
            images.clear();
            if( content != null )
            {
                images.add( new ImageStepInfo( content, DELAY_INFINITE, null ) );
                // Passing a null ImageObserver means the size may not be known yet. In that case
                // AWT returns -1, and that value is stored as it is.
                width = content.getWidth( null );
                height = content.getHeight( null );
                status = STATUS_FINISHED;
            }
        }
    }

    /**
     * Gets the content of the image. If the image is animated, then the first image in the animation is used.
     *
     * @return the content or null, if no image is loaded
     * @see ImageWorkerFactory
     */
    public Image getContent()
    {
        synchronized( this )
        {
            if( images.size() > 0 )
            {
                return images.get( 0 ).content;
            }
            return null;
        }
    }

    @Override
    public String toString()
    {
        // The local variable shadows the status field. The field is read through this.status.
        String status = null;
        switch( this.status )
        {
            case STATUS_NEW:
                status = "pending";
                break;
            case STATUS_LOADING:
                status = "loading";
                break;
            case STATUS_FINISHED:
                status = "loaded";
                break;
            default:
                status = "error";
        }
        return "RemoteImage(" + status + "): " + resolver.getOriginalURI();
    }

    /**
     * Add a new frame to this instance. The frame is usually added by the Decoder and not for animated picture visible or set to the new image.
     *
     * @param content the image data that is the next step
     * @param delay the delay in units of 10 milli seconds that the next image is shown. A value of -1 means no, more images follows the image is visible
     *            forever.
     * @param bounds bounds argument for the observer
     */
    public void addContent( Image content, int delay, Rectangle bounds )
    {
        synchronized( this )
        {
            images.add( new ImageStepInfo( content, delay, bounds ) );
            // Only the first frame defines the image size. Later frames carry their own bounds,
            // which are used as the update rectangle.
            if( images.size() == 1 )
            {
                width = content.getWidth( null );
                height = content.getHeight( null );
            }
            // The image becomes finished as soon as any frame exists, even while more frames may
            // still be added.
            status = STATUS_FINISHED;
        }
        // A second frame is what turns a still image into an animation, so the animator is checked
        // again after every frame is added.
        checkAnimator();
    }

    /**
     * The count is taken under the observers lock so the set cannot change while it is being
     * iterated. Callers may already hold this lock, which is fine because Java monitors are
     * re-entrant.
     */
    private int countAnimatedObserver()
    {
        int animated = 0;
        synchronized( observers )
        {
            for( AnimationObserver obs : observers )
            {
                if( obs.doAnimate() )
                {
                    animated++;
                }
            }
        }
        return animated;
    }

    /**
     * Decides between three outcomes. With animated observers and more than one frame, a single
     * animator thread is started. With one frame, that frame is pushed once. With no animated
     * observers, a running animator is interrupted and the still image is pushed with ALLBITS.
     */
    private void checkAnimator()
    {
        synchronized( observers )
        {
            synchronized( this )
            {
                if( countAnimatedObserver() > 0 )
                {
                    if( images.size() > 1 )
                    {
                        // At most one animator thread runs per image. The thread clears this field
                        // itself when it exits.
                        if( animator == null )
                        {
                            animator = new Thread( new Animator() );
                            try
                            {
                                // Naming the thread is only cosmetic, so a security manager that
                                // refuses it does not stop the animation.
                                animator.setName( "Image Animator" );
                            }
                            catch( SecurityException e )
                            {
                                // ignore
                            }
                            animator.start();
                        }
                    }
                    else if( images.size() == 1 )
                    {
                        ImageStepInfo info = images.get( 0 );
                        // The frame is pushed directly only when no animator is running, to avoid
                        // sending an update that competes with the animator's frames.
                        if( animator == null )
                        {
                            for( AnimationObserver obs : observers )
                            {
                                obs.imageUpdate( info.content, ImageObserver.FRAMEBITS, 0, 0, width, height );
                            }
                        }
                    }
                    else if( animator != null )
                    {
                        animator.interrupt();
                    }
                }
                else
                {
                    if( animator != null )
                    {
                        animator.interrupt();
                    }
                    if( observers.size() > 0 && images.size() == 1 )
                    {
                        ImageStepInfo info = images.get( 0 );
                        for( AnimationObserver obs : observers )
                        {
                            obs.imageUpdate( info.content, ImageObserver.ALLBITS, 0, 0, width, height );
                        }
                    }
                }
            }
        }

    }

    /**
     * Cycles through the frames until there are no frames, no observers, or an interrupt. The
     * frame is picked under the instance lock, but observers are notified under the observers lock
     * only, so a slow observer does not block addContent.
     */
    private class Animator implements Runnable
    {
        @Override
        public void run()
        {
            int pos = 0;
            while( true )
            {
                ImageStepInfo info;
                // prepare the next image
                synchronized( RemoteImage.this )
                {
                    int size = images.size();

                    // no images -> return
                    if( size == 0 )
                    {
                        animator = null;
                        return;
                    }
                    // next image
                    if( pos >= size )
                    {
                        // After the last frame the loop wraps around. For example, with 3 frames
                        // the order is 0, 1, 2, 0, and so on. It also copes with the frame list
                        // shrinking between iterations.
                        pos = 0;
                    }
                    info = images.get( pos++ );
                }

                // show the image
                synchronized( observers )
                {
                    // no observer -> return
                    if( observers.size() == 0 )
                    {
                        // The animator ends itself when nobody is listening. A later addObserver
                        // starts a fresh thread.
                        animator = null;
                        return;
                    }
                    for( AnimationObserver obs : observers )
                    {
                        // Frames without their own bounds are reported as covering the whole image
                        // size.
                        if( info.bounds == null )
                        {
                            obs.imageUpdate( info.content, ImageObserver.FRAMEBITS, 0, 0, width, height );
                        }
                        else
                        {
                            obs.imageUpdate( info.content, ImageObserver.FRAMEBITS, info.bounds.x, info.bounds.y, info.bounds.width,
                                    info.bounds.height );
                        }
                    }
                }

                // sleep
                try
                {
                    // The delay is stored in hundredths of a second, so a delay of 5 sleeps 50 ms.
                    // A negative delay keeps the frame visible forever, so the animator ends here.
                    if( info.delay < 0 )
                    {
                        animator = null;
                        return;
                    }
                    Thread.sleep( info.delay * 10 ); // the value is given in 10 milliseconds
                }
                catch( InterruptedException e )
                {
                    // if the observers is not empty, then create a new animator
                    animator = null;
                    return;
                }
            }
        }

    }
}
