package com.inet.html.parser.converter;

/**
 * <p>
 * Represents a font-variant attribute.
 * </p>
 */
public class FontVariant extends SingleAttributeValue
{
  /**
   * boolean if the font-variant is small-caps
   */
  private boolean smallCaps;

  /**
   * <p>
   * Returns true if the font-variant attribute is set to <i>small-caps</i>
   * </p>
   * 
   * @return true if font-variant is <i>small-caps</i>
   */
  public boolean isSmallCaps()
  {
    return smallCaps;
  }

  /**
   * <p>
   * Create a font-variant attribute object by the css value
   * </p>
   * 
   * @param valueStr
   *          the css value
   * @param important
   *          true if it is important
   * @return null or the parsed attribute
   */
  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important )
  {
    // Only small-caps and normal are accepted, ignoring case. Any other value, including inherit,
    // gives null. The string keeps the spelling as written.
    FontVariant result = new FontVariant();
    if( valueStr.equalsIgnoreCase( "small-caps" ) )
    {
      result.smallCaps = true;
    }
    else if( valueStr.equalsIgnoreCase( "normal" ) )
    {
      result.smallCaps = false;
    }
    else
    {
      return null;
    }
    result.setString( valueStr );
    result.setImportant( important );
    return result;
  }

  /**
   * @see com.inet.html.parser.converter.SingleAttributeValue#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj != null && obj instanceof FontVariant )
    {
      FontVariant other = (FontVariant)obj;
      if( isImportant() != other.isImportant() )
      {
        return false;
      }
      // The stored spelling is not compared, so "NORMAL" equals "normal" when the importance
      // matches.
      return smallCaps == other.smallCaps;
    }
    return false;
  }
}
