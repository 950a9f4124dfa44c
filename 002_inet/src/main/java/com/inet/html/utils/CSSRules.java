package com.inet.html.utils;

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
    // These codes are a subset of those isBlock accepts. Codes 9, 12, 17 and 18 count as block
    // without requiring block format.
    switch( view.getDisplay() )
    {
      // display values that require a block layout
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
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
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
      case 9:
      case 12:
      case 17:
      case 18:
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
    // A position above 1 is neither in flow nor floating. For positions up to 1, exactly one of
    // isInFlow and isFloating holds.
    return floating < 2 && position <= 1;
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
    // For positions up to 1 this is the opposite of isInFlow, decided by the float code alone.
    return floating >= 2 && position <= 1;
  }

  /**
   * Convert a CSS display value that can not applied to not flow boxes.
   * 
   * @param display the CSS display value.
   * @return the new display value.
   */
  public static byte convertDisplayOnNonFlow( byte display )
  {
    // The results 3 and 8 are both codes that isBlockFormatRequired treats as block format. Codes
    // not listed pass through unchanged.
    switch( display )
    {
      case 2:
      case 5:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
        return 3;
      case 9:
        return 8;
      // all other are valid display properties for none flow
    }
    return display;
  }

}
