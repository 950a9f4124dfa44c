package com.inet.html.views;

import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.parser.converter.ColorValue;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Line2D;

import javax.swing.text.Element;

/**
 * Standard implementation for the interface IBoxPainter.
 */
public class BoxPainter extends BackgroundPainter implements IBoxPainter {

  /**
   * Owner view; the insets and margin flags are asked from it, and it is the fallback source of
   * the text color for the top border.
   */
  private final BoxView view;

  private Insets padding;

  private Insets margins;

  private Insets borderInsets;

  /**
   * Holds the four border style constants in Insets fields (top, left, bottom, right), not pixel
   * sizes.
   */
  private Insets borderStyles;

  private ColorValue borderTopColor;

  private ColorValue borderLeftColor;

  private ColorValue borderRightColor;

  private ColorValue borderBottomColor;

  static final int MODE_BORDER  = 0;

  static final int MODE_PADDING = 1;

  static final int MODE_MARGIN  = 2;

  /**
   * Cached result of isRelevant(); paint() returns at once when false. It is only refreshed by
   * init() and updateRelevance(), so the setters do not change it by themselves.
   */
  private boolean relevant = true;

  /**
   * Create a BoxPainter.
   * 
   * @param view the BoxView that is the owner of the painter
   * @param bindToElement the element to bind the painter to
   */
  protected BoxPainter( BoxView view, Element bindToElement ) {
    super( bindToElement, view );
    this.view = view;
    // The element-bound painter starts with empty margins; only the view-owned constructor reads
    // them.
    init( false );
  }

  /**
   * Create and bind a BoxPainter.
   * 
   * @param parent the parent view
   * @param descendant element to find or bind the new BoxPainter.
   * @return the BoxPainter for the element
   */
  public static IBoxPainter createBoxPainter( com.inet.html.views.ContentView parent, Element descendant ) {
    IBoxPainter painter;
    if( descendant != null ) {
      painter = parent.getBoxPainter( descendant );
      if( painter == null ) {
        painter = new BoxPainter( parent, descendant );
        // Only relevant painters are stored on the parent, so a lookup for an element with nothing
        // to paint misses and builds a fresh painter on each call.
        if( painter.isRelevant() ) {
          parent.addBoxPainter( descendant, painter );
        }
      }
    } else {
      painter = new BoxPainter( parent );
    }
    // A painter found on the parent is checked again here, because its relevance may have changed
    // through updateRelevance().
    if( !painter.isRelevant() ) {
      // we can return the empty painter if the painter is not relevant
      return RenderContext.getEmptyBoxPainter();
    }
    return painter;
  }

  /**
   * Create and bind a BoxPainter.
   * 
   * @param parent the parent view
   * @param paintRef the reference view that is assigned to the painter
   * @param descendant element to find or bind the new BoxPainter.
   * @return the BoxPainter for the element
   */
  public static IBoxPainter createBoxPainter( BoxView parent, ContentView paintRef, Element descendant ) {
    if( descendant != null ) {
      IBoxPainter painter = parent.getBoxPainter( descendant );
      if( painter == null ) {
        painter = new BoxPainter( parent, descendant );
        painter.setReferenceView( paintRef );
        // Unlike the ContentView variant, this one stores and returns the painter even when it is
        // not relevant, because the reference view has to stay attached.
        parent.addBoxPainter( descendant, painter );
      }
      return painter;
    } else {
      BoxPainter painter = new BoxPainter( parent );
      painter.setReferenceView( paintRef );
      return painter;
    }
  }

  /**
   * Create the BoxPainter for a root view.
   * 
   * @param view the BoxView that is the owner of the painter
   * @return a BoxPainter for the view, returned even if it is not relevant
   */
  protected static IBoxPainter createRootPainter( BoxView view ) {
    // Root views always get a real painter so callers can fill in its insets later.
    return new BoxPainter( view );
  }

  /**
   * Create a BoxPainter.
   * 
   * @param view the BoxView that is the owner of the painter
   * @return a relevant BoxPainter, If the painter is not relevant it will return the null implementation of the
   *         IBoxPainter.
   */
  public static IBoxPainter createBoxPainter( BoxView view ) {
    BoxPainter boxPainter = new BoxPainter( view );
    if( !boxPainter.isRelevant() ) {
      // we can return the empty painter if the painter is not relevant
      return RenderContext.getEmptyBoxPainter();
    }
    return boxPainter;
  }

