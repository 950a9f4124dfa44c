/*
 * Maps the keywords visible, hidden and collapse, in any case, to the byte codes VISIBLE, HIDDEN
 * and COLLAPSE. HTML and CSS input share one path: parseHtmlValue passes its text to
 * parseCssValue, which builds a new instance for each recognised keyword. Equality compares the
 * important flag and then the code.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * Parsers the visibility value
 */
public class VisibilityValue extends HtmlAttribute
{
  /**
   * Instance reading visibility values
   */
  static final VisibilityValue PARSER = new VisibilityValue();

  /**
   * Visibility status: visible.
   */
  public static final byte VISIBLE = 0;

  /**
   * Visibility status: hidden.
   */
  public static final byte HIDDEN = 1;

  /**
   * Visibility status: collapse.
   */
  public static final byte COLLAPSE = 2;

  /**
   * Defaults to 0, which is VISIBLE.
   */
  private byte visibility;

  /**
   * Private, so other classes get instances only through PARSER's parse methods.
   */
  private VisibilityValue()
  {
  }

  /**
   * Get the visibility state.
   * 
   * @return the visibility
   * @see #VISIBLE
   * @see #HIDDEN
   * @see #COLLAPSE
   */
  public byte getVisibility()
  {
    return visibility;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  AttributeValue parseHtmlValue( InetHtmlDocument doc, String valueStr )
  {
    return parseCssValue( valueStr, false );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important )
  {
    VisibilityValue vValue = new VisibilityValue();
    // Lowercasing lets "Hidden" match. It also means the stored string is the lowercase form.
    valueStr = valueStr.toLowerCase();
    if( valueStr.equals( "visible" ) )
    {
      vValue.visibility = VISIBLE;
    }
    else if( valueStr.equals( "hidden" ) )
    {
      vValue.visibility = HIDDEN;
    }
    else if( valueStr.equals( "collapse" ) )
    {
      vValue.visibility = COLLAPSE;
    }
    else
    {
      // An unknown keyword yields null and no instance.
      return null;
    }
    vValue.setString( valueStr );
    return vValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj == null || !( obj instanceof VisibilityValue ) )
    {
      return false;
    }

    VisibilityValue other = (VisibilityValue)obj;
    // Two values that differ only in the important flag are unequal.
    if( isImportant() != other.isImportant() )
    {
      return false;
    }
    return visibility == other.visibility;
  }
}
