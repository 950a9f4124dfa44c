package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

abstract class Box extends AttributeValue {

  /**
   * @return a not <code>null</code> attribute, where the top size has to be stored.
   */
  public abstract CSS.Attribute getTopAttribute();

  /**
   * @return a not <code>null</code> attribute, where the right size has to be stored.
   */
  public abstract CSS.Attribute getRightAttribute();

  /**
   * @return a not <code>null</code> attribute, where the bottom size has to be stored.
   */
  public abstract CSS.Attribute getBottomAttribute();

  /**
   * @return a not <code>null</code> attribute, where the left size has to be stored.
   */
  public abstract CSS.Attribute getLeftAttribute();

  /**
   * @return a parser for a css value
   */
  public abstract SingleAttributeValue getParser();

  @Override
  protected boolean parseCssValue( MutableAttributeSet attrs, CSS.Attribute attr, String strValue, boolean important ) {
    // The shorthand follows the CSS box order top, right, bottom, left; missing sides copy their
    // opposite side.
    String[] values = AttributeValue.split( strValue );
    SingleAttributeValue parser = getParser();

    AttributeValue left, bottom, right, top;
    switch( values.length ) {
      case 0:
        return false;
      case 1:
        AttributeValue value = parser.parseCssValue( values[0], important );
        // With one value all four sides share the same instance; withImportant below copies a
        // shared keyword value instead of changing it.
        left = bottom = right = top = value;
        break;
      case 2:
        top = bottom = parser.parseCssValue( values[0], important );
        right = left = parser.parseCssValue( values[1], important );
        break;
      // Three values: the middle one serves both right and left, e.g. "1px 2px 3px" gives top 1,
      // right 2, bottom 3, left 2.
      case 3:
        top = parser.parseCssValue( values[0], important );
        right = left = parser.parseCssValue( values[1], important );
        bottom = parser.parseCssValue( values[2], important );
        break;
      // Values beyond the fourth are ignored.
      default:
        top = parser.parseCssValue( values[0], important );
        right = parser.parseCssValue( values[1], important );
        bottom = parser.parseCssValue( values[2], important );
        left = parser.parseCssValue( values[3], important );
        break;
    }
    // A side whose value failed to parse is left out of the set; the others are still stored.
    if( top != null ) {
      top = top.withImportant( important );
      attrs.addAttribute( getTopAttribute(), top );
    }
    if( right != null ) {
      right = right.withImportant( important );
      attrs.addAttribute( getRightAttribute(), right );
    }
    if( bottom != null ) {
      bottom = bottom.withImportant( important );
      attrs.addAttribute( getBottomAttribute(), bottom );
    }
    if( left != null ) {
      left = left.withImportant( important );
      attrs.addAttribute( getLeftAttribute(), left );
    }
    // True if at least one side was stored.
    return top != null || bottom != null || left != null || right != null;
  }

}
