package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

/**
 * This is a helper class representing floating elements. Floating elements allow text to wrap around them. Floating elements generate block containers, even if float is specified on elements that normally generate inline boxes.
float = left | right | center | none | inherit
 *
 */
public class FloatValue extends HtmlAttribute {

    /**
     * This value (the initial value) means the element is not floated.
     */
    public static final byte NONE = 0;

    /**
     * This value means the element is centered.
     */
    public static final byte CENTER = 1;

    /**
     * This value means what most people would expect. It makes the element "float" above other elements on the page, and move as far to the right as it can.
     */
    public static final byte RIGHT = 2;

    /**
     * This value means what most people would expect. It makes the element "float" above other elements on the page, and move as far to the left as it can.
     */
    public static final byte LEFT = 3;

    /**
     * The current value.
     */
    private byte value;

    /**
     * Parser instance.
     */
    public static final FloatValue PARSER = new FloatValue();

    /**
     * Default value instance.
     */
    public FloatValue() {

    }

    /**
     * New instance.
     * @param floating value
     */
    public FloatValue(byte floating) {
        this.value = floating;
        // An unknown byte keeps its raw value, but its text falls back to "none".
        switch (this.value) {
            case CENTER:
                setString("center");
                break;
            case RIGHT:
                setString("right");
                break;
            case LEFT:
                setString("left");
                break;
            case NONE:
            default:
                setString("none");
                break;
        }
    }

    /**
     * value
     * @return value
     */
    public byte getFloat() {
        return value;
    }

    @Override
    AttributeValue parseHtmlValue(InetHtmlDocument doc, String valueStr) {
        // HTML attribute values use the same keywords as CSS and are never important.
        return parseCssValue(valueStr, false);
    }

    @Override
    protected AttributeValue parseCssValue(String valueStr, boolean important) {
        // Matching is case-insensitive, and the lowercased text is stored. "inherit" returns the
        // shared INHERIT value, without the important flag.
        valueStr = valueStr.toLowerCase();
        if ("inherit".equals(valueStr)) {
            return AttributeValue.INHERIT;
        }
        byte newValue;
        if ("left".equals(valueStr)) {
            newValue = LEFT;
        } else if ("right".equals(valueStr)) {
            newValue = RIGHT;
        } else if ("none".equals(valueStr)) {
            newValue = NONE;
        } else if ("center".equals(valueStr)) {
            newValue = CENTER;
        } else {
            // Any other keyword yields null so the caller can reject it.
            return null;
        }

        FloatValue floatValue = new FloatValue();
        floatValue.value = newValue;
        floatValue.setString(valueStr);
        floatValue.setImportant(important);
        return floatValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof FloatValue)) {
            return false;
        }
        FloatValue other = (FloatValue)obj;
        // Unlike DisplayValue, importance is part of equality here: "left" and "left !important"
        // differ.
        if (isImportant() != other.isImportant()) {
            return false;
        }
        return value == other.value;
    }

}
