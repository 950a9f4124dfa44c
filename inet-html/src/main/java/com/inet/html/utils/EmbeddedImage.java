package com.inet.html.utils;

import com.inet.annotations.PublicApi;

import javax.swing.ImageIcon;

/**
 * A programmable interface for setting and returning an embeddable image.
 */
@PublicApi
public interface EmbeddedImage {
  /**
   * Get the filepath or relative path to the image.
   * 
   * @return the URL as a string.
   */
  public String getUrl();

  /**
   * Set the URL.
   * 
   * @param url - the filepath or relative path to the image.
   */
  public void setURL( String url );

  /**
   * Get the image.
   * 
   * @return the data and or icon for this image.
   */
  public ImageIcon getImageData();
}
