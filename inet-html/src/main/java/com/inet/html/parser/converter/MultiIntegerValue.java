/*
 * Parses a whitespace-separated list of integers into a MultiIntegerValue holding one IntegerValue
 * per accepted token, for both CSS and HTML attribute text. The first token is parsed on a blank
 * instance, which yields a fresh result, and each later token is parsed on that result, appending
 * to its list. A blank receiver always hands its value to a new instance, so these methods never
 * fill the shared PARSER.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;
import com.inet.html.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A MultiIntegerValue contains more than one IntegerValue
 */
public class MultiIntegerValue extends MultiAttributeValue {

  private List<IntegerValue> values;

  /**
   * Stays true until a value is added; a blank receiver parses into a new instance, while a
   * non-blank one appends to itself.
   */
  private boolean isBlank = true;

  static final MultiIntegerValue PARSER = new MultiIntegerValue();

  /**
   * Constructor
   */
  public MultiIntegerValue() {
    values = new ArrayList<IntegerValue>();

  }

  /**
   * Get the List<IntegerValue>
   *
   * @return values List<IntegerValue> with length == (1 | 2 | 3 | 4 | ...)
   */
  public List<IntegerValue> getValues() {
    return values;
  }

  @Override
  protected AttributeValue parseCssValue(String valueStr, boolean important) {
    String value = valueStr.toLowerCase().trim();
    MultiIntegerValue resolver = this;
    // Only a space, not a tab, triggers splitting. For "1 2 x 3" the values are 1, 2 and 3,
    // because a later token that fails to parse is dropped; only a failing first token returns
    // null.
    if (value.indexOf(" ") > 0) {
      String values[] = value.split("[\\s\\t]+");
      resolver = (MultiIntegerValue)resolver.parseCssValue(values[0], important);
      if (resolver==null) {
        return null;
      }
      for(int i=1; i<values.length; i++) {
        resolver.parseCssValue(values[i], important);
      }
      return resolver;
    }
    if (isBlank) {
      resolver = new MultiIntegerValue();
    }

    IntegerValue intValue = (IntegerValue) IntegerValue.PARSER.parseCssValue(valueStr, important);
    if (intValue != null) {
      resolver.values.add(intValue);
      resolver.isBlank = false;
      resolver.setString(value);
      return resolver;
    }

    return null;
  }

  @Override
  AttributeValue parseHtmlValue(final InetHtmlDocument doc, final String value) {
    String valueStr = value.toLowerCase().trim();
    MultiIntegerValue resolver = this;

    if (valueStr.indexOf(" ") > 0) {
      String values[] = valueStr.split("[\\s\\t]+");
      resolver = (MultiIntegerValue)resolver.parseCssValue(values[0], false);
      if (resolver==null) {
        if (Logger.doesLog(2)) Logger.warning("Cannot parse '"+value+"' as a sequence of integer numbers");
        return null;
      }
      for(int i=1; i<values.length; i++) {
        resolver.parseCssValue(values[i], false);
      }
      return resolver;
    }


    if (isBlank) {
      resolver = new MultiIntegerValue();
    }

    IntegerValue intValue = (IntegerValue) IntegerValue.PARSER.parseCssValue(valueStr, false);
    if (intValue != null) {
      resolver.values.add(intValue);
      resolver.isBlank = false;
      resolver.setString(value);
      return resolver;
    }

    return null;
  }

}
