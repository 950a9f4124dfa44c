package com.inet.html.utils;

import com.inet.annotations.PublicApi;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;

/**
 * handles fonts and searches for a appropriate font.
 */
@PublicApi
public class FontUtils {
    /**
     * Not synchronized. getFontFor adds to this list, so concurrent calls can corrupt it.
     */
    private static ArrayList<Font> unicodeFonts;

    static {
        unicodeFonts = new ArrayList<Font>();
        
        // fonts with a wide Unicode coverage are checked first; unavailable ones fall back to "Dialog"
        Font font = new Font( "DejaVu Sans", Font.PLAIN, 1 );
        // AWT substitutes the logical "Dialog" family for a missing font, so that family name
        // marks the font as unavailable.
        if( !font.getFamily().equals( "Dialog" ) ) {
            unicodeFonts.add( font );
        }
        font = new Font( "Serif.plain", Font.PLAIN, 1 );
        if( !font.getFamily().equals( "Dialog" ) ) {
            unicodeFonts.add( font );
        }
        font = new Font( "MS Gothic Sans", Font.PLAIN, 1 );
        if( !font.getFamily().equals( "Dialog" ) ) {
            unicodeFonts.add( font );
        }
        font = new Font( "Arial Unicode MS", Font.PLAIN, 1 );
        if( !font.getFamily().equals( "Dialog" ) ) {
            unicodeFonts.add( font );
        }
    }

    /** Finds the required Unicode Font, for the type and size provided.
     * 
     * @param characters - the string to be used for font search, font must be able to display up to the last character.
     * @param style - the style it will be derived at.
     * @param size - the size the font will be derived at.
     * @return a font able to display all the characters, or null if no such font was found
     */
    public static Font getFontFor( String characters, int style, float size ) {
        // Fonts are tried in list order, so the preferred fonts from the static block win over
        // ones cached later.
        if(unicodeFonts.size() > 0) {
        for( Font font : unicodeFonts ) {
            int canDisplayUpTo = font.canDisplayUpTo( characters );
            // canDisplayUpTo returns -1 only when every character can be shown.
            if( canDisplayUpTo < 0 ) {
                return font.deriveFont( style, size );
            }
        }
        }
        // otherwise list all the fonts.
        Font[] allfonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        if( allfonts != null ) {
            // Scans from the end of the font array. A match is cached, so repeated calls avoid
            // another full scan.
            for( int i = allfonts.length - 1; i >= 0; i-- ) {
                Font font = allfonts[i];
                if( font.canDisplayUpTo( characters ) < 0 ) {
                    unicodeFonts.add( font );
                    return font.deriveFont( style, size );
                }
            }
        }
        // Null is returned when no installed font covers every character.
        return null;
    }

}
