/*
 * Turns a comma-separated font-family list into one concrete family name and records whether that
 * family draws its glyphs from the private use area. The installed family names are read once when
 * the class loads. The constructor and the CSS parser then walk the list the same way: the first
 * installed entry wins; otherwise the first non-blank entry is kept, with serif, sans-serif or
 * monospace swapped for a listed concrete font. setFamily stores the choice and runs the symbol
 * probe, which uses translateSymbolic to shift characters.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;
import com.inet.html.utils.Logger;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashSet;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Font family value.
 *
 */
public class FontFamily extends HtmlAttribute {

    /**
     * Lower-cased names of the installed families; stays empty if the lookup failed, and
     * getSymbolicFont then accepts its first candidate unchecked.
     */
    private final static HashSet<String> AVAILABLE_FONT_FAMILIY_NAMES;

    private final static HashSet<String> SERIF_FONTS, SANS_SERIF_FONTS, MONOSPACE_FONTS;

    static {
        HashSet<String> availableFontFamilyNames = new HashSet<>();
        // Any Throwable, not only exceptions, is caught, so a failing font lookup is logged and
        // never breaks class initialization.
        try {
            String[] fontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            for (int i = 0; i < fontFamilyNames.length; i++) {
                availableFontFamilyNames.add(fontFamilyNames[i].toLowerCase());
            }
        } catch (Throwable th) {
            Logger.error("Failed to read the available fonts.");
            Logger.error(th);
        }
        AVAILABLE_FONT_FAMILIY_NAMES = availableFontFamilyNames;

        // Candidates for the generic names, in lower case to match the installed set; HashSet
        // iteration order gives no fixed preference among them.
        SERIF_FONTS = new HashSet<>();
        SERIF_FONTS.add("times");
        SERIF_FONTS.add("times new roman");
        SERIF_FONTS.add("ms serif");
        SERIF_FONTS.add("georgia");
        SERIF_FONTS.add("vera serif");

        SANS_SERIF_FONTS = new HashSet<>();
        SANS_SERIF_FONTS.add("arial");
        SANS_SERIF_FONTS.add("verdana");
        SANS_SERIF_FONTS.add("helvetica");
        SANS_SERIF_FONTS.add("calibri");
        SANS_SERIF_FONTS.add("gothic");
        SANS_SERIF_FONTS.add("urw gothic l");
        SANS_SERIF_FONTS.add("lucida sans");
        SANS_SERIF_FONTS.add("dejavu sans");

        MONOSPACE_FONTS = new HashSet<>();
        MONOSPACE_FONTS.add("courier");
        MONOSPACE_FONTS.add("courier new");
        MONOSPACE_FONTS.add("fixed");
        MONOSPACE_FONTS.add("arial monospaced");
        MONOSPACE_FONTS.add("fixedsys");
        MONOSPACE_FONTS.add("lucide console");
    }

    private String family;

    private boolean isSymbolic;

    /**
     * Used by the parsers, which fill the value through setFamily, setString and setImportant;
     * family is null until then.
     */
    FontFamily() {

    }

    /**
     * New instance.
     *
     * @param family
     */
    public FontFamily(String family) {
        this.family = family;
        setString(family);

        // Set only by the first non-blank entry, since later entries find it non-null; it is the
        // fallback when no entry is installed.
        String firstFontFamily = null;
        String[] fontFamilies = family.split(",");
        for (int i = 0; i < fontFamilies.length; i++) {
            String fontFamily = fontFamilies[i].trim();
            if (fontFamily.length() == 0) {
                continue;
            }
            char firstChar = fontFamily.charAt(0);
            // Strips matching quotes only when something lies between them: 'Times New Roman'
            // becomes Times New Roman, while '' is kept as is.
            if (fontFamily.length() > 2 && (firstChar == '\'' || firstChar == '"') && firstChar == fontFamily.charAt(fontFamily.length() - 1)) {
                fontFamily = fontFamily.substring(1, fontFamily.length() - 1);
            }
            // An installed family ends the search at once, even if an earlier entry already became
            // the fallback.
            if (AVAILABLE_FONT_FAMILIY_NAMES.contains(fontFamily.toLowerCase())) {
                setFamily(fontFamily);
                return;
            }
            if (firstFontFamily == null) {
                // Example: for "serif, Foo" with neither installed, the fallback is a serif
                // candidate; for "Foo, serif" it is Foo.
                firstFontFamily = getSymbolicFont(fontFamily);
            }
            if (firstFontFamily == null) {
                firstFontFamily = fontFamily;
            }
        }
        // Stays null only when every entry is blank, as in " , "; family then keeps the raw string
        // set above and isSymbolic stays false.
        if (firstFontFamily != null) {
            setFamily(firstFontFamily);
        }
    }

