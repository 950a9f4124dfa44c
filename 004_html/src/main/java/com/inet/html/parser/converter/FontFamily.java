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
 * CSS Property FontFamily
 */
public class FontFamily extends HtmlAttribute {

    /**
     * Lower-cased family names of the local graphics environment, filled once in the static block.
     * Stays empty if reading the fonts failed, which the symbolic lookup treats as "accept any
     * candidate".
     */
    private static final HashSet<String> AVAILABLE_FONT_FAMILIY_NAMES =
        new HashSet<String>();

    /**
     * Candidate concrete fonts for the generic name "serif". A HashSet, so the candidate tried
     * first is not the order of insertion.
     */
    private static final HashSet<String> SERIF_FONTS = new HashSet<String>();

    private static final HashSet<String> SANS_SERIF_FONTS =
        new HashSet<String>();

    private static final HashSet<String> MONOSPACE_FONTS =
        new HashSet<String>();

    private String family;

    private boolean isSymbolic;

    /**
     * Used by parseCssValue, which sets the family itself through setFamily.
     */
    FontFamily() {
        super();
    }

    /**
     * @param family comma separated list of font family names
     */
    public FontFamily( String family ) {
        this.family = family;
        setString( family );
        String firstFamily = null;
        // Family names are tried left to right. The first one installed on the system wins and
        // ends the constructor.
        String[] families = family.split( "," );
        for( int i = 0; i < families.length; i++ ) {
            String fontName = families[i].trim();
            if( fontName.length() != 0 ) {
                // check for escaped strings (end and start is same char)
                char firstChar = fontName.charAt( 0 );
                // Quotes are only stripped when the name is longer than two chars, so an empty
                // quoted name such as '' is kept with its quotes.
                if( fontName.length() > 2 && (firstChar == '\'' || firstChar == '"')
                    && firstChar == fontName.charAt( fontName.length() - 1 ) ) {
                    fontName = fontName.substring( 1, fontName.length() - 1 );
                }
                // Lookup is case-insensitive because the set holds lower-cased names, but
                // setFamily receives the name in its original case.
                if( AVAILABLE_FONT_FAMILIY_NAMES.contains( fontName.toLowerCase() ) ) {
                    // default case: set the font that we found directly.
                    setFamily( fontName );
                    return;
                } else if( firstFamily == null ) {
                    // we have not found a font yet. So lets see if we have a symbolic
                    // description that we can use.
                    firstFamily = getSymbolicFont( fontName );
                }
                // set the first unknown family name as default.. it might work.
                if( firstFamily == null ) {
                    // Only the first listed name is remembered as a fallback, resolved through its
                    // generic alias if it has one. Later unknown names never replace it.
                    firstFamily = fontName;
                }
            }
        }
        // Null only when the list held no non-blank name. In that case family stays the raw input
        // string and isSymbolic stays false.
        if( firstFamily != null ) {
            setFamily( firstFamily );
            return;
        }
    }

    /**
     * Try to find a known font name for a symbolic name like "serif" or "sans-serif".
     * 
     * @param name
     * @return the font name or null.
     */
    private String getSymbolicFont( String name ) {
        if( name == null ) {
            return null;
        }
        String lower = name.toLowerCase();
        if( "serif".equals( lower ) ) {
            for( String fontName : SERIF_FONTS ) {
                // An empty installed-font set means the fonts could not be read, so the first
                // candidate is returned unchecked.
                if( AVAILABLE_FONT_FAMILIY_NAMES.size() == 0 || AVAILABLE_FONT_FAMILIY_NAMES.contains( fontName ) ) {
                    return fontName;
                }
            }
            return null;
        } else if( "sans-serif".equals( lower ) ) {
            for( String fontName : SANS_SERIF_FONTS ) {
                if( AVAILABLE_FONT_FAMILIY_NAMES.size() == 0 || AVAILABLE_FONT_FAMILIY_NAMES.contains( fontName ) ) {
                    return fontName;
                }
            }
            return null;
        } else if( "monospace".equals( lower ) ) {
            for( String fontName : MONOSPACE_FONTS ) {
                if( AVAILABLE_FONT_FAMILIY_NAMES.size() == 0 || AVAILABLE_FONT_FAMILIY_NAMES.contains( fontName ) ) {
                    return fontName;
                }
            }
            return null;
        }
        // Any name other than the three generic keywords gives null, so the caller falls back to
        // the literal name.
        return null;
    }

    /**
     * @param fontName
     */
    private void setFamily( String fontName ) {
        family = fontName;
        // Probe text of plain Latin letters and digits used to classify the font.
        char[] chs = new char[]{ 'a', 'b', 'c', 'd', 'e', 'f', '1', '2', '3', '4', '5' };
        isSymbolic = false;
        // Size 1 is enough because only glyph coverage is tested, not metrics.
        Font f = new Font( fontName, Font.PLAIN, 1 );
        // A font that cannot show plain letters is retested with the same chars shifted into the
        // symbolic range. Note that the probe array is overwritten by that shift.
        if( f.canDisplayUpTo( chs, 0, chs.length ) != -1 ) {
            // test for symbolic
            translateSymbolic(chs);
            if( f.canDisplayUpTo( chs, 0, chs.length ) == -1 ) {
                isSymbolic = true;
            }
        }
    }

    /**
     * Translate normal chars into the symbolic unicode interval 61440 - 61695. The array is modified in place.
     * 
     * @param input the chars to translate
     * @return the translated char array or null
     */
    public static char[] translateSymbolic( char[] input ) {
        if( input == null ) {
            return null;
        }

        for( int i = 0; i < input.length; i++ ) {
            // OR-ing with 0xF000 maps each char into 61440-61695 when it is below 256, e.g. 'a'
            // (97) becomes 61537. Chars at 256 or above keep their high bits and land outside that
            // range.
            input[i] = (char)( START_OF_SYMBOLIC_CHAR_INTERVAL | input[i] );
        }
        return input;

    }

