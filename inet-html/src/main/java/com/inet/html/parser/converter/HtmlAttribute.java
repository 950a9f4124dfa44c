package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * A object implementing this class can parse a html attribute value.
 */
public abstract class HtmlAttribute extends SingleAttributeValue
{
  /**
   * Create a new object by the given string value
   * 
   * @param valueStr
   *          the string values
   * @param doc
   *          the html document
   * @return null or the parsed value
   */
  abstract AttributeValue parseHtmlValue( InetHtmlDocument doc, String valueStr );

  /**
   * Return true if the class allowes a empty value like <code>&lt;a href=&quot;&quot;&gt;</code>
   * 
   * @return true if the class allowes a empty value
   */
  boolean allowesEmptyValue()
  {
    // Empty attribute values are rejected by default; a subclass returns true to accept a value
    // like href="".
    return false;
  }

}
