/*
 * Parses the CSS background shorthand. Each piece of the value is offered to the repeat, image,
 * color and position parsers, and each parser that accepts a piece writes its own longhand
 * attribute into the set.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * The value containing all information about a background-attribute.
 */
public class Background extends AttributeValue {

    static final Background PARSER = new Background();

    @Override
    protected boolean parseCssValue( MutableAttributeSet attrs, CSS.Attribute attr, String strValues, boolean important ) {
        String[] values = split( strValues );
        boolean valid = false;
        // The result is true if any parser accepted any piece. A piece that several parsers accept
        // is stored under each of their attributes.
        for( String value : values ) {
            valid |= BackgroundRepeat.PARSER.parseCssValue( attrs, CSS.Attribute.BACKGROUND_REPEAT, value, important );
            valid |= UriValue.PARSER.parseCssValue( attrs, CSS.Attribute.BACKGROUND_IMAGE, value, important );
            // A piece starting with a digit, such as 10px, never reaches the color parser. An
            // empty piece counts as a space, so it still does.
            char first = value.length() > 0 ? value.charAt( 0 ) : ' ';
            if( first < '0' || first > '9' ) {
                valid |= ColorValue.PARSER.parseCssValue( attrs, CSS.Attribute.BACKGROUND_COLOR, value, important );
            }
            valid |= BackgroundPosition.PARSER.parseCssValue( attrs, CSS.Attribute.BACKGROUND_POSITION, value, important );
        }
        return valid;
    }

}
