// Stand-in for the optional spell checker that SpellCheckerProxy loads by reflection, written for this project.
package com.inet.jortho;

import java.util.EventListener;

/**
 * Listener that the spell checker tells when its language changes, that is when a dictionary has been loaded.
 */
public interface LanguageChangeListener extends EventListener {

    /**
     * Called on the spell checker's loader thread after the dictionary of a language has been loaded.
     *
     * @param ev the change
     */
    void languageChanged( LanguageChangeEvent ev );
}
