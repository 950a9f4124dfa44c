/*
 * Expands the border shorthand by parsing the same full value once for each of the four sides
 * through BorderSide.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * The border value parser.
 *
 */
class Border extends AttributeValue {

    @Override
    protected boolean parseCssValue( MutableAttributeSet attrs, CSS.Attribute attr, String strValue, boolean important ) {
        // The result is true if at least one side accepted the value. All four calls run
        // regardless.
        boolean valid = false;
        valid |= BorderSide.PARSER.parseCssValue( attrs, CSS.Attribute.BORDER_TOP, strValue, important );
        valid |= BorderSide.PARSER.parseCssValue( attrs, CSS.Attribute.BORDER_RIGHT, strValue, important );
        valid |= BorderSide.PARSER.parseCssValue( attrs, CSS.Attribute.BORDER_BOTTOM, strValue, important );
        valid |= BorderSide.PARSER.parseCssValue( attrs, CSS.Attribute.BORDER_LEFT, strValue, important );
        return valid;
    }
}
