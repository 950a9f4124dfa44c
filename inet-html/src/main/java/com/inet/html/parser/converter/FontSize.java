/*
 * Holds a CSS or HTML font size in one of three forms: an absolute keyword size, a step up or down
 * on the 1 to 7 size table, or a length unit. The parsers and constructors fill type, size and
 * lengthUnit. getValue later resolves the effective size against the parent's size, which the
 * BoxView overload reads from the parent view or sets to 16. The private helpers convert between
 * table steps 1 to 7 and point sizes 8, 10, 12, 14, 18, 24 and 36.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;
import com.inet.html.utils.Logger;
import com.inet.html.views.BoxView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.text.View;

/**
 * Font size value.
 *
 */
public class FontSize extends HtmlAttribute {

    /**
     * size is the final point size; used for keywords such as medium.
     */
    private static final int ABSOLUTE = 0;

    /**
     * size holds a table step offset, +1 for larger and -1 for smaller.
     */
    private static final int RELATIVE_NUMBER = 1;

    /**
     * lengthUnit holds the value, and size mirrors its number.
     */
    private static final int UNIT = 2;

    private int type;

    private float size;

    private LengthUnit lengthUnit;

    /**
     * Formats floats with a dot and no grouping, up to three decimals and no trailing zeros:
     * 10.25f gives "10.25" and 12f gives "12", so the built unit string is the same under any
     * default locale.
     */
    private static final NumberFormat FORMAT = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US));
    static {
        FORMAT.setGroupingUsed(false);
        FORMAT.setMaximumFractionDigits(3);
        FORMAT.setMinimumFractionDigits(0);
    }

    /**
     * New instance.
     *
     * @param i size
     */
    public FontSize(int i) {
        type = UNIT;
        lengthUnit = new LengthUnit(i + "pt");
        size = lengthUnit.getValue();
        setString(i + "pt");
    }

    /**
     * New instance.
     *
     * @param i size
     * @param isPT true if pt else px is used
     */
    public FontSize(int i, boolean isPT) {
        type = UNIT;
        if (isPT) {
            lengthUnit = new LengthUnit(i + "pt");
            size = lengthUnit.getValue();
            setString(i + "pt");
        } else {
            lengthUnit = new LengthUnit(i + "px");
            size = lengthUnit.getValue();
            setString(i + "px");
        }
    }

    /**
     * New instance.
     *
     * @param i size
     */
    public FontSize(float i) {
        type = UNIT;
        lengthUnit = new LengthUnit(FORMAT.format(i) + "pt");
        size = lengthUnit.getValue();
        setString(FORMAT.format(i) + "pt");
    }

    /**
     * New instance.
     *
     * @param i size
     * @param isPT true if pt else px is used
     */
    public FontSize(float i, boolean isPT) {
        type = UNIT;
        String f = FORMAT.format(i);
        if (isPT) {
            lengthUnit = new LengthUnit(f + "pt");
            size = lengthUnit.getValue();
            setString(f + "pt");
        } else {
            lengthUnit = new LengthUnit(f + "px");
            size = lengthUnit.getValue();
            setString(f + "px");
        }
    }

    /**
     * Default instance.
     */
    public FontSize() {

    }

    /**
     * Get the effective font size.
     *
     * @param view
     * @return the font size
     */
    public float getValue(BoxView view) {
        View parent = view.getParent();
        // 16 is used when the view has no BoxView parent.
        float parentSize = 16;
        if (parent != null && parent instanceof BoxView) {
            parentSize = ((BoxView)parent).getFontSize();
        }
        return getValue(parentSize);
    }

    /**
     * Get the effective font size.
     *
     * @param psize the font size of the parent
     * @return the font size
     */
    public float getValue(float psize) {
        switch (type) {
            case RELATIVE_NUMBER: {
                // Example: parent 14 maps to step 4; larger adds 1, giving step 5, so 18 is
                // returned; smaller gives step 3, so 12.
                int parentTableSize = convertPointSizeToTableSize(psize);
                return convertTableSizeToPointSize(parentTableSize + (int)size);
            }
            case UNIT: {
                // an absolute length is used as is, any other unit type is relative to the parent size
                if (lengthUnit.getType() == LengthUnit.ABSOLUTE) {
                    return lengthUnit.getValue();
                }
                return psize * lengthUnit.getValue();
            }
            default:
                break;
        }
        // ABSOLUTE keyword sizes end here with their stored point size.
        return size;
    }

    @Override
    protected AttributeValue parseCssValue(String value, boolean important) {
        FontSize fontSize = new FontSize();
        // Lower-cased before comparison, so the stored string is lower case too.
        value = value.toLowerCase();
        if ("inherit".equals(value)) {
            return AttributeValue.INHERIT;
        }
        if (value.equals("xx-small")) {
            // Keywords map to table steps 1 to 7; for example, medium is step 4, which is 14.
            fontSize.size = convertTableSizeToPointSize(1);
            fontSize.type = ABSOLUTE;
        } else if (value.equals("x-small")) {
            fontSize.size = convertTableSizeToPointSize(2);
            fontSize.type = ABSOLUTE;
        } else if (value.equals("small")) {
            fontSize.size = convertTableSizeToPointSize(3);
            fontSize.type = ABSOLUTE;
        } else if (value.equals("medium")) {
            fontSize.size = convertTableSizeToPointSize(4);
            fontSize.type = ABSOLUTE;
        } else if (value.equals("large")) {
            fontSize.size = convertTableSizeToPointSize(5);
            fontSize.type = ABSOLUTE;
        } else if (value.equals("x-large")) {
            fontSize.size = convertTableSizeToPointSize(6);
            fontSize.type = ABSOLUTE;
        } else if (value.equals("xx-large")) {
            fontSize.size = convertTableSizeToPointSize(7);
            fontSize.type = ABSOLUTE;
        } else if (value.equals("larger")) {
            fontSize.size = 1.0f;
            fontSize.type = RELATIVE_NUMBER;
        } else if (value.equals("smaller")) {
            fontSize.size = -1.0f;
            fontSize.type = RELATIVE_NUMBER;
        } else {
            // Anything else must be a length; null tells callers, such as the font shorthand
            // parser, that this token is not a size.
            AttributeValue parsedValue = LengthUnit.PARSER.parseCssValue(value, important);
            if (parsedValue == null) {
                return null;
            }
            fontSize.lengthUnit = (LengthUnit)parsedValue;
            fontSize.type = UNIT;
            fontSize.size = fontSize.lengthUnit.getValue();
        }
        fontSize.setString(value);
        return fontSize;
    }

    @Override
    public AttributeValue parseHtmlValue(InetHtmlDocument doc, String value) {
        try {
            FontSize fontSize = new FontSize();
            // An empty value throws here; like a bad number, it is caught below and logged, and
            // null is returned.
            char firstChar = value.charAt(0);
            fontSize.setString(value);
            if (firstChar == '+' || firstChar == '-') {
                int diff = Integer.parseInt(firstChar == '+' ? value.substring(1) : value);
                // diff is signed: "+2" gives 5, which is 18pt, and "-1" gives 2, which is 10pt;
                // the clamp maps "+9" to 7, which is 36pt.
                int newFontSize = 3 + diff;
                newFontSize = Math.max(1, Math.min(7, newFontSize));
                fontSize.lengthUnit = new LengthUnit(convertTableSizeToPointSize(newFontSize) + "pt");
                fontSize.type = UNIT;
            } else {
                LengthUnit parsedValue = (LengthUnit)LengthUnit.PARSER.parseCssValue(value, false);
                fontSize.type = UNIT;
                int size;
                if (parsedValue != null) {
                    // The value's integer part is read as a table step, not a point size, and the
                    // table helper clamps it, so 0 gives 8 and 9 gives 36.
                    size = (int)parsedValue.getValue();
                } else {
                    size = Integer.parseInt(value);
                }
                fontSize.lengthUnit = new LengthUnit(convertTableSizeToPointSize(size) + "pt");
            }
            return fontSize;
        } catch (Throwable th) {
            Logger.error(th);
        }
        return null;
    }

    private static final int convertTableSizeToPointSize(int i) {
        // Steps below 1 count as 1, and steps of 7 and up fall through to 36.
        if (i < 1) {
            i = 1;
        }
        switch (i) {
            case 1:
                return 8;
            case 2:
                return 10;
            case 3:
                return 12;
            case 4:
                return 14;
            case 5:
                return 18;
            case 6:
                return 24;
            default:
                break;
        }

        return 36;
    }

    private static final int convertPointSizeToTableSize(float f) {
        // Thresholds sit between the table sizes, so each table size maps back to its own step: 8
        // gives 1, 14 gives 4 and 36 gives 7, while 15 gives 4 and 16 gives 5.
        if (f < 9) {
            return 1;
        }
        if (f < 11) {
            return 2;
        }
        if (f < 13) {
            return 3;
        }
        if (f < 16) {
            return 4;
        }
        if (f < 21) {
            return 5;
        }
        if (f < 30) {
            return 6;
        }
        return 7;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FontSize) {
            FontSize other = (FontSize)obj;
            // If the other value has no lengthUnit, as with keyword and larger or smaller sizes,
            // it never compares equal; importance is not compared.
            if (other.lengthUnit == null || !other.lengthUnit.equals(lengthUnit)) {
                return false;
            }
            if (other.size != size) {
                return false;
            }
            if (other.type != type) {
                return false;
            }
            return true;
        }
        return false;
    }
}
