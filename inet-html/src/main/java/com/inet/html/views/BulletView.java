/*
 * Draws a list-item marker (a hollow circle, filled square or filled disc) as a content view that
 * has no text of its own. setParent() works out the marker's size and color once the view has a
 * parent, and paint() uses that size to place the shape against the baseline. The layout hooks do
 * nothing and the model/view mapping returns no position, so the marker takes no part in caret or
 * text handling.
 */
package com.inet.html.views;

import com.inet.html.ViewPainter;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.ListPositionValue;
import com.inet.html.parser.converter.ListStyleType;
import com.inet.html.utils.DOMUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Draw a bullet.
 */
public class BulletView extends ContentView {

  /**
   * Default sizes used until setParent() runs with a non-null parent and replaces them.
   */
  private int height = 16;

  private int width = 8;

  /**
   * Extra horizontal space before the shape, added when the list position is inside.
   */
  private int offset = 0;

  private final int listType;

  private Color textColor;

  /**
   * One shared static stroke; paint() sets it on every Graphics2D so outlined circles get round
   * ends and joins.
   */
  private static final Stroke CIRCLE_STROKE = new BasicStroke( 1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );

  /**
   * Create a BulletView.
   * 
   * @param elem the Element that is rendered
   * @param listType the list style type: ListStyleType.CIRCLE, ListStyleType.SQUARE, otherwise a disc
   */
  public BulletView( Element elem, int listType ) {
    super( elem );
    this.listType = listType;
  }

  /**
   * Create a BulletView with given ViewPainter.
   * 
   * @param elem the Element that is rendered
   * @param listType the list style type: ListStyleType.CIRCLE, ListStyleType.SQUARE, otherwise a disc
   * @param painter the ViewPainter used to render the view.
   */
  public BulletView( Element elem, int listType, ViewPainter painter ) {
    super( elem, painter );
    this.listType = listType;
  }

  /**
   * Sets the parent and computes the size and color of the bullet.
   * 
   * @param parent the parent to set
   */
  @Override
  public void setParent( View parent ) {
    super.setParent( parent );
    // A detached view keeps its previous size and color.
    if( parent == null ) {
      return;
    }
    // set the width and height of the bullet
    super.performPreLayout();
    // If the parent span has a fractional part, the truncated value is dropped and the font size
    // is used instead. Example: a span of 17.5 truncates to 17, which is less than 17.5, so height
    // becomes the font size; a span of 16.0 keeps 16.
    float parentSize = super.getPreferredSpan( Y_AXIS );
    height = (int)parentSize;
    float currentFontSize = getFontSize();
    if( height < parentSize ) {
      height = (int)currentFontSize;
    }
    // The shape is a quarter of the height, rounded up: a height of 16 gives 4 and a height of 17
    // gives 5.
    width = (int)Math.ceil( height / 4d );
    ListPositionValue listPosition = StyleResolver.getAttributeValue( getElement(),
                                                                      AttributeFinder.LIST_STYLE_POSITION );
    // Inside positioning widens the view by one more bullet width, so the content width becomes
    // width + offset.
    if( listPosition != null && listPosition.getType() == ListPositionValue.INSIDE ) {
      offset += width;
    }
    setContentWidth( width + offset );
    ColorValue colorValue = AttributeFinder.COLOR.getAttributeValue( this );
    if( colorValue != null ) {
      textColor = colorValue.getValue();
    } else {
      textColor = Color.BLACK;
    }
    setSizeContent( width + offset, height );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle performLayout( boolean hard ) {
    // Returns no dirty rectangle, because the size is already fixed in setParent().
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void performLayoutVAlign( int baseline ) {
  }

  @Override
  public void performLayoutWidth() {
  }

  @Override
  public void performPreLayout() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getPreferredSpan( int axis ) {
    if( axis == X_AXIS ) {
      return width + offset;
    } else if( axis == Y_AXIS ) {
      return super.getPreferredSpan( axis );
    } else {
      return super.getPreferredSpan( axis );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getMinimumSpan( int axis ) {
    return getPreferredSpan( axis );
  }

  @Override
  public boolean isMarker() {
    return true;
  }

  /**
   * Paint the bullet.
   * 
   * @param g the graphics
   * @param allocation the allocation of the view
   */
  @Override
  public void paint( Graphics g, Shape allocation ) {
    Rectangle rect = (Rectangle)allocation;
    // Skips painting when a clip is set and does not touch the allocation.
    if( g.getClip() != null && !g.getClip().intersects( rect ) ) {
      return;
    }
    if( isCanceledByPainter( g, allocation ) ) {
      return;
    }
    int x = rect.x;
    // axis 2 gives the baseline
    int baseline = (int)getPreferredSpan( 2 );
    // Raises the shape above the baseline by the ascent divided by 2.25. Example: baseline 14 and
    // ascent 12 give ceil(5.33) = 6, so yOffset is 8.
    int yOffset = baseline - (int)Math.ceil( getContentPainter().getAscent() / 2.25 );
    // Keeps the shape's bottom at or above the baseline: with width 4 and baseline 14, yOffset may
    // be at most 10.
    if( yOffset > baseline - width ) {
      yOffset = baseline - width;
    }
    int y = rect.y + Math.min( yOffset, yOffset );
    g.setColor( textColor );
    boolean isG2D = false;
    Object oldAAValue = null;
    // Only Graphics2D can take the antialias hint and the round stroke; plain Graphics draws with
    // its current settings.
    if( g instanceof Graphics2D ) {
      oldAAValue = ((Graphics2D)g).getRenderingHint( RenderingHints.KEY_ANTIALIASING );
      ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      ((Graphics2D)g).setStroke( CIRCLE_STROKE );
      isG2D = true;
    }
    switch( listType ) {
      case ListStyleType.CIRCLE:
        g.drawOval( x, y, width, width );
        break;
      case ListStyleType.SQUARE:
        g.fillRect( x, y, width, width );
        break;
      default:
        g.fillOval( x, y, width, width );
    }
    // Puts back the earlier antialias hint, or the default when none was set.
    if( isG2D ) {
      ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_ANTIALIASING, oldAAValue != null ? oldAAValue
                                                                                           : RenderingHints.VALUE_ANTIALIAS_DEFAULT );
    }
  }

  @Override
  public Shape modelToView( int pos, Shape allocation, Position.Bias bias ) throws BadLocationException {
    // No model position maps to this view, so callers get null here and -1 from viewToModel.
    return null;
  }

  @Override
  public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn ) {
    return -1;
  }

  @Override
  protected String getText() throws BadLocationException {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getVisibleDOM( Rectangle2D r, DOMUtils.ResultMap result ) {
    // Reports visibility only when the rectangle reaches below y = 0; result is not filled.
    return r.getMaxY() > 0;
  }
}
