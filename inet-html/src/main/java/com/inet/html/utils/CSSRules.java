package com.inet.html.utils;

import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.Position;
import com.inet.html.views.BoxView;

/**
 * This are central rules for the CSS handling.
 */
public class CSSRules
{

  /**
   * Check if a block format is required for the view. If the view is floating, absolut or has an block like CSS display
   * style then the view is in block format.
   * 
   * @param view a view to check
   * @return true if a block layout is required.
   */
  public static boolean isBlockFormatRequired( BoxView view )
  {
    // These values are a subset of those isBlock accepts. INLINE_TABLE, TABLE_CELL, TABLE_CAPTION
    // and INLINE_BLOCK count as block without requiring block format.
    switch( view.getDisplay() )
    {
      // display values that require a block layout
      case DisplayValue.BLOCK:
      case DisplayValue.LIST_ITEM:
      case DisplayValue.RUN_IN:
      case DisplayValue.COMPACT:
      case DisplayValue.TABLE:
        return true;
    }
    // Any other display code requires block format only when the view is out of flow.
    int position = view.getPosition();
    int floating = view.getFloat();
    // absolute position or floating?
    return !isInFlow( position, floating );
  }

  /**
   * Check if this element is a block or a inline element.
   * 
   * @param view a view to check
   * @return true for a block element.
   * @see #isInFlow(int, int)
   */
  public static boolean isBlock( BoxView view )
  {
    // Check for style with block or inline behaviour
    switch( view.getDisplay() )
    {
      // display values of block elements
      case DisplayValue.BLOCK:
      case DisplayValue.LIST_ITEM:
      case DisplayValue.RUN_IN:
      case DisplayValue.COMPACT:
      case DisplayValue.TABLE:
      case DisplayValue.INLINE_TABLE:
      case DisplayValue.TABLE_CELL:
      case DisplayValue.TABLE_CAPTION:
      case DisplayValue.INLINE_BLOCK:
        return true;
    }
    int position = view.getPosition();
    int floating = view.getFloat();
    // absolute position or floating?
    return !isInFlow( position, floating );
  }

  /**
   * Check if a position and floating value represent "in flow" elements.
   * 
   * @param position the CSS position value.
   * @param floating the CSS float value.
   * @return true if and only if the object is 'in flow' - it is not floating and not absolute or fixed.
   */
  public static boolean isInFlow( int position, int floating )
  {
    // An absolute or fixed position is neither in flow nor floating. For static and relative
    // positions, exactly one of isInFlow and isFloating holds.
    return floating < FloatValue.RIGHT && position <= Position.RELATIVE;
  }

  /**
   * Check if the object position and floating represents a floating object.
   * 
   * @param position the CSS position value.
   * @param floating the CSS float value.
   * @return true if and only if the objects is floating.
   */
  public static boolean isFloating( int position, int floating )
  {
    // For static and relative positions this is the opposite of isInFlow, decided by the float
    // value alone.
    return floating >= FloatValue.RIGHT && position <= Position.RELATIVE;
  }

  /**
   * Convert a CSS display value that can not applied to not flow boxes.
   * 
   * @param display the CSS display value.
   * @return the new display value.
   */
  public static byte convertDisplayOnNonFlow( byte display )
  {
    // The results BLOCK and TABLE are both values that isBlockFormatRequired treats as block format.
    // Values not listed pass through unchanged.
    switch( display )
    {
      case DisplayValue.INLINE:
      case DisplayValue.RUN_IN:
      case DisplayValue.TABLE_ROW:
      case DisplayValue.TABLE_COLUMN:
      case DisplayValue.TABLE_CELL:
      case DisplayValue.TABLE_ROW_GROUP:
      case DisplayValue.TABLE_HEADER_GROUP:
      case DisplayValue.TABLE_FOOTER_GROUP:
      case DisplayValue.TABLE_COLUMN_GROUP:
      case DisplayValue.TABLE_CAPTION:
      case DisplayValue.INLINE_BLOCK:
        return DisplayValue.BLOCK;
      case DisplayValue.INLINE_TABLE:
        return DisplayValue.TABLE;
      // all other are valid display properties for none flow
    }
    return display;
  }

}
