package com.inet.html.views;

import com.inet.html.parser.converter.ColorValue;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * Painter for the background and the border of a box.
 */
public interface IBoxPainter extends IBackgroundPainter {

  /**
   * Paint in the normal mode, without rotation
   */
  public static final int PAINT_MODE_NORMAL = 0;

  /**
   * Paint the left edge of this background in the normal mode, without rotation
   */
  public static final int PAINT_MODE_LEFTEDGE = 1;

  /**
   * Paint the center of this background in the normal mode, without rotation
   */
  public static final int PAINT_MODE_CENTER = 2;

  /**
   * Paint the right edge of this background in the normal mode, without rotation
   */
  public static final int PAINT_MODE_RIGHTEDGE = 3;

  /**
   * Paint the border only (if possible)
   */
  public static final int PAINT_MODE_BORDER_ONLY = 4;

  /**
   * All zero Insets
   */
  public static final Insets EMPTY_INSETS = new Insets( 0, 0, 0, 0 );

  /**
   * The padding of the box. The insets of the containig elementens are not included
   * 
   * @return the padding of the box
   */
  public Insets getPadding();

  /**
   * The margins of the box. The insets of the containig elementens are not included
   * 
   * @return the margins of the box
   */
  public Insets getMargins();

  /**
   * The insets of the border of the box. The insets of the containig elementens are not included
   * 
   * @return the border insets of the box
   */
  public Insets getBorderInsets();

  /**
   * The stile of the border. Can be the result of the border width.
   * 
   * @return stile insets of the border.
   */
  public Insets getBorderStyles();

  /**
   * The total left and right GAIN in pixel given by padding border and margins
   * 
   * @return the total horizontal gain.
   */
  public int getTotalWidthGain();

  /**
   * The total vertical GAIN in pixel given by padding border and margins
   * 
   * @return The tital vertical gain.
   */
  public int getTotalHeightGain();

  /**
   * The width of the border at left edge incl. padding
   * 
   * @return The width of the border at left edge incl. padding
   */
  public int getLeftBorderPadding();

  /**
   * The width of the border at top edge incl. padding
   * 
   * @return The width of the border at top edge incl. padding
   */
  public int getTopBorderPadding();

  /**
   * The width of the border at bottom edge incl. padding
   * 
   * @return The width of the border at bottom edge incl. padding
   */
  public int getBottomBorderPadding();

  /**
   * The width of the border at right edge incl. padding
   * 
   * @return The width of the border at right edge incl. padding
   */
  public int getRightBorderPadding();

  /**
   * The total left GAIN in pixel given by padding border and margins
   * 
   * @return The width of the border at left edge padding and margin
   */
  public int getTotalLeftGain();

  /**
   * The total top GAIN in pixel given by padding border and margins
   * 
   * @return The height of the border at top edge padding and margin
   */
  public int getTotalTopGain();

  /**
   * Paint the bach and border of elements @param allocation
   * 
   * @param g The graphic context
   * @param allocation The coordinats the Box should be placed
   * @param paintingMode PAINT_MODE_LEFTEDGE = 1, PAINT_MODE_CENTER = 2, PAINT_MODE_RIGHTEDGE = 3
   * @param referenceView the reference view which bounds are used, or null
   */
  public void paint( Graphics g, Rectangle allocation, int paintingMode, BoxView referenceView );

  /**
   * Paint the bach and border of elements @param allocation
   * 
   * @param g The Graphics to paint on
   * @param startX The top left x edge of the box
   * @param startY The top left y edge of the box
   * @param width The width of the box
   * @param height The height of the box
   * @param paintingMode PAINT_MODE_LEFTEDGE = 1, PAINT_MODE_CENTER = 2, PAINT_MODE_RIGHTEDGE = 3
   * @param referenceView the reference view which bounds are used, or null
   */
  public void paint( Graphics g, int startX, int startY, int width, int height, int paintingMode, BoxView referenceView );

  /**
   * Get the currently associated view
   * 
   * @return the associated view
   */
  public BoxView getView();

  /**
   * @return the topColor
   */
  public ColorValue getBorderTopColor();

  /**
   * @return the leftColor
   */
  public ColorValue getBorderLeftColor();

  /**
   * @return the rightColor
   */
  public ColorValue getBorderRightColor();

  /**
   * @return the bottomColor
   */
  public ColorValue getBorderBottomColor();

  /**
   * @param bottomColor the new bottomColor to set
   */
  public void setBorderBottomColor( ColorValue bottomColor );

  /**
   * @param leftColor the new leftColor to set
   */
  public void setBorderLeftColor( ColorValue leftColor );

  /**
   * 
   * @param rightColor the new rightColor to set
   */
  public void setBorderRightColor( ColorValue rightColor );

  /**
   * 
   * @param topColor the new topColor to set
   */
  public void setBorderTopColor( ColorValue topColor );

  /**
   * Returns true if there is to be painted anything.
   * 
   * @return true if there is to be painted anything.
   */
  @Override
  public boolean isRelevant();

  /**
   * The color of border changed. The neccessary of paitning should be updated.
   */
  public void updateRelevance();

  /**
   * 
   * @param borderStyles the border styles to set
   */
  public void setBorderStyles( Insets borderStyles );

  /**
   * @param insets the border to set
   */
  public void setBorderInsets( Insets insets );

  /**
   * @param padding the padding of the box
   */
  public void setPadding( Insets padding );

  /**
   * @param margins the margins to set
   */
  public void setMargins( Insets margins );

  /**
   * @return the currently associated border edges.
   */
  public Insets setBorderInsets();

  /**
   * @return the currently associated border styles.
   */
  public Insets setBorderStyles();

  /**
   * @return the margins of the border.
   */
  public Insets setMargins();

  /**
   * @return the current padding to use.
   */
  public Insets setPadding();

  /**
   * Get if we must use the default LookAndFeel-border. This is true, if we have no CSS specified border.
   *
   * @return True, if we must use the LookAndFeel-border.
   */
  public boolean useDefaultLookAndFeelBorder();

}
