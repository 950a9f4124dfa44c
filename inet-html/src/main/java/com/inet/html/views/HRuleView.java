/*
 * Lays out and paints a horizontal ruler as a block view that also breaks the line.
 * setPropertiesFromAttributes runs once a parent is set: it fetches the font, sizes the content
 * from getPreferredSpan and picks the border colors. getPreferredSpan gives the width from the
 * parent's width and the height from the font's line metrics for a space. The view needs
 * setPropertiesFromAttributes to run before any vertical or baseline span is asked for, because
 * those read the font. paint works out the rule's width, thickness and position inside the
 * allocation and hands the drawing to the box painter.
 */
package com.inet.html.views;

import com.inet.html.ViewPainter;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.EmptyValue;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.VisibilityValue;
import com.inet.html.utils.ColorUtils;
import com.inet.html.utils.DOMUtils;
import com.inet.html.views.layouts.ILayouted;

import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * View for horizontal ruler <hr>
 */
public class HRuleView extends BoxView implements Cloneable {

  /**
   * Set only in setPropertiesFromAttributes; getPreferredSpan dereferences it for every axis
   * except X_AXIS, so calls before that method has run with a parent would fail.
   */
  private Font font;

  /** Render context without antialiasing and fractional metrics, used for the line metrics. */
  private static final FontRenderContext FRC = new FontRenderContext( null, false, false );

  /**
   * @param elem The ruler element
   * 
   */
  public HRuleView( final Element elem ) {
    super( elem );
  }

