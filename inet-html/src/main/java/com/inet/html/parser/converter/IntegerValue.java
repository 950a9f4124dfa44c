/*
 * Turns CSS or HTML attribute text into an integer value and keeps the source text for output.
 * Both entry points end in parseCssValue: HTML parsing always passes important as false. Plain
 * decimal text goes through Integer.parseInt. Other text goes through a locale integer format that
 * reads a leading number. Instances compare equal only when the integer and the important flag
 * both match.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Represents an integer value
 */
public class IntegerValue extends HtmlAttribute
{
  private int value;

  /**
   * NumberFormat is not thread-safe, so each thread gets its own formatter, created lazily by
   * getFormatter.
   */
  private ThreadLocal<NumberFormat> nf = new ThreadLocal<NumberFormat>();

  /**
   * Shared instance used only to call the parse methods; parsing returns new IntegerValue objects.
   */
  static final IntegerValue PARSER = new IntegerValue();

  /**
   * create a default value
   */
  public IntegerValue()
  {
    //
  }

  /**
   * create a new value
   * 
   * @param preset
   *          the int value
   */
  public IntegerValue( int preset )
  {
    value = preset;
    setString( Integer.toString( preset ) );
  }

  /**
   * Returns a {@link NumberFormat} for that call
   * 
   * @return a number integer format
   */
  private NumberFormat getFormatter()
  {
    NumberFormat result = nf.get();
    if( result == null )
    {
      result = DecimalFormat.getIntegerInstance();
      nf.set( result );
    }
    return result;
  }

  /**
   * returns int value
   * 
   * @return the int
   */
  public int getInt()
  {
    return value;
  }

  @Override
  AttributeValue parseHtmlValue( InetHtmlDocument doc, String valueStr )
  {
    return parseCssValue( valueStr, false );
  }

  /**
   * @see com.inet.html.parser.converter.SingleAttributeValue#parseCssValue(java.lang.String, boolean)
   */
  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important )
  {
    int val;
    try
    {
      // Returns the shared INHERIT marker before any number parsing, so "inherit" never becomes a
      // null result.
      if( "inherit".equalsIgnoreCase( valueStr ) )
      {
        return AttributeValue.INHERIT;
      }
      val = Integer.parseInt( valueStr );
    }
    catch( NumberFormatException nfe )
    {
      // The parse position tracks how many characters formed a number, so trailing text is
      // ignored: "12px" gives 12 with index 2.
      NumberFormat f = getFormatter();
      ParsePosition pp = new ParsePosition( 0 );
      Number n = f.parse( valueStr, pp );
      val = n != null ? n.intValue() : 0;
      // An index of 0 means no digits were read at all, as with "abc", so the text is rejected.
      if( pp.getIndex() == 0 )
      {
        return null;
      }
    }
    IntegerValue value = new IntegerValue();
    value.value = val;
    value.setString( valueStr );
    value.setImportant( important );
    return value;
  }

  /**
   * @see com.inet.html.parser.converter.SingleAttributeValue#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj instanceof IntegerValue )
    {
      IntegerValue other = (IntegerValue)obj;
      if( other.getInt() != getInt() )
      {
        return false;
      }
      return other.isImportant() == isImportant();
    }
    return false;
  }
}
