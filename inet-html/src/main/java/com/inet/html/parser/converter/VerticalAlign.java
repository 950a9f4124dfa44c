package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

import java.util.HashMap;

/**
 * Reads text vertical align super, sub, top, text-top, text-bottom, baseline, bottom or middle.
 */
public class VerticalAlign extends HtmlAttribute
{

  /**
   * The vertical-align value 'baseline'
   */
  public static final byte BASELINE = 1;

  /**
   * The vertical-align value 'middle'
   */
  public static final byte MIDDLE = 2;

  /**
   * The vertical-align value 'sub'
   */
  public static final byte SUB = 3;

  /**
   * The vertical-align value 'super'
   */
  public static final byte SUPER = 4;

  /**
   * The vertical-align value 'text-top'
   */
  public static final byte TEXT_TOP = 5;

  /**
   * The vertical-align value 'text-bottom'
   */
  public static final byte TEXT_BOTTOM = 6;

  /**
   * The vertical-align value 'top'
   */
  public static final byte TOP = 7;

  /**
   * The vertical-align value 'bottom'
   */
  public static final byte BOTTOM = 8;

  /**
   * Keyword to shared instance. Parsing returns these objects, so every caller gets the same
   * instance and they must never be modified.
   */
  private static final HashMap<String, VerticalAlign> MAP = new HashMap<String, VerticalAlign>();

  /**
   * Parser object.
   */
  static final VerticalAlign PARSER;

  private byte value;

  static
  {
    factory( "baseline", BASELINE );
    factory( "sub", SUB );
    factory( "super", SUPER );
    factory( "top", TOP );
    factory( "text-top", TEXT_TOP );
    factory( "middle", MIDDLE );
    factory( "bottom", BOTTOM );
    factory( "text-bottom", TEXT_BOTTOM );

    // The parser is the shared baseline instance, so it is also an ordinary parse result.
    PARSER = MAP.get( "baseline" );
  }

  /**
   * Return the VericalAlign for a align code
   * 
   * @param alignment a code
   * @return the align instance
   * @see #SUB
   * @see #SUPER
   * @see #TOP
   * @see #TEXT_TOP
   * @see #MIDDLE
   * @see #BOTTOM
   * @see #TEXT_BOTTOM
   * @see #BASELINE
   */
  public static VerticalAlign getAlignValue( byte alignment )
  {
    // Linear scan over eight entries. An unknown code falls back to baseline rather than null.
    for( VerticalAlign align : MAP.values() )
    {
      if( align.value == alignment )
      {
        return align;
      }
    }
    return MAP.get( "baseline" );
  }

  /**
   * Helper method to create the static instances.
   */
  private static void factory( String strValue, byte intValue )
  {
    VerticalAlign va = new VerticalAlign();
    va.setString( strValue );
    va.value = intValue;
    MAP.put( strValue, va );
  }

  /**
   * Returns one of the code constants such as BASELINE or TOP.
   */
  public byte getAlign()
  {
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  AttributeValue parseHtmlValue( InetHtmlDocument doc, String value )
  {
    // Null input and unknown keywords give null; matching ignores case.
    return value != null ? MAP.get( value.toLowerCase() ) : null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important )
  {
    // Unlike the HTML path, valueStr must not be null here.
    return MAP.get( valueStr.toLowerCase() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj == null || !( obj instanceof VerticalAlign ) )
    {
      return false;
    }
    VerticalAlign other = (VerticalAlign)obj;
    // Two values with the same alignment still differ if only one is important.
    if( isImportant() != other.isImportant() )
    {
      return false;
    }
    return value == other.value;
  }
}