    /**
     * the first name of the family
     * 
     * @return the family
     */
    public String getFamily() {
        return family;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void parseCssValue( MutableAttributeSet attrs, CSS.Attribute attr, String value, boolean important ) {
        String firstFamily = null;
        // "inherit" is stored as the shared INHERIT marker, not as a FontFamily.
        if( "inherit".equalsIgnoreCase( value ) ) {
            attrs.addAttribute( attr, AttributeValue.INHERIT );
        } else {
            String[] families = value.split( "," );
            for( int i = 0; i < families.length; i++ ) {
                String fontName = families[i].trim();
                if( fontName.length() != 0 ) {
                    // check for escaped strings (end and start is same char)
                    char firstChar = fontName.charAt( 0 );
                    if( fontName.length() > 2 && (firstChar == '\'' || firstChar == '"')
                        && firstChar == fontName.charAt( fontName.length() - 1 ) ) {
                        fontName = fontName.substring( 1, fontName.length() - 1 );
                    }
                    if( AVAILABLE_FONT_FAMILIY_NAMES.contains( fontName.toLowerCase() ) ) {
                        // default case: set the font that we found directly.
                        FontFamily fontFamily = new FontFamily();
                        fontFamily.setFamily( fontName );
                        // The string keeps the whole declared list, while the family holds only
                        // the chosen name.
                        fontFamily.setString( value );
                        fontFamily.setImportant( important );
                        attrs.addAttribute( attr, fontFamily );
                        return;
                    } else if( firstFamily == null ) {
                        // we have not found a font yet. So lets see if we have a symbolic
                        // description that we can use.
                        firstFamily = getSymbolicFont( fontName );
                    }
                    // set the first unknown family name as default.. it might work.
                    if( firstFamily == null ) {
                        firstFamily = fontName;
                    }
                }
            }
            // An empty or blank list adds no attribute, so parseCssValue(String, boolean) then
            // returns null.
            if( firstFamily != null ) {
                FontFamily fontFamily = new FontFamily();
                fontFamily.setFamily( firstFamily );
                fontFamily.setString( value );
                fontFamily.setImportant( important );
                attrs.addAttribute( attr, fontFamily );
                return;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof FontFamily ) {
            FontFamily other = (FontFamily)obj;
            // Equality ignores the declared string and the symbolic flag. Only the chosen family
            // and importance count, and hashCode is not overridden here.
            if( !other.getFamily().equals( getFamily() ) ) {
                return false;
            }
            if( other.isImportant() != isImportant() ) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Parse FontFamily.
     * 
     * @param doc InetHtmlDocument, not used by this class.
     * @param value A String representation of the Value.
     * @return AttributeValue with tracking information.
     */
    @Override
    AttributeValue parseHtmlValue( InetHtmlDocument doc, String value ) {
        return parseCssValue( value, false );
    }

    /**
     * Parse FontFamily.
     * 
     * @param valueStr A String representation of the Value.
     * @return AttributeValue with tracking information
     */
    @Override
    protected AttributeValue parseCssValue( String valueStr, boolean important ) {
        SimpleAttributeSet set = new SimpleAttributeSet();
        parseCssValue( set, CSS.Attribute.FONT_FAMILY, valueStr, important );
        // Null when the value resolved to no family. May be the INHERIT marker for "inherit".
        return (AttributeValue)set.getAttribute( CSS.Attribute.FONT_FAMILY );
    }

    /**
     * Returns <code>true</code> if the font is symbolic. Symbolic fonts code chars in the unicode range 61440 - 61695
     * if they are normal unicode.
     * 
     * @return <code>true</code> if the font is symbolic.
     */
    public boolean isSymbolic() {
        return isSymbolic;
    }

    /**
     * has to match to the interval of symbolic fonts. Normal chars are reference in this interval if a font that is set
     * is a symbolic font.
     */
    private static final int START_OF_SYMBOLIC_CHAR_INTERVAL = 61440;

    static {
        // read the font names
        try {
            String[] fontFamilies =
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            for( String family : fontFamilies ) {
                AVAILABLE_FONT_FAMILIY_NAMES.add( family.toLowerCase() );
            }
        } catch( Throwable th ) {
            Logger.error( "Failed to read the available fonts." );
            Logger.error( th );
        }
        SERIF_FONTS.add( "times" );
        SERIF_FONTS.add( "times new roman" );
        SERIF_FONTS.add( "ms serif" );
        SERIF_FONTS.add( "georgia" );
        SERIF_FONTS.add( "vera serif" );

        SANS_SERIF_FONTS.add( "arial" );
        SANS_SERIF_FONTS.add( "verdana" );
        SANS_SERIF_FONTS.add( "helvetica" );
        SANS_SERIF_FONTS.add( "calibri" );
        SANS_SERIF_FONTS.add( "gothic" );
        SANS_SERIF_FONTS.add( "urw gothic l" );
        SANS_SERIF_FONTS.add( "lucida sans" );
        SANS_SERIF_FONTS.add( "dejavu sans" );

        MONOSPACE_FONTS.add( "courier" );
        MONOSPACE_FONTS.add( "courier new" );
        MONOSPACE_FONTS.add( "fixed" );
        MONOSPACE_FONTS.add( "arial monospaced" );
        MONOSPACE_FONTS.add( "fixedsys" );
        MONOSPACE_FONTS.add( "lucide console" );
    }
}
