package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * <p>
 * This is a simple AttributeValue for attributes that can be set with multiple meanings. For example a font value can also define values like font-family,
 * font-weight, ... If the attribute is already defined, the existing value resolves the new css value; otherwise the parsed value is added to the given
 * attribute set.
 * </p>
 * <p>
 * For example:
 * 
 * <pre>
 * font: italic 80%/1.6 &quot;Times New Roman&quot;, Times, serif;
 * </pre>
 * 
 * </p>
 */
abstract class MultiAttributeValue extends HtmlAttribute
{
  /**
   * @see com.inet.html.parser.converter.AttributeValue#parseCssValue(javax.swing.text.MutableAttributeSet, com.inet.html.css.CSS.Attribute, java.lang.String,
   *      boolean)
   */
  @Override
  protected boolean parseCssValue( MutableAttributeSet attrs, CSS.Attribute attr, String strValues, boolean important )
  {
    MultiAttributeValue resolvingInstance = this;
    // If the attribute is already set, its value must be a MultiAttributeValue, and that value
    // resolves the new string. The entry in the set is not replaced.
    if( attrs.isDefined( attr ) )
    {
      resolvingInstance = (MultiAttributeValue)attrs.getAttribute( attr );
    }
    AttributeValue value = resolvingInstance.parseCssValue( strValues, important );
    // Only a value parsed by this parser is added, and its importance is set here as well as being
    // passed to the parser.
    if( value != null && resolvingInstance == this )
    {
      value.setImportant( important );
      attrs.addAttribute( attr, value );
    }
    // Success means the string parsed, whichever instance resolved it.
    return value != null;
  }

  /**
   * Create a new {@link AttributeValue} by a css value. If the value can not be parsed the method can also return null. This can solve problems with different
   * AttributeValues because the parser is looking for the first that match the css value.
   * 
   * @param valueStr
   *          the css value to parse
   * @param important
   *          true it the value has a !important
   * @return null or the parsed value of this class
   */
  @Override
  protected abstract AttributeValue parseCssValue( String valueStr, boolean important );
}
