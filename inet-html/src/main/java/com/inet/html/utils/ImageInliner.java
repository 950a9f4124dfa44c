/*
 * Inlines images by walking the document's element tree depth-first from its first root element
 * and, on each element, checking the src, list-style-image and background-image attributes. Each
 * value is resolved to a URL: reachable images are read and base64-encoded, while unresolvable
 * ones are taken from the static ImageCache and re-encoded with ImageIO. The result is written
 * back as a data URL. Encodings are cached per instance, so an image used many times is loaded
 * once. If encoding fails, CSS images become "none" and a lost src gains an alt text.
 */
package com.inet.html.utils;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.image.ImageCache;
import com.inet.html.image.ImageFetcher;
import com.inet.html.parser.URLResolver;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.SrcDataValue;
import com.inet.html.parser.converter.UriValue;
import com.inet.html.parser.converter.UrlValue;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;

/**
 * This utility class provides functionality to replace images in an InetHtmlDocument
 * by data-URLs.
 */
public class ImageInliner {

    /**
     * Key is the resolved URL, or the original URI when none resolves; only successful encodings
     * are stored, so a failing image is tried again each time it is met.
     */
    private Map<Object, String> cache = new HashMap<Object, String>();

    /**
     * Lower-case file suffix to MIME type, consulted only when no content type came from a
     * connection.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    /**
     * Attribute keys checked on every element, in this order.
     */
    private static final List<Object> IMAGE_ATTRIBUTES = new ArrayList<Object>();

    /**
     * False by default, so every image is inlined.
     */
    private boolean embeddedOnly;

    static {
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpe", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("tif", "image/tiff");
        MIME_TYPES.put("tiff", "image/tiff");
        MIME_TYPES.put("tif", "image/tiff");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("ico", "image/x-icon");

        IMAGE_ATTRIBUTES.add(HTML.Attribute.SRC);
        IMAGE_ATTRIBUTES.add(TemporaryStyle.Attribute.LIST_STYLE_IMAGE);
        IMAGE_ATTRIBUTES.add(TemporaryStyle.Attribute.BACKGROUND_IMAGE);
    }

    /**
     * Inlines all images in the document
     * 
     * @param doc The document with the images to be inlined.
     */
    public void inlineImages( InetHtmlDocument doc ) {
        // Only the first root element and its descendants are visited.
        Element rootElement = doc.getRootElements()[0];
        crawl( rootElement );
    }

    /**
     * Enables/disables the restriction to embedded images. If set to true, images with a resolvable URL
     * are skipped and keep their original reference; only the other images are inlined.
     * 
     * @param embeddedOnly true to inline only images without a resolvable URL
     */
    public void setEmbeddedOnly( boolean embeddedOnly ) {
        this.embeddedOnly = embeddedOnly;
    }

    /**
     * Crawls the element and its children and inlines all images.
     * 
     * @param elem the element to start with
     */
    private void crawl( Element elem ) {
        if( elem == null ) {
            return;
        }
        // The element is handled before its children, so the walk is preorder.
        replaceImages( elem );

        for( int i = 0; i < elem.getElementCount(); i++ ) {
            crawl( elem.getElement( i ) );
        }
    }

    /**
     * Replaces all images in the given element.
     * 
     * @param elem the element to check for images
     */
    private void replaceImages( Element elem ) {
        AttributeSet atts = elem.getAttributes();
        for( Object attType : IMAGE_ATTRIBUTES ) {
            if( atts.isDefined( attType ) ) {
                Object value = atts.getAttribute( attType );
                URLResolver resolver = null;
                if( value instanceof UriValue ) {
                    // A "none" value names no image, so there is nothing to load.
                    if( ( (UriValue)value ).isNone() ) {
                        continue;
                    }
                    resolver = ( (UriValue)value ).getResolver();
                } else if( value instanceof UrlValue ) {
                    resolver = ( (UrlValue)value ).getResolver();
                } else {
                    // Plain values such as an HTML src string are resolved against the document
                    // base; a null value becomes an empty string.
                    resolver = new URLResolver( value != null ? value.toString() : "" );
                    resolver.setBase( ( (InetHtmlDocument)elem.getDocument() ).getBase() );
                }
                URL target;
                try {
                    target = resolver.getFullURL();
                    // Reached only when the URL resolved, so in embedded-only mode such images
                    // keep their reference and only unresolvable ones go on.
                    if( embeddedOnly ) {
                        continue;
                    }
                } catch( MalformedURLException e ) {
                    // A null target makes encodeFromTarget look the image up in ImageCache by its
                    // original URI instead of reading it.
                    target = null;
                }
                String encoded = encodeFromTarget( resolver, target );

                // The attribute set is copied, changed and then written back to the element as a
                // whole.
                SimpleAttributeSet set = new SimpleAttributeSet( atts );
                set.removeAttribute( attType );
                if( attType == TemporaryStyle.Attribute.LIST_STYLE_IMAGE ) {
                    // The CSS attribute is rebuilt from a url(...) or "none" string, and its
                    // converted value is copied under the temporary-style key so both keys hold
                    // the same value.
                    AttributeValue.addCssAtrributes( set, CSS.Attribute.LIST_STYLE_IMAGE, encoded == null ? "none" : "url(" + encoded
                        + ")", true );
                    set.addAttribute( TemporaryStyle.Attribute.LIST_STYLE_IMAGE, set
                        .getAttribute( CSS.Attribute.LIST_STYLE_IMAGE ) );
                }
                if( attType == TemporaryStyle.Attribute.BACKGROUND_IMAGE ) {
                    AttributeValue.addCssAtrributes( set, CSS.Attribute.BACKGROUND_IMAGE, encoded == null ? "none" : "url("
                        + encoded
                        + ")", true );
                    set.addAttribute( TemporaryStyle.Attribute.BACKGROUND_IMAGE, set
                        .getAttribute( CSS.Attribute.BACKGROUND_IMAGE ) );
                }
                if( attType == HTML.Attribute.SRC ) {
                    if( encoded == null ) {
                        // An existing alt is kept; otherwise the original URI becomes the alt
                        // text, because the src attribute was removed above.
                        if( !set.isDefined( HTML.Attribute.ALT ) ) {
                            value = AttributeValue.convertValue( (InetHtmlDocument)elem.getDocument(), HTML.Tag.IMG,
                                HTML.Attribute.ALT, resolver.getOriginalURI() );
                            if( value != null ) {
                                set.addAttribute( HTML.Attribute.ALT, value );
                            }
                        }
                    } else {
                        // The data URL is stored in a SrcDataValue rather than as a plain string.
                        SrcDataValue attribute = new SrcDataValue( encoded );
                        attribute.setCSSattribute( attType instanceof TemporaryStyle.Attribute );
                        set.addAttribute( attType, attribute );
                    }
                }
                ( (InetHtmlDocument)elem.getDocument() ).setElementAttributes( elem, set, true );
            }
        }
    }

