package com.inet.html.parser.converter;

/**
 * The line height attribute.
 */
public class LineHeight extends LengthUnit
{
  /**
   * The parser object to parse a String to a new {@link LineHeight} value.
   */
  static final LineHeight PARSER = new LineHeight();

  /**
   * Stored a normal parameter
   */
  private boolean isNormal;

  /**
   * Creates a new empty LineHeight by a default value. That objects are created in the table as parser and never used or returned.
   */
  public LineHeight()
  {
    //
  }

  /**
   * Creates a new LineHeight with a given values
   * 
   * @param lineHeight
   *          the lineheightvalue
   */
  public LineHeight( int lineHeight )
  {
    super( lineHeight );
  }

  /**
   * create a value with the given type
   * 
   * @param value
   *          the value
   * @param type
   *          the type
   * @param isAsterisk
   *          true if the value is "*"
   */
  private LineHeight( float value, int type, boolean isAsterisk )
  {
    super( value, type, isAsterisk );
  }

  /**
   * @see com.inet.html.parser.converter.LengthUnit#parseCssValue(java.lang.String, boolean)
   */
  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important )
  {
    // A unitless number is a multiple of the font size, so it is rewritten as a percentage. "1.5"
    // becomes "150%", which is 1.5 REALTIVE. The int cast drops fractions, so "1.234" becomes
    // 123%.
    String value = valueStr.toLowerCase().trim();
    if( "inherit".equalsIgnoreCase( value ) )
    {
      return AttributeValue.INHERIT;
    }
    try
    {
      float size = Float.parseFloat( value );
      size *= 100;
      value = Integer.toString( (int)size ) + "%";
    }
    catch( NumberFormatException nfe )
    {
      //
    }
    if( value.equals( "normal" ) )
    {
      // normal is modeled as 1.2 em and flagged, so that isAuto and toString can report it.
      LineHeight height = new LineHeight( 1.2f, EM, false );
      height.setString( valueStr );
      height.isNormal = true;
      return height;
    }
    AttributeValue parsedValue = super.parseCssValue( value, important );
    if( parsedValue instanceof LengthUnit )
    {
      LengthUnit unit = (LengthUnit)parsedValue;
      // The parsed LengthUnit is wrapped again so callers get a LineHeight carrying the original,
      // unnormalized string.
      LineHeight height = new LineHeight( unit.getValue(), unit.getType(), unit.isAsterisk() );
      height.setString( valueStr );
      return height;
    }
    return parsedValue;
  }

  /**
   * Returns ture if the value is <i>normal</i> like <code>&quot;line-height: normal;&quot;</code>.
   * 
   * @return true in case of normal like value for the line height
   */
  public boolean isNormal()
  {
    return isNormal;
  }

  /**
   * @see com.inet.html.parser.converter.LengthUnit#isAuto()
   */
  @Override
  public boolean isAuto()
  {
    // Only normal reports as auto here.
    return isNormal;
  }

  /**
   * @see com.inet.html.parser.converter.LengthUnit#toString()
   */
  @Override
  public String toString()
  {
    return isNormal ? "normal" : super.toString();
  }
}
