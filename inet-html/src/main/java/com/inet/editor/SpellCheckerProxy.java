package com.inet.editor;

import com.inet.html.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.annotation.SuppressFBWarnings;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * This proxy tries to load the JOrtho SpellChecker and only execute methods if
 * the class is loaded. The JOrtho SpellChecker is optional and must not be
 * part of this library.
 *
 */
public class SpellCheckerProxy
{

    /**
     * Holds the reflectively loaded SpellChecker class and the activation callbacks. A null
     * spellCheckerClass means the spell checker is absent, and every call then returns null.
     */
    private static final class State
    {
        private Class<?>               spellCheckerClass;

        private Object                 initListener         = null;

        private ArrayList<WeakReference<ActivationCallback>> pendingActivations = new ArrayList<>();

        /**
         * Calls a static SpellChecker method by name. It returns null when the class is missing or
         * the call fails, so callers must treat null as "not available".
         */
        private Object call( String name, Object... params )
        {
            if( spellCheckerClass != null )
            {
                Object result = null;
                try
                {
                    if( params != null && params.length > 0 )
                    {
                        Class<?>[] types = new Class[params.length];
                        for( int i = 0; i < params.length; i++ )
                        {
                            // Parameter types come from the runtime classes, so a null parameter
                            // throws here and the call is logged and returns null.
                            types[i] = params[i].getClass();
                            if( types[i] == Boolean.class )
                            {
                                // A boxed Boolean argument is looked up as the primitive boolean,
                                // and any text component as JTextComponent, to match the declared
                                // signatures.
                                types[i] = Boolean.TYPE;
                            }
                            if( params[i] instanceof JTextComponent )
                            {
                                types[i] = JTextComponent.class;
                            }
                        }
                        Method method = spellCheckerClass.getMethod( name, types );
                        result = method.invoke( null, params );
                    }
                    else
                    {
                        Method method = spellCheckerClass.getMethod( name );
                        result = method.invoke( null );
                    }
                    return result;
                }
                catch( NoSuchMethodException e )
                {
                    // When no exact signature matches, the first public method with that name is
                    // invoked, whatever its parameter list is.
                    if( params != null && params.length > 0 )
                    {
                        try
                        {
                            Method[] methods = spellCheckerClass.getMethods();
                            for( Method m : methods )
                            {
                                if( m.getName().equals( name ) )
                                {
                                    result = m.invoke( null, params );
                                    return result;
                                }
                            }
                        }
                        catch( Exception ex )
                        {
                            Logger.error( ex );
                        }
                    }
                    return null;
                }
                catch( Exception e )
                {
                    Logger.error( e );
                    return null;
                }
            }
            return null;
        }

    }

    private static class Loader implements Runnable {

        private State loaderState;

        /**
         * @param state state
         */
        public Loader( State state )
        {
            loaderState = state;
        }

        // generated URL contains no parameter and is not user input so SSRF is no problem
        @Override
        @SuppressFBWarnings (value = "URLCONNECTION_SSRF_FD", justification = "The location is fixed and points to a ressoure in the current classpath.")
        public void run()
        {
            URL test = null;
            try
            {
                // Find JOrtho on classpath
                loaderState.spellCheckerClass = Class.forName( "com.inet.jortho.SpellChecker" );

                // Test if the dictionary can be found
                try
                {
                    // At first we try the current directory
                    test = new URL( "file:dictionary_en.ortho" );
                    // The stream is opened only to prove the dictionary exists. The first location
                    // that opens becomes the dictionary base for registration.
                    InputStream stream = test.openStream();
                    stream.close();
                }
                catch( IOException e )
                {
                    // We try code/location
                    URL base = loaderState.spellCheckerClass.getProtectionDomain().getCodeSource().getLocation();
                    test = new URL( base, "dictionary_en.ortho" );
                    InputStream stream = test.openStream();
                    stream.close();
                }

                // Find DictionaryListener on classpath
                Class<?> listener = Class.forName( "com.inet.editor.DictionaryListener" );
                loaderState.initListener = listener.newInstance();
                loaderState.call( "addLanguageChangeLister", loaderState.initListener );

                // now register the dictionaries
                loaderState.call( "registerDictionaries", test, "en", "en" );
            }
            catch( Exception e )
            {
                // Any failure, including a missing dictionary, ends up here. If the class was
                // already found, spellCheckerClass stays set even though no dictionary was
                // registered.
                if( Logger.doesLog( 3 ) )
                {
                    Logger.info( "Optional JOrtho spell checker not found, spell checking is disabled." );
                    if( test != null )
                    {
                        Logger.info( "Dictionairy reference is: " + test );
                    }
                }
            }
            // Wakes the static initializer whether loading succeeded or failed.
            synchronized( loaderState )
            {
                loaderState.notifyAll();
            }
        }
    }

    private static final State state;

    /**
     * Class loading waits at most 2 seconds for the loader. After that it continues, and state may
     * still be filled in later by the loader thread.
     */
    static
    {
        state = new State();
        // Load DictionaryListener and JOrtho SpellChecker
        Thread t = new Thread( new Loader( state ) );
        t.setName( "SpellChecker loader" );
        t.start();
        // wait so long until the dictionary is loaded or 2 seconds
        try
        {
            synchronized( state )
            {
                state.wait( 2000 );
            }
        }
        catch( InterruptedException e )
        {
            // loading of interrupted, everything with non loaded dictionaries is disabled.
        }
    }

