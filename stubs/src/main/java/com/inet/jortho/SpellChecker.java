// Stand-in for the optional spell checker that SpellCheckerProxy loads by reflection, written for this project.
package com.inet.jortho;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Spell checker for text components. It checks the words against the dictionary of the current language, a plain word
 * list with one word a line, marks the unknown words and offers replacements from the dictionary.
 */
public class SpellChecker {

    /** a word: letters, with apostrophes inside as in "don't" */
    private static final Pattern WORD = Pattern.compile( "\\p{L}+(?:'\\p{L}+)*" );

    private static final int MAX_SUGGESTIONS = 10;

    /** the largest edit distance of a suggestion */
    private static final int MAX_DISTANCE = 2;

    private static final List<LanguageChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

    /** the components with auto spell on; each holds its AutoSpell as client property */
    private static final Map<JTextComponent, Boolean> AUTO_SPELL_COMPONENTS = Collections.synchronizedMap( new WeakHashMap<>() );

    /** red zigzag line under a word */
    private static final Highlighter.HighlightPainter PAINTER = ( g, p0, p1, bounds, c ) -> {
        try {
            Rectangle2D start = c.modelToView2D( p0 );
            Rectangle2D end = c.modelToView2D( p1 );
            int y = (int)start.getMaxY() - 2;
            g.setColor( Color.RED );
            for( int x = (int)start.getX(); x < end.getX(); x += 4 ) {
                g.drawLine( x, y, x + 2, y - 2 );
                g.drawLine( x + 2, y - 2, x + 4, y );
            }
        } catch( BadLocationException e ) {
            // the word is no longer in the document; the next check removes its highlight
        }
    };

    private static volatile URL baseURL;

    private static volatile String[] availableLocales = {};

    private static volatile Set<String> dictionary;

    private static volatile Locale currentLocale;

    /**
     * Add a listener that is told when a dictionary has been loaded.
     *
     * @param listener the listener
     */
    public static void addLanguageChangeLister( LanguageChangeListener listener ) {
        LISTENERS.add( listener );
    }

    /**
     * Register the dictionaries and load the one of the active language. The dictionary of a language is the file
     * "dictionary_" + language + ".ortho" beside the base URL.
     *
     * @param baseURL the URL that the dictionary file names are resolved against
     * @param availableLocales the languages of the dictionaries, separated by commas, for example "en,de"
     * @param activeLocale the language to load
     */
    public static void registerDictionaries( URL baseURL, String availableLocales, String activeLocale ) {
        SpellChecker.baseURL = baseURL;
        SpellChecker.availableLocales = availableLocales.split( "," );
        loadDictionary( activeLocale );
    }

    /**
     * Load the dictionary of a language on a thread of its own, then tell the listeners and check the auto spell
     * components again.
     *
     * @param language the language
     */
    private static void loadDictionary( String language ) {
        Thread loader = new Thread( () -> {
            Set<String> words = new HashSet<>();
            try( BufferedReader reader = new BufferedReader( new InputStreamReader( new URL( baseURL, "dictionary_" + language + ".ortho" ).openStream(), StandardCharsets.UTF_8 ) ) ) {
                for( String line; (line = reader.readLine()) != null; ) {
                    if( !line.isBlank() ) {
                        words.add( line.strip() );
                    }
                }
            } catch( IOException e ) {
                System.err.println( "Dictionary for '" + language + "' not loaded: " + e );
                return;
            }
            dictionary = words;
            Locale oldLocale = currentLocale;
            currentLocale = new Locale( language );
            LanguageChangeEvent event = new LanguageChangeEvent( currentLocale, oldLocale );
            for( LanguageChangeListener listener : LISTENERS ) {
                listener.languageChanged( event );
            }
            SwingUtilities.invokeLater( () -> {
                List<JTextComponent> components;
                synchronized( AUTO_SPELL_COMPONENTS ) {
                    components = new ArrayList<>( AUTO_SPELL_COMPONENTS.keySet() );
                }
                for( JTextComponent text : components ) {
                    ((AutoSpell)text.getClientProperty( AutoSpell.class )).check();
                }
            } );
        }, "SpellChecker dictionary loader" );
        loader.setDaemon( true );
        loader.start();
    }

    /**
     * Switch the marking of unknown words on or off. While on, the words are checked again after each change of the
     * document.
     *
     * @param text the text component
     * @param enable true to mark the unknown words
     */
    public static void enableAutoSpell( JTextComponent text, boolean enable ) {
        AutoSpell autoSpell = (AutoSpell)text.getClientProperty( AutoSpell.class );
        if( enable ) {
            if( autoSpell == null ) {
                autoSpell = new AutoSpell( text );
                text.putClientProperty( AutoSpell.class, autoSpell );
                AUTO_SPELL_COMPONENTS.put( text, Boolean.TRUE );
            }
            autoSpell.check();
        } else if( autoSpell != null ) {
            AUTO_SPELL_COMPONENTS.remove( text );
            text.putClientProperty( AutoSpell.class, null );
            autoSpell.stop();
        }
    }

