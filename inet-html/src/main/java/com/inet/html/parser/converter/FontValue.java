package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * This is a shortcut property for setting font values at the same time.<br>
 * <code>font = [ [ font-style || font-variant || font-weight ]? font-size [ / line-height ]? font-family ] | caption | icon | menu | message-box | small-caption | status-bar | inherit</code>
 */
public class FontValue extends AttributeValue {

    /**
     * Shared instances used only to reach each type's parse methods.
     */
    static final FontStyle FONT_STYLE = new FontStyle();

    static final FontWeight FONT_WEIGHT = new FontWeight();

    static final FontVariant FONT_VARIANT = new FontVariant();

    static final FontSize FONT_SIZE = new FontSize();

    /**
     * expected: 
     * line-height = normal | <number> | <length> | <percentage> | inherit 
     */
    static final LineHeight LINE_HEIGHT = new LineHeight();

    static final FontFamily FONT_FAMILY = new FontFamily();

    @Override
    protected boolean parseCssValue(MutableAttributeSet mutableAtrributeSet, CSS.Attribute cssAttribute, String value, boolean important) {
        boolean checkStyle = true;
        boolean checkVarian = true;
        boolean checkWeight = true;
        int first = 0;
        // The result is true only if the attribute count grew. A parse that only replaces an
        // existing key does not change the count.
        int len = mutableAtrributeSet.getAttributeCount();
        // Tokens are split on single spaces, and only words followed by a space are examined. The
        // last word is never a token of its own, so a value without a space adds nothing.
        int second = value.indexOf(' ', first);
        while (second >= 0) {
            String partial = value.substring(first, second).trim();
            // "normal" tokens are skipped without using up the style, variant or weight slot.
            if (!partial.equalsIgnoreCase("normal")) {
                int idx = partial.indexOf('/');
                // A "size/line-height" token ends parsing, and everything after it is the family.
                // The result is true whether or not those parses succeeded.
                if (idx >= 0) {
                    FONT_SIZE.parseCssValue(mutableAtrributeSet, CSS.Attribute.FONT_SIZE, partial.substring(0, idx), important);
                    LINE_HEIGHT.parseCssValue(mutableAtrributeSet, CSS.Attribute.LINE_HEIGHT, partial.substring(idx + 1), important);
                    FONT_FAMILY.parseCssValue(mutableAtrributeSet, CSS.Attribute.FONT_FAMILY, value.substring(second + 1).trim(), important);
                    return true;
                }
                // Style, variant and weight are each taken at most once, in any order. Example:
                // in "bold italic 12px Arial", bold fails style and variant and takes weight,
                // italic takes style, 12px is the size, and Arial is the family.
                if (checkStyle) {
                    if (FONT_STYLE.parseCssValue(mutableAtrributeSet, CSS.Attribute.FONT_STYLE, partial, important)) {
                        checkStyle = false;
                        first = second + 1;
                        second = value.indexOf(' ', first);
                        continue;
                    }
                }
                if (checkVarian) {
                    if (FONT_VARIANT.parseCssValue(mutableAtrributeSet, CSS.Attribute.FONT_VARIANT, partial, important)) {
                        checkVarian = false;
                        first = second + 1;
                        second = value.indexOf(' ', first);
                        continue;
                    }
                }
                if (checkWeight) {
                    if (FONT_WEIGHT.parseCssValue(mutableAtrributeSet, CSS.Attribute.FONT_WEIGHT, partial, important)) {
                        checkWeight = false;
                        first = second + 1;
                        second = value.indexOf(' ', first);
                        continue;
                    }
                }
                // The first token that parses as a size ends the loop, and the rest of the string
                // becomes the family. Tokens that match nothing are skipped.
                AttributeValue attributeValue = FONT_SIZE.parseCssValue(partial, important);
                if (attributeValue != null) {
                    mutableAtrributeSet.addAttribute(CSS.Attribute.FONT_SIZE, attributeValue);
                    FONT_FAMILY.parseCssValue(mutableAtrributeSet, CSS.Attribute.FONT_FAMILY, value.substring(second + 1).trim(), important);
                    break;
                }
            }
            first = second + 1;
            second = value.indexOf(' ', first);
        }
        return mutableAtrributeSet.getAttributeCount() != len;
    }

}
