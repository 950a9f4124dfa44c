// Stand-in for the optional spell checker that SpellCheckerProxy loads by reflection, written for this project.
package com.inet.jortho;

import java.util.Locale;

/**
 * Change of the spell checker's language.
 */
public class LanguageChangeEvent {

    private final Locale currentLocale;

    private final Locale oldLocale;

    /**
     * Create an event.
     *
     * @param currentLocale the language now in use
     * @param oldLocale the language used before, or null if there was none
     */
    public LanguageChangeEvent( Locale currentLocale, Locale oldLocale ) {
        this.currentLocale = currentLocale;
        this.oldLocale = oldLocale;
    }

    /**
     * @return the language now in use
     */
    public Locale getCurrentLocale() {
        return currentLocale;
    }

    /**
     * @return the language used before, or null if there was none
     */
    public Locale getOldLocale() {
        return oldLocale;
    }
}
