package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * <p>
 * Parser of the list style. The value is valid if at least one of its parts is valid.
 * </p>
 */
class ListStyle extends AttributeValue
{
  /**
   * the parser for that attribute
   */
  final static ListStyle PARSER = new ListStyle();

  /**
   * @see com.inet.html.parser.converter.AttributeValue#parseCssValue(javax.swing.text.MutableAttributeSet,
   *      com.inet.html.css.CSS.Attribute, java.lang.String, boolean)
   */
  @Override
  protected boolean parseCssValue( MutableAttributeSet attrs, CSS.Attribute attr, String strValues, boolean important )
  {
    // remove the old attributes before the new values are parsed
    attrs.removeAttribute( CSS.Attribute.LIST_STYLE_IMAGE );
    attrs.removeAttribute( CSS.Attribute.LIST_STYLE_POSITION );
    attrs.removeAttribute( CSS.Attribute.LIST_STYLE_TYPE );

    String[] values = strValues.trim().split( "[\\\u0167\\s]+" );
    boolean valid = false;
    // each part is tried as position, type and image
    for( String value : values )
    {
      // The non-short-circuit |= lets every parser see every part, so one part can set more than
      // one attribute.
      valid |= ListPositionValue.PARSER.parseCssValue( attrs, CSS.Attribute.LIST_STYLE_POSITION, value, important );
      valid |= ListStyleType.PARSER.parseCssValue( attrs, CSS.Attribute.LIST_STYLE_TYPE, value, important );
      valid |= UriValue.PARSER.parseCssValue( attrs, CSS.Attribute.LIST_STYLE_IMAGE, value, important );
    }
    // The shorthand is valid if any part was accepted; parts that no parser accepts are ignored.
    return valid;
  }
}
