/*
 * Maps list-style-type keywords and HTML list type codes to integer constants. A static table
 * holds one shared instance per CSS keyword, and the CSS parser returns those instances directly.
 * The HTML parser accepts the shorter HTML codes and builds a new instance for each call. Aliases
 * share a type constant, so equals treats them as the same type as long as their important flags
 * also match.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

import java.util.HashMap;

/**
 * Represents the list-style-type css property.
 */
public class ListStyleType extends HtmlAttribute
{
  public static final int DISC = 0;

  public static final int CIRCLE = 1;

  public static final int SQUARE = 2;

  public static final int DECIMAL = 3;

  public static final int DECIMAL_LEADING_ZERO = 4;

  public static final int LOWER_ROMAN = 5;

  public static final int UPPER_ROMAN = 6;

  public static final int HEBREW = 7;

  public static final int GEORGIAN = 8;

  public static final int ARMENIAN = 9;

  public static final int CJK_IDEOGRAPHIC = 10;

  public static final int HIRAGANA = 11;

  public static final int KATAKANA = 12;

  public static final int HIRAGANA_IROHA = 13;

  public static final int KATAKANA_IROHA = 14;

  public static final int LOWER_LATIN = 15;

  public static final int UPPER_LATIN = 16;

  public static final int LOWER_GREEK = 17;

  public static final int NONE = 18;

  /**
   * One of the constants above, from DISC (0) to NONE (18).
   */
  private int type;

  /**
   * Keyed by the exact lowercase CSS keyword. Each entry is a single shared instance.
   */
  private final static HashMap<String, ListStyleType> MAP = new HashMap<String, ListStyleType>();

  /**
   * the parser for the value
   */
  final static ListStyleType PARSER;

  static
  {
    factory( "disc", DISC );
    factory( "circle", CIRCLE );
    factory( "square", SQUARE );
    factory( "decimal", DECIMAL );
    factory( "decimal-leading-zero", DECIMAL_LEADING_ZERO );
    factory( "lower-roman", LOWER_ROMAN );
    factory( "upper-roman", UPPER_ROMAN );
    factory( "hebrew", HEBREW );
    factory( "georgian", GEORGIAN );
    factory( "armenian", ARMENIAN );
    factory( "cjk-ideographic", CJK_IDEOGRAPHIC );
    factory( "hiragana", HIRAGANA );
    factory( "katakana", KATAKANA );
    factory( "hiragana-iroha", HIRAGANA_IROHA );
    factory( "katakana-iroha", KATAKANA_IROHA );
    factory( "lower-latin", LOWER_LATIN );
    // Each alias gets its own instance with its own text, but the same type constant:
    // "lower-alpha" and "lower-latin" both hold LOWER_LATIN (15).
    factory( "lower-alpha", LOWER_LATIN );
    factory( "upper-latin", UPPER_LATIN );
    factory( "upper-alpha", UPPER_LATIN );
    factory( "lower-greek", LOWER_GREEK );
    factory( "none", NONE );

    // The parser must be read after the table is filled, which is why the assignment comes last in
    // the static block.
    PARSER = MAP.get( "decimal" );
  }

  /**
   * Create a new {@link ListStyleType} by a string.
   * 
   * @param strValue
   *          the value
   * @param intValue
   *          the integer type
   */
  private static void factory( String strValue, int intValue )
  {
    ListStyleType result = new ListStyleType();
    result.type = intValue;
    result.setString( strValue );
    MAP.put( strValue, result );
  }

  /**
   * the css type
   * 
   * @return the type
   */
  public int getType()
  {
    return type;
  }

  /**
   * @see com.inet.html.parser.converter.SingleAttributeValue#parseCssValue(java.lang.String, boolean)
   */
  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important )
  {
    if( "inherit".equalsIgnoreCase( valueStr ) )
    {
      return AttributeValue.INHERIT;
    }
    // The lookup is case-sensitive, so "Disc" returns null. The shared table instance is returned
    // as is, and the important argument is not applied to it.
    return MAP.get( valueStr );
  }

  /**
   * @see com.inet.html.parser.converter.HtmlAttribute#parseHtmlValue(com.inet.html.InetHtmlDocument, java.lang.String)
   */
  @Override
  AttributeValue parseHtmlValue( InetHtmlDocument doc, String strValue )
  {
    int value;
    // Bullet names match in any case, and the spelling "disk" is also taken as DISC.
    if( "disc".equalsIgnoreCase( strValue ) || "disk".equalsIgnoreCase( strValue ) )
    {
      value = DISC;
    }
    else if( "circle".equalsIgnoreCase( strValue ) )
    {
      value = CIRCLE;
    }
    else if( "square".equalsIgnoreCase( strValue ) )
    {
      value = SQUARE;
    }
    else if( "1".equals( strValue ) )
    {
      // Numbering codes are matched case-sensitively because case picks the style: "a" gives
      // LOWER_LATIN, while "A" gives UPPER_LATIN.
      value = DECIMAL;
    }
    else if( "a".equals( strValue ) )
    {
      value = LOWER_LATIN;
    }
    else if( "A".equals( strValue ) )
    {
      value = UPPER_LATIN;
    }
    else if( "i".equals( strValue ) )
    {
      value = LOWER_ROMAN;
    }
    else if( "I".equals( strValue ) )
    {
      value = UPPER_ROMAN;
    }
    else
    {
      return null;
    }
    // A fresh instance is built here, so the text it keeps is the HTML code (for example "i")
    // rather than the CSS keyword.
    ListStyleType listType = new ListStyleType();
    listType.type = value;
    listType.setString( strValue );
    return listType;
  }

  /**
   * @see com.inet.html.parser.converter.SingleAttributeValue#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj == null )
    {
      return false;
    }
    if( obj instanceof ListStyleType )
    {
      ListStyleType other = (ListStyleType)obj;
      if( isImportant() != other.isImportant() )
      {
        return false;
      }
      return type == other.type;
    }
    return false;
  }
}