    /**
     * Replace a generic font name (serif, sans-serif, monospace) by a concrete font.
     *
     * @param fontName
     * @return a matching font or null
     */
    private String getSymbolicFont(String fontName) {
        if (fontName == null) {
            return null;
        }
        fontName = fontName.toLowerCase();
        if ("serif".equals(fontName)) {
            for (String string : SERIF_FONTS) {
                // With an empty installed set, the first candidate iterated is returned; otherwise
                // the first installed one, or null from the end.
                if (AVAILABLE_FONT_FAMILIY_NAMES.size() == 0 || AVAILABLE_FONT_FAMILIY_NAMES.contains(string)) {
                    return string;
                }
            }

        } else if ("sans-serif".equals(fontName)) {
            for (String string : SANS_SERIF_FONTS) {
                if (AVAILABLE_FONT_FAMILIY_NAMES.size() == 0 || AVAILABLE_FONT_FAMILIY_NAMES.contains(string)) {
                    return string;
                }
            }

        } else if ("monospace".equals(fontName)) {
            for (String string : MONOSPACE_FONTS) {
                if (AVAILABLE_FONT_FAMILIY_NAMES.size() == 0 || AVAILABLE_FONT_FAMILIY_NAMES.contains(string)) {
                    return string;
                }
            }
        }
        return null;
    }

    private void setFamily(String name) {
        this.family = name;
        // Plain Latin letters and digits serve as a probe: a font that cannot show them but can
        // show their private use area forms is taken as symbolic.
        char[] chars = new char[]{'a', 'b', 'c', 'd', 'e', 'f', '1', '2', '3', '4', '5'};
        isSymbolic = false;
        // Size 1 is enough because only glyph coverage is tested.
        Font font = new Font(name, Font.PLAIN, 1);
        if (font.canDisplayUpTo(chars, 0, chars.length) != -1) {
            // translateSymbolic rewrites chars in place, so the second check tests the shifted
            // characters.
            translateSymbolic(chars);
            if (font.canDisplayUpTo(chars, 0, chars.length) == -1) {
                isSymbolic = true;
            }
        }
    }

    /**
     * Translate to Private Use Area. Symbolic fonts have their symbols in a
     * private area at u0000f000. So we have to move the characters in that area,
     * else all characters of the rendered font are around 0.
     *
     * @param chars
     * @return translated chars
     */
    public static char[] translateSymbolic(char[] chars) {
        if (chars == null) {
            return null;
        }
        for (int i = 0; i < chars.length; i++) {
            // Example: 'a' (0x61) becomes 0xF061 and '1' (0x31) becomes 0xF031; the array is
            // changed in place and the same array is returned.
            chars[i] = (char)(chars[i] | 0x0000F000);
        }
        return chars;
    }

    /**
     * Font family name to use.
     *
     * @return family e.g. helvetica
     */
    public String getFamily() {
        return family;
    }

    @Override
    protected boolean parseCssValue(MutableAttributeSet mutableAtrributeSet, CSS.Attribute fontFamilyAttribute, String value, boolean important) {
        String firstFontFamily = null;
        // inherit stores the shared INHERIT marker instead of a FontFamily.
        if ("inherit".equalsIgnoreCase(value)) {
            mutableAtrributeSet.addAttribute(fontFamilyAttribute, AttributeValue.INHERIT);
            return true;
        }
        String[] fontFamilies = value.split(",");
        for (int i = 0; i < fontFamilies.length; i++) {
            String fontFamily = fontFamilies[i].trim();
            if (fontFamily.length() == 0) {
                continue;
            }
            char firstChar = fontFamily.charAt(0);
            if (fontFamily.length() > 2 && (firstChar == '\'' || firstChar == '"') && firstChar == fontFamily.charAt(fontFamily.length() - 1)) {
                fontFamily = fontFamily.substring(1, fontFamily.length() - 1);
            }
            if (AVAILABLE_FONT_FAMILIY_NAMES.contains(fontFamily.toLowerCase())) {
                FontFamily fontFamilyValue = new FontFamily();
                fontFamilyValue.setFamily(fontFamily);
                // The stored string is the whole list as given, while family holds only the chosen
                // entry.
                fontFamilyValue.setString(value);
                fontFamilyValue.setImportant(important);
                mutableAtrributeSet.addAttribute(fontFamilyAttribute, fontFamilyValue);
                return true;
            }
            if (firstFontFamily == null) {
                firstFontFamily = getSymbolicFont(fontFamily);
            }
            if (firstFontFamily == null) {
                firstFontFamily = fontFamily;
            }
        }
        if (firstFontFamily != null) {
            FontFamily fontFamilyValue = new FontFamily();
            fontFamilyValue.setFamily(firstFontFamily);
            fontFamilyValue.setString(value);
            fontFamilyValue.setImportant(important);
            mutableAtrributeSet.addAttribute(fontFamilyAttribute, fontFamilyValue);
            return true;
        }
        // Nothing was added, so the caller sees the value as not a font family.
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FontFamily) {
            FontFamily other = (FontFamily)obj;
            if (!other.getFamily().equals(getFamily())) {
                return false;
            }
            if (other.isImportant() != isImportant()) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    AttributeValue parseHtmlValue(InetHtmlDocument doc, String value) {
        return parseCssValue(value, false);
    }

    @Override
    protected AttributeValue parseCssValue(String cssValueString, boolean important) {
        // Parses into a throwaway set and reads the entry back, which gives null when the other
        // overload added nothing.
        SimpleAttributeSet simpleAttributeSet = new SimpleAttributeSet();
        parseCssValue(simpleAttributeSet, CSS.Attribute.FONT_FAMILY, cssValueString, important);
        return (AttributeValue)simpleAttributeSet.getAttribute(CSS.Attribute.FONT_FAMILY);
    }

    /**
     * Some fonts like Webdings or Wingdings are mapped on the private use area.
     *
     * @return true if symbolic font
     */
    public boolean isSymbolic() {
        return isSymbolic;
    }

}
