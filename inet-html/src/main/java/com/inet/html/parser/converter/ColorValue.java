/*
 * Turns CSS and HTML colour text into AWT Color objects and back. Parsing enters through
 * parseHtmlValue or parseCssValue, and both funnel into parseValue. parseValue asks
 * parseColorString to choose among hex notation, rgb() or rgba() functions, and a static table of
 * lowercase colour keywords that includes platform system colours; a string none of these accepts
 * yields null. Each successful parse creates a fresh ColorValue holding the Color and the text as
 * written. The public constructor goes the other way and writes an rgb() or rgba() string for a
 * given Color. The static table is filled once in the class initializer and is only read
 * afterwards.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

import java.awt.Color;
import java.awt.SystemColor;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Representation of a css color value
 */
public class ColorValue extends HtmlAttribute
{

  /**
   * Keyword table keyed by lowercase names. parseColorString lowercases its input before the
   * lookup, so every key must be stored lowercase to be found. When the same key is put twice, the
   * later put replaces the earlier Color.
   */
  private static final HashMap<String, Color> MAP = new HashMap<String, Color>();

  /**
   * Formats alpha fractions with at most three decimals and no trailing zeros, so 0.5 stays "0.5"
   * and 128/255 becomes "0.502". The US symbols keep the decimal separator a dot whatever the
   * default locale is, so the rgba text reads the same on every machine.
   */
  private static final NumberFormat ALPHA_FORMAT = new DecimalFormat( "0.###", new DecimalFormatSymbols( Locale.US ) );

