package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * Parsers the value of the CSS "white-space" attribute
 */
public class WhiteSpace extends HtmlAttribute
{

  /**
   * Instance reading white-space values
   */
  static final WhiteSpace PARSER = new WhiteSpace();

  /**
   * The whitespace value 'normal'
   */
  public static final byte NORMAL = 0;

  /**
   * The whitespace value 'pre'
   */
  public static final byte PRE = 1;

  /**
   * The whitespace value 'nowrap'
   */
  public static final byte NOWRAP = 2;

  /**
   * The whitespace value 'pre-wrap'
   */
  public static final byte PREWRAP = 3;

  /**
   * The whitespace value 'pre-line'
   */
  public static final byte PRELINE = 4;

  /**
   * no whitespace are set -> autowrap
   */
  public static final byte AUTOWRAP = 5;

  private byte value;

  /**
   * False only for the empty HTML value, which is kept but not written out.
   */
  private boolean writeValue = true;

  /**
   * Get the value of this whitespace CSS declaration.
   * 
   * @return one of [WhiteSpace.NORMAL, WhiteSpace.PRE, WhiteSpace.NOWRAP, WhiteSpace.PREWRAP, WhiteSpace.PRELINE,
   *         WhiteSpace.AUTOWRAP]
   */
  public byte getValue()
  {
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  AttributeValue parseHtmlValue( InetHtmlDocument doc, String valueStr )
  {
    // This check must run before delegating. The CSS parser would map empty input to AUTOWRAP
    // instead of NOWRAP.
    if( valueStr != null && !valueStr.isEmpty() )
    {
      return parseCssValue( valueStr, false );
    }
    // an empty HTML value means nowrap, which is not written out
    WhiteSpace whiteSpace = new WhiteSpace();
    whiteSpace.value = NOWRAP;
    whiteSpace.setString( null );
    whiteSpace.writeValue = false;
    return whiteSpace;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isWriteValue()
  {
    return writeValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AttributeValue parseCssValue( String valueStr, boolean important )
  {
    WhiteSpace whiteSpace = new WhiteSpace();
    valueStr = valueStr != null ? valueStr.toLowerCase() : null;

    if( "inherit".equals( valueStr ) )
    {
      // Returns the shared INHERIT value, not a WhiteSpace.
      return AttributeValue.INHERIT;
    }
    else if( valueStr == null || valueStr.length() == 0 )
    {
      // Empty CSS input means no white-space was set and is reported as AUTOWRAP. This branch is
      // reachable because allowesEmptyValue returns true.
      whiteSpace.value = AUTOWRAP;
    }
    else if( valueStr.equals( "normal" ) )
    {
      whiteSpace.value = NORMAL;
    }
    else if( valueStr.equals( "pre" ) )
    {
      whiteSpace.value = PRE;
    }
    else if( valueStr.equals( "nowrap" ) )
    {
      whiteSpace.value = NOWRAP;
    }
    else if( valueStr.equals( "pre-wrap" ) )
    {
      whiteSpace.value = PREWRAP;
    }
    else if( valueStr.equals( "pre-line" ) )
    {
      whiteSpace.value = PRELINE;
    }
    else
    {
      return null;
    }
    whiteSpace.setString( valueStr );
    return whiteSpace;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj == null || !( obj instanceof WhiteSpace ) )
    {
      return false;
    }
    WhiteSpace other = (WhiteSpace)obj;
    if( isImportant() != other.isImportant() )
    {
      return false;
    }
    return this.value == other.value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  boolean allowesEmptyValue()
  {
    // Lets empty values reach the parsers instead of being dropped.
    return true;
  }

  /**
   * Check if multiple spaces are collapsed.
   * 
   * @return true if multiple spaces are collapsed.
   */
  public boolean isCollapseSpaces()
  {
    // Only PRE and PREWRAP keep runs of spaces. NORMAL, NOWRAP, PRELINE and AUTOWRAP collapse
    // them.
    return this.value == PRE || this.value == PREWRAP ? false : true;
  }
}
