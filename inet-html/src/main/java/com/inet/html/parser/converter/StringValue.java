/*
 * Wraps an attribute's text unchanged as a StringValue; HTML and CSS input take the same path, and
 * every parse builds a new instance, so the shared PARSER keeps a null value.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * AttributeValue with a simple string value.
 */
class StringValue extends HtmlAttribute {

  static final StringValue PARSER = new StringValue();

  @SuppressWarnings("hiding")
  private String value;

  /**
   * Constructor.
   *
   * @param value attribute value
   */
  public StringValue(final String value) {
    this.value = value;
    setString(value);
  }

  private StringValue() {
    // Constructor for the parser instance
  }

  /*
   * (non-Javadoc)
   *
   * @see com.inet.html.parser.converter.HtmlAttribute#parseHtmlValue(com.inet.html.InetHtmlDocument, java.lang.String)
   */
  @Override
  AttributeValue parseHtmlValue(final InetHtmlDocument doc, final String value) {
    return parseCssValue(value, false);
  }

  @Override
  protected AttributeValue parseCssValue(String valueStr, boolean important) {
    // Any text is accepted without checks, so this parse never returns null.
    StringValue value = new StringValue(valueStr);
    value.setImportant(important);
    return value;
  }

  @Override
  public boolean equals(final Object obj) {

    if (obj == null || !(obj instanceof StringValue)) {
      return false;
    }
    StringValue other = (StringValue)obj;
    if (this.isImportant() != other.isImportant()) {
      return false;
    } else {
      // Two null values count as equal and one null as unequal; otherwise the strings are compared
      // with equals, after the important flags have been checked.
      return value == null && other.value == null
          ? true
          : (value == null && other.value != null || (value != null && other.value == null)
              ? false
              : value.equals(other.value));
    }
  }

}
