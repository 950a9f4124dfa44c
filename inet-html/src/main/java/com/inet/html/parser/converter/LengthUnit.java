package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;
import com.inet.html.utils.Logger;
import com.inet.html.views.BoxView;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.util.HashMap;

import javax.swing.text.View;

/**
 * This class represents all CSS length units like px, %, mm, cm, in, ....
 */
public class LengthUnit extends HtmlAttribute
{

  /**
   * The parser object to parse a String to a new {@link LengthUnit}.
   */
  static final LengthUnit PARSER = new LengthUnit();

  /*
   * not supported yet vh Equal to 1/100th of the height of the initial containing block. vw Equal to 1/100th of the width of the initial containing block. vm
   * Equal to 1/100th of the smaller of the width or height of the initial containing block.
   */

  /**
   * All supported absolute units and there multiplier to calculate PX.
   */
  private final static HashMap<String, Float> UNITS = new HashMap<String, Float>();

  /**
   * Pixels per logical inch; every multiplier in UNITS is derived from it.
   */
  private static float logicalInch;

  /**
   * The logical resolution defaults to 96 DPI. Only on Windows is the toolkit screen resolution
   * used. A headless environment or a blocked os.name read keeps 96.
   */
  static
  {
    float systemDPI = 96f;
    try
    {
      // get some default result
      systemDPI = Toolkit.getDefaultToolkit().getScreenResolution();
    }
    catch( HeadlessException ex )
    {
      // ignore this
    }

    logicalInch = 96f;

    try
    {
      String osType = System.getProperty( "os.name" );
      if( osType != null )
      {
        // this is a hack, because all major os are using other
        // way to determine the real resolution. but at the moment
        // this must be enough
        if( osType.toLowerCase().contains( "windows" ) )
        {
          // take the system result
          logicalInch = systemDPI;
        }
      }
    }
    catch( SecurityException ex )
    {
      // ignore this, because it is the default way
    }
    setSystemDPI( logicalInch );
  }

  /**
   * Float value of the Length
   */
  private float value;

  /**
   * a numeric value to specify the *type*<br>
   * possible values are <code>AUTO</code>, <code>ABSOLUTE</code>, <code>REALTIVE</code>
   */
  private int type;

  /**
   * Set only for the value "*", which is stored as a relative value of 1.
   */
  private boolean isAsterisk;

  /**
   * value for type is auto
   */
  public final static int AUTO = -1;

  /**
   * value for type is real number
   */
  public final static int ABSOLUTE = 0;

  /**
   * value for type is in percent
   */
  public final static int REALTIVE = 1;

  /**
   * value for type em (em is relative to the font size(default 16pt))
   */
  public final static int EM = 2;

  /**
   * value for type ex (ex is relative to the x-height of the current font, which is roughly the height of the letters in the font. (which is usually about half
   * the font-size))
   */
  public static final int EX = 3;

  /**
   * Value for type rem, resolved against the font size of the HTML root view.
   */
  public static final int REM = 4;

  /**
   * create a new length unit with a default value. Màybe useless because it is better to create a value by {@link #parseCssValue(String, boolean)} to be init
   * like the parser.
   */
  LengthUnit()
  {
    //
  }

  /**
   * create a new LengthUnit by a <code>float</code> value.
   * 
   * @param value
   *          the float value
   * @param type
   *          the type for the unit
   * @param isAsterisk
   *          true if the value is "*"
   */
  protected LengthUnit( float value, int type, boolean isAsterisk )
  {
    this.value = value;
    this.type = type;
    this.isAsterisk = isAsterisk;
  }

  /**
   * Create a unit by a string. This can be used for constants
   * 
   * @param strValue
   *          the string
   * @param value
   *          the converted float value
   * @param type
   *          the converted type
   */
  public LengthUnit( String strValue, float value, int type )
  {
    setString( strValue );
    this.value = value;
    this.type = type;
  }

  /**
   * Create a Length unit from a CSS value string
   * 
   * @param value
   *          the css value
   */
  public LengthUnit( String value )
  {
    // If parsing fails, the object keeps its defaults: value 0, type ABSOLUTE and no string.
    LengthUnit res = (LengthUnit)parseCssValue( value, false );
    if( res != null )
    {
      setString( value );
      type = res.type;
      this.value = res.value;
      this.isAsterisk = res.isAsterisk;
    }
  }

  /**
   * Create a new length unit with a default value. Maybe useless because it is better to create a value by {@link #parseCssValue(String, boolean)} to be init
   * like the parser.
   * 
   * @param value
   *          the value in pixel
   */
  public LengthUnit( int value )
  {
    this( Integer.toString( value ) + "px", value, ABSOLUTE );
  }

