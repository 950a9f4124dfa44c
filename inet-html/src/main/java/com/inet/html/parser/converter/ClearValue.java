/*
 * Turns the CSS clear keywords, and the HTML clear attribute, into a byte code (0 none, 1 left, 2
 * right, 3 both). The shared PARSER instance parses, and each call returns a new ClearValue. HTML
 * parsing adds one extra keyword and then uses the CSS rules.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

public class ClearValue extends HtmlAttribute {

  private byte clear = 0;

  static final ClearValue PARSER = new ClearValue();

  /**
   * @return the clear mode: 0 for none, 1 for left, 2 for right, 3 for both
   */
  public byte getClear() {
    return clear;
  }

  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important ) {
    ClearValue br = new ClearValue();
    // Matching ignores case and surrounding spaces, so " Left " gives code 1; setString keeps the
    // raw text.
    String lower = valueStr.toLowerCase().trim();
    br.setString( valueStr );
    if( "inherit".equals( lower ) ) {
      return AttributeValue.INHERIT;
    } else if( lower.equals( "none" ) ) {
      br.clear = 0;
    } else if( lower.equals( "left" ) ) {
      br.clear = 1;
    } else if( lower.equals( "right" ) ) {
      br.clear = 2;
    } else if( lower.equals( "both" ) ) {
      br.clear = 3;
    } else {
      // An unknown keyword gives null instead of a value.
      return null;
    }
    return br;
  }

  @Override
  AttributeValue parseHtmlValue( InetHtmlDocument doc, String value ) {
    String lower = value.toLowerCase().trim();
    // "all" is accepted only from HTML and means both (3); any other text follows the CSS rules
    // with important false.
    if( "all".equals( lower ) ) {
      ClearValue br = new ClearValue();
      br.setString( value );
      br.clear = 3;
      return br;
    }
    return parseCssValue( value, false );
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj != null && obj instanceof ClearValue ) {
      ClearValue other = (ClearValue)obj;
      // The source text is ignored; only the importance flag and the code must match.
      if( isImportant() != other.isImportant() ) {
        return false;
      }
      return clear == other.clear;
    }
    return false;
  }
}
