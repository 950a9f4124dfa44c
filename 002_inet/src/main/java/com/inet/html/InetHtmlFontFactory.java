package com.inet.html;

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
     * If this method returns true, the final text must be pass to the getFont() function.
     * @return true if getFont() needs the text that will be rendered with the font
     */
    boolean requiresText();
}
