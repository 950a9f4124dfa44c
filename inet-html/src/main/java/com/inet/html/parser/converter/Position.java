package com.inet.html.parser.converter;

import java.util.HashMap;

/**
 * AttributeValue for the position attribute. The position attribute values are:
 * static, relative, absolute, fixed, sticky.
 */
public class Position extends SingleAttributeValue {

  /**
   * Behaviour Value
   */
  public static final byte STATIC = 0;

  /**
   * Behaviour Value
   */
  public static final byte RELATIVE = 1;

  /**
   * Behaviour Value
   */
  public static final byte ABSOLUTE = 2;

  /**
   * Behaviour Value
   */
  public static final byte FIXED = 3;

  // sticky is mapped to relative positioning
  private final static HashMap<String, Position> MAP = new HashMap<String, Position>();

  /**
   * The parser is the "static" instance, taken after the map is filled.
   */
  static final Position PARSER;

  private byte value;

  static {
    factory("static", STATIC);
    factory("relative", RELATIVE);
    factory("absolute", ABSOLUTE);
    factory("fixed", FIXED);
    // Sticky shares the RELATIVE byte but is a separate instance whose string stays "sticky", so
    // getPosition(RELATIVE) never returns it.
    factory("sticky", RELATIVE);
    PARSER = MAP.get("static");
  }

  private static void factory(String strValue, byte intValue) {
    Position attribute = new Position();
    attribute.setString(strValue);
    attribute.value = intValue;
    MAP.put(strValue, attribute);
  }

  /**
   * returns the corresponding Position to a position-value-constant
   *
   * @param position Position value which must be one of: <br>
   *          Position.ABSOLUTE <br>
   *          Position.FIXED <br>
   *          Position.RELATIVE <br>
   *          Position.STATIC
   * @return the corresponding Position to the position parameter
   */
  public static Position getPosition(byte position) {
    switch (position) {
    case RELATIVE:
      return MAP.get("relative");
    case ABSOLUTE:
      return MAP.get("absolute");
    case FIXED:
      return MAP.get("fixed");
    // Unknown bytes fall back to static.
    default:
      return MAP.get("static");
    }
  }

  /**
   * Getter of content
   *
   * @return position
   */
  public byte getPosition() {
    return this.value;
  }

  @Override
  protected AttributeValue parseCssValue(String valueStr, boolean important) {
    // Unknown or untrimmed keywords give null.
    return MAP.get(valueStr.toLowerCase());
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof Position) {
      Position other = (Position)obj;
      if (this.isImportant() != other.isImportant()) {
        return false;
      } else {
        return this.value == other.value;
      }
    }
    return false;
  }

}
