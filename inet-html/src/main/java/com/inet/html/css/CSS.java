package com.inet.html.css;

import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.FontFamily;
import com.inet.html.parser.converter.FontStyle;
import com.inet.html.parser.converter.FontWeight;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.TextDecoration;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;

/**
 * The CSS properties known to the engine and helpers to read and set the text styles of elements.
 */
public class CSS {

    /**
     * The property names in lower case mapped to their attribute.
     */
    private static final HashMap<String, Attribute> ATTRIBUTE_MAP = new HashMap<>();
    static {
        // The map is filled once from values() when the class loads. A name shared by two
        // constants would keep only the later one.
        for( Attribute attr : Attribute.values() ) {
            // Keyed by the CSS property name, not the constant name: "font-size" finds FONT_SIZE,
            // while "FONT_SIZE" or "Font-Size" finds nothing.
            ATTRIBUTE_MAP.put( attr.name, attr );
        }
    }

    /**
     * The CSS properties known to the engine. The shorthand properties are split by their
     * converters into the single properties, so only the single properties are stored in
     * attribute sets.
     */
    public enum Attribute {
        BACKGROUND( "background" ),
        BACKGROUND_ATTACHMENT( "background-attachment" ),
        BACKGROUND_COLOR( "background-color" ),
        BACKGROUND_IMAGE( "background-image" ),
        BACKGROUND_POSITION( "background-position" ),
        BACKGROUND_REPEAT( "background-repeat" ),
        BACKGROUND_SIZE( "background-size" ),
        BORDER( "border" ),
        BORDER_BOTTOM( "border-bottom" ),
        BORDER_BOTTOM_COLOR( "border-bottom-color" ),
        BORDER_BOTTOM_STYLE( "border-bottom-style" ),
        BORDER_BOTTOM_WIDTH( "border-bottom-width" ),
        BORDER_COLLAPSE( "border-collapse" ),
        BORDER_COLOR( "border-color" ),
        BORDER_LEFT( "border-left" ),
        BORDER_LEFT_COLOR( "border-left-color" ),
        BORDER_LEFT_STYLE( "border-left-style" ),
        BORDER_LEFT_WIDTH( "border-left-width" ),
        BORDER_RIGHT( "border-right" ),
        BORDER_RIGHT_COLOR( "border-right-color" ),
        BORDER_RIGHT_STYLE( "border-right-style" ),
        BORDER_RIGHT_WIDTH( "border-right-width" ),
        BORDER_SPACING( "border-spacing" ),
        BORDER_STYLE( "border-style" ),
        BORDER_TOP( "border-top" ),
        BORDER_TOP_COLOR( "border-top-color" ),
        BORDER_TOP_STYLE( "border-top-style" ),
        BORDER_TOP_WIDTH( "border-top-width" ),
        BORDER_WIDTH( "border-width" ),
        BOTTOM( "bottom" ),
        CLEAR( "clear" ),
        COLOR( "color" ),
        CONTENT( "content" ),
        DIRECTION( "direction" ),
        DISPLAY( "display" ),
        FLOAT( "float" ),
        FONT( "font" ),
        FONT_FAMILY( "font-family" ),
        FONT_SIZE( "font-size" ),
        FONT_STYLE( "font-style" ),
        FONT_VARIANT( "font-variant" ),
        FONT_WEIGHT( "font-weight" ),
        HEIGHT( "height" ),
        LEFT( "left" ),
        LETTER_SPACING( "letter-spacing" ),
        LINE_HEIGHT( "line-height" ),
        LIST_STYLE( "list-style" ),
        LIST_STYLE_IMAGE( "list-style-image" ),
        LIST_STYLE_POSITION( "list-style-position" ),
        LIST_STYLE_TYPE( "list-style-type" ),
        MARGIN( "margin" ),
        MARGIN_BOTTOM( "margin-bottom" ),
        MARGIN_LEFT( "margin-left" ),
        MARGIN_RIGHT( "margin-right" ),
        MARGIN_TOP( "margin-top" ),
        MAX_HEIGHT( "max-height" ),
        MAX_WIDTH( "max-width" ),
        MIN_HEIGHT( "min-height" ),
        MIN_WIDTH( "min-width" ),
        OUTLINE( "outline" ),
        OVERFLOW( "overflow" ),
        OVERFLOW_WRAP( "overflow-wrap" ),
        PADDING( "padding" ),
        PADDING_BOTTOM( "padding-bottom" ),
        PADDING_LEFT( "padding-left" ),
        PADDING_RIGHT( "padding-right" ),
        PADDING_TOP( "padding-top" ),
        POSITION( "position" ),
        RIGHT( "right" ),
        TEXT_ALIGN( "text-align" ),
        TEXT_DECORATION( "text-decoration" ),
        TEXT_INDENT( "text-indent" ),
        TEXT_TRANSFORM( "text-transform" ),
        TOP( "top" ),
        TRANSFORM( "transform" ),
        TRANSFORM_ORIGIN( "transform-origin" ),
        UNICODEBIDI( "unicode-bidi" ),
        VERTICAL_ALIGN( "vertical-align" ),
        VISIBILITY( "visibility" ),
        WHITE_SPACE( "white-space" ),
        WIDTH( "width" ),
        WORD_SPACING( "word-spacing" ),
        ZINDEX( "z-index" );