  /**
   * Create a BoxPainter.
   * 
   * @param view the BoxView that is the owner of the painter
   */
  protected BoxPainter( BoxView view ) {
    super( view != null ? view.getElement() : null, view );
    this.view = view;
    init( true );
  }

  /**
   * Initialize the BoxPainter with the attributes from the bound element. This method ask the BoxView for the margins
   * and the padding.
   * 
   * @param useMargins use the margins of the view, or empty margins if false
   */
  private void init( boolean useMargins ) {
    // The widths come from the view and are set to zero below for sides whose style draws
    // nothing.
    borderInsets = getInsets( MODE_BORDER );
    Element elem = getElement();
    BorderStyleValue styleTop = StyleResolver.getAttributeValue( elem, AttributeFinder.BORDER_TOP_STYLE );
    BorderStyleValue styleLeft = StyleResolver.getAttributeValue( elem, AttributeFinder.BORDER_LEFT_STYLE );
    BorderStyleValue styleBottom = StyleResolver.getAttributeValue( elem, AttributeFinder.BORDER_BOTTOM_STYLE );
    BorderStyleValue styleRight = StyleResolver.getAttributeValue( elem, AttributeFinder.BORDER_RIGHT_STYLE );
    borderStyles = new Insets( styleTop != null ? styleTop.getStyle() : BorderStyleValue.NONE, styleLeft != null
                                                                             ? styleLeft.getStyle()
                                                                             : BorderStyleValue.NONE,
                               styleBottom != null ? styleBottom.getStyle() : BorderStyleValue.NONE,
                               styleRight != null ? styleRight.getStyle() : BorderStyleValue.NONE );
    // An all-zero result is swapped for the shared EMPTY_INSETS. setBorderStyles() tests for that
    // exact instance before it hands out a writable copy, so this object must not be changed in
    // place.
    if( borderStyles.equals( EMPTY_INSETS ) ) {
      borderStyles = EMPTY_INSETS;
    }
    // Colors are only looked up for visible sides. A null color on a visible side makes paint()
    // fall back to the text color.
    if( isInVisibleStyle( borderStyles.top ) ) {
      borderInsets.top = 0;
    } else {
      borderTopColor = StyleResolver.getAttributeValue( elem, AttributeFinder.BORDER_TOP_COLOR );
    }
    if( isInVisibleStyle( borderStyles.left ) ) {
      borderInsets.left = 0;
    } else {
      borderLeftColor = StyleResolver.getAttributeValue( elem, AttributeFinder.BORDER_LEFT_COLOR );
    }
    if( isInVisibleStyle( borderStyles.bottom ) ) {
      borderInsets.bottom = 0;
    } else {
      borderBottomColor = StyleResolver.getAttributeValue( elem, AttributeFinder.BORDER_BOTTOM_COLOR );
    }
    if( isInVisibleStyle( borderStyles.right ) ) {
      borderInsets.right = 0;
    } else {
      borderRightColor = StyleResolver.getAttributeValue( elem, AttributeFinder.BORDER_RIGHT_COLOR );
    }
    padding = getInsets( MODE_PADDING );
    if( useMargins ) {
      margins = getInsets( MODE_MARGIN );
    } else {
      margins = EMPTY_INSETS;
    }
    // Must run last: relevance depends on margins, padding, border widths, styles and colors that
    // are all set above.
    relevant = isRelevant();
  }

  private Insets getInsets( int type ) {
    return view.getBaseInsets( type, 0, getElement() );
  }

