/*
 * Parses the list marker position keyword ("outside" or "inside") from CSS or HTML into an integer
 * type. Matching is case-sensitive, and any other word gives null. Only the CSS path records the
 * important flag, and equality compares just the type.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

public class ListPositionValue extends HtmlAttribute
{
  public static final int OUTSIDE = 0;

  public static final int INSIDE = 1;

  /**
   * Holds OUTSIDE or INSIDE; a new instance starts as 0, which is OUTSIDE.
   */
  private int type;

  static final ListPositionValue PARSER = new ListPositionValue();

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
    int value;
    // Uses equals rather than equalsIgnoreCase, so "Inside" is rejected here.
    if( "outside".equals( valueStr ) )
    {
      value = OUTSIDE;
    }
    else if( "inside".equals( valueStr ) )
    {
      value = INSIDE;
    }
    else
    {
      return null;
    }
    ListPositionValue listType = new ListPositionValue();
    listType.type = value;
    listType.setString( valueStr );
    listType.setImportant( important );
    return listType;
  }

  /**
   * @see com.inet.html.parser.converter.HtmlAttribute#parseHtmlValue(com.inet.html.InetHtmlDocument, java.lang.String)
   */
  @Override
  AttributeValue parseHtmlValue( InetHtmlDocument doc, String strValue )
  {
    int value;
    if( "outside".equals( strValue ) )
    {
      value = OUTSIDE;
    }
    else if( "inside".equals( strValue ) )
    {
      value = INSIDE;
    }
    else
    {
      return null;
    }
    // Same construction as the CSS path, but the important flag is never set.
    ListPositionValue listType = new ListPositionValue();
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
    // The important flag is not compared, so an important "inside" equals a plain "inside".
    if( obj instanceof ListPositionValue )
    {
      ListPositionValue other = (ListPositionValue)obj;
      return other.getType() == getType();
    }
    return false;
  }
}
