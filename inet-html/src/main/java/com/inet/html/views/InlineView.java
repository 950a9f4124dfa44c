package com.inet.html.views;

import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;

import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;

/**
 * This class represent an inline view.
 *
 */
public class InlineView extends BoxView {


  /** The element whose style is looked up. */
  private final Element elem;

  /**
   * The constuctor.
   *
   * @param elem the element of this view
   */
  public InlineView( final Element elem ) {
    // The superclass gets no element; the element is kept here only for the style lookup in
    // getPosition.
    super( null );
    this.elem = elem;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle performLayout( final boolean hard ) {
    // Inline views take no part in layout, so they report no bounds and zero span.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void performLayoutVAlign( final int height ) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void performLayoutWidth() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getPreferredSpan( final int axis ) {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Shape modelToView( final int pos, final Shape a, final Position.Bias b ) throws BadLocationException {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int viewToModel( final float x, final float y, final Shape a, final Position.Bias[] biasReturn ) {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isBlock() {
    return false;
  }

  /* (non-Javadoc)
   * 
   * @see com.inet.html.views.BoxView#isInFlow() */
  @Override
  public boolean isInFlow() {
    return true;
  }

  @Override
  public int getPosition() {
    com.inet.html.parser.converter.Position pos = StyleResolver.getAttributeValue( elem, AttributeFinder.POSITION );
    if( pos == null ) {
      // No position attribute means static position.
      return com.inet.html.parser.converter.Position.STATIC;
    }
    return pos.getPosition();
  }

}