    /**
     * Check if the spell checker was found.
     *
     * @return true if found
     */
    public static boolean isSpellCheckerAvailable()
    {
        return state.spellCheckerClass != null;
    }

    /**
     * This method is called from the DictionaryListener that is reponsible to load the dictionaries. This is done after
     * the dictionaries are loaded.
     */
    static void notifyDictionaryLoaded()
    {
        // Only the first notification is handled. Clearing initListener makes any repeated call
        // return early.
        if( state.initListener == null )
        {
            return;
        }
        state.initListener = null;
        //this is called on a separated thread and we synchronized on the AWT-Thread to have this order
        SwingUtilities.invokeLater( new Runnable()
        {

            @Override
            public void run()
            {
                boolean active = isDictionaryLoaded();
                synchronized( state.pendingActivations )
                {
                    for (WeakReference<ActivationCallback> ref : state.pendingActivations) {
                        ActivationCallback comp = ref.get(); //test if the callback is still in use
                        if( comp != null )
                        {
                            //we assume that all other action are in sync with this.
                            comp.setActive( active );
                        }
                    }
                }
            }
        } );
    }

    /**
     * Show/Enable features as soon as the dictionary is really loaded.
     *
     * @param callback callback
     */
    public static void activate( ActivationCallback callback )
    {
        if( isSpellCheckerAvailable() )
        {
            // add to a list of pending callbacks
            synchronized (state.pendingActivations)
            {
                // A non-null current locale is taken to mean a dictionary is already loaded.
                if( getCurrentLocale() != null )
                {
                    callback.setActive( true );
                    //as long the dictionairy is already loaded, all actions are safe visible, enable them silently
                }
                else
                {
                    // Callbacks are held weakly so that a pending activation does not keep its
                    // component alive. The list is never pruned.
                    state.pendingActivations.add( new WeakReference<ActivationCallback>( callback ) );
                    callback.setActive( false );
                }
            }
        }
        else
        {
            //if spellchecker is not available the this action should be disabled forever
            callback.setActive( false );
        }
    }

    /**
     * @param textcomponent textcomponent
     * @param autoCheck autoCheck
     * @see com.inet.jortho.SpellChecker#enableAutoSpell(javax.swing.text.JTextComponent, boolean)
     */
    public static void enableAutoSpell( JTextComponent textcomponent, boolean autoCheck )
    {
        state.call( "enableAutoSpell", textcomponent, autoCheck );
    }

    /**
     * @return the current locale of the spell checker, or null if it is not available or has no locale yet.
     * @see com.inet.jortho.SpellChecker#getCurrentLocale()
     */
    public static Locale getCurrentLocale()
    {
        Object name = state.call( "getCurrentLocale" );
        if( name instanceof Locale )
        {
            return (Locale)name;
        }
        return null;
    }

    public static String getApplicationName()
    {
        Object name = state.call( "getApplicationName" );
        if( name instanceof String )
        {
            return (String)name;
        }
        return null;
    }

    /**
     * @see com.inet.jortho.SpellChecker#createCheckerMenu() .
     * @return the {@link JMenu} for the spell checker, or null.
     */
    public static JMenu createCheckerMenu()
    {
        Object menu = state.call( "createCheckerMenu" );
        if( menu instanceof JMenu )
        {
            return (JMenu)menu;
        }
        return null;
    }

    /**
     * @see com.inet.jortho.SpellChecker#isDictionaryLoaded()
     * @return true if the dictionary is loaded with method isDictionaryLoaded of the spell checker class.
     */
    public static boolean isDictionaryLoaded()
    {
        Object menu = state.call( "isDictionaryLoaded" );
        if( menu instanceof Boolean )
        {
            return ((Boolean)menu).booleanValue();
        }
        return false;
    }

    /**
     * @see com.inet.jortho.SpellChecker#createLanguagesMenu() .
     * @return the {@link JMenu} for the spell checker, or null.
     */
    public static JMenu createLanguagesMenu()
    {
        Object menu = state.call( "createLanguagesMenu" );
        if( menu instanceof JMenu )
        {
            return (JMenu)menu;
        }
        return null;
    }

    /**
     * Enable the shortcut keys for spell checking.
     *
     * @param comp the spellcheck editor
     * @param enable true if enabling shortcuts for spellchecking
     * @see com.inet.jortho.SpellChecker#enableShortKey(javax.swing.text.JTextComponent, boolean)
     */
    public static void enableShortKey( JTextComponent comp, boolean enable )
    {
        state.call( "enableShortKey", comp, enable );
    }

    /**
     * Register resources to find available spell checking dictionaries.
     *
     * @param baseURL base uri
     * @param availableLocales locals
     * @param activeLocale active locale
     */
    public static void registerDictionaries( URL baseURL, String availableLocales, String activeLocale )
    {
        state.call( "registerDictionaries", baseURL, availableLocales, activeLocale );
    }

    /**
     * If the spell checker has loaded the dictionary we need to activate or deactivate some features.
     *
     */
    public interface ActivationCallback
    {

        /**
         * Set the activation status of this feature if the dictionary is loaded (active) or not.
         *
         * @param active active
         */
        public void setActive( boolean active );
    }
}