  /**
   * Creates the view for the given ruler element.
   * 
   * @param elem
   *          The ruler element
   * @param viewPainter
   *          the viewPainter
   */
  public HRuleView( final Element elem, final ViewPainter viewPainter ) {
    super( elem, viewPainter );
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.swing.text.View#setParent(javax.swing.text.View)
   */
  @Override
  public void setParent( final View parent ) {
    super.setParent( parent );
    if( parent == null ) {
      return;
    }

  }

  @Override
  protected void setPropertiesFromAttributes( boolean layoutAttributesOnly ) {
    // getPreferredSpan casts the parent and reads its width, so nothing can be computed before the
    // view is attached.
    if( getParent() == null ) {
      return;
    }
    super.setPropertiesFromAttributes( true );
    // The font is fetched before the spans below because the Y-axis span reads it.
    font = getRenderContext().getFont( this, false );

    // dimension
    float width = getPreferredSpan( View.X_AXIS );
    float height = getPreferredSpan( View.Y_AXIS );
    setSizeContent( width, height );

    // color
    EmptyValue shade = StyleResolver.getAttributeValue( getElement(), AttributeFinder.NOSHADE );
    // Dark top and left with light bottom and right edges give the sunken 3D look.
    if( shade == null ) { // no noshade attribute: 3D look
      setBorderTopColor( new ColorValue( ColorUtils.get3DDark() ) );
      setBorderLeftColor( new ColorValue( ColorUtils.get3DDark() ) );
      setBorderBottomColor( new ColorValue( ColorUtils.get3DLight() ) );
      setBorderRightColor( new ColorValue( ColorUtils.get3DLight() ) );
    }
    AttributeSet atts = getElement().getAttributes();
    // An explicit color attribute replaces all four edge colors, including the 3D ones chosen just
    // above.
    if( atts.isDefined( TemporaryStyle.Attribute.COLOR ) ) {
      ColorValue color = StyleResolver.getAttributeValue( getElement(), AttributeFinder.COLOR );
      setBorderTopColor( color );
      setBorderLeftColor( color );
      setBorderBottomColor( color );
      setBorderRightColor( color );
    }
  }

  @Override
  public float getPreferredSpan( int axis ) {
    BoxView parent = (BoxView)getParent();
    switch( axis ) {
      case View.X_AXIS :
        // An ILayouted parent supplies its layout's current width; any other parent supplies its
        // content width.
        int parentWidth = parent instanceof ILayouted ? ( (ILayouted)parent ).getLayout().getCurrentWidth() : parent.getContentWidth();
        // A missing or auto width stretches the rule to the full parent width.
        if( getWidthUnit() == null || getWidthUnit().isAuto() ) {
          return parentWidth;
        } else {
          return getWidthUnit().calculateValue( parentWidth, this );
        }
      // Case labels are matched by value, not order, so axis 2 still reaches its own case below;
      // Y_AXIS and any other axis get the line height of a space.
      default :
        LineMetrics metrics = font.getLineMetrics( " ", FRC ); //$NON-NLS-1$
        return metrics.getHeight();
      // Axis 2 is used for the baseline by getFirstLineBaseLine and gets the ascent of a space in
      // the current font.
      case 2 : // baseline
        metrics = font.getLineMetrics( " ", FRC ); //$NON-NLS-1$
        return metrics.getAscent();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getMinimumSpan( int axis ) {
    if( axis == X_AXIS ) {
      return 1; // Minimum of 1 pixel
    }
    return super.getMinimumSpan( axis );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
    // Any model position maps to the whole allocation, so the caret covers the rule's box.
    return a.getBounds();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn ) {
    // Every point inside the rule maps back to its start offset.
    return getStartOffset();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void paint( Graphics g, Shape allocation ) {
    if( getVisibility() != VisibilityValue.VISIBLE ) {
      return;
    }
    Rectangle clip = g.getClipBounds();
    // Assumes the allocation is a Rectangle.
    Rectangle rect = (Rectangle)allocation;
    // When the allocation lies outside the clip, painting stops before any selection or box
    // drawing.
    if( clip != null && !clip.intersects( rect ) ) {
      return;
    }

    if( isCanceledByPainter( g, allocation ) ) {
      return;
    }

    int width = (int)getPreferredSpan( View.X_AXIS );
    LengthUnit widthUnit = getWidthUnit();
    // The width unit is applied relative to the parent width, as in getPreferredSpan.
    if( widthUnit != null && widthUnit.getType() != LengthUnit.AUTO ) {
      BoxView parentView = (BoxView)getParent();
      int parentWidth = parentView instanceof ILayouted ? ( (ILayouted)parentView ).getLayout().getCurrentWidth() : parentView.getContentWidth();
      width = (int)widthUnit.calculateValue( parentWidth, this );
    }

    // The horizontal free space is measured against the parent's content width, even when the rule
    // width came from an ILayouted parent.
    int totalWidth = ( (BoxView)getParent() ).getContentWidth();
    int totalHeight = (int)getPreferredSpan( View.Y_AXIS );

    // Selection
    Container container = getContainer();
    // Highlights are painted first so the rule is drawn on top of the selection.
    if( container instanceof JTextComponent ) {
      JTextComponent textComp = (JTextComponent)container;
      Highlighter highlighter = textComp.getHighlighter();
      if( highlighter instanceof LayeredHighlighter ) {
        int start = getStartOffset();
        int end = getEndOffset();
        ( (LayeredHighlighter)highlighter ).paintLayeredHighlights( g, start, end, allocation, textComp, this );
      }
    }

    // thickness of the rule
    int height = 2;
    // A non-auto CSS height, resolved against the line height, wins over the HTML size attribute;
    // with neither, the thickness stays 2.
    LengthUnit heightCSS = StyleResolver.getAttributeValue( getElement(), AttributeFinder.HEIGHT );
    IntegerValue heightHTML = StyleResolver.getAttributeValue( getElement(), AttributeFinder.SIZE );
    if( heightCSS != null && heightCSS.getType() != LengthUnit.AUTO ) {
      height = (int)heightCSS.calculateValue( totalHeight, this );
    } else if( heightHTML != null ) {
      height = heightHTML.getInt();
    }

    float align = getAlignment( View.X_AXIS );
    Rectangle paintRect = new Rectangle();
    paintRect.width = width;
    paintRect.height = height;
    // The free width is shared out by the alignment, e.g. totalWidth 600, width 300, align 0.5
    // gives an x offset of 150.
    paintRect.x = rect.x + (int)( ( totalWidth - width ) * align );
    // Centres the rule vertically in the line height, e.g. totalHeight 15 and height 2 give
    // (int)(7.5 - 1) = 6.
    paintRect.y = rect.y + (int)( totalHeight / 2f - height / 2f );
    // The box painter draws the rule with the border colors chosen in setPropertiesFromAttributes.
    getBox().paint( g, paintRect, IBoxPainter.PAINT_MODE_NORMAL, this );
  }

  /* (non-Javadoc)
   * 
   * @see com.inet.html.views.BoxView#getOuterHeight() */
  @Override
  public int getOuterHeight() {
    return (int)getPreferredSpan( Y_AXIS );
  }

  /* (non-Javadoc)
   * 
   * @see com.inet.html.views.BoxView#getOuterWidth() */
  @Override
  public int getOuterWidth() {
    return (int)getPreferredSpan( X_AXIS );
  }

  /* (non-Javadoc)
   * 
   * @see com.inet.html.views.BoxView#getLeftInset() */
  @Override
  public int getLeftInset() {
    return 0;
  }

  /* (non-Javadoc)
   * 
   * @see com.inet.html.views.BoxView#isBlock() */
  @Override
  public boolean isBlock() {
    return true;
  }

  /* (non-Javadoc)
   * 
   * @see com.inet.html.views.BoxView#isBreak() */
  @Override
  public boolean isBreak() {
    return true;
  }

  /* (non-Javadoc)
   * 
   * @see com.inet.html.views.BoxView#getRightInset() */
  @Override
  public int getRightInset() {
    return 0;
  }

  /* (non-Javadoc)
   * 
   * @see com.inet.html.views.BoxView#getTopInset() */
  @Override
  public int getTopInset() {
    return 0;
  }

  /* (non-Javadoc)
   * 
   * @see com.inet.html.views.BoxView#getBottomInset() */
  @Override
  public int getBottomInset() {
    return 0;
  }

  /* (non-Javadoc)
   * 
   * @see com.inet.html.views.BoxView#getMargins() */
  @Override
  public Insets getMargins() {
    return getBox().getMargins();
  }

  public String paramString() {
    return "HR(" + getStartOffset() + "," + getEndOffset() + ")";
  }

  @Override
  public Rectangle performLayout( boolean hard ) {
    // Returns the content size already stored by setPropertiesFromAttributes or
    // performLayoutWidth, with no further layout pass.
    return new Rectangle( 0, 0, getContentWidth(), getContentHeight() );
  }

  @Override
  public void performLayoutWidth() {
    // Recomputed on each width pass because the parent width the X span depends on may have
    // changed.
    float width = getPreferredSpan( View.X_AXIS );
    float height = getPreferredSpan( View.Y_AXIS );
    setSizeContent( width, height );
  }

  @Override
  public void performLayoutVAlign( final int height ) {
  }

  @Override
  public void insertUpdate( final DocumentEvent e, final Shape a, final ViewFactory f ) {
  }

  @Override
  public int getFirstLineBaseLine() {
    // Axis 2 yields the ascent of a space in the current font, which is used as the baseline.
    return (int)getPreferredSpan( 2 );
  }

  @Override
  public boolean getVisibleDOM( final Rectangle2D clip, final DOMUtils.ResultMap result ) {
    // A clip ending above zero means the rule is not visible; -clip.getY() is recorded as the
    // first clipped location and false is returned.
    if( clip.getMaxY() < 0 ) {
      result.setFirstClippedContentLocation( -clip.getY() );
      return false;
    }
    result.put( getElement(), new DOMUtils.DOMVisibilityResult( this, DOMUtils.Visibility.visible ) );
    // The visible extent ends one content height past -clip.getY(), e.g. clip y -100 and height 15
    // give 115.
    result.setLastVisibleContentLocation( -clip.getY() + getContentHeight() );
    return true;
  }

}
