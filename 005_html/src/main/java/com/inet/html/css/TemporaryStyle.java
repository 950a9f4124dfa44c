/*
 * Pairs each supported CSS attribute with a flag for whether its value may be inherited and with
 * an attribute finder for it. The nested enum holds one constant per supported attribute, and each
 * constant's constructor fetches its finder from GenericFinder once, when the enum is initialised.
 * A static index then maps each CSS.Attribute back to its constant. The two getAttribute lookups
 * use that index, by CSS.Attribute or by name through CSS.getAttribute.
 */
package com.inet.html.css;

import com.inet.html.finder.AttributeFinder;
import com.inet.html.finder.GenericFinder;
import com.inet.html.parser.converter.AttributeValue;

import java.util.Hashtable;

/**
 * Maps CSS attributes to their inheritance rule and attribute finder.
 */
public class TemporaryStyle {

    /**
     * Reverse index from CSS.Attribute to enum constant, filled once by the static block below and
     * only read afterwards. Hashtable synchronises every access and rejects null keys.
     */
    private static final Hashtable<CSS.Attribute, Attribute> ATTRIBUTE_MAP = new Hashtable<>();

    static {
        // Each constant is stored under its own origAttrib, which is distinct for every constant
        // declared here, so no entry is overwritten; the map holds exactly one entry per constant.
        for( Attribute attr : Attribute.values() ) {
            ATTRIBUTE_MAP.put( attr.getOrigAttrib(), attr );
        }
    }

    /**
     * Get the attribute object for the specified css attribute
     * @param name the attribute name
     * @return the attribute or null if the attribute is not supported
     */
    public final static Attribute getAttribute( String name ) {
        // Two-step lookup: the name is resolved to a CSS.Attribute first, then to the enum
        // constant, so a name is found only if both steps know it. Because Hashtable rejects null
        // keys, a null from CSS.getAttribute makes this throw NullPointerException instead of
        // returning null.
        return ATTRIBUTE_MAP.get( CSS.getAttribute( name ) );
    }

    /**
     * Get an attribute object for the specific attribute
     * @param origAttribute the attribute to get
     * @return the attribute or null if not supported
     */
    public final static Attribute getAttribute( CSS.Attribute origAttribute ) {
        // A CSS.Attribute with no constant in the enum yields null. A null origAttribute makes
        // Hashtable.get throw NullPointerException.
        return ATTRIBUTE_MAP.get( origAttribute );
    }

    /**
     * The boolean in each declaration is the inherit flag. It is true for the font family, style,
     * variant and weight but false for FONT_SIZE, and true for COLOR and every LIST_STYLE entry
     * but false for all box, border, margin and padding entries.
     */
    public enum Attribute {
        BACKGROUND_ATTACHMENT(CSS.Attribute.BACKGROUND_ATTACHMENT, false ),
        BACKGROUND_COLOR(CSS.Attribute.BACKGROUND_COLOR, false ),
        BACKGROUND_IMAGE(CSS.Attribute.BACKGROUND_IMAGE, false ),
        BACKGROUND_POSITION(CSS.Attribute.BACKGROUND_POSITION, false ),
        BACKGROUND_REPEAT(CSS.Attribute.BACKGROUND_REPEAT, false ),
        BACKGROUND_SIZE(CSS.Attribute.BACKGROUND_SIZE, false ),

        BORDER_BOTTOM_COLOR(CSS.Attribute.BORDER_BOTTOM_COLOR, false ),
        BORDER_BOTTOM_STYLE(CSS.Attribute.BORDER_BOTTOM_STYLE, false ),
        BORDER_BOTTOM_WIDTH(CSS.Attribute.BORDER_BOTTOM_WIDTH, false ),

        BORDER_COLLAPSE(CSS.Attribute.BORDER_COLLAPSE, false ),

        BORDER_LEFT_COLOR(CSS.Attribute.BORDER_LEFT_COLOR, false ),
        BORDER_LEFT_STYLE(CSS.Attribute.BORDER_LEFT_STYLE, false ),
        BORDER_LEFT_WIDTH(CSS.Attribute.BORDER_LEFT_WIDTH, false ),
        BORDER_RIGHT_COLOR(CSS.Attribute.BORDER_RIGHT_COLOR, false ),
        BORDER_RIGHT_STYLE(CSS.Attribute.BORDER_RIGHT_STYLE, false ),
        BORDER_RIGHT_WIDTH(CSS.Attribute.BORDER_RIGHT_WIDTH, false ),
        BORDER_SPACING(CSS.Attribute.BORDER_SPACING, false ),
        BORDER_STYLE(CSS.Attribute.BORDER_STYLE, false ),
        BORDER_TOP_COLOR(CSS.Attribute.BORDER_TOP_COLOR, false ),
        BORDER_TOP_STYLE(CSS.Attribute.BORDER_TOP_STYLE, false ),
        BORDER_TOP_WIDTH(CSS.Attribute.BORDER_TOP_WIDTH, false ),

        BOTTOM(CSS.Attribute.BOTTOM, false ),

        CLEAR(CSS.Attribute.CLEAR, false ),
        CONTENT(CSS.Attribute.CONTENT, false ),

        COLOR(CSS.Attribute.COLOR, true ),

        DISPLAY(CSS.Attribute.DISPLAY, false ),
        DIRECTION(CSS.Attribute.DIRECTION, true ),