    /**
     * Encodes the image of a {@link URL} target as data URL.
     * 
     * @param resolver the resolver with the base
     * @param target the destination, null to use the cached image of the original URI
     * @return the data URL or null if the image could not be loaded
     */
    private String encodeFromTarget( URLResolver resolver, URL target ) {
        // Example: an image with no resolvable URL but original URI "logo" is cached under the
        // string "logo".
        Object cacheKey = target != null ? target : resolver.getOriginalURI();
        if( cache.containsKey( cacheKey ) ) {
            return cache.get( cacheKey );
        }
        try {
            byte[] data = null;
            String suffix = "png";
            String mime = null;
            if( target != null ) {
                // The connection supplies only the content type; the bytes themselves come from
                // the resolver's stream.
                URLConnection connection = ImageFetcher.openConnection( target, 5000 );
                mime = connection.getContentType();
                try( InputStream in = resolver.getContent( null ) ) {
                    data = getDataFromStream( in );
                }

                String path = target.getPath();
                // The suffix after the last dot is used for the MIME lookup, e.g. "/img/Logo.PNG"
                // gives "png"; without a dot it stays "png".
                if( path.indexOf( '.' ) >= 0 ) {
                    suffix = path.substring( path.lastIndexOf( '.' ) + 1 ).toLowerCase();
                }
            } else {
                Image image = ImageCache.getStaticInstance().getCachedImage( resolver.getOriginalURI(), null );
                // Only a RenderedImage can be handed to ImageIO.write; other images leave data
                // null.
                if( image instanceof RenderedImage ) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    try {
                        // Images without alpha are written as JPG and the rest as PNG;
                        // ImageIO.write returns false when no writer exists for that format,
                        // leaving data null.
                        if( !( (RenderedImage)image ).getColorModel().hasAlpha() ) {
                            suffix = "jpg";
                        }
                        if( ImageIO.write( (RenderedImage)image, suffix.toUpperCase(), bout ) ) {
                            data = bout.toByteArray();
                        }
                    } catch( IOException e ) {
                        if( Logger.doesLog( 1 ) ) {
                            Logger.error( e );
                        }
                    }
                }
            }
            // No bytes means null is returned without caching.
            if( data == null ) {
                return null;
            }
            String base64 = Base64.encodeBytes( data, 0, data.length, 0 );
            if( mime == null ) {
                // MIME fallback order is: connection content type, then the suffix table, then
                // image/jpeg; e.g. suffix "webp" ends as image/jpeg.
                mime = MIME_TYPES.get( suffix.toLowerCase() );
            }
            if( mime == null ) {
                mime = MIME_TYPES.get( "jpg" ); // NOSONAR just assume that we got a jpeg in default case
            }
            // The result has the form "data:image/png;base64,...".
            base64 = "data:" + mime + ";base64," + base64;
            cache.put( cacheKey, base64 );
            return base64;
        } catch( Throwable t ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( t );
            }
            return null;
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns no more bytes, and returns the
     * collected bytes, or null after logging a warning on failure; the stream is closed in every
     * case.
     */
    private byte[] getDataFromStream( InputStream stream ) {
        ByteArrayOutputStream bout = null;
        try {
            bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int c = 0;
            while( ( c = stream.read( buffer ) ) > 0 ) {
                bout.write( buffer, 0, c );
            }
            return bout.toByteArray();

        } catch( Throwable t ) {
            if( Logger.doesLog( 2 ) ) {
                Logger.warning( t.getMessage() );
            }

        } finally {

            if( bout != null ) {
                try {
                    bout.close();
                } catch( IOException e ) {
                    // ignore in case when we try to close it
                }
            }
            // The caller's try-with-resources closes the same stream again afterwards.
            if( stream != null ) {
                try {
                    stream.close();
                } catch( IOException e1 ) {
                    // ignore in case when we try to close it
                }
            }
        }
        return null;
    }
}
