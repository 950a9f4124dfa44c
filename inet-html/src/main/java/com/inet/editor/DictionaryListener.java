package com.inet.editor;

import com.inet.jortho.LanguageChangeEvent;
import com.inet.jortho.LanguageChangeListener;

/**
 * The listener that the spell checker tells of a language change, which it sends once a dictionary is loaded.
 * SpellCheckerProxy loads this class by name, and only if the optional spell checker is present.
 */
class DictionaryListener implements LanguageChangeListener
{

    /**
     * Tell the SpellCheckerProxy that the dictionary is loaded.
     *
     * @param ev the change
     */
    @Override
    public void languageChanged( LanguageChangeEvent ev )
    {
        // Every language change event is passed on, so notifyDictionaryLoaded may be called more
        // than once.
        SpellCheckerProxy.notifyDictionaryLoaded();
    }
}
