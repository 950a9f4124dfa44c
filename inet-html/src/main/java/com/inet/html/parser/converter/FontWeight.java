package com.inet.html.parser.converter;

/**
 * <p>
 * Represents the font weight like defined in a css (normal, bold, bolder, lighter, 100, 200, 300, 400, 500, 600, 700, 800, 900).
 * </p>
 * <p>
 * As default it can be <i>normal</i> or <i>bold</i> (see {@link #isBold()}).
 * </p>
 */

public class FontWeight extends SingleAttributeValue
{
  private boolean bold;

  /**
   * contructor for a parser
   */
  FontWeight()
  {
    //
  }

  /**
   * Create a new weight.
   * 
   * @param isBold
   *          true to create a bold font
   */
  public FontWeight( boolean isBold )
  {
    bold = isBold;
    if( isBold )
    {
      setString( "bold" );
    }
    else
    {
      setString( "normal" );
    }
  }

  /**
   * @return true, if the weight is bold
   */
  public boolean isBold()
  {
    return bold;
  }

  /**
   * @see com.inet.html.parser.converter.SingleAttributeValue#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj )
  {
    // Only the bold flag and the importance are compared, so "bold" equals "700".
    if( obj instanceof FontWeight )
    {
      FontWeight other = (FontWeight)obj;
      if( other.isBold() != isBold() )
      {
        return false;
      }
      return other.isImportant() == isImportant();
    }
    return false;
  }

  /**
   * Keyword and numeric weights collapse to one bold flag, and the string keeps the input as
   * written.
   */
  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important )
  {
    if( "inherit".equalsIgnoreCase( valueStr ) )
    {
      return AttributeValue.INHERIT;
    }
    FontWeight weight = new FontWeight();
    weight.setString( valueStr );
    if( valueStr.equalsIgnoreCase( "bold" ) )
    {
      weight.bold = true;
      weight.setImportant( important );
      return weight;
    }
    // bolder and lighter are not resolved against a parent weight; they map straight to bold and
    // normal.
    if( valueStr.equalsIgnoreCase( "bolder" ) )
    {
      weight.bold = true;
      weight.setImportant( important );
      return weight;
    }
    if( valueStr.equalsIgnoreCase( "lighter" ) )
    {
      weight.bold = false;
      weight.setImportant( important );
      return weight;
    }
    if( valueStr.equalsIgnoreCase( "normal" ) )
    {
      weight.bold = false;
      weight.setImportant( important );
      return weight;
    }
    try
    {
      int w = Integer.parseInt( valueStr );
      // Only multiples of 100 from 100 to 900 are valid. 700 and above count as bold, so 600 is
      // normal and 700 is bold. Non-numbers end in the catch and give null.
      if( w < 100 || w > 900 || w % 100 != 0 )
      {
        return null;
      }
      weight.bold = w >= 700;
      weight.setImportant( important );
      return weight;
    }
    catch( Throwable ex )
    {
      return null;
    }
  }
}
