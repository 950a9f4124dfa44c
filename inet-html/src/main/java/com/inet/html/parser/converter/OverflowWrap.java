package com.inet.html.parser.converter;

import java.util.HashMap;

/**
 * Attribute value which contain all possible values for the "overflow-wrap" attribute
 */
public class OverflowWrap extends SingleAttributeValue {

  private static final String BREAK_WORD_STRING = "break-word";

  private static final String ANYWHERE_STRING = "anywhere";

  private static final String NORMAL_STRING = "normal";

  /**
   * Behaviour Value
   */
  public static final byte NORMAL = 0;

  /**
   * Behaviour Value
   */
  public static final byte ANYWHERE = 1;

  /**
   * Behaviour Value
   */
  public static final byte BREAK_WORD = 2;

  /**
   * Keyed by the lowercase keyword strings above; each keyword has one shared instance.
   */
  private final static HashMap<String, OverflowWrap> MAP = new HashMap<String, OverflowWrap>();

  static final OverflowWrap PARSER;

  private byte value;

  static {
    factory(NORMAL_STRING, NORMAL);
    factory(ANYWHERE_STRING, ANYWHERE);
    factory(BREAK_WORD_STRING, BREAK_WORD);
    // The parser is the "normal" instance and is set only after all keywords are registered.
    PARSER = MAP.get(NORMAL_STRING);
  }

  /**
   * returns the corresponding OverflowWrap to an overflow-wrap-value-constant
   *
   * @param overflow OverflowWrap value which must be one of: <br>
   *          OverflowWrap.NORMAL <br>
   *          OverflowWrap.ANYWHERE <br>
   *          OverflowWrap.BREAK_WORD
   * @return the corresponding OverflowWrap to the overflow parameter
   */
  public static OverflowWrap getOverflow(byte overflow) {
    switch (overflow) {
    case ANYWHERE:
      return MAP.get(ANYWHERE_STRING);
    case BREAK_WORD:
      return MAP.get(BREAK_WORD_STRING);
    // Unknown bytes fall back to NORMAL instead of failing.
    default:
      return MAP.get(NORMAL_STRING);
    }
  }

  private static void factory(String strValue, byte intValue) {
    OverflowWrap attribute = new OverflowWrap();
    attribute.setString(strValue);
    attribute.value = intValue;
    MAP.put(strValue, attribute);
  }

  /**
   * Getter of content
   *
   * @return overflow value
   */
  public byte getOverflow() {
    return this.value;
  }

  @Override
  protected AttributeValue parseCssValue(String valueStr, boolean important) {
    // Returns null for anything not in the map, including untrimmed or empty input.
    return MAP.get(valueStr.toLowerCase());
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof OverflowWrap) {
      OverflowWrap other = (OverflowWrap)obj;
      // The important flag takes part in equality along with the keyword byte.
      if (this.isImportant() != other.isImportant()) {
        return false;
      } else {
        return this.value == other.value;
      }
    }
    return false;
  }

}
