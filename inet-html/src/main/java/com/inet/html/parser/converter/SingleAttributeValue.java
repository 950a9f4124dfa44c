package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * A SingleAttributeValue is an AttributeValue which can contain only one value.
 *
 */
abstract class SingleAttributeValue extends AttributeValue {

  /**
   * Subclasses return null for input they cannot parse; the caller then stores nothing.
   */
  protected abstract AttributeValue parseCssValue(String valueStr, boolean important);

  @Override
  protected boolean parseCssValue(MutableAttributeSet attrs, CSS.Attribute attr, String valueStr, boolean important) {

    AttributeValue value = parseCssValue(valueStr, important);
    if (value != null) {

      // The result may be a shared map instance, which keeps its flag; a differing flag gets a copy.
      value = value.withImportant(important);
      attrs.addAttribute(attr, value);
      return true;
    } else {
      return false;
    }
  }
}
