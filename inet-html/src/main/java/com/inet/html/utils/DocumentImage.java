package com.inet.html.utils;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.HTML;
import com.inet.html.image.ImageCache;
import com.inet.html.image.RemoteImage;
import com.inet.html.parser.converter.UrlValue;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.text.Element;

/**
 * Replacement to get an Image from a document element. If the image is not loaded immediately, use the given url to the
 * load the image later. Mark that this image must be flushed from cache.
 */
public class DocumentImage implements EmbeddedImage
{

  /**
   * Element whose SRC attribute is rewritten when setURL is called.
   */
  private Element elementToUpdate;

  private ImageIcon image;

  private String url;

  /**
   * Create a document image related to the parent element. If an image is given, it is instantiated and stored inside
   * the parent style element, else and only than in imageElement style resolver must query the image via
   * {@link #getImageData()}.
   *
   * @param image probably null or a valid image.
   * @param elementToUpdate the parent style element
   */
  public DocumentImage( Image image, Element elementToUpdate )
  {
    if( image != null )
    {
      this.image = new ImageIcon( image );
    }
    this.elementToUpdate = elementToUpdate;
  }

  /**
   * Flushes any existing remote image.
   */
  public void removeChachedImage()
  {
    // Only an image linked to a url is dropped, so it can be loaded again from the cache; a
    // directly supplied image without a url is kept.
    if( url != null )
    {
      image = null;
    }
  }

  /**
   * Loads an image from the Image cache and creates an ImageIcon from the image.
   */
  @Override
  public ImageIcon getImageData()
  {
    if( image != null )
    {
      return image;
    }
    // Loaded lazily only for cache references; the loaded icon is kept until removeChachedImage is
    // called. May return null if nothing could be loaded.
    if( ImageCache.isCacheReference( url ) )
    {
      RemoteImage cached = ImageCache.getStaticInstance().getImage(url, null, false, null);
      if( cached != null && cached.getContent() != null  )
      {
        image = new ImageIcon( cached.getContent() );
      }
    }
    return image;
  }

  /**
   * @return the url
   */
  @Override
  public String getUrl()
  {
    return url;
  }

  /**
   * @param url the url to set
   */
  @Override
  public void setURL( String url )
  {
    this.url = url;
    // The referenced element must belong to an InetHtmlDocument, or the cast throws
    // ClassCastException.
    InetHtmlDocument doc = (InetHtmlDocument)elementToUpdate.getDocument();
    if( url != null )
    {
      // The url is resolved against the document base; a null url is also passed on as the SRC
      // value.
      doc.addAttribute( elementToUpdate.getAttributes(), HTML.Attribute.SRC, new UrlValue( url, doc.getBase() ) );
    }
    else
    {
      doc.addAttribute( elementToUpdate.getAttributes(), HTML.Attribute.SRC, null );
    }
  }

  /**
   * Set the parent element the image is associated with.
   *
   * @param imageElement an image style element
   */
  public void setRefElement( Element imageElement )
  {
    elementToUpdate = imageElement;
  }

  @Override
  public String toString()
  {
    return "Image(" + (image != null ? "local" : "remote") + "): Location=" + url + " @ element=" + elementToUpdate;
  }
}
