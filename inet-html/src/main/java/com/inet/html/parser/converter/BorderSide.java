/*
 * Parses a single-side border shorthand such as border-top into that side's style, color and width
 * attributes. The three helper methods map the side attribute to its longhands. Each piece of the
 * value is then offered to the style, color and width parsers.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * Defines the border for a single side.
 */
class BorderSide extends AttributeValue {

    static final BorderSide PARSER = new BorderSide();

    @Override
    protected boolean parseCssValue( MutableAttributeSet attrs, CSS.Attribute attr, String strValues, boolean important ) {
        // Clearing the three longhands first means a part omitted from this value does not keep an
        // earlier setting. After "1px solid red", a later "dashed" drops the earlier color and
        // width. An attribute that is not one of the four sides throws here, before anything is
        // parsed.
        attrs.removeAttribute( getStyleAttr( attr ) );
        attrs.removeAttribute( getColorAttr( attr ) );
        attrs.removeAttribute( getWidthAttr( attr ) );
        String[] values = split( strValues );
        boolean valid = false;
        // A piece may be accepted by more than one parser and is then stored by each. The result
        // is true if any piece was accepted by any parser.
        for( String value : values ) {
            valid |= BorderStyleValue.PARSER.parseCssValue( attrs, getStyleAttr( attr ), value, important );
            valid |= ColorValue.PARSER.parseCssValue( attrs, getColorAttr( attr ), value, important );
            valid |= BorderWidthValue.PARSER.parseCssValue( attrs, getWidthAttr( attr ), value, important );
        }
        return valid;
    }

    /**
     * Maps BORDER_TOP, BORDER_RIGHT, BORDER_BOTTOM or BORDER_LEFT to its style attribute and
     * throws IllegalArgumentException for any other attribute. The color and width helpers below
     * follow the same rule.
     */
    private CSS.Attribute getStyleAttr( CSS.Attribute attr ) {
        if( attr == CSS.Attribute.BORDER_TOP ) {
            return CSS.Attribute.BORDER_TOP_STYLE;
        } else if( attr == CSS.Attribute.BORDER_RIGHT ) {
            return CSS.Attribute.BORDER_RIGHT_STYLE;
        } else if( attr == CSS.Attribute.BORDER_BOTTOM ) {
            return CSS.Attribute.BORDER_BOTTOM_STYLE;
        } else if( attr == CSS.Attribute.BORDER_LEFT ) {
            return CSS.Attribute.BORDER_LEFT_STYLE;
        } else {
            throw new IllegalArgumentException( String.valueOf( attr ) );
        }
    }

    private CSS.Attribute getColorAttr( CSS.Attribute attr ) {
        if( attr == CSS.Attribute.BORDER_TOP ) {
            return CSS.Attribute.BORDER_TOP_COLOR;
        } else if( attr == CSS.Attribute.BORDER_RIGHT ) {
            return CSS.Attribute.BORDER_RIGHT_COLOR;
        } else if( attr == CSS.Attribute.BORDER_BOTTOM ) {
            return CSS.Attribute.BORDER_BOTTOM_COLOR;
        } else if( attr == CSS.Attribute.BORDER_LEFT ) {
            return CSS.Attribute.BORDER_LEFT_COLOR;
        } else {
            throw new IllegalArgumentException( String.valueOf( attr ) );
        }
    }

    private CSS.Attribute getWidthAttr( CSS.Attribute attr ) {
        if( attr == CSS.Attribute.BORDER_TOP ) {
            return CSS.Attribute.BORDER_TOP_WIDTH;
        } else if( attr == CSS.Attribute.BORDER_RIGHT ) {
            return CSS.Attribute.BORDER_RIGHT_WIDTH;
        } else if( attr == CSS.Attribute.BORDER_BOTTOM ) {
            return CSS.Attribute.BORDER_BOTTOM_WIDTH;
        } else if( attr == CSS.Attribute.BORDER_LEFT ) {
            return CSS.Attribute.BORDER_LEFT_WIDTH;
        } else {
            throw new IllegalArgumentException( String.valueOf( attr ) );
        }
    }
}
