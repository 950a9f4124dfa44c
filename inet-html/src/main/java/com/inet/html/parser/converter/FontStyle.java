/*
 * Parses the CSS font-style value into one italic flag, ignoring case: italic and oblique both set
 * it, normal clears it, inherit yields the shared INHERIT marker and any other text returns null.
 */
package com.inet.html.parser.converter;

/**
 * Font style value.
 *
 */
public class FontStyle extends SingleAttributeValue {

    private boolean italic;

    /**
     * Instance of the font.
     */
    public FontStyle() {

    }

    /**
     * Instance of the font.
     *
     * @param isItalic
     */
    public FontStyle(boolean isItalic) {
        this.italic = isItalic;
        if (isItalic) {
            setString("italic");
        } else {
            setString("normal");
        }
    }

    /**
     * Check if the style has italic.
     *
     * @return true if italic
     */
    public boolean isItalic() {
        return italic;
    }

    @Override
    protected AttributeValue parseCssValue(String cssValueString, boolean important) {
        if ("inherit".equalsIgnoreCase(cssValueString)) {
            return AttributeValue.INHERIT;
        }
        FontStyle fontStyle = new FontStyle();
        // oblique is folded into italic, so it is treated and compared the same way.
        if (cssValueString.equalsIgnoreCase("italic") || cssValueString.equalsIgnoreCase("oblique")) {
            fontStyle.italic = true;
        } else if (cssValueString.equalsIgnoreCase("normal")) {
            fontStyle.italic = false;
        } else {
            return null;
        }
        // The string keeps the original spelling, while equals compares only the flag and
        // importance, so "italic" and "OBLIQUE" values are equal.
        fontStyle.setString(cssValueString);
        fontStyle.setImportant(important);
        return fontStyle;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FontStyle) {
            FontStyle other = (FontStyle)obj;
            if (other.isItalic() != isItalic()) {
                return false;
            }
            if (other.isImportant() != isImportant()) {
                return false;
            }
            return true;
        }
        return false;
    }
}
