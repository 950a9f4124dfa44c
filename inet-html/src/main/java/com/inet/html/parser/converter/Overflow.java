package com.inet.html.parser.converter;

import java.util.HashMap;

/**
 * Attribute value which contain all possible values for the "overflow" attribute
 */
public class Overflow extends SingleAttributeValue {

  /**
   * Behaviour Value
   */
  public static final byte AUTO = 0;

  /**
   * Behaviour Value
   */
  public static final byte VISIBLE = 1;

  /**
   * Behaviour Value
   */
  public static final byte HIDDEN = 2;

  /**
   * Behaviour Value
   */
  public static final byte SCROLL = 3;

  /**
   * One shared instance per keyword; parsing returns these instances, so callers share them.
   */
  private final static HashMap<String, Overflow> MAP = new HashMap<String, Overflow>();

  static final Overflow PARSER;

  private byte value;

  static {
    factory("auto", AUTO);
    factory("visible", VISIBLE);
    factory("hidden", HIDDEN);
    factory("scroll", SCROLL);
    // The parser is the "auto" instance, which is why it must be created only after the map is
    // filled.
    PARSER = MAP.get("auto");
  }

  /**
   * returns the corresponding Overflow to an overflow-value-constant
   *
   * @param overflow Overflow value which must be one of: <br>
   *          Overflow.AUTO <br>
   *          Overflow.HIDDEN <br>
   *          Overflow.SCROLL <br>
   *          Overflow.VISIBLE
   * @return the corresponding Overflow to the overflow parameter
   */
  public static Overflow getOverflow(byte overflow) {
    switch (overflow) {
    case VISIBLE:
      return MAP.get("visible");
    case HIDDEN:
      return MAP.get("hidden");
    case SCROLL:
      return MAP.get("scroll");
    // Any byte outside the four constants falls back to "auto".
    default:
      return MAP.get("auto");
    }
  }

  private static void factory(String strValue, byte intValue) {
    Overflow attribute = new Overflow();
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
    // Unknown keywords give null; the value is lowercased but not trimmed, so " hidden" fails.
    return MAP.get(valueStr.toLowerCase());
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof Overflow) {
      Overflow other = (Overflow)obj;
      // Two values with the same keyword differ when only one is marked important.
      if (this.isImportant() != other.isImportant()) {
        return false;
      } else {
        return this.value == other.value;
      }
    }
    return false;
  }

}