  static
  {
    // The basic keywords reuse AWT constants where those already carry the wanted RGB values.
    // Green, maroon, purple, olive, navy and teal are built with 128 components instead, because
    // the AWT constants for green and its relatives are the brighter 255 shades.
    MAP.put( "black", Color.BLACK );
    MAP.put( "blue", Color.BLUE );
    MAP.put( "red", Color.RED );
    MAP.put( "yellow", Color.YELLOW );
    MAP.put( "green", new Color( 0, 128, 0 ) );
    MAP.put( "gray", Color.GRAY );
    MAP.put( "white", Color.WHITE );
    MAP.put( "silver", Color.LIGHT_GRAY );
    MAP.put( "aqua", Color.CYAN );
    MAP.put( "fuchsia", Color.MAGENTA );
    MAP.put( "lime", Color.GREEN );
    MAP.put( "maroon", new Color( 128, 0, 0 ) );
    MAP.put( "purple", new Color( 128, 0, 128 ) );
    MAP.put( "olive", new Color( 128, 128, 0 ) );
    MAP.put( "navy", new Color( 0, 0, 128 ) );
    MAP.put( "teal", new Color( 0, 128, 128 ) );
    // Each name is lowercased so its key matches the lowercased lookup. Several of these names
    // repeat a basic keyword, such as red, lime or silver, and overwrite it with an equal Color.
    MAP.put( "IndianRed".toLowerCase(), new Color( 0xCD, 0x5C, 0x5C ) );
    MAP.put( "LightCoral".toLowerCase(), new Color( 0xF0, 0x80, 0x80 ) );
    MAP.put( "Salmon".toLowerCase(), new Color( 0xFA, 0x80, 0x72 ) );
    MAP.put( "DarkSalmon".toLowerCase(), new Color( 0xE9, 0x96, 0x7A ) );
    MAP.put( "LightSalmon".toLowerCase(), new Color( 0xFF, 0xA0, 0x7A ) );
    MAP.put( "Red".toLowerCase(), new Color( 0xFF, 0x00, 0x00 ) );
    MAP.put( "Crimson".toLowerCase(), new Color( 0xDC, 0x14, 0x3C ) );
    MAP.put( "FireBrick".toLowerCase(), new Color( 0xB2, 0x22, 0x22 ) );
    MAP.put( "DarkRed".toLowerCase(), new Color( 0x8B, 0x00, 0x00 ) );
    MAP.put( "Pink".toLowerCase(), new Color( 0xFF, 0xC0, 0xCB ) );
    MAP.put( "LightPink".toLowerCase(), new Color( 0xFF, 0xB6, 0xC1 ) );
    MAP.put( "HotPink".toLowerCase(), new Color( 0xFF, 0x69, 0xB4 ) );
    MAP.put( "DeepPink".toLowerCase(), new Color( 0xFF, 0x14, 0x93 ) );
    MAP.put( "MediumVioletRed".toLowerCase(), new Color( 0xC7, 0x15, 0x85 ) );
    MAP.put( "PaleVioletRed".toLowerCase(), new Color( 0xDB, 0x70, 0x93 ) );
    MAP.put( "LightSalmon".toLowerCase(), new Color( 0xFF, 0xA0, 0x7A ) );
    MAP.put( "Coral".toLowerCase(), new Color( 0xFF, 0x7F, 0x50 ) );
    MAP.put( "Tomato".toLowerCase(), new Color( 0xFF, 0x63, 0x47 ) );
    MAP.put( "OrangeRed".toLowerCase(), new Color( 0xFF, 0x45, 0x00 ) );
    MAP.put( "DarkOrange".toLowerCase(), new Color( 0xFF, 0x8C, 0x00 ) );
    MAP.put( "Orange".toLowerCase(), new Color( 0xFF, 0xA5, 0x00 ) );
    MAP.put( "Gold".toLowerCase(), new Color( 0xFF, 0xD7, 0x00 ) );
    MAP.put( "Yellow".toLowerCase(), new Color( 0xFF, 0xFF, 0x00 ) );
    MAP.put( "LightYellow".toLowerCase(), new Color( 0xFF, 0xFF, 0xE0 ) );
    MAP.put( "LemonChiffon".toLowerCase(), new Color( 0xFF, 0xFA, 0xCD ) );
    MAP.put( "LightGoldenrodYellow".toLowerCase(), new Color( 0xFA, 0xFA, 0xD2 ) );
    MAP.put( "PapayaWhip".toLowerCase(), new Color( 0xFF, 0xEF, 0xD5 ) );
    MAP.put( "Moccasin".toLowerCase(), new Color( 0xFF, 0xE4, 0xB5 ) );
    MAP.put( "PeachPuff".toLowerCase(), new Color( 0xFF, 0xDA, 0xB9 ) );
    MAP.put( "PaleGoldenrod".toLowerCase(), new Color( 0xEE, 0xE8, 0xAA ) );
    MAP.put( "Khaki".toLowerCase(), new Color( 0xF0, 0xE6, 0x8C ) );
    MAP.put( "DarkKhaki".toLowerCase(), new Color( 0xBD, 0xB7, 0x6B ) );
    MAP.put( "Lavender".toLowerCase(), new Color( 0xE6, 0xE6, 0xFA ) );
    MAP.put( "Thistle".toLowerCase(), new Color( 0xD8, 0xBF, 0xD8 ) );
    MAP.put( "Plum".toLowerCase(), new Color( 0xDD, 0xA0, 0xDD ) );
    MAP.put( "Violet".toLowerCase(), new Color( 0xEE, 0x82, 0xEE ) );
    MAP.put( "Orchid".toLowerCase(), new Color( 0xDA, 0x70, 0xD6 ) );
    MAP.put( "Fuchsia".toLowerCase(), new Color( 0xFF, 0x00, 0xFF ) );
    MAP.put( "Magenta".toLowerCase(), new Color( 0xFF, 0x00, 0xFF ) );
    MAP.put( "MediumOrchid".toLowerCase(), new Color( 0xBA, 0x55, 0xD3 ) );
    MAP.put( "MediumPurple".toLowerCase(), new Color( 0x93, 0x70, 0xDB ) );
    MAP.put( "BlueViolet".toLowerCase(), new Color( 0x8A, 0x2B, 0xE2 ) );
    MAP.put( "DarkViolet".toLowerCase(), new Color( 0x94, 0x00, 0xD3 ) );
    MAP.put( "DarkOrchid".toLowerCase(), new Color( 0x99, 0x32, 0xCC ) );
    MAP.put( "DarkMagenta".toLowerCase(), new Color( 0x8B, 0x00, 0x8B ) );
    MAP.put( "Purple".toLowerCase(), new Color( 0x80, 0x00, 0x80 ) );
    MAP.put( "Indigo".toLowerCase(), new Color( 0x4B, 0x00, 0x82 ) );
    MAP.put( "DarkSlateBlue".toLowerCase(), new Color( 0x48, 0x3D, 0x8B ) );
    MAP.put( "SlateBlue".toLowerCase(), new Color( 0x6A, 0x5A, 0xCD ) );
    MAP.put( "MediumSlateBlue".toLowerCase(), new Color( 0x7B, 0x68, 0xEE ) );
    MAP.put( "GreenYellow".toLowerCase(), new Color( 0xAD, 0xFF, 0x2F ) );
    MAP.put( "Chartreuse".toLowerCase(), new Color( 0x7F, 0xFF, 0x00 ) );
    MAP.put( "LawnGreen".toLowerCase(), new Color( 0x7C, 0xFC, 0x00 ) );
    MAP.put( "Lime".toLowerCase(), new Color( 0x00, 0xFF, 0x00 ) );
    MAP.put( "LimeGreen".toLowerCase(), new Color( 0x32, 0xCD, 0x32 ) );
    MAP.put( "PaleGreen".toLowerCase(), new Color( 0x98, 0xFB, 0x98 ) );
    MAP.put( "LightGreen".toLowerCase(), new Color( 0x90, 0xEE, 0x90 ) );
    MAP.put( "MediumSpringGreen".toLowerCase(), new Color( 0x00, 0xFA, 0x9A ) );
    MAP.put( "SpringGreen".toLowerCase(), new Color( 0x00, 0xFF, 0x7F ) );
    MAP.put( "MediumSeaGreen".toLowerCase(), new Color( 0x3C, 0xB3, 0x71 ) );
    MAP.put( "SeaGreen".toLowerCase(), new Color( 0x2E, 0x8B, 0x57 ) );
    MAP.put( "ForestGreen".toLowerCase(), new Color( 0x22, 0x8B, 0x22 ) );
    MAP.put( "Green".toLowerCase(), new Color( 0x00, 0x80, 0x00 ) );
    MAP.put( "DarkGreen".toLowerCase(), new Color( 0x00, 0x64, 0x00 ) );
    MAP.put( "YellowGreen".toLowerCase(), new Color( 0x9A, 0xCD, 0x32 ) );
    MAP.put( "OliveDrab".toLowerCase(), new Color( 0x6B, 0x8E, 0x23 ) );
    MAP.put( "Olive".toLowerCase(), new Color( 0x80, 0x80, 0x00 ) );
    MAP.put( "DarkOliveGreen".toLowerCase(), new Color( 0x55, 0x6B, 0x2F ) );
    MAP.put( "MediumAquamarine".toLowerCase(), new Color( 0x66, 0xCD, 0xAA ) );
    MAP.put( "DarkSeaGreen".toLowerCase(), new Color( 0x8F, 0xBC, 0x8F ) );
    MAP.put( "LightSeaGreen".toLowerCase(), new Color( 0x20, 0xB2, 0xAA ) );
    MAP.put( "DarkCyan".toLowerCase(), new Color( 0x00, 0x8B, 0x8B ) );
    MAP.put( "Teal".toLowerCase(), new Color( 0x00, 0x80, 0x80 ) );
    MAP.put( "Aqua".toLowerCase(), new Color( 0x00, 0xFF, 0xFF ) );
    MAP.put( "Cyan".toLowerCase(), new Color( 0x00, 0xFF, 0xFF ) );
    MAP.put( "LightCyan".toLowerCase(), new Color( 0xE0, 0xFF, 0xFF ) );
    MAP.put( "PaleTurquoise".toLowerCase(), new Color( 0xAF, 0xEE, 0xEE ) );
    MAP.put( "Aquamarine".toLowerCase(), new Color( 0x7F, 0xFF, 0xD4 ) );
    MAP.put( "Turquoise".toLowerCase(), new Color( 0x40, 0xE0, 0xD0 ) );
    MAP.put( "MediumTurquoise".toLowerCase(), new Color( 0x48, 0xD1, 0xCC ) );
    MAP.put( "DarkTurquoise".toLowerCase(), new Color( 0x00, 0xCE, 0xD1 ) );
    MAP.put( "CadetBlue".toLowerCase(), new Color( 0x5F, 0x9E, 0xA0 ) );
    MAP.put( "SteelBlue".toLowerCase(), new Color( 0x46, 0x82, 0xB4 ) );
    MAP.put( "LightSteelBlue".toLowerCase(), new Color( 0xB0, 0xC4, 0xDE ) );
    MAP.put( "PowderBlue".toLowerCase(), new Color( 0xB0, 0xE0, 0xE6 ) );
    MAP.put( "LightBlue".toLowerCase(), new Color( 0xAD, 0xD8, 0xE6 ) );
    MAP.put( "SkyBlue".toLowerCase(), new Color( 0x87, 0xCE, 0xEB ) );
    MAP.put( "LightSkyBlue".toLowerCase(), new Color( 0x87, 0xCE, 0xFA ) );
    MAP.put( "DeepSkyBlue".toLowerCase(), new Color( 0x00, 0xBF, 0xFF ) );
    MAP.put( "DodgerBlue".toLowerCase(), new Color( 0x1E, 0x90, 0xFF ) );
    MAP.put( "CornflowerBlue".toLowerCase(), new Color( 0x64, 0x95, 0xED ) );
    MAP.put( "RoyalBlue".toLowerCase(), new Color( 0x41, 0x69, 0xE1 ) );
    MAP.put( "Blue".toLowerCase(), new Color( 0x00, 0x00, 0xFF ) );
    MAP.put( "MediumBlue".toLowerCase(), new Color( 0x00, 0x00, 0xCD ) );
    MAP.put( "DarkBlue".toLowerCase(), new Color( 0x00, 0x00, 0x8B ) );
    MAP.put( "Navy".toLowerCase(), new Color( 0x00, 0x00, 0x80 ) );
    MAP.put( "MidnightBlue".toLowerCase(), new Color( 0x19, 0x19, 0x70 ) );
    MAP.put( "Cornsilk".toLowerCase(), new Color( 0xFF, 0xF8, 0xDC ) );
    MAP.put( "BlanchedAlmond".toLowerCase(), new Color( 0xFF, 0xEB, 0xCD ) );
    MAP.put( "Bisque".toLowerCase(), new Color( 0xFF, 0xE4, 0xC4 ) );
    MAP.put( "NavajoWhite".toLowerCase(), new Color( 0xFF, 0xDE, 0xAD ) );
    MAP.put( "Wheat".toLowerCase(), new Color( 0xF5, 0xDE, 0xB3 ) );
    MAP.put( "BurlyWood".toLowerCase(), new Color( 0xDE, 0xB8, 0x87 ) );
    MAP.put( "Tan".toLowerCase(), new Color( 0xD2, 0xB4, 0x8C ) );
    MAP.put( "RosyBrown".toLowerCase(), new Color( 0xBC, 0x8F, 0x8F ) );
    MAP.put( "SandyBrown".toLowerCase(), new Color( 0xF4, 0xA4, 0x60 ) );
    MAP.put( "Goldenrod".toLowerCase(), new Color( 0xDA, 0xA5, 0x20 ) );
    MAP.put( "DarkGoldenrod".toLowerCase(), new Color( 0xB8, 0x86, 0x0B ) );
    MAP.put( "Peru".toLowerCase(), new Color( 0xCD, 0x85, 0x3F ) );
    MAP.put( "Chocolate".toLowerCase(), new Color( 0xD2, 0x69, 0x1E ) );
    MAP.put( "SaddleBrown".toLowerCase(), new Color( 0x8B, 0x45, 0x13 ) );
    MAP.put( "Sienna".toLowerCase(), new Color( 0xA0, 0x52, 0x2D ) );
    MAP.put( "Brown".toLowerCase(), new Color( 0xA5, 0x2A, 0x2A ) );
    MAP.put( "Maroon".toLowerCase(), new Color( 0x80, 0x00, 0x00 ) );
    MAP.put( "White".toLowerCase(), new Color( 0xFF, 0xFF, 0xFF ) );
    MAP.put( "Snow".toLowerCase(), new Color( 0xFF, 0xFA, 0xFA ) );
    MAP.put( "Honeydew".toLowerCase(), new Color( 0xF0, 0xFF, 0xF0 ) );
    MAP.put( "MintCream".toLowerCase(), new Color( 0xF5, 0xFF, 0xFA ) );
    MAP.put( "Azure".toLowerCase(), new Color( 0xF0, 0xFF, 0xFF ) );
    MAP.put( "AliceBlue".toLowerCase(), new Color( 0xF0, 0xF8, 0xFF ) );
    MAP.put( "GhostWhite".toLowerCase(), new Color( 0xF8, 0xF8, 0xFF ) );
    MAP.put( "WhiteSmoke".toLowerCase(), new Color( 0xF5, 0xF5, 0xF5 ) );
    MAP.put( "Seashell".toLowerCase(), new Color( 0xFF, 0xF5, 0xEE ) );
    MAP.put( "Beige".toLowerCase(), new Color( 0xF5, 0xF5, 0xDC ) );
    MAP.put( "OldLace".toLowerCase(), new Color( 0xFD, 0xF5, 0xE6 ) );
    MAP.put( "FloralWhite".toLowerCase(), new Color( 0xFF, 0xFA, 0xF0 ) );
    MAP.put( "Ivory".toLowerCase(), new Color( 0xFF, 0xFF, 0xF0 ) );
    MAP.put( "AntiqueWhite".toLowerCase(), new Color( 0xFA, 0xEB, 0xD7 ) );
    MAP.put( "Linen".toLowerCase(), new Color( 0xFA, 0xF0, 0xE6 ) );
    MAP.put( "LavenderBlush".toLowerCase(), new Color( 0xFF, 0xF0, 0xF5 ) );
    MAP.put( "MistyRose".toLowerCase(), new Color( 0xFF, 0xE4, 0xE1 ) );
    MAP.put( "Gainsboro".toLowerCase(), new Color( 0xDC, 0xDC, 0xDC ) );
    MAP.put( "LightGrey".toLowerCase(), new Color( 0xD3, 0xD3, 0xD3 ) );
    MAP.put( "Silver".toLowerCase(), new Color( 0xC0, 0xC0, 0xC0 ) );
    MAP.put( "DarkGray".toLowerCase(), new Color( 0xA9, 0xA9, 0xA9 ) );
    MAP.put( "Gray".toLowerCase(), new Color( 0x80, 0x80, 0x80 ) );
    MAP.put( "DimGray".toLowerCase(), new Color( 0x69, 0x69, 0x69 ) );
    MAP.put( "LightSlateGray".toLowerCase(), new Color( 0x77, 0x88, 0x99 ) );
    MAP.put( "SlateGray".toLowerCase(), new Color( 0x70, 0x80, 0x90 ) );
    MAP.put( "DarkSlateGray".toLowerCase(), new Color( 0x2F, 0x4F, 0x4F ) );
    MAP.put( "Black".toLowerCase(), new Color( 0x00, 0x00, 0x00 ) );
    // These puts run after the block above, so orange, cyan and magenta end with these values,
    // which equal the block's own entries.
    MAP.put( "orange", new Color( 0xFF, 0xA5, 0x00 ) );
    MAP.put( "cyan", Color.CYAN );
    MAP.put( "magenta", Color.MAGENTA );
    // Color(0, true) is ARGB 0 with the alpha honoured, which is black at alpha 0; isTransparent
    // reports it as transparent.
    MAP.put( "transparent", new Color( 0, true ) );
    // System colour keywords map to AWT SystemColor entries, so their RGB values come from the
    // desktop at runtime rather than from fixed numbers. Some keywords share one entry, for
    // example appworkspace and window both give SystemColor.window.
    MAP.put( "activeborder", SystemColor.activeCaptionBorder );
    MAP.put( "activecaption", SystemColor.activeCaption );
    MAP.put( "appworkspace", SystemColor.window );
    MAP.put( "background", SystemColor.desktop );
    MAP.put( "buttonface", SystemColor.control );
    MAP.put( "buttonhighlight", SystemColor.controlHighlight );
    MAP.put( "buttonshadow", SystemColor.controlShadow );
    MAP.put( "buttontext", SystemColor.controlText );
    MAP.put( "captiontext", SystemColor.activeCaptionText );
    MAP.put( "graytext", SystemColor.textInactiveText );
    MAP.put( "highlight", SystemColor.textHighlight );
    MAP.put( "highlighttext", SystemColor.textHighlightText );
    MAP.put( "inactiveborder", SystemColor.inactiveCaptionBorder );
    MAP.put( "inactivecaption", SystemColor.inactiveCaption );
    MAP.put( "inactivecaptiontext", SystemColor.inactiveCaptionText );
    MAP.put( "infobackground", SystemColor.info );
    MAP.put( "infotext", SystemColor.infoText );
    MAP.put( "menu", SystemColor.menu );
    MAP.put( "menutext", SystemColor.menuText );
    MAP.put( "scrollbar", SystemColor.scrollbar );
    MAP.put( "threeddarkshadow", SystemColor.controlDkShadow );
    MAP.put( "threeddarkface", SystemColor.control );
    MAP.put( "threedhighlight", SystemColor.controlHighlight );
    MAP.put( "threedlightshadow", SystemColor.controlLtHighlight );
    MAP.put( "threedshadow", SystemColor.controlShadow );
    MAP.put( "window", SystemColor.window );
    MAP.put( "windowframe", SystemColor.windowBorder );
    MAP.put( "windowtext", SystemColor.windowText );
  }

