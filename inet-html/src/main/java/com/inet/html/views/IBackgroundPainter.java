package com.inet.html.views;

import com.inet.html.parser.converter.ColorValue;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.text.Element;

/**
 * Interface for all view that has Background-Color or background-image in there CSS.
 */
public interface IBackgroundPainter {

  /**
   * Paint the background of the element.
   *
   * @param g graphics
   * @param x left
   * @param y top
   * @param width of background
   * @param height of background
   * @param view the view that is painted
   */
  public void paintBackground( Graphics g, int x, int y, int width, int height, BoxView view );

  /**
   * get the referenceView
   *
   * @return The reference View
   */
  public BoxView getReferenceView();

  /**
   * Is this Painter initialized
   *
   * @return true, if initialized
   * @see #setInitDone()
   */
  public boolean isInitDone();

  /**
   * Set, that this painter is initialized
   *
   * @see #isInitDone()
   */
  public void setInitDone();

  /**
   * Get the background value
   *
   * @return The background value
   */
  public ColorValue getBackgroundValue();

  /**
   * Set a new background value
   *
   * @param value The new background value
   */
  public void setBackgroundValue( ColorValue value );

  /**
   * Set a new reference view
   *
   * @param referenceView The view that is used as reference
   */
  public void setReferenceView( BoxView referenceView );

  /**
   * Get the underlying element.
   *
   * @return The underlying element.
   */
  public Element getElement();

  /**
   * Paint over this whole rectangle
   *
   * @return The total dimension
   */
  public Rectangle getLastPaint();

  /**
   * Paint over this whole rectangle
   *
   * @param d The total dimension
   */
  public void setLastPaint( Rectangle d );

  /**
   * if this painter paint non tranparent color
   *
   * @return true if this painter paint non tranparent color
   */
  public boolean isRelevant();

  /**
   * if the background color is not transparent.
   * 
   * @return true if is not transparent
   */
  public boolean isBackgroundOpaque();

  /**
   * Will be called, if this painter can reinitialized
   */
  public void reset();

}