        FLOAT(CSS.Attribute.FLOAT, false ),

        FONT_FAMILY(CSS.Attribute.FONT_FAMILY, true ),
        FONT_SIZE(CSS.Attribute.FONT_SIZE, false ),
        FONT_STYLE(CSS.Attribute.FONT_STYLE, true ),
        FONT_VARIANT(CSS.Attribute.FONT_VARIANT, true ),
        FONT_WEIGHT(CSS.Attribute.FONT_WEIGHT, true ),

        HEIGHT(CSS.Attribute.HEIGHT, false ),

        LEFT(CSS.Attribute.LEFT, false ),
        LETTER_SPACING(CSS.Attribute.LETTER_SPACING, false ),
        LINE_HEIGHT(CSS.Attribute.LINE_HEIGHT, true ),
        LIST_STYLE(CSS.Attribute.LIST_STYLE, true ),
        LIST_STYLE_IMAGE(CSS.Attribute.LIST_STYLE_IMAGE, true ),
        LIST_STYLE_POSITION(CSS.Attribute.LIST_STYLE_POSITION, true ),
        LIST_STYLE_TYPE(CSS.Attribute.LIST_STYLE_TYPE, true ),

        MARGIN_BOTTOM(CSS.Attribute.MARGIN_BOTTOM, false ),
        MARGIN_LEFT(CSS.Attribute.MARGIN_LEFT, false ),
        MARGIN_RIGHT(CSS.Attribute.MARGIN_RIGHT, false ),
        MARGIN_TOP(CSS.Attribute.MARGIN_TOP, false ),

        MIN_HEIGHT(CSS.Attribute.MIN_HEIGHT, false ),
        MIN_WIDTH(CSS.Attribute.MIN_WIDTH, false ),

        MAX_HEIGHT(CSS.Attribute.MAX_HEIGHT, false ),
        MAX_WIDTH(CSS.Attribute.MAX_WIDTH, false ),

        OUTLINE(CSS.Attribute.OUTLINE, true ),

        OVERFLOW(CSS.Attribute.OVERFLOW, false ),
        OVERFLOW_WRAP(CSS.Attribute.OVERFLOW_WRAP, false ),

        PADDING_BOTTOM(CSS.Attribute.PADDING_BOTTOM, false ),
        PADDING_LEFT(CSS.Attribute.PADDING_LEFT, false ),
        PADDING_RIGHT(CSS.Attribute.PADDING_RIGHT, false ),
        PADDING_TOP(CSS.Attribute.PADDING_TOP, false ),

        POSITION(CSS.Attribute.POSITION, false ),
        RIGHT(CSS.Attribute.RIGHT, false ),

        TEXT_ALIGN(CSS.Attribute.TEXT_ALIGN, true ),
        TEXT_DECORATION(CSS.Attribute.TEXT_DECORATION, false ),
        TEXT_INDENT(CSS.Attribute.TEXT_INDENT, true ),
        TEXT_TRANSFORM(CSS.Attribute.TEXT_TRANSFORM, true ),
        TOP(CSS.Attribute.TOP, false ),

        TRANSFORM(CSS.Attribute.TRANSFORM, false ),
        TRANSFORM_ORIGIN(CSS.Attribute.TRANSFORM_ORIGIN, false ),

        VERTICAL_ALIGN(CSS.Attribute.VERTICAL_ALIGN, false ),
        VISIBILITY(CSS.Attribute.VISIBILITY, false ),

        WORD_SPACING(CSS.Attribute.WORD_SPACING, true ),

        WHITE_SPACE(CSS.Attribute.WHITE_SPACE, true ),

        WIDTH(CSS.Attribute.WIDTH, false ),

        UNICODEBIDI(CSS.Attribute.UNICODEBIDI, false ),

        ZINDEX(CSS.Attribute.ZINDEX, false );

        private final CSS.Attribute         origAttrib;
        private final AttributeFinder<? extends AttributeValue> finder;
        private boolean                     allowInherit;

        /**
         * Runs once per constant during enum initialisation, so finder lookup cost is paid up
         * front, not on each getFinder call.
         */
        private Attribute( CSS.Attribute origAttrib, boolean allowInherit ) {
            this.origAttrib = origAttrib;
            this.allowInherit = allowInherit;

            AttributeFinder<? extends AttributeValue> finder = AttributeFinder.BACKGROUND;
            // Only the result from GenericFinder is kept in the field, so the finder depends
            // solely on origAttrib.
            finder = GenericFinder.getFinder( origAttrib );
            this.finder = finder;
        }

        /**
         * Returns the flag fixed at declaration, e.g. true for TEXT_ALIGN and false for
         * TEXT_DECORATION.
         */
        public boolean isInheritAllowed() {
            return this.allowInherit;
        }

        public CSS.Attribute getOrigAttrib() {
            return origAttrib;
        }

        /**
         * Returns the finder resolved in the constructor. The wildcard type means callers only
         * know it yields some AttributeValue subtype.
         */
        public AttributeFinder<? extends AttributeValue> getFinder() {
            return finder;
        }

        @Override
        public String toString() {
            // The "TEMP: " prefix tells these constants apart from the plain CSS.Attribute in text
            // output. For example, COLOR prints as "TEMP: " followed by CSS.Attribute.COLOR's own
            // text.
            return "TEMP: " + this.origAttrib.toString();
        }
    }
}
