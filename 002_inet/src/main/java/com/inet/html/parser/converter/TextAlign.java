package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * AttributeValue for the align attribute. The align attribute values are: left, center, right, justify.
 */
public class TextAlign extends HtmlAttribute {

  static final TextAlign PARSER = new TextAlign();

  /**
   * Align constant
   */
  public static final byte INITIAL = -1;

  private byte align;

  /**
   * Constructor.
   *
   * @param alignConstant an align constant: -1 (initial), 0 (left), 1 (center), 2 (right) or 3 (justify)
   */
  public TextAlign(byte alignConstant) {
    // Assigns align and switches on it. A value outside -1..3 keeps the byte but sets no string.
    switch (align = alignConstant) {
    case 0:
      setString("left");
      break;
    case 1:
      setString("center");
      break;
    case 2:
      setString("right");
      break;
    case 3:
      setString("justify");
      break;
    case INITIAL:
      setString("initial");
    }
  }

  private TextAlign() {
    // Constructor for the parser instance
  }

  /**
   * Get the justification value
   *
   * @return a align value
   */
  public byte getJustification() {
    return align;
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
    TextAlign ta = new TextAlign();
    String val = valueStr.toLowerCase();
    // inherit returns the shared INHERIT value, not a TextAlign, so callers must not cast it
    // without checking.
    if ("inherit".equals(val)) {
      return INHERIT;
    } else if (val.equals("left")) {
      ta.align = 0;
    } else if (val.equals("center")) {
      ta.align = 1;
    } else if (val.equals("right")) {
      ta.align = 2;
    } else if (val.equals("justify")) {
      ta.align = 3;
    } else if (val.equals("initial")) {
      ta.align = TextAlign.INITIAL;
    } else {
      // Unknown keywords give null. Input is lowercased but not trimmed.
      return null;
    }
    // Stores the lowercased keyword, so "Left" becomes "left".
    ta.setString(val);
    return ta;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof TextAlign) {
      TextAlign other = (TextAlign)obj;
      if (this.isImportant() != other.isImportant()) {
        return false;
      } else {
        // Compares only the align byte and the important flag, not the string.
        return this.align == other.align;
      }
    }
    return false;
  }

}
