package com.inet.html.parser.converter;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextDecoration holds the decoration value of text as a bit vector
 */
public class TextDecoration extends SingleAttributeValue {

  /**
   * A bit set of UNDERLINE, OVERLINE and LINE_THROUGH; for example 5 means underline plus
   * line-through.
   */
  private int decoration;

  /**
   * The default line has no decoration
   */
  public static final int NONE = 0;

  /**
   * The underline decoration can be merged with other
   */
  public static final int UNDERLINE = 1;

  /**
   * The overline decoration can be merged with other
   */
  public static final int OVERLINE = 2;

  /**
   * The line-through decoration can be merged with other
   */
  public static final int LINE_THROUGH = 4;

  /**
   * Keys are the bit values, so a single key only names one flag, never a combination.
   */
  private static final HashMap<Integer, String> KEY_MAP = new HashMap<Integer, String>();

  static final TextDecoration PARSER = new TextDecoration();

  static {
    // the decoration map
    KEY_MAP.put(0, "none");
    KEY_MAP.put(1, "underline");
    KEY_MAP.put(2, "overline");
    KEY_MAP.put(4, "line-through");
  }

  /**
   * Constructor
   */
  public TextDecoration() {
    setString(KEY_MAP.get(0));
  }



  /**
   * Constructor
   *
   * @param decoration a bitvector of decorations
   */
  public TextDecoration(int decoration) {
    this.decoration = decoration;
    setString(getCompleteString(decoration));
  }

  /**
   * Builds the names in fixed bit order, so 7 gives "underline overline line-through". Bits
   * outside 1, 2 and 4 are ignored, and a value with only such bits falls back to "none".
   */
  private String getCompleteString(int decoration) {
    if (decoration == NONE) {
      return KEY_MAP.get(NONE);
    }
    StringBuilder result = new StringBuilder();

    if ((decoration & UNDERLINE) != 0) {
      result.append(KEY_MAP.get(UNDERLINE)).append(" ");
    }
    if ((decoration & OVERLINE) != 0) {
      result.append(KEY_MAP.get(OVERLINE)).append(" ");
    }
    if ((decoration & LINE_THROUGH) != 0) {
      result.append(KEY_MAP.get(LINE_THROUGH)).append(" ");
    }

    if (result.length() > 0) {
      return result.toString().trim();
    } else {
      return KEY_MAP.get(NONE);
    }
  }

  /**
   * Get the decoration
   *
   * @return decoration
   */
  public int getDecoration() {
    return decoration;
  }

  @Override
  protected AttributeValue parseCssValue(String valueStr, boolean important) {
    valueStr = valueStr.toLowerCase();

    if ("inherit".equals(valueStr)) {
      return INHERIT;
    } else {
      TextDecoration value = new TextDecoration();
      // Unknown words add no bits, so "blink" parses as 0, that is, no decoration, instead of
      // failing, and null is never returned.
      int valueConst = 0;
      // An input with leading whitespace yields an empty first part, which matches no key.
      String[] parts = valueStr.split("\\s+");

      for (Map.Entry<Integer, String> entry : KEY_MAP.entrySet()) {
        for (String part : parts) {
          if (part.equals(entry.getValue())) {
            // Duplicate words set the same bit once; "none" adds 0, so "none underline" still
            // gives underline.
            valueConst |= entry.getKey();
            break;
          }
        }
      }
      value.decoration = valueConst;
      // Keeps the lowercased input text instead of the normalized names.
      value.setString(valueStr);
      return value;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof TextDecoration) {
      TextDecoration other = (TextDecoration)obj;
      if (other.getDecoration() != getDecoration()) {
        return false;
      }

      if (other.isImportant() != this.isImportant()) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

}