  /**
   * Set the logical resolution used to convert absolute units to pixel.
   * 
   * @param dpi
   *          DPI is short for Dots per Inch, which is used in printing, publishing, DTP and stuff like that. For screen resolution, the equivalent value is
   *          PPI, for Pixels per Inch. However, these two are often used interchangeably, and neither is technical correct, but refer to the same thing.
   */
  public static void setSystemDPI( float dpi )
  {
    logicalInch = dpi;
    // Rebuilds the multipliers to pixels. At 96 DPI: pt 1.333, mm 3.78, cm 37.8, pc 16, in 96.
    // Values already parsed keep the pixels computed when they were parsed.
    UNITS.put( "pt", new Float( logicalInch / 72f ) );
    UNITS.put( "px", new Float( 1f ) );
    UNITS.put( "mm", new Float( logicalInch / 25.4f ) );
    UNITS.put( "cm", new Float( logicalInch / 2.54 ) );
    UNITS.put( "pc", new Float( logicalInch / 6f ) );
    UNITS.put( "in", new Float( logicalInch ) );
  }

  /**
   * Takes a pixel value and returns the relative pt value.
   * 
   * @param px
   *          the value in pixel
   * @return the value in point
   */
  public static float getPTforPX( float px )
  {
    // Rounded to whole points; at 96 DPI, 16px gives 12pt.
    return Math.round( px * 72f / logicalInch );
  }

  /**
   * Takes a point value and returns the relative pixel value.
   * 
   * @param pt
   *          the value in point
   * @return the value in pixel
   */
  public static float getPXforPT( float pt )
  {
    return Math.round( pt * logicalInch / 72f );
  }

  /**
   * Returns the float value of the length unit.
   * 
   * @return the value
   */
  public float getValue()
  {
    return value;
  }

  /**
   * Returns true if the unit can be calculated without other units. So for relative unit like <code>&quot;50%&quot;</code> it is false.
   * 
   * @return true if type is not {@link #REALTIVE} AND not {@link #AUTO}
   */
  public boolean isAbsolute()
  {
    // EM, EX and REM count as absolute here even though they need a font size.
    return type != REALTIVE && type != AUTO;
  }

  /**
   * Returns true if the type is {@link #AUTO}
   * 
   * @return true if type is {@link #AUTO}
   */
  public boolean isAuto()
  {
    return type == AUTO;
  }

  /**
   * @see com.inet.html.parser.converter.SingleAttributeValue#parseCssValue(java.lang.String, boolean)
   */
  @Override
  protected AttributeValue parseCssValue( String string, boolean important )
  {
    if( "inherit".equalsIgnoreCase( string ) )
    {
      return AttributeValue.INHERIT;
    }
    LengthUnit result = new LengthUnit();
    result.setString( string );
    if( "auto".equalsIgnoreCase( string ) )
    {
      result.type = AUTO;
      return result;
    }
    // A bare zero needs no unit; the defaults already give 0 ABSOLUTE.
    if( "0".equals( string ) )
    {
      // this can be 0px or 0 percent or 0cm or what ever
      return result;
    }
    if( "*".equals( string ) )
    {
      result.isAsterisk = true;
      result.type = REALTIVE;
      result.value = 1;
      return result;
    }
    int length = string.length();
    // For example "50%" becomes 0.5 REALTIVE. A number that does not parse is logged and falls
    // through to the general path, which rejects it.
    if( string.endsWith( "%" ) )
    {
      try
      {
        result.value = Float.parseFloat( string.substring( 0, length - 1 ) ) / 100;
        result.type = REALTIVE;
        return result;
      }
      catch( Throwable e )
      {
        if( Logger.doesLog( 2 ) )
        {
          Logger.warning( e );
        }
      }
    }
    string = string.trim();
    length = string.length();
    char firstChar = string.charAt( 0 );
    // The value must start like a number; any keyword not handled above gives null.
    if( !Character.isDigit( firstChar ) && firstChar != '.' && firstChar != '+' && firstChar != '-' )
    {
      return null;
    }
    String valueStr;
    String unit;
    // Strings shorter than three characters or ending in a digit are taken as pixels, so "12" and
    // "1.5" are px. Otherwise the last two characters are the unit.
    if( string.length() < 3 || Character.isDigit( string.charAt( string.length() - 1 ) ) )
    {
      // valid value without unit means pixel
      valueStr = string;
      unit = "px";
    }
    else
    {
      // seperate value
      valueStr = string.substring( 0, length - 2 );
      unit = string.substring( length - 2, length ).toLowerCase();
      // in some locals the parsing needs a dot to separate parts of the number
      if( valueStr.length() > 0 && valueStr.indexOf( ',' ) >= 0 )
      {
        // A comma decimal separator is accepted: "1,5mm" parses as 1.5mm.
        valueStr = valueStr.replace( ',', '.' );
      }
    }

    Float v = UNITS.get( unit );
    try
    {
      if( v != null )
      {
        // Absolute units are converted to pixels here; at 96 DPI "12pt" stores 16 with type
        // ABSOLUTE.
        result.value = Float.parseFloat( valueStr ) * v.floatValue();
        return result;
      }

      if( unit.equals( "em" ) )
      {
        // The last two characters of "rem" are "em", so a trailing r on the number part marks REM:
        // "1.5rem" gives 1.5 REM.
        if( valueStr.endsWith( "r" ) )
        {
          result.type = REM;
          valueStr = valueStr.substring( 0, valueStr.length() - 1 );
        }
        else
        {
          result.type = EM;
        }
        result.value = Float.parseFloat( valueStr );
        return result;
      }

      if( unit.equals( "ex" ) )
      {
        // ex is stored as half an em.
        result.value = Float.parseFloat( valueStr ) * 0.5f;
        result.type = EM;
        return result;
      }
    }
    catch( Throwable e )
    {
      if( Logger.doesLog( 2 ) )
      {
        Logger.warning( e );
      }
    }

    try
    {
      // Last attempt as a plain integer; unknown units like "12qq" fail here and give null.
      int valuePX = Integer.parseInt( string );
      result.value = valuePX;
      result.type = ABSOLUTE;
      return result;
    }
    catch( NumberFormatException e )
    {
      return null;
    }
  }

