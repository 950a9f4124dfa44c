package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

import javax.swing.text.StyleConstants;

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
   * @param alignConstant an align constant: {@link #INITIAL} or one of the StyleConstants.ALIGN_* values
   */
  public TextAlign(byte alignConstant) {
    // Assigns align and switches on it. A value outside -1..3 keeps the byte but sets no string.
    switch (align = alignConstant) {
    case StyleConstants.ALIGN_LEFT:
      setString("left");
      break;
    case StyleConstants.ALIGN_CENTER:
      setString("center");
      break;
    case StyleConstants.ALIGN_RIGHT:
      setString("right");
      break;
    case StyleConstants.ALIGN_JUSTIFIED:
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
      ta.align = StyleConstants.ALIGN_LEFT;
    } else if (val.equals("center")) {
      ta.align = StyleConstants.ALIGN_CENTER;
    } else if (val.equals("right")) {
      ta.align = StyleConstants.ALIGN_RIGHT;
    } else if (val.equals("justify")) {
      ta.align = StyleConstants.ALIGN_JUSTIFIED;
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