    /**
     * Put the action "spell-checking" into the component's ActionMap and bind it to F7, or remove both. The action
     * selects the next unknown word and shows the replacements for it.
     *
     * @param text the text component
     * @param enable true to add, false to remove
     */
    public static void enableShortKey( JTextComponent text, boolean enable ) {
        KeyStroke key = KeyStroke.getKeyStroke( KeyEvent.VK_F7, 0 );
        if( enable ) {
            text.getActionMap().put( "spell-checking", new AbstractAction( "spell-checking" ) {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    checkNext( text );
                }
            } );
            text.getInputMap().put( key, "spell-checking" );
        } else {
            text.getActionMap().remove( "spell-checking" );
            text.getInputMap().remove( key );
        }
    }

    /**
     * @return the language of the loaded dictionary, or null while none is loaded
     */
    public static Locale getCurrentLocale() {
        return currentLocale;
    }

    /**
     * Create the menu with the replacements for the unknown word that the menu is opened on: in a popup menu of a text
     * component the word where the popup was opened, else the word at the caret of the focused text component.
     *
     * @return the menu
     */
    public static JMenu createCheckerMenu() {
        JMenu menu = new JMenu( "Spelling" );
        menu.addMenuListener( new MenuListener() {
            @Override
            public void menuSelected( MenuEvent e ) {
                menu.removeAll();
                Container parent = menu.getParent();
                Component invoker = parent instanceof JPopupMenu ? ((JPopupMenu)parent).getInvoker()
                                : KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
                if( invoker instanceof JTextComponent ) {
                    JTextComponent text = (JTextComponent)invoker;
                    int offset = text.getCaretPosition();
                    if( parent instanceof JPopupMenu ) {
                        // the popup opens where the mouse was clicked
                        Point point = parent.getLocationOnScreen();
                        SwingUtilities.convertPointFromScreen( point, text );
                        offset = text.viewToModel2D( point );
                    }
                    addSuggestions( menu, text, offset );
                }
            }

            @Override
            public void menuDeselected( MenuEvent e ) {
            }

            @Override
            public void menuCanceled( MenuEvent e ) {
            }
        } );
        return menu;
    }

    /**
     * Create the menu to choose the language from the registered dictionaries.
     *
     * @return the menu
     */
    public static JMenu createLanguagesMenu() {
        JMenu menu = new JMenu( "Languages" );
        ButtonGroup group = new ButtonGroup();
        for( String language : availableLocales ) {
            Locale locale = new Locale( language );
            JRadioButtonMenuItem item = new JRadioButtonMenuItem( locale.getDisplayLanguage(), locale.equals( currentLocale ) );
            item.addActionListener( e -> loadDictionary( language ) );
            group.add( item );
            menu.add( item );
        }
        return menu;
    }

    /**
     * @return true once a dictionary is loaded
     */
    public static boolean isDictionaryLoaded() {
        return dictionary != null;
    }

    /**
     * @return null: the stand-in keeps no user dictionary, so it needs no application name
     */
    public static String getApplicationName() {
        return null;
    }

    /**
     * Select the next unknown word after the selection, or the first one of the text, and show its replacements.
     *
     * @param text the text component
     */
    private static void checkNext( JTextComponent text ) {
        Matcher matcher = WORD.matcher( getText( text ) );
        for( int from : new int[] { text.getSelectionEnd(), 0 } ) {
            for( boolean found = matcher.find( from ); found; found = matcher.find() ) {
                if( !isKnown( matcher.group() ) ) {
                    text.select( matcher.start(), matcher.end() );
                    JPopupMenu popup = new JPopupMenu();
                    addSuggestions( popup, text, matcher.start() );
                    try {
                        Rectangle2D bounds = text.modelToView2D( matcher.start() );
                        popup.show( text, (int)bounds.getX(), (int)bounds.getMaxY() );
                    } catch( BadLocationException e ) {
                        // not shown; the word is selected
                    }
                    return;
                }
            }
        }
        JOptionPane.showMessageDialog( text, "No spelling errors found." );
    }

    /**
     * Add a menu item for each replacement of the unknown word at the offset; choosing one replaces the word.
     *
     * @param menu the menu or popup menu
     * @param text the text component
     * @param offset the offset in the document
     */
    private static void addSuggestions( Container menu, JTextComponent text, int offset ) {
        List<String> suggestions = Collections.emptyList();
        int start = 0;
        int end = 0;
        Matcher matcher = WORD.matcher( getText( text ) );
        while( matcher.find() && matcher.start() <= offset ) {
            if( offset <= matcher.end() && !isKnown( matcher.group() ) ) {
                suggestions = suggestions( matcher.group() );
                start = matcher.start();
                end = matcher.end();
                break;
            }
        }
        for( String suggestion : suggestions ) {
            int wordStart = start;
            int wordEnd = end;
            JMenuItem item = new JMenuItem( suggestion );
            item.addActionListener( e -> {
                text.select( wordStart, wordEnd );
                text.replaceSelection( suggestion );
            } );
            menu.add( item );
        }
        if( suggestions.isEmpty() ) {
            JMenuItem item = new JMenuItem( "No suggestions" );
            item.setEnabled( false );
            menu.add( item );
        }
    }

    /**
     * Find the dictionary words nearest to a word, the nearest first.
     *
     * @param word the unknown word
     * @return the words with an edit distance of at most MAX_DISTANCE, capitalized like the word
     */
    private static List<String> suggestions( String word ) {
        String lower = word.toLowerCase( Locale.ROOT );
        Map<String, Integer> distances = new HashMap<>();
        for( String candidate : dictionary ) {
            if( Math.abs( candidate.length() - lower.length() ) <= MAX_DISTANCE ) {
                int distance = distance( lower, candidate.toLowerCase( Locale.ROOT ) );
                if( distance <= MAX_DISTANCE ) {
                    distances.put( candidate, distance );
                }
            }
        }
        boolean capital = Character.isUpperCase( word.charAt( 0 ) );
        return distances.keySet().stream()
                        .sorted( Comparator.comparing( (String s) -> distances.get( s ) ).thenComparing( Comparator.naturalOrder() ) )
                        .limit( MAX_SUGGESTIONS )
                        .map( s -> capital ? Character.toUpperCase( s.charAt( 0 ) ) + s.substring( 1 ) : s )
                        .collect( Collectors.toList() );
    }

    /**
     * @param a a word
     * @param b another word
     * @return the edit distance: the number of characters to insert, delete or replace, or of neighbours to swap, to
     *         turn a into b
     */
    private static int distance( String a, String b ) {
        int[] beforePrevious = new int[b.length() + 1];
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for( int j = 0; j <= b.length(); j++ ) {
            previous[j] = j;
        }
        for( int i = 1; i <= a.length(); i++ ) {
            current[0] = i;
            for( int j = 1; j <= b.length(); j++ ) {
                int replace = previous[j - 1] + (a.charAt( i - 1 ) == b.charAt( j - 1 ) ? 0 : 1);
                current[j] = Math.min( replace, Math.min( previous[j], current[j - 1] ) + 1 );
                if( i > 1 && j > 1 && a.charAt( i - 1 ) == b.charAt( j - 2 ) && a.charAt( i - 2 ) == b.charAt( j - 1 ) ) {
                    current[j] = Math.min( current[j], beforePrevious[j - 2] + 1 );
                }
            }
            int[] swap = beforePrevious;
            beforePrevious = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }

    /**
     * @param word a word of the text
     * @return true if the dictionary has the word as written or in lower case, or the word without a possessive "'s",
     *         or if no dictionary is loaded
     */
    private static boolean isKnown( String word ) {
        Set<String> words = dictionary;
        return words == null || words.contains( word ) || words.contains( word.toLowerCase( Locale.ROOT ) )
                        || (word.endsWith( "'s" ) && isKnown( word.substring( 0, word.length() - 2 ) ));
    }

    /**
     * @param text the text component
     * @return the whole text of its document
     */
    private static String getText( JTextComponent text ) {
        Document doc = text.getDocument();
        try {
            return doc.getText( 0, doc.getLength() );
        } catch( BadLocationException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * The marking of the unknown words of one text component. It follows the component's document and checks it again
     * shortly after each change.
     */
    private static class AutoSpell implements DocumentListener, PropertyChangeListener, ActionListener {

        private final JTextComponent text;

        private final Timer timer = new Timer( 300, this );

        private final List<Object> highlights = new ArrayList<>();

        AutoSpell( JTextComponent text ) {
            this.text = text;
            timer.setRepeats( false );
            text.addPropertyChangeListener( "document", this );
            text.getDocument().addDocumentListener( this );
        }

        /**
         * Mark the unknown words of the text anew.
         */
        void check() {
            removeHighlights();
            Highlighter highlighter = text.getHighlighter();
            if( highlighter == null ) {
                return;
            }
            Matcher matcher = WORD.matcher( getText( text ) );
            while( matcher.find() ) {
                if( !isKnown( matcher.group() ) ) {
                    try {
                        highlights.add( highlighter.addHighlight( matcher.start(), matcher.end(), PAINTER ) );
                    } catch( BadLocationException e ) {
                        // the document changed meanwhile; the timer checks it again
                    }
                }
            }
        }

        /**
         * Stop following the component and remove the marks.
         */
        void stop() {
            timer.stop();
            text.removePropertyChangeListener( "document", this );
            text.getDocument().removeDocumentListener( this );
            removeHighlights();
        }

        private void removeHighlights() {
            Highlighter highlighter = text.getHighlighter();
            if( highlighter != null ) {
                for( Object tag : highlights ) {
                    highlighter.removeHighlight( tag );
                }
            }
            highlights.clear();
        }

        @Override
        public void propertyChange( PropertyChangeEvent evt ) {
            ((Document)evt.getOldValue()).removeDocumentListener( this );
            ((Document)evt.getNewValue()).addDocumentListener( this );
            timer.restart();
        }

        @Override
        public void insertUpdate( DocumentEvent e ) {
            timer.restart();
        }

        @Override
        public void removeUpdate( DocumentEvent e ) {
            timer.restart();
        }

        @Override
        public void changedUpdate( DocumentEvent e ) {
            // attributes only, the words stay
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            check();
        }
    }
}