        /**
         * Lower case and unique across the constants, because it is both the key in ATTRIBUTE_MAP
         * and the text returned by toString.
         */
        private final String name;

        private Attribute( String name ) {
            this.name = name;
        }

        /**
         * Returns the CSS property name.
         *
         * @return the property name like "font-size"
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The key of a CSS property that the engine does not know. The value stored under it is the
     * raw CSS value string.
     */
    public static class UnknownAttribute {

        /**
         * There is no equals or hashCode, so two instances with the same name are different keys.
         * Unlike HTML.UnknownAttribute, a value is found only with the same instance it was stored
         * under.
         */
        private final String name;

        /**
         * Creates the key for an unknown property.
         *
         * @param name the property name
         */
        public UnknownAttribute( String name ) {
            this.name = name;
        }

        /**
         * Returns the property name.
         *
         * @return the property name
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Returns the attribute for a CSS property name.
     *
     * @param name the property name in lower case, like "font-size"
     * @return the attribute or null if the property is unknown
     */
    public static Attribute getAttribute( String name ) {
        // The lookup is case-sensitive. A null name also gives null, since HashMap accepts null
        // keys.
        return ATTRIBUTE_MAP.get( name );
    }

    /**
     * Checks if the resolved font weight of an element is bold.
     *
     * @param elem the element, usually a character element
     * @return true if the text of the element is bold
     */
    public static boolean isBold( Element elem ) {
        // A missing font weight counts as not bold, so the result is false instead of an
        // exception.
        FontWeight weight = StyleResolver.getAttributeValue( elem, AttributeFinder.FONT_WEIGHT );
        return weight != null && weight.isBold();
    }

    /**
     * Checks if the resolved font style of an element is italic.
     *
     * @param elem the element, usually a character element
     * @return true if the text of the element is italic
     */
    public static boolean isItalic( Element elem ) {
        // A missing font style counts as not italic.
        FontStyle style = StyleResolver.getAttributeValue( elem, AttributeFinder.FONT_STYLE );
        return style != null && style.isItalic();
    }

    /**
     * Checks if the resolved text decoration of an element contains an underline.
     *
     * @param elem the element, usually a character element
     * @return true if the text of the element is underlined
     */
    public static boolean isUnderline( Element elem ) {
        TextDecoration decoration = StyleResolver.getAttributeValue( elem, AttributeFinder.TEXT_DECORATION );
        // Tests only the underline bit, so a value that combines underline with line-through still
        // reports true.
        return decoration != null && (decoration.getDecoration() & TextDecoration.UNDERLINE) != 0;
    }

    /**
     * Sets the font weight.
     *
     * @param attrs the set to change
     * @param bold true for bold, false for normal
     */
    public static void setFontWeight( MutableAttributeSet attrs, boolean bold ) {
        // Each setter stores its value under a single property key, never a shorthand. Passing
        // false stores an explicit normal weight instead of removing the attribute.
        attrs.addAttribute( Attribute.FONT_WEIGHT, new FontWeight( bold ) );
    }

    /**
     * Sets the font style.
     *
     * @param attrs the set to change
     * @param italic true for italic, false for normal
     */
    public static void setFontStyle( MutableAttributeSet attrs, boolean italic ) {
        attrs.addAttribute( Attribute.FONT_STYLE, new FontStyle( italic ) );
    }

    /**
     * Sets the text decoration.
     *
     * @param attrs the set to change
     * @param decoration a bit set of {@link TextDecoration#UNDERLINE}, {@link TextDecoration#OVERLINE} and
     *            {@link TextDecoration#LINE_THROUGH}, 0 for none
     */
    public static void setTextDecoration( MutableAttributeSet attrs, int decoration ) {
        // A decoration of 0 stores a value with no bits set instead of removing the attribute.
        attrs.addAttribute( Attribute.TEXT_DECORATION, new TextDecoration( decoration ) );
    }

    /**
     * Sets the text color.
     *
     * @param attrs the set to change
     * @param color the color
     */
    public static void setTextColor( MutableAttributeSet attrs, Color color ) {
        attrs.addAttribute( Attribute.COLOR, new ColorValue( color ) );
    }

    /**
     * Sets the font family.
     *
     * @param attrs the set to change
     * @param family the font family list, like "Arial, sans-serif"
     */
    public static void setFontFamily( MutableAttributeSet attrs, String family ) {
        attrs.addAttribute( Attribute.FONT_FAMILY, new FontFamily( family ) );
    }

    /**
     * Sets the left margin.
     *
     * @param attrs the set to change
     * @param margin the margin in pixels
     */
    public static void setMarginLeft( MutableAttributeSet attrs, int margin ) {
        attrs.addAttribute( Attribute.MARGIN_LEFT, new LengthUnit( margin ) );
    }
}
