package com.inet.html.parser.converter;

/**
 * Converter for the border-width style
 */
public class BorderWidthValue extends SingleAttributeValue {

  static final BorderWidthValue PARSER = new BorderWidthValue();

  @Override
  protected AttributeValue parseCssValue(String valueStr, boolean important) {
    if( "inherit".equalsIgnoreCase( valueStr ) ) {
      return AttributeValue.INHERIT;
    }
    // The keywords map to fixed absolute widths of 1, 3 and 5; any other text is parsed as an
    // ordinary length.
    if( valueStr.equalsIgnoreCase( "thin" ) ) {
      return new LengthUnit( valueStr, 1f, LengthUnit.ABSOLUTE );
    } else if( valueStr.equalsIgnoreCase( "medium" ) ) {
      return new LengthUnit( valueStr, 3f, LengthUnit.ABSOLUTE );
    } else if( valueStr.equalsIgnoreCase( "thick" ) ) {
      return new LengthUnit( valueStr, 5f, LengthUnit.ABSOLUTE );
    } else {
      return LengthUnit.PARSER.parseCssValue( valueStr, important );
    }
  }
}
