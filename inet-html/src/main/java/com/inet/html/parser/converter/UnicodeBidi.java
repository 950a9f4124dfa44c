package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * The possible values for the unicode-bidi attribute.
 */
public class UnicodeBidi extends HtmlAttribute {

  static final UnicodeBidi PARSER = new UnicodeBidi();

  /**
   * The normal value
   */
  public static final byte NORMAL = 0;

  /**
   * The embed value
   */
  public static final byte EMBED = 1;

  /**
   * The override value
   */
  public static final byte OVERRIDE = 2;

  private byte value;

  /*
   * (non-Javadoc)
   *
   * @see com.inet.html.parser.converter.HtmlAttribute#parseHtmlValue(com.inet.html.InetHtmlDocument, java.lang.String)
   */
  @Override
  AttributeValue parseHtmlValue(final InetHtmlDocument doc, final String valueStr) {
    return parseCssValue(valueStr, false);
  }

  @Override
  protected AttributeValue parseCssValue(String valueStr, boolean important) {
    UnicodeBidi ta = new UnicodeBidi();
    // Only the exact keywords match after lowercasing; surrounding blanks make the value unknown,
    // and null is returned.
    valueStr = valueStr.toLowerCase();
    if (valueStr.equals("normal")) {
      ta.value = NORMAL;
    } else if (valueStr.equals("embed")) {
      ta.value = EMBED;
    } else if (valueStr.equals("bidi-override")) {
      // bidi-override maps to OVERRIDE; the stored string stays "bidi-override".
      ta.value = OVERRIDE;
    } else {
      return null;
    }
    ta.setString(valueStr);
    return ta;
  }

  /**
   * Get the unicode-bidi value
   *
   * @return a value
   */
  public byte getValue() {
    return value;
  }
}
