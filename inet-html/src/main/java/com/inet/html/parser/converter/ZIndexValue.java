package com.inet.html.parser.converter;

/**
 * Represents any CSS layer value like "auto" or a integer number value
 */
public class ZIndexValue extends SingleAttributeValue
{

  /**
   * Instance used for creating parser values
   */
  static final ZIndexValue PARSER = new ZIndexValue();

  private boolean isAuto = false;

  private int intValue = 0;

  /**
   * {@inheritDoc}
   */
  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important )
  {
    // Matching ignores case, and the original spelling is kept as the string. A null string falls
    // through to parseInt, which rejects it, so the result is null.
    if( "auto".equalsIgnoreCase( valueStr ) )
    {
      ZIndexValue intValue = new ZIndexValue();
      intValue.isAuto = true;
      intValue.setString( valueStr );
      // Unlike most parsers in this package, the important flag is set on the result.
      intValue.setImportant( important );
      return intValue;
    }
    try
    {
      if( "inherit".equalsIgnoreCase( valueStr ) )
      {
        return AttributeValue.INHERIT;
      }
      // Only whole decimal ints are accepted, negatives included. "1.5", "" and values beyond the
      // int range give null.
      int val = Integer.parseInt( valueStr );
      ZIndexValue intValue = new ZIndexValue();
      intValue.intValue = val;
      intValue.setString( valueStr );
      intValue.setImportant( important );
      return intValue;
    }
    catch( NumberFormatException e )
    {
      return null;
    }
  }

  /**
   * Check if we represent the value "auto"
   * 
   * @return true on "auto"
   */
  public boolean isAuto()
  {
    return isAuto;
  }

  /**
   * Get the int value
   * 
   * @return the int or 0 if auto is used
   */
  public int getInt()
  {
    return intValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj instanceof ZIndexValue )
    {
      ZIndexValue other = (ZIndexValue)obj;
      // Auto stores 0, so isAuto must also be compared to tell "auto" from "0".
      if( other.getInt() != getInt() )
      {
        return false;
      }
      if( other.isAuto() != isAuto() )
      {
        return false;
      }
      if( other.isImportant() != isImportant() )
      {
        return false;
      }
      return true;
    }
    return false;
  }
}