  /**
   * Check if a border style does not result in painted lines. Only paint lines for other styles
   * 
   * @param style the style
   * @return true if the style does not create lines
   */
  protected boolean isInVisibleStyle( int style ) {
    // NONE and HIDDEN are the same two styles that drawBorderLine() skips as invisible; the two
    // checks must be kept in step.
    return style == BorderStyleValue.NONE || style == BorderStyleValue.HIDDEN;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Insets getPadding() {
    return padding;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Insets getMargins() {
    return margins;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Insets getBorderInsets() {
    return borderInsets;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Insets getBorderStyles() {
    return borderStyles;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getTotalWidthGain() {
    // Example: border 1+1, padding 4+4 and margin 10+10 give a width gain of 30.
    int borderSize = getBorderInsets().left + getBorderInsets().right;
    int paddingSize = getPadding().left + getPadding().right;
    int marginSize = getMargins().left + getMargins().right;
    return borderSize + paddingSize + marginSize;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getTotalHeightGain() {
    int borderSize = getBorderInsets().top + getBorderInsets().bottom;
    int paddingSize = getPadding().top + getPadding().bottom;
    int marginSize = getMargins().top + getMargins().bottom;
    return borderSize + paddingSize + marginSize;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getLeftBorderPadding() {
    return getBorderInsets().left + getPadding().left;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getTopBorderPadding() {
    return getBorderInsets().top + getPadding().top;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getBottomBorderPadding() {
    return getBorderInsets().bottom + getPadding().bottom;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getRightBorderPadding() {
    return getBorderInsets().right + getPadding().right;
  }

  @Override
  public int getTotalLeftGain() {
    return getBorderInsets().left + getPadding().left + getMargins().left;
  }

  @Override
  public int getTotalTopGain() {
    return getBorderInsets().top + getPadding().top + getMargins().top;
  }

  /**
   * Draw a border line. the color and clipping are set up. Only dotted and dashed have small differences, invisible
   * styles draw nothing, all other styles are identical.
   * 
   * @param g the graphics to draw
   * @param x left
   * @param y top
   * @param width the horizontal extent of the line
   * @param height the vertical extent of the line
   * @param style the style Constant from BorderStyleValue
   * @param lineWidth the line width
   */
  protected static void drawBorderLine( Graphics2D g, float x, float y, float width, float height, int style,
                                        float lineWidth ) {
    float x2 = x + width;
    float y2 = y + height;
    Stroke stroke;
    switch( style ) {
      case BorderStyleValue.NONE:
      case BorderStyleValue.HIDDEN:
        // invisible styles
        return;
      case BorderStyleValue.DOTTED: {
        // dotted is a line with lineWidth dashLength followed by an empty space
        float length = Math.max( width, height ) - lineWidth;
        int holes = (int)( length / ( 2 * lineWidth ) );
        float holeWidth;
        // A line shorter than two dots has no hole; the dash array then holds a zero gap, which
        // draws a solid line.
        if( holes == 0 ) {
          holeWidth = 0;
        } else {
          holeWidth = ( length - holes * lineWidth ) / holes;
        }
        float[] dot = { lineWidth, holeWidth };
        stroke = new BasicStroke( lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10, dot, 0 );
        break;
      }
      case BorderStyleValue.DASHED: {
        // dashed is a line with length of 3 * lineWidth followed by an empty space
        float dashWidth = 3 * lineWidth;
        // Example: lineWidth 2 gives dashWidth 6; with width 100 the length is 94, holes is 7 and
        // holeWidth is (94 - 42) / 7 ≈ 7.43.
        float length = Math.max( width, height ) - dashWidth;
        int holes = (int)( length / ( 2 * dashWidth ) );
        float holeWidth;
        if( holes == 0 ) {
          holeWidth = 0;
        } else {
          holeWidth = ( length - holes * dashWidth ) / holes;
        }
        float[] dash = { dashWidth, holeWidth };
        stroke = new BasicStroke( lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10, dash, 0 );
        break;
      }
      default:
        // Every other visible style is drawn as one solid line; any inner or outer shape comes
        // from the caller.
        stroke = new BasicStroke( lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL );
    }
    // The previous stroke is put back so that later drawing on the same Graphics is not affected.
    Stroke oldStroke = g.getStroke();
    g.setStroke( stroke );
    g.draw( new Line2D.Float( x, y, x2, y2 ) );
    g.setStroke( oldStroke );
  }

  /**
   * Paints the enhancements to this views element. It processes the CSS style and paints this views part of the CSS
   * style of the bound element.
   * 
   * @param g the render graphics
   * @param r the bounds of the view
   * @param paintMode the mode define which part should be painted.
   */
  @Override
  public void paint( Graphics g, Rectangle r, int paintMode, BoxView paintRef ) {
    paint( g, r.x, r.y, r.width, r.height, paintMode, paintRef );
  }

  /**
   * Paints the enhancements to this views element. It processes the CSS style and paints this views part of the CSS
   * style of the bound element.
   * 
   * @param g the render graphics
   * @param x the left of the bounds
   * @param y the top of the bounds
   * @param width the width of the bounds
   * @param height the height of the bounds
   * @param paintMode the mode define which part should be painted.
   */
  @Override
  public void paint( Graphics g, int x, int y, int width, int height, int paintMode, BoxView paintRef ) {
    if( !relevant ) {
      return;
    }

    // the bounds are set by the method arguments

    if( paintMode != PAINT_MODE_BORDER_ONLY ) {
      paintBackground( g, x, y, width, height, paintRef );
    }

    Shape clip = g.getClip();
    Area clipArea = null;
    Insets borderInsetsCopy = null;
    // The edge and center modes zero out some side borders for this call only. The original insets
    // are cloned first and put back at the end, so the changed widths are never kept.
    if( paintMode != PAINT_MODE_NORMAL && paintMode != PAINT_MODE_BORDER_ONLY ) {
      borderInsetsCopy = (Insets)borderInsets.clone();
      switch( paintMode ) {
        case PAINT_MODE_LEFTEDGE: {
          // PAINT_MODE_LEFTEDGE leaves out the right border and PAINT_MODE_RIGHTEDGE the left
          // one, so adjacent boxes share a single visible edge.
          borderInsets.right = 0;
          break;
        }
        case PAINT_MODE_CENTER: {
          // right and left border is not drawn
          borderInsets.right = 0;
          borderInsets.left = 0;
          break;
        }
        case PAINT_MODE_RIGHTEDGE: {
          borderInsets.left = 0;
          break;
        }
      }
    }

    // Each side is clipped to a trapezoid whose inner corners are moved in by the neighbouring
    // border widths, so two different colors meet on a diagonal at the corner.
    if( borderInsets.top > 0 ) {
      ColorValue colorValue = borderTopColor;
      if( colorValue == null ) {
        colorValue = AttributeFinder.COLOR.getAttributeValue( view );
      }
      g.setColor( colorValue.getValue() );
      int style = borderStyles.top;
      int intLineWidth = borderInsets.top;
      float lineWidth = intLineWidth;
      Polygon lineClip = new Polygon();
      lineClip.addPoint( x, y );
      lineClip.addPoint( x + width, y );
      lineClip.addPoint( x + width - borderInsets.right, y + intLineWidth );
      lineClip.addPoint( x + borderInsets.left, y + intLineWidth );
      Area lineArea = new Area( lineClip );
      // The side clip is intersected with the caller's clip so that nothing is drawn outside the
      // original clip. The Area of the original clip is built at most once.
      if( clip != null ) {
        clipArea = new Area( clip );
        lineArea.intersect( clipArea );
      }
      g.setClip( lineArea );
      // DOUBLE splits the width into thirds and draws two strokes. Example: a width of 6 gives
      // strokes of 2 centred at offsets 5 and 1, which leaves a gap of 2 between them.
      if( style == BorderStyleValue.DOUBLE ) {
        lineWidth = lineWidth / 3;
        // Lines are centred half a stroke inside the edge. The factor 1.01 makes the stroke
        // slightly wider so that no anti-aliased seam is left against the clip.
        drawBorderLine( (Graphics2D)g, x, y + 2.5f * lineWidth, width, 0, style, 1.01f * lineWidth );
      }
      drawBorderLine( (Graphics2D)g, x, y + 0.5f * lineWidth, width, 0, style, 1.01f * lineWidth );
    }
    if( borderInsets.left > 0 ) {
      ColorValue colorValue = borderLeftColor;
      if( colorValue == null ) {
        // The fallback text color is resolved from the element for left, bottom and right, but
        // from the view for the top border.
        colorValue = StyleResolver.getAttributeValue( getElement(), AttributeFinder.COLOR );
      }
      g.setColor( colorValue.getValue() );
      int style = borderStyles.left;
      int intLineWidth = borderInsets.left;
      float lineWidth = intLineWidth;
      Polygon lineClip = new Polygon();
      lineClip.addPoint( x, y );
      lineClip.addPoint( x, y + height );
      lineClip.addPoint( x + intLineWidth, y + height - borderInsets.bottom );
      lineClip.addPoint( x + intLineWidth, y + borderInsets.top );
      Area lineArea = new Area( lineClip );
      if( clip != null ) {
        if( clipArea == null ) {
          clipArea = new Area( clip );
        }
        lineArea.intersect( clipArea );
      }
      g.setClip( lineArea );
      if( style == BorderStyleValue.DOUBLE ) {
        lineWidth = lineWidth / 3;
        drawBorderLine( (Graphics2D)g, x + 2.5f * lineWidth, y, 0, height, style, 1.01f * lineWidth );
      }
      drawBorderLine( (Graphics2D)g, x + 0.5f * lineWidth, y, 0, height, style, 1.01f * lineWidth );
    }
    if( borderInsets.bottom > 0 ) {
      ColorValue colorValue = borderBottomColor;
      if( colorValue == null ) {
        colorValue = StyleResolver.getAttributeValue( getElement(), AttributeFinder.COLOR );
      }
      g.setColor( colorValue.getValue() );
      int style = borderStyles.bottom;
      int intLineWidth = borderInsets.bottom;
      float lineWidth = intLineWidth;
      Polygon lineClip = new Polygon();
      lineClip.addPoint( x, y + height );
      lineClip.addPoint( x + width, y + height );
      lineClip.addPoint( x + width - borderInsets.right, y + height - intLineWidth );
      lineClip.addPoint( x + borderInsets.left, y + height - intLineWidth );
      Area lineArea = new Area( lineClip );
      if( clip != null ) {
        if( clipArea == null ) {
          clipArea = new Area( clip );
        }
        lineArea.intersect( clipArea );
      }
      g.setClip( lineArea );
      if( style == BorderStyleValue.DOUBLE ) {
        lineWidth = lineWidth / 3;
        drawBorderLine( (Graphics2D)g, x, y + height - 2.5f * lineWidth, width, 0, style, 1.01f * lineWidth );
      }
      drawBorderLine( (Graphics2D)g, x, y + height - 0.5f * lineWidth, width, 0, style, 1.01f * lineWidth );
    }
    if( borderInsets.right > 0 ) {
      ColorValue colorValue = borderRightColor;
      if( colorValue == null ) {
        colorValue = StyleResolver.getAttributeValue( getElement(), AttributeFinder.COLOR );
      }
      g.setColor( colorValue.getValue() );
      int style = borderStyles.right;
      int intLineWidth = borderInsets.right;
      float lineWidth = intLineWidth;
      Polygon lineClip = new Polygon();
      lineClip.addPoint( x + width, y );
      lineClip.addPoint( x + width, y + height );
      lineClip.addPoint( x + width - intLineWidth, y + height - borderInsets.bottom );
      lineClip.addPoint( x + width - intLineWidth, y + borderInsets.top );
      Area lineArea = new Area( lineClip );
      if( clip != null ) {
        if( clipArea == null ) {
          clipArea = new Area( clip );
        }
        lineArea.intersect( clipArea );
      }
      g.setClip( lineArea );
      if( style == BorderStyleValue.DOUBLE ) {
        lineWidth = lineWidth / 3;
        drawBorderLine( (Graphics2D)g, x + width - 2.5f * lineWidth, y, 0, height, style, 1.01f * lineWidth );
      }
      drawBorderLine( (Graphics2D)g, x + width - 0.5f * lineWidth, y, 0, height, style, 1.01f * lineWidth );
    }

    // revert the border size if the border was changed for special draw modes
    if( paintMode != PAINT_MODE_NORMAL && paintMode != PAINT_MODE_BORDER_ONLY ) {
      // Restores the unclipped widths; the cloned copy now becomes the field.
      borderInsets = borderInsetsCopy;
    }

    // restore the active clip area
    if( clipArea != null || clip == null ) {
      g.setClip( clip );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BoxView getView() {
    return view;
  }

  @Override
  public ColorValue getBorderTopColor() {
    return borderTopColor;
  }

  @Override
  public ColorValue getBorderLeftColor() {
    return borderLeftColor;
  }

  @Override
  public ColorValue getBorderRightColor() {
    return borderRightColor;
  }

  @Override
  public ColorValue getBorderBottomColor() {
    return borderBottomColor;
  }

  @Override
  public void setBorderBottomColor( ColorValue borderBottomColor ) {
    this.borderBottomColor = borderBottomColor;
  }

  @Override
  public void setBorderLeftColor( ColorValue borderLeftColor ) {
    this.borderLeftColor = borderLeftColor;
  }

  @Override
  public void setBorderRightColor( ColorValue borderRightColor ) {
    this.borderRightColor = borderRightColor;
  }

  @Override
  public void setBorderTopColor( ColorValue borderTopColor ) {
    this.borderTopColor = borderTopColor;
  }

  @Override
  public boolean isRelevant() {
    if( super.isRelevant() ) {
      return true;
    }
    // margins or paddings, also relative ones, always make the painter relevant
    if( !EMPTY_INSETS.equals( margins ) || view.hasRelativeMargin() ) {
      return true;
    }
    if( !EMPTY_INSETS.equals( padding ) || view.hasRelativePadding() ) {
      return true;
    }
    // any visible border makes the painter relevant
    if( isBorderVisible( borderLeftColor, borderInsets.left, borderStyles.left ) ) {
      return true;
    }
    if( isBorderVisible( borderTopColor, borderInsets.top, borderStyles.top ) ) {
      return true;
    }
    if( isBorderVisible( borderRightColor, borderInsets.right, borderStyles.right ) ) {
      return true;
    }
    if( isBorderVisible( borderBottomColor, borderInsets.bottom, borderStyles.bottom ) ) {
      return true;
    }
    // painter does not influence the painting and layout of the element
    return false;
  }

  private boolean isBorderVisible( ColorValue color, int width, int style ) {
    // HIDDEN is not excluded here, although init() already sets the width of such sides to zero.
    return width != 0 && style != BorderStyleValue.NONE && ( color == null || !color.isTransparent() );
  }

  /**
   * Update the relevance of the painter. If a value is changed it may be possible that the painter is newly relevant
   * and must paint the value or if it is not relevant anymore.
   * 
   */
  @Override
  public void updateRelevance() {
    relevant = isRelevant();
  }

  /**
   * Set the border styles.
   * 
   * @param borderStyles the new border styles
   */
  @Override
  public void setBorderStyles( Insets borderStyles ) {
    this.borderStyles = borderStyles;
  }

  /**
   * Set the border insets.
   * 
   * @param borderInsets the new border insets
   */
  @Override
  public void setBorderInsets( Insets borderInsets ) {
    this.borderInsets = borderInsets;
  }

  /**
   * Set the padding.
   * 
   * @param padding the new padding
   */
  @Override
  public void setPadding( Insets padding ) {
    this.padding = padding;
  }

  /**
   * Set the margins.
   * 
   * @param margins the new margins
   */
  @Override
  public void setMargins( Insets margins ) {
    this.margins = margins;
  }

  /**
   * Initialize the border insets as an own object to support set operations.
   */
  @Override
  public Insets setBorderInsets() {
    // EMPTY_INSETS is shared, so callers that want to change the insets first get their own copy;
    // later calls return that same copy.
    if( borderInsets == EMPTY_INSETS ) {
      borderInsets = new Insets( 0, 0, 0, 0 );
    }
    return borderInsets;
  }

  /**
   * Initialize the style insets as an own object to support set operations.
   */
  @Override
  public Insets setBorderStyles() {
    if( borderStyles == EMPTY_INSETS ) {
      borderStyles = new Insets( 0, 0, 0, 0 );
    }
    return borderStyles;
  }

  /**
   * Initialize the margin insets as an own object to support set operations for collapse.
   */
  @Override
  public Insets setMargins() {
    if( margins == EMPTY_INSETS ) {
      margins = new Insets( 0, 0, 0, 0 );
    }
    return margins;
  }

  /**
   * Initialize the padding insets as an own object to support set operations for collapse.
   */
  @Override
  public Insets setPadding() {
    if( padding == EMPTY_INSETS ) {
      padding = new Insets( 0, 0, 0, 0 );
    }
    return padding;
  }

  /**
   * Check if the default look and feel border can be used.
   * 
   * @return true only if all four border styles are the default style
   */
  @Override
  public boolean useDefaultLookAndFeelBorder() {
    // LNF_DEFAULT on all four sides is required; a single different side turns the look and feel
    // border off.
    return borderStyles != null && borderStyles.left == BorderStyleValue.LNF_DEFAULT
           && borderStyles.right == BorderStyleValue.LNF_DEFAULT && borderStyles.top == BorderStyleValue.LNF_DEFAULT
           && borderStyles.bottom == BorderStyleValue.LNF_DEFAULT;
  }
}
