package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * Values for BiDirectional text
 */
public class Direction extends HtmlAttribute
{
  
  /**
   * Shared parsing instance; its value stays at the default LTR.
   */
  final static Direction PARSER = new Direction();
  
  /**
   * Represents the "ltr" value
   */
  public static final byte LTR = 0;
  
  /**
   * Represents the "rtl" value
   */
  public static final byte RTL = 1;
  
  private byte value;
  
  /**
   * Get the value of this direction
   * @return the direction
   */
  public byte getValue()
  {
    return value;
  }

  @Override
  AttributeValue parseHtmlValue( InetHtmlDocument doc, String valueStr )
  {
    // The HTML dir attribute accepts the same keywords as CSS.
    return parseCssValue( valueStr, false );
  }

  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important )
  {
    Direction unicodeBidi = new Direction();
    // Matching ignores case, and the lower-cased form is what is stored as the string. Any word
    // other than "rtl" or "ltr" yields null.
    valueStr = valueStr.toLowerCase();
    if(valueStr.equals( "rtl" ))
    {
      unicodeBidi.value = RTL;
    }
    else if(valueStr.equals( "ltr" ))
    {
      unicodeBidi.value = LTR;
    }
    else
    {
      return null;
    }
    unicodeBidi.setString( valueStr );
    return unicodeBidi;
  }
  
}