  /**
   * @see com.inet.html.parser.converter.HtmlAttribute#parseHtmlValue(com.inet.html.InetHtmlDocument, java.lang.String)
   */
  @Override
  AttributeValue parseHtmlValue( InetHtmlDocument doc, String string )
  {
    try
    {
      // HTML lengths accept "*", "50%", "%50", "100px" and "100", but only whole pixel numbers, so
      // "1.5" gives null. Any other exception, such as one from a null string, is logged and gives
      // null.
      string = string.trim();
      LengthUnit result = new LengthUnit();
      result.setString( string );
      if( "*".equals( string ) )
      {
        result.isAsterisk = true;
        result.type = REALTIVE;
        result.value = 1;
        return result;
      }
      int length = string.length();
      try
      {
        if( string.endsWith( "%" ) )
        {
          result.value = Float.parseFloat( string.substring( 0, length - 1 ) ) / 100;
          result.type = REALTIVE;
          return result;
        }
        if( string.startsWith( "%" ) )
        {
          result.value = Float.parseFloat( string.substring( 1 ) ) / 100;
          result.type = REALTIVE;
          return result;
        }
        if( string.toLowerCase().endsWith( "px" ) )
        {
          // take the digit part
          string = string.substring( 0, length - 2 );
        }
        int valuePX = Integer.parseInt( string );
        result.value = valuePX;
        result.type = ABSOLUTE;
        return result;
      }
      catch( NumberFormatException e )
      {
        // can't parse
      }
    }
    catch( Throwable th )
    {
      if( Logger.doesLog( 1 ) )
      {
        Logger.error( th );
      }
    }
    return null;
  }

  /**
   * returns a numeric value to specify the *type*<br>
   * possible values are <code>AUTO</code>, <code>ABSOLUTE</code>, <code>REALTIVE</code>
   * 
   * @return the type
   */
  public int getType()
  {
    return type;
  }

  /**
   * @return true if the value is "*"
   */
  public boolean isAsterisk()
  {
    return isAsterisk;
  }

  /**
   * Calculates the final value of an unit value
   * 
   * @param relative
   *          the size to calculate percent sizes.
   * @param view
   *          the view used to get the font size for font relative units, can be null
   * @return the size for the element or 0 for an unknown type
   */
  public float calculateValue( float relative, View view )
  {
    // view must be a BoxView or null, and without a view the font size is 16. Example: 2 EM in a
    // 12 px font gives 24, and 50% of 200 gives 100.
    switch( type )
    {
      case REALTIVE :
        return value * relative;
      case ABSOLUTE :
        return value;
      case EM :
        float fontSize;
        if( view != null )
        {
          BoxView box = (BoxView)view;
          fontSize = box.getFontSize();
        }
        else
        {
          fontSize = 16; //FIXME global default font size ?
        }
        return value * fontSize;
      case EX :
        if( view != null )
        {
          BoxView e = (BoxView)view;
          fontSize = e.getFontSize();
        }
        else
        {
          fontSize = 16;
        }
        // ex is taken as 0.6 of the font size.
        return value * fontSize * 0.6f;
      case REM :
        if( view != null )
        {
          // rem uses the font size of the HTML root, not the size of this view.
          fontSize = ((BoxView)view).getHTMLRoot().getFontSize();
        }
        else
        {
          fontSize = 16;
        }
        return value * fontSize;
    }
    // Unknown types give 0.
    return 0f;
  }

  /**
   * @see com.inet.html.parser.converter.SingleAttributeValue#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj )
  {
    // Importance is not compared; the type, the value and the asterisk flag decide.
    if( obj instanceof LengthUnit )
    {
      LengthUnit other = (LengthUnit)obj;
      if( other.type != type )
      {
        return false;
      }
      if( other.value != value )
      {
        return false;
      }
      if( other.isAsterisk != isAsterisk )
      {
        return false;
      }
      return true;
    }
    return false;
  }
}