  /**
   * The parsed or wrapped colour. It is null only on instances made by the private constructor,
   * such as PARSER, until parseValue fills it on a new instance.
   */
  private Color color;

  /**
   * A colourless instance whose parse methods build and return new ColorValue objects without
   * changing itself.
   */
  final static ColorValue PARSER = new ColorValue();

  /**
   * Creates an empty ColorValue.
   */
  private ColorValue()
  {
  }

  /**
   * Creates a ColorValue reference to the given color.
   *
   * @param color the color reference
   */
  public ColorValue( Color color )
  {
    // The color must not be null, because its alpha is read right away to choose the string form.
    this.color = color;
    if( color.getAlpha() != 255 )
    {
      // Partly transparent colours print as rgba with alpha scaled to 0..1. For example, red with
      // alpha 128 gives "rgba(255, 0, 0, 0.502)".
      setString( "rgba(" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ", " + ALPHA_FORMAT.format( color.getAlpha() / 255.0 ) + ")" );
    }
    else
    {
      // Opaque colours leave out the alpha, so Color.BLUE gives "rgb(0, 0, 255)".
      setString( "rgb(" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ")" );
    }
  }

  @Override
  public AttributeValue parseHtmlValue( InetHtmlDocument doc, String value )
  {
    // HTML values share the CSS parsing but skip the inherit check, so "inherit" here falls
    // through every branch and yields null.
    return parseValue( value, false );
  }

  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important )
  {
    // The inherit keyword is matched in any letter case and returns the shared INHERIT marker
    // instead of a ColorValue.
    if( "inherit".equalsIgnoreCase( valueStr ) )
    {
      return AttributeValue.INHERIT;
    }
    return parseValue( valueStr, true );
  }

  private AttributeValue parseValue( String value, boolean isCssValue )
  {
    // Null means no branch recognised the string, and the caller then gets null instead of a
    // value.
    Color col = parseColorString( value, isCssValue );
    if( col == null )
    {
      return null;
    }
    ColorValue colValue = new ColorValue();
    colValue.color = col;
    // Keeps the string exactly as given, neither lowercased nor normalised, so "#FFF" keeps that
    // text while its Color is white.
    colValue.setString( value );
    return colValue;
  }

  /**
   * Returns the referenced Color
   *
   * @return the Color
   */
  public Color getValue()
  {
    return color;
  }

  private Color parseColorString( String str, boolean isCssValue )
  {
    // A leading # goes straight to hex parsing before any lowercasing. That is enough because
    // base-16 parsing accepts both letter cases.
    if( str.charAt( 0 ) == '#' )
    {
      return parseHexColor( str );
    }

    str = str.toLowerCase();

    // rgba must be tested before rgb, because "rgba(" also starts with "rgb". In the other order
    // an rgba value would be parsed expecting three parts, find four, and return null.
    if( str.startsWith( "rgba" ) )
    {
      return parseRgb( str, true );
    }
    if( str.startsWith( "rgb" ) )
    {
      return parseRgb( str, false );
    }

    // The keyword lookup works for input in any case because of the lowercasing above, so "NavY"
    // finds navy.
    Color color = MAP.get( str );
    if( color != null )
    {
      return color;
    }

    // Unknown words fall back to hex without a #, so "ff8800" still parses to 255, 136, 0. A word
    // that is not hex ends as null.
    return parseHexColor( str );
  }

  /**
   * Parses a Color using a String Hex representation
   *
   * @param value The Hex String to parse, optionally starting with a "#"
   * @return The new Color, or null if the value is not a hex number
   */
  private final Color parseHexColor( String value )
  {
    // With a #, the digits are cut at the first space, so "#336699 extra" parses "336699". The
    // check for an index above 0 cannot be fooled by position 0, which holds the #.
    if( value.startsWith( "#" ) )
    {
      int end = value.length();
      int index = value.indexOf( ' ' );
      if( index > 0 )
        end = index;
      value = value.substring( 1, Math.min( value.length(), end ) );
    }
    try
    {
      // The whole digit string is parsed as one number. More than 16 hex digits overflow a long
      // and throw, which ends in null.
      long i = Long.parseLong( value, 16 );
      // Three digits expand each nibble n to n*17 by adding n shifted four bits left. For example,
      // "f80" gives 0xFF, 0x88 and 0x00.
      if( value.length() == 3 )
      {
        long r = (i >> 8) & 0xF;
        long g = (i >> 4) & 0xF;
        long b = (i) & 0xF;
        return new Color( (int)(r + (r << 4)), (int)(g + (g << 4)), (int)(b + (b << 4)) );
      }
      // Four digits are the short form with alpha last, so "f808" gives red 255, green 136, blue 0
      // and alpha 136.
      if( value.length() == 4 )
      {
        long r = (i >> 12) & 0xF;
        long g = (i >> 8) & 0xF;
        long b = (i >> 4) & 0xF;
        long a = (i) & 0xF;
        return new Color( (int)(r + (r << 4)), (int)(g + (g << 4)), (int)(b + (b << 4)), (int)(a + (a << 4)) );
      }
      if( value.length() == 6 )
      {
        // Six digits split into bytes from the high end, so "336699" gives 0x33, 0x66 and 0x99 and
        // is fully opaque.
        return new Color( (int)((i >> 16) & 0xff), (int)((i >> 8) & 0xff), (int)(i & 0xff) );
      }
      // Every other length is read as RRGGBBAA from the low 32 bits, so "11223344" gives red 0x11,
      // green 0x22, blue 0x33 and alpha 0x44. Shorter lengths such as 1, 2 or 5 get zero in the
      // leading components, so "12345" gives red 0, green 0x01, blue 0x23 and alpha 0x45.
      return new Color( (int)((i >> 24) & 0xff), (int)((i >> 16) & 0xff), (int)((i >> 8) & 0xff), (int)(i & 0xff) );
    }
    catch( NumberFormatException nfe )
    {
      // Non-hex text or an overflowing number ends here as null instead of escaping as an
      // exception.
      return null;
    }
  }

  /**
   * Reads the comma-separated parts between the first ( and the first ), and requires exactly
   * three parts for rgb and four for rgba. Each colour part is clamped to 0..255 after parsing, so
   * "rgb(300, -5, 50%)" gives 255, 0 and 127.
   */
  private static Color parseRgb( String string, boolean alpha )
  {
    int idx1 = string.indexOf( '(' );
    int idx2 = string.indexOf( ')' );
    // Missing parentheses, or a ) that comes before the (, give null.
    if( idx1 >= 0 && idx2 >= 0 && idx1 <= idx2 )
    {
      string = string.substring( idx1 + 1, idx2 );
      // Only commas separate the parts, so a space-separated "rgb(1 2 3)" has one part and fails
      // the count check.
      String[] digits = string.split( "," );
      if( (!alpha && digits.length != 3) || (alpha && digits.length != 4) )
        return null;
      int red = Math.max( 0, Math.min( 255, parseRgbDigit( digits[0] ) ) );
      int green = Math.max( 0, Math.min( 255, parseRgbDigit( digits[1] ) ) );
      int blue = Math.max( 0, Math.min( 255, parseRgbDigit( digits[2] ) ) );
      if( alpha )
      {
        // Alpha uses its own parser because a plain alpha is a 0..1 fraction rather than a 0..255
        // channel.
        int a = Math.max( 0, Math.min( 255, parseAlphaDigit( digits[3] ) ) );
        return new Color( red, green, blue, a );
      }
      else
      {
        return new Color( red, green, blue );
      }
    }
    return null;
  }

  /**
   * An empty or unreadable component becomes 0 rather than failing the whole colour. Values are
   * not clamped here; the caller limits something like 300 or -1 to the range 0..255.
   */
  private static int parseRgbDigit( String digit )
  {
    digit = digit.trim();
    int length = digit.length();
    if( length == 0 )
      return 0;

    try
    {
      // A percentage is scaled by 2.55 and truncated, so 50% gives 127. A plain number is
      // truncated as well, so 12.9 gives 12.
      if( digit.charAt( length - 1 ) == '%' )
      {
        digit = digit.substring( 0, length - 1 );
        return (int)(Double.parseDouble( digit )*2.55);
      }
      else
      {
        return (int)Double.parseDouble( digit );
      }
    }
    catch( NumberFormatException e )
    {
      return 0;
    }
  }

  /**
   * Turns the fourth rgba part into an alpha of 0..255. Like parseRgbDigit, it returns 0 for empty
   * or unreadable text and leaves clamping to the caller.
   */
  private static int parseAlphaDigit( String digit )
  {
    digit = digit.trim();
    int length = digit.length();
    if( length == 0 )
      return 0;

    try
    {
      if( digit.charAt( length - 1 ) == '%' )
      {
        digit = digit.substring( 0, length - 1 );
        return (int)(Double.parseDouble( digit )*2.55);
      }
      else
      {
        // A plain alpha is a fraction and is rounded, so 0.5 gives Math.round(127.5) = 128. A
        // percentage above is truncated instead, so 50% gives 127.
        return (int)Math.round( Double.parseDouble( digit )*255 );
      }
    }
    catch( NumberFormatException e )
    {
      return 0;
    }
  }

  @Override
  public boolean equals( Object obj )
  {
    // Two values are equal only when both Colors are equal and both carry the same important flag.
    // The text is not compared, so "#fff" and "white" match when their flags match.
    if( obj != null && obj instanceof ColorValue )
    {
      ColorValue other = (ColorValue)obj;
      if( !other.getValue().equals( getValue() ) )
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

  /**
   * @return true if this color is transparent
   */
  public boolean isTransparent()
  {
    // A null colour counts as transparent, and so does any alpha of 0, such as the transparent
    // keyword. A partial alpha like 128 does not count.
    return color == null || color.getAlpha() == 0;
  }
}
