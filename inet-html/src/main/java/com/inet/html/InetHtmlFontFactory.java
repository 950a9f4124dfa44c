package com.inet.html;

import com.inet.html.utils.FontUtils;

import java.awt.Font;

/**
 * implemented by a font factory that supplies the fonts used for rendering
 */
public interface InetHtmlFontFactory {

    /**
     * With this function the html project requests specific fonts
     * @param face The face name of the font
     * @param weight The style of the font
     * @param pointSize A point size representing the point size on screen
     * @param text The following text the font will required for (maybe null)
     * @return A font representing the specified elements
     */
    Font getFont( String face, int weight, int pointSize, String text );

    /**
     * With this function the html project requests specific fonts with a fractional size
     * @param face The face name of the font
     * @param weight The style of the font
     * @param pointSize A point size representing the point size on screen, may be fractional
     * @param text The following text the font will required for (maybe null)
     * @return A font representing the specified elements
     */
    default Font getFont( String face, int weight, float pointSize, String text ) {
        Font font = getFont( face, weight, (int)pointSize, text );
        return pointSize == (int)pointSize ? font : font.deriveFont( pointSize );
    }

    /**
     * Searches a font that can display all characters of the text.
     * @param text The text the font must display
     * @param weight The style of the font
     * @param pointSize A point size representing the point size on screen
     * @return A font that can display the text, or null if no such font was found
     */
    default Font searchFontFor( String text, int weight, float pointSize ) {
        return FontUtils.getFontFor( text, weight, pointSize );
    }

    /**
     * If this method returns true, the final text must be pass to the getFont() function.
     * @return true if getFont() needs the text that will be rendered with the font
     */
    boolean requiresText();
}
