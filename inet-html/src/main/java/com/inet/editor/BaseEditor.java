package com.inet.editor;

import com.inet.annotations.PublicApi;
import com.inet.editor.handler.HyperlinkHandler;
import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlEditorKit;
import com.inet.html.InetHtmlTransferHandler;
import com.inet.html.actions.EnterAction;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.Styles;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.handler.PasteFileHandler;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.FontFamily;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.parser.converter.FontStyle;
import com.inet.html.parser.converter.FontWeight;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.TextAlign;
import com.inet.html.parser.converter.TextDecoration;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.EmbeddedImage;
import com.inet.html.utils.Logger;

import java.awt.AWTPermission;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * Editor to use for HTML data and text.<br>
 * It provides support to edit HTML source code and text. You can also switch
 * between HTML and text view and edit or show HTML data as plain text.<br>
 * Additionally this class has some special HTML handling like paste HTML code,
 * insert of images using links etc.
 *
 * <p>
 * The BaseEditor has the following default bindings:
 * <table border=1 summary="TextComponent keymap bindings">
 * <tr>
 * <td><b>Keystrokes</b></td>
 * <td><b>Actions</b></td>
 * </tr>
 * <tr>
 * <td>Ctrl-Z</td>
 * <td>Undo.</td>
 * </tr>
 * <tr>
 * <td>Ctrl-Y</td>
 * <td>Redo.</td>
 * </tr>
 * <tr>
 * <td>Ctrl-U</td>
 * <td>Bring up HTML Source Code Dialog.</td>
 * </tr>
 * <tr>
 * <td>Ctrl-Shift-H</td>
 * <td>Bring up hyperlink dialog.</td>
 * </tr>
 * <tr>
 * <td>Ctrl-G</td>
 * <td>Add an image.</td>
 * </tr>
 * <tr>
 * <td>Context menu key</td>
 * <td>Shows the popup menu.</td>
 * </tr>
 * <tr>
 * <td>Shift-ENTER</td>
 * <td>Inserts a soft break.</td>
 * </tr>
 * </table>
 * </p>
 *
 * @see com.inet.html.InetHtmlEditorKit
 */
@PublicApi
public class BaseEditor extends JPanel implements ActionListener {

    /**
     * Client property key read via {@link #getClientProperty(Object)}.
     * {@link Boolean#FALSE} indicates that the editor does not scroll itself to the top after text is set.
     */
    public static final String PROPERTY_AUTO_SCROLL = "autoScroll";

    private static final long serialVersionUID = 1L;

    private final InetTextPane text;

    private final UndoAction undoAction = new UndoAction();
    private final RedoAction redoAction = new RedoAction();

    private final UndoManager undoManager = new EditorUndoManager();

    private String compactOriginalText;
    private boolean originalIsHtml;

    private URL base;

    /* display/editor controls */
    private BaseEditorToolBar tools;

    private final JPopupMenu popup = new JPopupMenu();

    private InetHtmlConfiguration editorHtmlConfig = InetHtmlConfiguration.getMailEditorConfig();

    private Font defaultFont;

    private Dictionary<Object, Object> persistentDocProperties;
    private static Dictionary<Object, Object> defaultProperties;

    private volatile int loadingID;
    private volatile int finishedID;

    private boolean showLinkURL = false;

    private boolean textAntiAlias = true;

    private DefaultHyperlinkListener hyperlinkListener;

    private float fontScale = 1;

    private FocusListener internalFocusListener = new FocusListener() {

        @Override
        public void focusGained( FocusEvent ev )
        {
            processFocusEvent( ev );
        }

        @Override
        public void focusLost( FocusEvent ev )
        {
            processFocusEvent( ev );
        }

        private void processFocusEvent( FocusEvent ev )
        {
            // The focus event is re-sent with this panel as its source, so listeners on the
            // BaseEditor see focus changes of the inner text pane.
            ev = new FocusEvent( BaseEditor.this, ev.getID(), ev.isTemporary(), ev.getOppositeComponent() );
            BaseEditor.this.processFocusEvent( ev );
        }
    };

    private Set<TextLoadListener> loadListeners = new HashSet<TextLoadListener>();

    private SourceCodeAction sourceCodeAction;

    private boolean fakeMousePosition = false;

    static {
        // The static registration makes JEditorPane build these kits when the content type is
        // switched.
        JEditorPane.registerEditorKitForContentType( "text/plain", "javax.swing.text.StyledEditorKit" );
        JEditorPane.registerEditorKitForContentType( "text/html", "com.inet.html.InetHtmlEditorKit",
                                                     InetHtmlEditorKit.class.getClassLoader() );

        // The properties of a fresh DefaultStyledDocument serve as the defaults that every
        // constructor copies into the persistent properties.
        defaultProperties = new DefaultStyledDocument().getDocumentProperties();
    }

    /**
     * Create a new HTML editor with scrollbars, toolbar and full editing features
     * supported.
     *
     * @param hasScrollpane flag indicating if this <code>BaseEditor</code> has scrollbars.
     */
    public BaseEditor( boolean hasScrollpane )
    {
        this( hasScrollpane, true, true, true );
    }

    /**
     * Give you more flexibility building your own display/edit component.
     *
     * @param hasScrollpane flag indicating if this <code>BaseEditor</code> has scrollbars.
     * @param editable      the new value
     * @param hasToolbar    true if a default toolbar should be created
     * @param isHtml        true if the editor starts in HTML mode
     */
    public BaseEditor( boolean hasScrollpane, boolean editable, boolean hasToolbar, boolean isHtml )
    {
        setLayout( new BorderLayout() );

        // This call also creates persistentDocProperties, which the copy loop below relies on.
        // text is still null here, so no document properties are copied yet.
        Dictionary<Object, Object> properties = getDocumentProperties();
        properties.put( InetHtmlDocument.PROPERTY_CONFIGURATION, editorHtmlConfig );
        properties.put( InetHtmlDocument.PROPERTY_INDENT_SPACE, Integer.valueOf( 0 ) );
        // With this property set, a charset meta tag in the HTML does not make the parser restart
        // with another charset.
        properties.put( "IgnoreCharsetDirective", Boolean.TRUE );

        if( defaultFont != null )
        {
            properties.put( InetHtmlDocument.PROPERTY_DEFAULT_FONT, defaultFont );
        }
        if( defaultProperties != null )
        {
            Enumeration<Object> keys = defaultProperties.keys();
            while( keys.hasMoreElements() )
            {
                Object key = keys.nextElement();
                Object value = defaultProperties.get( key );
                persistentDocProperties.put( key, value );
            }
        }

        text = new InetTextPane()
        {
            @Override
            protected EditorKit createDefaultEditorKit()
            {
                // During super construction, text is still null, so the constructor's isHtml
                // argument decides the kit. After that, the current content type decides.
                return createEditorKit( BaseEditor.this.text != null ? BaseEditor.this.isHtml() : isHtml );
            }

            @Override
            public Point getMousePosition() throws HeadlessException
            {
                // While fakeMousePosition is set, no mouse position is reported. This makes the
                // keyboard-opened popup be placed at the caret rather than at the mouse pointer.
                return fakeMousePosition ? null : super.getMousePosition();
            }

            @Override
            public Point getMousePosition( boolean allowChildren ) throws HeadlessException
            {
                return fakeMousePosition ? null : super.getMousePosition( allowChildren );
            }
        };
        text.setName( "BaseEditor.text" );
        text.setEditable( editable );
        text.setEditorKit( createEditorKit( isHtml ) );

        if( hasScrollpane )
        {
            add( new JScrollPane( text, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                  JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED ), BorderLayout.CENTER );
        }
        else
        {
            add( text, BorderLayout.CENTER );
        }

        text.addFocusListener( internalFocusListener );

        text.addPropertyChangeListener( new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                if( "editorKit".equals( evt.getPropertyName() ) )
                {
                    // The first kit set during construction has no predecessor, so there is
                    // nothing to compare and the listener returns.
                    if( evt.getOldValue() == null )
                    {
                        // no editor kit set before
                        return;
                    }
                    Class<?> oldClass = evt.getOldValue().getClass();
                    Class<?> newClass = evt.getNewValue().getClass();
                    if( oldClass != newClass )
                    {
                        boolean isHtml = evt.getNewValue() instanceof InetHtmlEditorKit;

                        // update the toolbar / menu buttons
                        tools.notifyFormat( isHtml );
                        tools.setEnableFormatButtons( isHtml );

                        // if new Document is a StyledDocument
                        if( newClass == StyledEditorKit.class )
                        {
                            StyledEditorKit tempKit = new StyledEditorKit();
                            text.setEditorKit( tempKit );
                            text.setDocument( tempKit.createDefaultDocument() );
                        }

                        sourceCodeAction.setEnabled( isHtml );
                    }
                }
            }
        } );

        ActionMap actionMap = text.getActionMap();
        InputMap inputMap = text.getInputMap();

        // Shift+ENTER inserts a soft break
        Action softBreak = actionMap.get( "insert-softbreak" );
        // The existing soft-break action is looked up and bound again, so Shift+Enter keeps
        // pointing at the kit's implementation.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK ), "insert-softbreak" );
        actionMap.put( "insert-softbreak", softBreak );
        // install enter key for insert paragraph or insert break
        actionMap.put( "insert-break", new EnterAction( actionMap.get( "insert-break" ) ) );

        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_Z, InetHtmlEditorKit.SHORTCUT_KEY_MASK ), "undo" );
        actionMap.put( "undo", undoAction );

        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_Y, InetHtmlEditorKit.SHORTCUT_KEY_MASK ), "redo" );
        actionMap.put( "redo", redoAction );

        // The masks are added, not ORed. This only works because the shortcut mask and SHIFT_MASK
        // are different bits.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_H, InetHtmlEditorKit.SHORTCUT_KEY_MASK + InputEvent.SHIFT_MASK ),
                      "hyperlink" );
        actionMap.put( "hyperlink", new HyperlinkAction() );

        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_U, InetHtmlEditorKit.SHORTCUT_KEY_MASK ), "sourcecode" );
        sourceCodeAction = new SourceCodeAction();
        actionMap.put( "sourcecode", sourceCodeAction );

        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_G, InetHtmlEditorKit.SHORTCUT_KEY_MASK ), "addimage" );
        actionMap.put( "addimage", new AddImageAction() );

        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_CONTEXT_MENU, 0 ), "showpopup" );
        actionMap.put( "showpopup", new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent event )
            {
                // A read-only editor shows no popup from the keyboard.
                if( !text.isEditable() )
                {
                    return;
                }
                try
                {
                    Caret caret = text.getCaret();
                    Rectangle pos = text.modelToView( caret.getDot() );
                    fakeMousePosition = true;
                    popup.removeAll();
                    createPopup( popup );
                    for( Component c : popup.getComponents() )
                    {
                        if( c instanceof JMenuItem )
                        {
                            ((JMenuItem)c).setEnabled( isActionEnabled( ((JMenuItem)c).getAction() ) );
                        }
                    }

                    // The popup opens just below the caret line.
                    popup.show( text, pos.x, pos.y + pos.height );
                }
                catch( BadLocationException e )
                {
                    e.printStackTrace( System.err );
                }
                finally
                {
                    // The fake position is reset even if modelToView fails.
                    fakeMousePosition = false;
                }
            }
        } );

        tools = new BaseEditorToolBar( this, hasToolbar, editable, isHtml );

        Document doc = text.getDocument();
        if( doc instanceof InetHtmlDocument )
        {
            InetHtmlDocument inetDoc = (InetHtmlDocument)text.getDocument();
            inetDoc.setDocumentProperties( persistentDocProperties );
            inetDoc.setPreservesUnknownTags( false );
            URL base = getBase();
            if( base != null )
            {
                inetDoc.setBase( base );
            }

            // The clearing remove below is made with a filter that ignores every caret move, so
            // the caret is not moved during the initial clearing. The filter is removed again
            // afterwards.
            NavigationFilter ignoreFilter = new NavigationFilter()
            {
                /**
                 * @see javax.swing.text.NavigationFilter#moveDot(javax.swing.text.NavigationFilter.FilterBypass, int,
                 *      javax.swing.text.Position.Bias)
                 */
                @Override
                public void moveDot( FilterBypass fb, int dot, Position.Bias bias )
                {
                    // nothing to do
                }

                /**
                 * @see javax.swing.text.NavigationFilter#setDot(javax.swing.text.NavigationFilter.FilterBypass, int,
                 *      javax.swing.text.Position.Bias)
                 */
                @Override
                public void setDot( FilterBypass fb, int dot, Position.Bias bias )
                {
                    // nothing to do
                }

            };

            text.setNavigationFilter( ignoreFilter );

            try
            {
                text.getDocument().remove( 0, text.getDocument().getLength() );
            }
            catch( BadLocationException e )
            {
                // ignore any exception
            }
            text.setNavigationFilter( null );
        }

        // show the selection when the text gets the focus
        text.addFocusListener( new FocusListener()
        {
            @Override
            public void focusGained( FocusEvent e )
            {
                text.getCaret().setSelectionVisible( true );
            }

            @Override
            public void focusLost( FocusEvent e )
            {
                // nothing to do
            }
        } );

        hyperlinkListener = new DefaultHyperlinkListener( this );
        text.addHyperlinkListener( hyperlinkListener );

        // MouseListener for focus handling and the popup menu
        text.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent me )
            {
                // fix focus management over mouse pressed
                if( !hasFocus() )
                {
                    text.requestFocusInWindow();
                }
                showPopup( me );
            }

            @Override
            public void mouseReleased( MouseEvent me )
            {
                showPopup( me );
            }

            private void showPopup( MouseEvent me )
            {
                // Both press and release are checked, because the platform decides which of them
                // is the popup trigger.
                if( me.isPopupTrigger() && isEnabled() )
                {
                    popup.removeAll();
                    createPopup( popup );
                    for( Component c : popup.getComponents() )
                    {
                        if( c instanceof JMenuItem )
                        {
                            ((JMenuItem)c).setEnabled( isActionEnabled( ((JMenuItem)c).getAction() ) );
                        }
                    }
                    popup.show( me.getComponent(), me.getX(), me.getY() );
                }
            }
        } );

        // clicks on the panel move the focus to the text
        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent me )
            {
                text.requestFocusInWindow();
            }
        } );

        // keep the toolbar in step with the formatting at the caret
        text.addCaretListener( new CaretListener()
        {
            @Override
            public void caretUpdate( CaretEvent e )
            {
                // The editor kit's own caret listener may run after this one, and it sets the input
                // attributes that the toolbar shows. So they are read when all listeners are done.
                SwingUtilities.invokeLater( BaseEditor.this::updateToolbarState );
            }
        } );

        // This sends the toolbar an initial caret event at position 0, so its buttons reflect the
        // empty document.
        fireCaretUpdateForToolbar();

        updateCursor();
        SpellCheckerProxy.enableAutoSpell( text, isAutoSpellCheck() );

        // The undo history starts empty; the clearing done during construction is not undoable.
        undoManager.discardAllEdits();
        doc.addUndoableEditListener( undoManager );
        undoAction.updateState();
        redoAction.updateState();
        allowImagePaste( editorHtmlConfig.isAllowInternalImages() );

        // The empty starting content becomes the baseline for isChanged.
        setUnChanged();

        text.setBackground( Color.WHITE );
        createPopup( popup );

        // pass the focus on to the text
        setFocusable( true );
        addFocusListener( new FocusListener()
        {
            @Override
            public void focusLost( FocusEvent e )
            {
                // ignore
            }

            @Override
            public void focusGained( FocusEvent e )
            {
                // Focus given to the panel is passed on to the text pane.
                requestFocus();
            }
        } );
    }

    @Override
    public void requestFocus()
    {
        text.requestFocusInWindow();
    }

    /**
     * Returns whether the automatic spell check is selected in the toolbar.
     *
     * @return true if the automatic spell check is enabled
     * @see SpellCheckerProxy
     */
    protected boolean isAutoSpellCheck()
    {
        return tools != null ? tools.isAutoSpellCheck() : false;
    }

    /**
     * Enables or disables the automatic spell check.
     *
     * @param enabled true to enable the automatic spell check
     * @see SpellCheckerProxy
     */
    protected void setAutoSpellCkeck( boolean enabled )
    {
        SpellCheckerProxy.enableAutoSpell( text, enabled );
        tools.setAutoSpellSelected( enabled );
    }

    /**
     * Carries out the choice made in a toolbar component: sets the font family, the font size or the colour of the
     * selection (or of the text typed next), switches the automatic spell check, or switches between HTML and plain
     * text. Events of other components are ignored.
     *
     * @param e the event of the toolbar component
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        Object source = e.getSource();
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        if( source == tools.getFontNameComboBox() || source == tools.getFontSizeComboBox() )
        {
            // the text shown in the combo, whether picked from the list or typed
            String value = String.valueOf( ( (JComboBox<?>)source ).getEditor().getItem() ).trim();
            if( value.length() > 0 && source == tools.getFontNameComboBox() )
            {
                CSS.setFontFamily( attributes, value );
            }
            else if( value.length() > 0 )
            {
                attributes.addAttribute( CSS.Attribute.FONT_SIZE, new FontSize( Integer.parseInt( value ) ) );
            }
        }
        else if( source == tools.getColorList() && tools.getColorList().getColor() != null )
        {
            // a cancelled custom colour gives null and changes nothing
            ( (ColorButton)tools.getFontColor() ).setColor( tools.getColorList().getColor() );
            CSS.setTextColor( attributes, tools.getColorList().getColor() );
        }
        else if( source == tools.getAutoSpell() )
        {
            setAutoSpellCkeck( tools.getAutoSpell().isSelected() );
        }
        else if( source == tools.getHtmlFormat() )
        {
            // external false: the switch counts as a change, see isChanged
            if( !isHtml() )
            {
                Object defaultClass = persistentDocProperties.get( InetHtmlDocument.PROPERTY_DEFAULT_STYLE_CLASS );
                setText( HtmlConverter.text2html( getText(), null, true, defaultClass != null ? defaultClass.toString() : null ), true, false );
            }
            else
            {
                setText( HtmlConverter.html2text( getText() ), false, false );
            }
        }
        if( attributes.getAttributeCount() > 0 )
        {
            text.setCharacterAttributes( attributes, false );
        }
    }

    /**
     * Create a popup here. The BaseEditor defines a basic popup and subclasses might want to create their own. Subclasses can
     * override this method and create their own popup. <br>
     * The created popup {@link JMenuItem JMenuItems} should implement {@link JMenuItem#setEnabled(boolean)} using
     * {@link #isActionEnabled(Action)}.
     *
     * @param popupMenu the popup menu used
     */
    protected void createPopup( JPopupMenu popupMenu )
    {
        // check if spell checker is available and include it into the popup menu
        if( SpellCheckerProxy.isSpellCheckerAvailable() && isEditable() )
        {
            SpellCheckerProxy.ActivationCallback callback = new SpellCheckerProxy.ActivationCallback()
            {
                @Override
                public void setActive( boolean active )
                {
                    // The callback can arrive later than the popup is built. Items are inserted at
                    // index 0, so the menu order ends up check menu, language menu, separator.
                    putClientProperty( "activator", null );
                    if( active )
                    {
                        JMenu checkMenu = SpellCheckerProxy.createCheckerMenu();
                        JMenu langMenu = SpellCheckerProxy.createLanguagesMenu();
                        JSeparator sep = new JSeparator();

                        popupMenu.add( sep, 0 );
                        popupMenu.add( langMenu, 0 );
                        popupMenu.add( checkMenu, 0 );
                    }
                }
            };
            SpellCheckerProxy.activate( callback );
            putClientProperty( "activator", callback );
        }

        if( isEditable() )
        {
            // add the edit operations for link and image
            createActionComponent( new HyperlinkActionPopup( text ), "hyperlinkpopup", null, popup );
        }

        ActionMap editorActionMap = text.getActionMap();
        Action copyAction = editorActionMap.get( DefaultEditorKit.copyAction );
        Action cutAction = editorActionMap.get( DefaultEditorKit.cutAction );
        Action pasteAction = editorActionMap.get( DefaultEditorKit.pasteAction );
        Action pastePlainAction = editorActionMap.get( "paste-from-clipboard-plain" );
        Action copyPlainAction = editorActionMap.get( "copy-to-clipboard-plain" );
        InputMap inputMap = text.getInputMap();
        KeyStroke[] allKeys = inputMap.allKeys();
        // The separator is only added when at least one clipboard action exists.
        if( copyAction != null || cutAction != null || pasteAction != null || pastePlainAction != null )
        {
            if( copyAction != null )
            {
                createActionComponent( copyAction, "copy",
                                       getAccelerator( allKeys, inputMap, DefaultEditorKit.copyAction, KeyEvent.VK_C ), popup );
            }
            addPlainAction( copyPlainAction, false, DefaultEditorKit.copyAction, "copycontent", KeyEvent.VK_C, inputMap,
                            allKeys );
            if( cutAction != null && isEditable() )
            {
                createActionComponent( cutAction, "cut",
                                       getAccelerator( allKeys, inputMap, DefaultEditorKit.cutAction, KeyEvent.VK_X ), popup );
            }
            if( pasteAction != null && isEditable() )
            {
                createActionComponent( pasteAction, "paste",
                                       getAccelerator( allKeys, inputMap, DefaultEditorKit.pasteAction, KeyEvent.VK_V ), popup );
            }
            addPlainAction( pastePlainAction, true, DefaultEditorKit.pasteAction, "pastecontent", KeyEvent.VK_V, inputMap,
                            allKeys );
            popupMenu.add( new JSeparator() );
        }

        EditorKit kit = text.getEditorKit();
        if( kit instanceof InetHtmlEditorKit )
        {
            List<Action> actions = ((InetHtmlEditorKit)kit).getCurrentCustomActions();
            for( Action a : actions )
            {
                popupMenu.add( a );
            }
            if( actions.size() > 0 )
            {
                popupMenu.add( new JSeparator() );
            }
        }
        popupMenu.add( editorActionMap.get( "sourcecode" ) );
    }

    private void addPlainAction( Action action, boolean requiresEditable,
                                 String key, String name, int keyCode, InputMap inputMap, KeyStroke[] allKeys )
    {
        if( action != null && ( isEditable() || !requiresEditable ) )
        {
            /*
             * check the clipboard access; a denied access shows up as a security exception
             */
            try
            {
                // Fetching the clipboard and checking the permission either throws or succeeds.
                // Any throwable skips the plain action instead of breaking the popup.
                Toolkit.getDefaultToolkit().getSystemClipboard();
                if( System.getSecurityManager() != null )
                {
                    System.getSecurityManager().checkPermission( new AWTPermission( "accessClipboard" ) );
                }

                KeyStroke acc = getAccelerator( allKeys, inputMap, key, keyCode );
                // The plain variant uses the normal accelerator with Shift added. For example,
                // Ctrl+C becomes Ctrl+Shift+C. If getAccelerator finds no mapping, acc is null and
                // the resulting exception is logged like a denied access.
                createActionComponent( action, name,
                                       KeyStroke.getKeyStroke( acc.getKeyCode(), acc.getModifiers() + InputEvent.SHIFT_DOWN_MASK ),
                                       popup );
            }
            catch( Throwable t )
            {
                if( Logger.doesLog( 2 ) )
                {
                    Logger.warning( "Unable to install Copy/Paste-Plain action due to security restrictions" );
                }
            }
        }
    }

    /**
     * Two passes: first a stroke with the expected key code bound to the action, then any stroke
     * bound to it. Returns null when none is bound. Action keys are compared by identity, as the
     * interned DefaultEditorKit constants.
     */
    private KeyStroke getAccelerator( KeyStroke[] allKeys, InputMap inputMap, String actionKey, int fallBackKey )
    {
        // find default ctrl modifier case
        for( int i = 0; i < allKeys.length; i++ )
        {
            KeyStroke keyStroke = allKeys[i];
            if( keyStroke.getKeyCode() == fallBackKey && actionKey == inputMap.get( keyStroke ) )
            {
                return keyStroke;
            }
        }
        // find any key mapping
        for( int i = 0; i < allKeys.length; i++ )
        {
            KeyStroke keyStroke = allKeys[i];
            if( actionKey == inputMap.get( keyStroke ) )
            {
                return keyStroke;
            }
        }
        // none found? return null
        return null;
    }

    private void createActionComponent( Action a, String i18nKey, KeyStroke keyStroke, JPopupMenu menu )
    {
        JMenuItem mi = new JMenuItem( a );
        mi.setText( HtmlEditorUtils.getTranslation( "popup." + i18nKey ) );
        mi.setToolTipText( HtmlEditorUtils.getTranslation( "popup." + i18nKey + "Help" ) );
        mi.setAccelerator( keyStroke );
        mi.setIcon( HtmlEditorUtils.getResourceImage( i18nKey + "image.gif" ) );
        mi.setHorizontalTextPosition( SwingConstants.TRAILING );
        mi.setVerticalTextPosition( SwingConstants.CENTER );
        menu.add( mi );
    }

    /**
     * This can be called from derived classes to add some custom buttons to the editor toolbar and format pane.
     *
     * @param defaultComponents just for match and revert
     * @param editComponents    list of custom editor elements
     * @param formatComponents  list of custom formatting elements
     */
    protected void addButtons( List<Component> defaultComponents, List<Component> editComponents,
                               List<Component> formatComponents )
    {
        // empty here
    }

    private boolean isActionEnabled( Action action )
    {
        if( action == null )
        {
            return true;
        }

        String actionName = action.getValue( Action.NAME ) != null ? action.getValue( Action.NAME ).toString() : "";
        // Copy and cut are enabled only when there is a non-empty selection, whatever the action's
        // own state. A null action counts as enabled.
        if( actionName.equals( DefaultEditorKit.copyAction ) || actionName.equals( DefaultEditorKit.cutAction ) )
        {
            if( text.getSelectionStart() != text.getSelectionEnd() )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return action.isEnabled();
        }
    }

    /**
     * Determines, whether the formatting dropdown/panel shall be activated.
     *
     * @return true = format pane appears
     */
    protected boolean hasFormatButton()
    {
        return true;
    }

    /**
     * Adjusts the source of the editor to show the specified <code>url</code>. If the URL points to an anchor in the
     * current document, the editor scrolls to it.
     *
     * @param url The URL to show
     * @param target not used
     */
    public void showDocument( URL url, String target )
    {
        if( url == null )
        {
            return;
        }
        URL base = getBase();
        String basePath = base != null ? base.getPath() : null;
        String urlPath = url.getPath();
        // An anchor in the same document (same path, or both paths null) is scrolled to only in
        // HTML mode. Every other URL is loaded as a page.
        if( ( ( basePath == null && urlPath == null ) || ( basePath != null && urlPath != null && basePath.equals( urlPath ) ) ) &&
            url.getRef() != null && isHtml() )
        {
            scrollToAnchor( url );
        }
        else
        {
            setPage( url );
        }
    }

    private void scrollToAnchor( URL url )
    {
        if( url.getRef() == null )
        {
            return;
        }
        InetHtmlDocument doc = (InetHtmlDocument)text.getDocument();
        String anchor = url.getRef();

        // cached anchor handling
        anchor = InetHtmlDocument.getCachedString( anchor );

        try
        {
            // Anchors have to be URL-safe according to HTML4
            anchor = URLDecoder.decode( anchor, "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // ignore
        }
        Element scrollTo = findAnchorElement( anchor, doc.getRootElements()[0] );
        if( scrollTo != null )
        {
            try
            {
                Rectangle rect = text.modelToView( scrollTo.getStartOffset() );
                int visibleHeight = text.getVisibleRect().height;
                if( rect != null )
                {
                    // The target rectangle gets at least the visible height, so the anchor lands
                    // at the top of the view, not just somewhere inside it.
                    rect.height = visibleHeight > rect.height ? visibleHeight : rect.height;
                    text.scrollRectToVisible( rect );
                }
            }
            catch( BadLocationException e )
            {
                if( Logger.doesLog( 1 ) )
                {
                    Logger.error( e );
                }
            }
        }
    }

    /**
     * Depth-first search through the element tree. It returns the first element whose name or id
     * attribute is the same cached string instance as the anchor, and null if none matches.
     */
    private Element findAnchorElement( String anchor, Element root )
    {
        anchor = InetHtmlDocument.getCachedString( anchor );
        if( root instanceof AbstractDocument.BranchElement )
        {
            AbstractDocument.BranchElement branch = (AbstractDocument.BranchElement)root;
            for( int i = 0; i < branch.getElementCount(); i++ )
            {
                Element child = branch.getElement( i );
                // test for attribute 'name' or attribute 'id in tags like <p>, <br>, <span>, ...
                AttributeSet set = child.getAttributes();
                if( set.isDefined( HTML.Attribute.NAME ) )
                {
                    Object attribute = set.getAttribute( HTML.Attribute.NAME );
                    if( anchor == attribute )
                    {
                        return child;
                    }
                }
                if( set.isDefined( HTML.Attribute.ID ) && anchor == set.getAttribute( HTML.Attribute.ID ) )
                {
                    return child;
                }
                // recurse into process tree
                Element node = findAnchorElement( anchor, child );
                if( node != null )
                {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Get the base-url.
     *
     * @return base-url
     */
    protected URL getBase()
    {
        return base;
    }

    /**
     * Set the base path for relative URL.
     * <p>
     * The method implicitly tries to remove any illegal characters which can not be parsed inside a URL. So this
     * implementation helps not to collapse when using file access to directories which contain '#','[' or ']'
     *
     * @param base the new base URL
     */
    public void setBase( URL base )
    {
        // A URL that cannot become a URI, for example a path containing '#', '[' or ']', is
        // rebuilt through the multi-argument URI constructor, which quotes those characters. If
        // that fails, the URL is kept unchanged.
        if( base != null )
        {
            try
            {
                base.toURI();
            }
            catch( URISyntaxException e )
            {
                try
                {
                    URI uri = new URI( null, base.toString(), null );
                    this.base = uri.toURL();
                    return;
                }
                catch( Exception e1 )
                {
                    Logger.error( e1 );
                }
            }
        }
        this.base = base;
    }

    /**
     * Set the text of the given HTML/Plain content.
     *
     * @param text the new text (html or text)
     * @param isHtml true if HTML content, false if plain text mode
     */
    public void setText( String text, boolean isHtml )
    {
        setText( text, isHtml, true );
    }

    /**
     * Set the text of the given HTML/Plain content.
     *
     * @param text the new text (html or text)
     * @param isHtml true if HTML content, false if plain text mode
     * @return the current load ID, which is 1 for the first call, 2 for the second call etc.
     */
    public int setTextWithLoadID( String text, boolean isHtml )
    {
        return setText( text, isHtml, true );
    }

    int setText( String text, final boolean isHtml, final boolean external )
    {
        // Each call takes the next load ID; a later setText makes the earlier ones stale, because
        // every loader step compares its ID with loadingID before it touches the component.
        final int thisActionID = ++loadingID;
        final LoaderData data = new LoaderData( thisActionID, isHtml, external );

        // The document is built and parsed on a background thread so a large text does not block
        // the event thread. Only the finished document is handed to the text pane, on the EDT.
        new Thread( new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    data.kit = createEditorKit( data.isHtml );
                    data.doc = data.kit.createDefaultDocument();
                    if( data.isHtml )
                    {
                        InetHtmlDocument inetDoc = (InetHtmlDocument)data.doc;
                        inetDoc.setDocumentProperties( persistentDocProperties );
                        inetDoc.setPreservesUnknownTags( false );
                        URL baseURL = getBase();
                        if( baseURL != null )
                        {
                            inetDoc.setBase( baseURL );
                        }
                    }
                    if( Logger.doesLog( 4 ) )
                    {
                        Logger.debug( "Set Text: " + text );
                    }

                    // remove current highlights on the EDT
                    SwingUtilities.invokeLater( () -> {
                        Highlighter highlighter = BaseEditor.this.text.getHighlighter();
                        Highlighter.Highlight[] highlights = highlighter.getHighlights();
                        for( int k = highlights.length; --k >= 0; )
                        {
                            Highlighter.Highlight highlight = highlights[k];
                            highlighter.removeHighlight( highlight );
                        }
                    } );

                    // Fill in the document with the text
                    data.doc.remove( 0, data.doc.getLength() );
                    if( text != null && text.length() > 0 )
                    {
                        Reader r = new StringReader( text );
                        data.kit.read( r, data.doc, 0 );
                    }

                    // apply the loaded document step by step on the EDT
                    EDTLoader loader = new EDTLoader( data );
                    loader.add( new InitKitLoader() );
                    loader.add( new ModelLoader() );
                    loader.add( new NewModelNotifyLoader() );
                    loader.add( new SizeUpdateLoader() );
                    loader.add( new UpdatePopupLoader() );
                    loader.start();
                }
                catch( Throwable ex )
                {
                    // A failed load marks itself finished only while it is still the newest one.
                    // Otherwise isLoading would report false while a newer load is still running.
                    if( data.thisActionID == loadingID )
                    {
                        finishedID = loadingID;
                    }
                    Logger.error( ex );
                }
            }
        } ).start();
        // The returned ID can be compared with getCurrentLoadID to tell when this particular load
        // has been applied. For example, after the third call the result is 3, and the load is
        // done once getCurrentLoadID returns 3.
        return thisActionID;
    }

    public int getCurrentLoadID()
    {
        return finishedID;
    }

    /**
     * This method is called when the text was loaded at the text component. this is usually done using
     *
     * <pre>
     * text.setDocument( data.doc )
     * </pre>
     *
     * Subclasses could override this method to get informed about the event.
     */
    protected void textLoaded()
    {
        adjustTextpaneBorders( isHtml() );
        for( TextLoadListener l : loadListeners )
        {
            l.notifyTextLoaded( text.getDocument() );
        }
    }

    private void adjustTextpaneBorders( boolean isHtml )
    {
        Insets margin = text.getBorder().getBorderInsets( text );
        // HTML content gets a 3-pixel margin and plain text an 8-pixel margin. The border is only
        // replaced when the insets differ.
        Insets targetMargin = isHtml ? new Insets( 3, 3, 3, 3 ) : new Insets( 8, 8, 8, 8 );
        if( !targetMargin.equals( margin ) )
        {
            text.setBorder( new EmptyBorder( targetMargin ) );
        }
    }

    protected StyledEditorKit createEditorKit( boolean isHtml )
    {
        EditorKit currentKit = text != null ? text.getEditorKit() : null;
        if( isHtml )
        {
            InetHtmlEditorKit htmlKit;
            // The current HTML kit is reused, unless it is a SetPageEditorKit, which is tied to
            // page loading.
            if( currentKit instanceof InetHtmlEditorKit && !( currentKit instanceof SetPageEditorKit ) )
            {
                htmlKit = (InetHtmlEditorKit)currentKit;
            }
            else
            {
                htmlKit = new InetHtmlEditorKit( textAntiAlias );
            }
            htmlKit.setDefaultConfig( editorHtmlConfig );
            return htmlKit;
        }
        else if( currentKit != null && currentKit.getClass() == StyledEditorKit.class )
        {
            return (StyledEditorKit)currentKit;
        }
        return new StyledEditorKit();
    }

    /**
     * Return the raw text of the gui component.<br>
     * If it is HTML, then there is normal HTML code. (Has not been parsed)
     *
     * @return the raw text
     */
    public String getText()
    {
        return text.getText();
    }

    /**
     * Returns true if text is displayed as HTML.
     */
    public boolean isHtml()
    {
        return "text/html".equalsIgnoreCase( text.getContentType() );
    }

    /**
     * Check if there are changes.<br>
     * To indicate that there are no changes call setUnChanged().
     *
     * @return true - there are changes.
     * @see #setUnChanged()
     */
    public boolean isChanged()
    {
        // While a load is pending, the editor never reports changes. Otherwise the half-replaced
        // content would compare unequal to the saved original.
        if( loadingID != finishedID )
        {
            return false;
        }
        // A switch between HTML and plain mode counts as a change even when the text itself is the
        // same.
        return isHtml() != originalIsHtml || !getText().equals( compactOriginalText );
    }

    /**
     * @return true if text is loading.
     */
    public boolean isLoading()
    {
        return loadingID != finishedID;
    }

    /**
     * Call when there are no changes and isChanged() should return false for the next call.
     *
     * @see #isChanged()
     */
    public void setUnChanged()
    {
        compactOriginalText = getText();
        originalIsHtml = isHtml();
    }

    /**
     * @return true if the text can be edited.
     */
    public boolean isEditable()
    {
        return text.isEditable();
    }

    /**
     * Set it into text show mode. The user can not edit the text and the
     * toolbar is hidden.
     */
    public void setTextShowMode()
    {
        setEditable( false );
        tools.setToolbarVisible( false );
    }

    /**
     * Editable means the caret are visible and the user can edit the text.
     *
     * @param editable is true if in edit mode.
     */
    public void setEditable( boolean editable )
    {
        boolean oldValue = isEditable();
        if( oldValue != editable )
        {
            text.setEditable( editable );
            if( isEditable() && text.isFocusOwner() )
            {
                text.getCaret().setVisible( true );
            }
            else
            {
                text.getCaret().setVisible( false );
            }
            tools.setEditable( editable );
            firePropertyChange( "editable", oldValue, editable );
            SwingUtilities.invokeLater( new Runnable()
            {

                @Override
                public void run()
                {
                    popup.removeAll();
                    BaseEditor.this.createPopup( popup );
                }
            } );
        }
        updateCursor();
        undoAction.updateState();
        redoAction.updateState();
    }

    private void updateCursor()
    {
        if( isEditable() )
        {
            text.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
        }
        else
        {
            text.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        }
        EditorKit kit = text.getEditorKit();
        if( kit instanceof InetHtmlEditorKit )
        {
            ( (InetHtmlEditorKit)kit ).setDefaultCursor( text.getCursor() );
        }
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        text.setEnabled( enabled );
        tools.setEnabled( enabled );
        super.setEnabled( enabled );
        undoAction.updateState();
        redoAction.updateState();
    }

    /**
     * @return the text component of the editor
     */
    public JTextPane getEditor()
    {
        return text;
    }

    /**
     * @return the toolbar of the editor
     */
    public JToolBar getToolbar()
    {
        return tools.getToolbar();
    }

    /**
     * @return the controller of the toolbar
     */
    public BaseEditorToolBar getToolBarController()
    {
        return tools;
    }

    /**
     * Checks whether the document contains only text without formatting beyond the defaults.
     *
     * @return true if the content is plain text
     */
    boolean isOnlyPlainText()
    {
        Document doc = text.getDocument();
        if( !( doc instanceof InetHtmlDocument ) )
        {
            return true;
        }
        InetHtmlDocument htmlDoc = (InetHtmlDocument)doc;
        Styles inline = htmlDoc.getStyleSheet( "INLINE" );
        // Any inline stylesheet rule added after loading counts as formatting.
        if( inline != null && inline.getRuleCount() > inline.getInitialCount() )
        {
            return false;
        }
        int len = doc.getLength();
        Element root = doc.getDefaultRootElement();
        if( getDefaultFont() != null )
        {
            // every content element must use the default font
            for( int i = 0; i < len; i++ )
            {
                Element element = ElementUtils.getLeafAt( root, i );
                if( element != null
                    && element.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.CONTENT )
                {
                    Font font = InetHtmlDocument.getFont( element );
                    if( !font.equals( getDefaultFont() ) )
                    {
                        return false;
                    }
                }
            }
        }
        return isOnlyPlainTextNode( root );
    }

    private boolean isOnlyPlainTextNode( Element elem )
    {
        Object tag = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( !( tag instanceof HTML.Tag ) )
        {
            return false;
        }
        switch( (HTML.Tag)tag )
        {
            case HTML:
            case HEAD:
            case BODY:
            case P:
            case FONT:
            case SPAN:
            {
                // Only style attributes are accepted. BODY and SPAN may also carry font size and
                // font family, and FONT is not checked at all. Every child must pass the same
                // test.
                if( tag != HTML.Tag.FONT )
                {
                    // only style attributes and font size/family on body and span are allowed
                    AttributeSet atts = elem.getAttributes();
                    Enumeration<?> names = atts.getAttributeNames();
                    while( names.hasMoreElements() )
                    {
                        Object name = names.nextElement();
                        if( !( name instanceof StyleConstants ) && !( name instanceof TemporaryStyle.Attribute )
                            && name != HTML.Attribute.STYLE && ( tag != HTML.Tag.BODY && tag != HTML.Tag.SPAN
                            || name != CSS.Attribute.FONT_SIZE && name != CSS.Attribute.FONT_FAMILY ) )
                        {
                            return false;
                        }
                    }
                }
                int count = elem.getElementCount();
                for( int i = 0; i < count; i++ )
                {
                    if( !isOnlyPlainTextNode( elem.getElement( i ) ) )
                    {
                        return false;
                    }
                }
                return true;
            }
            case CONTENT:
            case BR:
                return true;
            default:
                return false;
        }
    }

    /**
     * Inserts the given HTML at the current selection. In plain text mode the HTML is converted to text.
     *
     * @param htmlText the HTML to insert
     */
    public void insertHtml( String htmlText )
    {
        if( htmlText == null )
        {
            return;
        }
        try
        {
            Caret c = text.getCaret();
            int start = Math.min( c.getMark(), c.getDot() );
            int end = Math.max( c.getMark(), c.getDot() );
            boolean isHtml = "text/html".equals( text.getContentType() );
            // In HTML mode, input that contains no '<' is treated as text and converted like HTML
            // in plain mode.
            if( isHtml && htmlText.indexOf( '<' ) >= 0 )
            {
                Document doc = text.getDocument();
                if( doc instanceof InetHtmlDocument )
                {
                    ( (InetHtmlDocument)doc ).pasteHTML( htmlText, start, end );
                    // The caret collapses to the start of the former selection.
                    c.setDot( Math.min( c.getMark(), c.getDot() ) );
                }
                else
                {
                    text.replaceSelection( "" );
                    EditorKit editorKit = text.getEditorKit();
                    editorKit.read( new StringReader( htmlText ), doc, text.getCaretPosition() );
                }
            }
            else
            {
                text.replaceSelection( HtmlConverter.html2text( htmlText ) );
            }
        }
        catch( Exception ex )
        {
            HtmlEditorUtils.printStackTrace( ex );
        }
    }

    /**
     * Inserts the selection of the given editor, or its whole text if nothing is selected.
     *
     * @param editor the editor to take the content from
     */
    public void insertFrom( BaseEditor editor )
    {
        JTextPane textFrom = editor.text;
        Caret caret = textFrom.getCaret();
        int p0 = Math.min( caret.getDot(), caret.getMark() );
        int p1 = Math.max( caret.getDot(), caret.getMark() );
        String html = null;
        try
        {
            if( p0 != p1 )
            {
                StringWriter buf = new StringWriter();
                // Only the selected range is exported; with no selection, or when the export
                // fails, the whole text is used.
                textFrom.getEditorKit().write( buf, textFrom.getDocument(), p0, p1 - p0 );
                html = buf.toString();
            }
        }
        catch( Exception ex )
        {
            HtmlEditorUtils.printStackTrace( ex );
        }
        if( html == null )
        {
            html = textFrom.getText();
        }
        // Plain source content is turned into HTML, using the default style class when one is set.
        if( !editor.isHtml() )
        {
            Object defaultClass = persistentDocProperties.get( InetHtmlDocument.PROPERTY_DEFAULT_STYLE_CLASS );
            html = HtmlConverter.text2html( html, null, true, defaultClass != null ? defaultClass.toString() : null );
        }
        insertHtml( html );
    }

    public void addActionListener( ActionListener listener )
    {
        listenerList.add( ActionListener.class, listener );
    }

    /**
     * Action when trying to undo the last change.
     */
    private class UndoAction extends AbstractAction
    {
        private static final long serialVersionUID = -338168489010023258L;

        /**
         * Create a {@link BaseEditor.UndoAction}.
         */
        public UndoAction()
        {
            super( "Undo" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent e )
        {
            if( !isEnabled() )
            {
                return;
            }
            try
            {
                undoManager.undo();
            }
            catch( CannotUndoException ex )
            {
                HtmlEditorUtils.printStackTrace( ex );
            }
            updateState();
            redoAction.updateState();
        }

        /**
         * Update the state of this action.
         */
        public void updateState()
        {
            setEnabled( undoManager.canUndo() );
            tools.setUndoButtonEnabled( undoManager.canUndo() );
            putValue( Action.SHORT_DESCRIPTION, undoManager.getUndoPresentationName() );
        }

        @Override
        public boolean isEnabled()
        {
            // Undo is unavailable while the pane is disabled or read-only, even when there are
            // edits to undo.
            return text.isEnabled() && text.isEditable() && super.isEnabled();
        }

    }

    /**
     * Action when trying to redo the last change.
     */
    private class RedoAction extends AbstractAction
    {
        private static final long serialVersionUID = 5558159401954793463L;

        /**
         * Create the {@link RedoAction}.
         */
        public RedoAction()
        {
            super( "Redo" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent e )
        {
            if( !isEnabled() )
            {
                return;
            }
            try
            {
                undoManager.redo();
            }
            catch( CannotRedoException ex )
            {
                HtmlEditorUtils.printStackTrace( ex );
            }

            updateState();
            undoAction.updateState();
        }

        /**
         * Update the state of this action.
         */
        void updateState()
        {
            setEnabled( undoManager.canRedo() );
            tools.setRedoButtonEnabled( undoManager.canRedo() );
            putValue( Action.SHORT_DESCRIPTION, undoManager.getRedoPresentationName() );
        }

        @Override
        public boolean isEnabled()
        {
            return text.isEnabled() && text.isEditable() && super.isEnabled();
        }

    }

    /**
     * Undo manager that merges edits arriving within a short time into one {@link CompoundEdit}, so they are
     * undone and redone together.
     */
    private class EditorUndoManager extends UndoManager implements Runnable
    {

        private static final long serialVersionUID = 447739009751130194L;
        private CompoundEdit recent = null;
        private long lastDoTime = 0;
        private static final int EVENT_LATENCY_TOLERANCE = 10;

        /**
         * {@inheritDoc}
         */
        @Override
        public void undoableEditHappened( UndoableEditEvent ev )
        {
            // Edits that arrive less than EVENT_LATENCY_TOLERANCE ms (10) after the group was
            // opened join that group, so they undo as one step. For example, edits at 0 ms and 5
            // ms are merged, while an edit at 12 ms starts a new group. lastDoTime is only set
            // when a group is opened, so the window is measured from the group's first edit.
            if( recent != null && ( System.currentTimeMillis() - lastDoTime ) < EVENT_LATENCY_TOLERANCE )
            {
                // use current compound to add addition edits in a short time after previous operation
                recent.addEdit( ev.getEdit() );
            }
            else
            {
                // end last compound
                if( recent != null )
                {
                    recent.end();
                }
                // create a new one
                recent = new CompoundEdit()
                {
                    @Override
                    public boolean isInProgress()
                    {
                        return false;
                    }
                };
                recent.addEdit( ev.getEdit() );
                ev = new UndoableEditEvent( ev.getSource(), recent );
                // UndoableEditEvent fired by parent class
                super.undoableEditHappened( ev );

                // set last operation and call event
                lastDoTime = System.currentTimeMillis();
                // Button states are refreshed later on the EDT, because edits can arrive while the
                // document is still being modified.
                SwingUtilities.invokeLater( this );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public synchronized void undo() throws CannotUndoException
        {
            // The open group is closed before undo, and the reference is cleared afterwards. This
            // makes the next edit start a fresh group instead of being added to the undone one.
            if( recent != null )
            {
                recent.end();
            }
            super.undo();
            // Runs only if super.undo did not throw.
            recent = null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            undoAction.updateState();
            redoAction.updateState();
        }
    }

    /**
     * Simple caret event to simulate a caret without a event.
     */
    public static class SimpleCaretEvent extends CaretEvent
    {
        private static final long serialVersionUID = -6561566333480275448L;

        private int dot;

        private int mark;

        /**
         * Create a {@link SimpleCaretEvent}
         *
         * @param source {@inheritDoc}
         * @param dot    the dot
         * @param mark   the mark
         */
        public SimpleCaretEvent( Object source, int dot, int mark )
        {
            super( source );
            this.dot = dot;
            this.mark = mark;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getDot()
        {
            return dot;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getMark()
        {
            return mark;
        }

    }

    /**
     * @return embedded images in HTML content via data URL (base64) encoding
     * @see EmbeddedImage
     */
    public EmbeddedImage[] getEmbeddedImages()
    {
        if( text != null && text.getDocument() != null && text.getDocument() instanceof InetHtmlDocument )
        {
            return ( (InetHtmlDocument)text.getDocument() ).getEmbeddedImages();
        }
        return null;
    }

    /**
     * Allows or forbids internal images in the editor.
     *
     * @param allowImagePaste true to allow internal images
     */
    public void allowImagePaste( boolean allowImagePaste )
    {
        editorHtmlConfig.setAllowInternalImages( allowImagePaste );
        Action action = tools.getAddImageAction();
        if( action != null )
        {
            action.setEnabled( allowImagePaste );
            tools.setAddImageEnabled( action.isEnabled() );
            if( text != null )
            {
                Document doc = text.getDocument();
                if( doc != null && doc instanceof InetHtmlDocument )
                {
                    ( (InetHtmlDocument)doc ).setAllowInternalImages( allowImagePaste );
                }
            }
        }
    }

    /**
     * @return the undo manager of the editor
     */
    public UndoManager getUndoManager()
    {
        return undoManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize()
    {
        // Unless a preferred size has been set explicitly, the minimum size is used as the
        // preferred size, which caps the width at 100.
        return isPreferredSizeSet() ? super.getPreferredSize() : super.getMinimumSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getMinimumSize()
    {
        Dimension d = super.getMinimumSize();
        // The minimum width is capped at 100 so a long line cannot force the layout wider.
        if( d.width > 100 )
        {
            // Let minimum width just be 100.
            d.width = 100;
        }
        return d;
    }

    /**
     * This method sets the html configuration.
     *
     * @param htmlConfiguration configuration to set
     */
    public void setConfiguration( InetHtmlConfiguration htmlConfiguration )
    {
        if( editorHtmlConfig == htmlConfiguration )
        {
            return;
        }
        // set the current used configuration
        this.editorHtmlConfig = htmlConfiguration;

        // Changing the configuration recreates the kit, but only while an HTML document is
        // showing.
        if( text != null && text.getDocument() instanceof InetHtmlDocument )
        {
            // update current configuration in document
            ( (InetHtmlDocument)text.getDocument() ).putProperty( InetHtmlDocument.PROPERTY_CONFIGURATION,
                                                                  editorHtmlConfig );
            // also update the persistent document properties
            setDocumentProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, editorHtmlConfig );

            // recreate the editor kit with the new configuration
            text.setEditorKit( createEditorKit( true ) );
        }
    }

    /**
     * Set default font used for editor content. If the editor content contains font size, family or styles with explicit fonts
     * they keep their font.
     *
     * @param defaultFont the defaultFont to set, may be <code>null</code> to remove the default font.
     */
    public void setDefaultFont( Font defaultFont )
    {
        if( defaultFont != null )
        {
            // The field holds the font converted to pixel size, while the document property gets
            // the original point size.
            this.defaultFont = defaultFont.deriveFont( LengthUnit.getPXforPT( defaultFont.getSize() ) );
            // write default font into document
            setDocumentProperty( InetHtmlDocument.PROPERTY_DEFAULT_FONT, defaultFont );
        }
        else
        {
            this.defaultFont = null;
            setDocumentProperty( InetHtmlDocument.PROPERTY_DEFAULT_FONT, null );
        }
        if( text.getEditorKit() instanceof InetHtmlEditorKit )
        {
            ( (InetHtmlEditorKit)text.getEditorKit() ).forceUpdateInputAttributes( text );
        }
        else
        {
            text.firePropertyChange( "caretUpdate", null, text.getDocument() );
        }
        fireCaretUpdateForToolbar();
    }

    /**
     * Set default font used for editor content, with the font size given in pixels. If the editor content contains font
     * size, family or styles with explicit fonts they keep their font.
     *
     * @param defaultFont the defaultFont to set, may be <code>null</code> to remove the default font.
     */
    public void setDefaultFontPX( Font defaultFont )
    {
        if( defaultFont != null )
        {
            // This is the mirror of setDefaultFont: the document gets a point size and the field
            // keeps the pixel font.
            setDocumentProperty( InetHtmlDocument.PROPERTY_DEFAULT_FONT, defaultFont.deriveFont( LengthUnit
                                                                                                         .getPTforPX( defaultFont
                                                                                                                                .getSize() ) ) );
            if( text.getEditorKit() instanceof InetHtmlEditorKit )
            {
                ( (InetHtmlEditorKit)text.getEditorKit() ).forceUpdateInputAttributes( text );
            }
            else
            {
                text.firePropertyChange( "caretUpdate", null, text.getDocument() );
            }
            fireCaretUpdateForToolbar();
        }
        else
        {
            setDocumentProperty( InetHtmlDocument.PROPERTY_DEFAULT_FONT, null );
        }
        this.defaultFont = defaultFont;
        setFontScaled( defaultFont );
    }

    /**
     * Sets the scale factor applied on all fonts of the editor pane
     *
     * @param scale the scale < 0.1 is set to 0.1 the scale > 10.0 is set to 10.0
     */
    public void setFontScale( float scale )
    {
        // The scale is clamped to 0.1 to 10. For example, 20 becomes 10.
        if( scale < 0.1 )
        {
            scale = 0.1f;
        }
        if( scale > 10.0 )
        {
            scale = 10f;
        }
        fontScale = scale;
        if( text.getEditorKit() instanceof InetHtmlEditorKit )
        {
            ( (InetHtmlEditorKit)text.getEditorKit() ).setFontScale( scale );
        }
        if( defaultFont == null )
        {
            // Without a default font, the pane's current font is used as the base. It is then
            // stored as the default, so later scaling does not compound.
            defaultFont = text.getFont();
        }
        setFontScaled( defaultFont );
    }

    /**
     * Sets the font with scaled size
     *
     * @param font base font to set
     */
    private void setFontScaled( Font font )
    {
        if( font != null && fontScale != 1f )
        {
            // The size is multiplied by the scale. For example, 12 × 1.5 gives 18.
            font = font.deriveFont( font.getSize() * fontScale );
        }
        text.setFont( font );
    }

    /**
     * Gets default font set via {@link #setDefaultFont(Font)} or {@link #setDefaultFontPX(Font)}
     * <p>
     * The method does not get the dynamic font of the editor pane, for this {@link #getEditor()}.getFont() can be called
     *
     * @return default font or <code>null</code> if no default font was set.
     */
    public Font getDefaultFont()
    {
        return defaultFont;
    }

    /**
     * Loads the given <code>page</code> URL into the editor. If the URL has an anchor, the editor scrolls to it after
     * loading. If the page can not be opened, an error page is shown.
     *
     * @param page the URL to display
     */
    public void setPage( URL page )
    {
        PropertyChangeListener contentListener = null;
        try
        {
            // Incrementing loadingID marks a load in progress and makes any pending setText steps
            // stale.
            loadingID++;
            setBase( page );
            if( !( text.getEditorKit() instanceof SetPageEditorKit ) )
            {
                text.setEditorKit( new SetPageEditorKit( this ) );
            }
            setFontScale( fontScale );
            // The one-shot listener reacts to the content event fired by SetPageEditorKit.read,
            // then removes itself.
            contentListener = new PropertyChangeListener()
            {
                @Override
                public void propertyChange( PropertyChangeEvent evt )
                {
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Document doc = text.getDocument();
                            if( doc instanceof InetHtmlDocument &&
                                ( (InetHtmlDocument)doc ).isLocked() )
                            {
                                // wait since document is still locked
                                SwingUtilities.invokeLater( this );
                            }
                            else
                            {
                                if( page != null && page.getRef() != null )
                                {
                                    // adjust scroll position to anchor, if specified; queued so it runs after
                                    // the text pane has been laid out for the loaded content
                                    SwingUtilities.invokeLater( () -> scrollToAnchor( page ) );
                                }
                                finishedID = loadingID;
                                notifyNewModel( isHtml(), true, text.getDocument() );
                                textLoaded();
                            }
                        }
                    } );
                    text.removePropertyChangeListener( SetPageEditorKit.PROPERTY_EDITOR_CONTENT, this );
                }
            };
            text.addPropertyChangeListener( SetPageEditorKit.PROPERTY_EDITOR_CONTENT, contentListener );
            // A current document without load priority lets JEditorPane open the stream here, so that a page that
            // can't be opened reaches the catch below; the new document still loads in the background.
            ( (AbstractDocument)text.getDocument() ).setAsynchronousLoadPriority( -1 );
            text.setPage( page );
        }
        catch( Throwable ex )
        {
            text.removePropertyChangeListener( SetPageEditorKit.PROPERTY_EDITOR_CONTENT, contentListener );
            // show as text to inform about error
            if( Logger.doesLog( 1 ) )
            {
                Logger.error( "Unable to open page: " + page );
                Logger.error( ex );
            }
            StringBuilder b = new StringBuilder();
            b.append( "<html><head><title>" );
            b.append( HtmlEditorUtils.getTranslation( "setPageErrorH1" ) );
            b.append( "</title></head><body><h1>" );
            b.append( HtmlEditorUtils.getTranslation( "setPageErrorH1" ) );
            b.append( "</h1><p>" );
            b.append( HtmlEditorUtils.getTranslation( "setPageErrorBody1" ) );
            b.append( page != null ? page.toString() : "<no URL>" );
            b.append( HtmlEditorUtils.getTranslation( "setPageErrorBody2" ) );
            b.append( "</p></body></html>" );
            // On failure, an error page is shown through the normal setText path, which also
            // completes the load ID.
            setText( b.toString(), true );
        }
    }

    /**
     * Returns the persistent document properties. The properties of a current HTML document are copied into them
     * first.
     *
     * @return the properties
     */
    public Dictionary<Object, Object> getDocumentProperties()
    {
        if( persistentDocProperties == null )
        {
            persistentDocProperties = new Hashtable<Object, Object>( 2 )
            {
                @Override
                public synchronized Object put( Object key, Object value )
                {
                    // Putting a configuration into these properties also applies it to the editor
                    // through setConfiguration.
                    if( key == InetHtmlDocument.PROPERTY_CONFIGURATION &&
                        value != null &&
                        value instanceof InetHtmlConfiguration )
                    {
                        setConfiguration( (InetHtmlConfiguration)value );
                    }
                    return super.put( key, value );
                }
            };
        }
        // copy current document properties to persistent properties
        if( text != null && text.getDocument() != null )
        {
            Document doc = text.getDocument();
            if( doc instanceof InetHtmlDocument )
            {
                Dictionary<Object, Object> props = ( (AbstractDocument)doc ).getDocumentProperties();
                // The current document's properties are merged into the persistent ones, so later
                // documents inherit them.
                if( props != null && props != persistentDocProperties )
                {
                    Enumeration<Object> keys = props.keys();
                    while( keys.hasMoreElements() )
                    {
                        Object key = keys.nextElement();
                        Object value = props.get( key );
                        persistentDocProperties.put( key, value );
                    }
                }
            }
        }
        return persistentDocProperties;
    }

    /**
     * Sets additional document properties. They are added to the persistent document properties.
     *
     * @param properties properties to set
     * @see #getDocumentProperties()
     */
    public void setDocumentProperties( Dictionary<Object, Object> properties )
    {
        persistentDocProperties = null;
        // The dictionary is recreated so that it has the put override again. Any earlier entries
        // are lost, apart from those copied from the current document.
        persistentDocProperties = getDocumentProperties(); // to get the map with the overridden put
        Enumeration<Object> keys = properties.keys();
        while( keys.hasMoreElements() )
        {
            Object key = keys.nextElement();
            Object value = properties.get( key );
            persistentDocProperties.put( key, value );
        }
    }

    /**
     * Set a single property
     *
     * @param key   key to set
     * @param value value to set
     */
    public void setDocumentProperty( Object key, Object value )
    {
        if( persistentDocProperties == null )
        {
            persistentDocProperties = new Hashtable<Object, Object>( 2 )
            {
                @Override
                public synchronized Object put( Object key, Object value )
                {
                    if( key == InetHtmlDocument.PROPERTY_CONFIGURATION &&
                        value != null &&
                        value instanceof InetHtmlConfiguration )
                    {
                        setConfiguration( (InetHtmlConfiguration)value );
                    }
                    return super.put( key, value );
                }
            };
        }
        persistentDocProperties.put( key, value );
        Document doc = text.getDocument();
        if( doc != null && doc instanceof InetHtmlDocument )
        {
            ( (InetHtmlDocument)doc ).setDocumentProperty( key, value );
        }
    }

    /**
     * Sets if the link URL shall shown somehow.
     *
     * @param showLinkURL true = show link URL
     */
    public void setShowLinkURL( boolean showLinkURL )
    {
        this.showLinkURL = showLinkURL;
    }

    /**
     * Returns if link URL shall shown somehow.
     *
     * @return showlinkURL
     */
    public boolean isShowLinkURL()
    {
        return showLinkURL;
    }

    /**
     * Sets the handler for hyperlinks.
     *
     * @param handler {@link HyperlinkHandler} to set
     */
    public void setCustomHyperlinkHandler( HyperlinkHandler handler )
    {
        if( hyperlinkListener != null )
        {
            hyperlinkListener.setCustomHyperlinkHandler( handler );
        }
    }

    /**
     * Sets the handler for paste (from clipboard,...)
     *
     * @param handler {@link PasteFileHandler} to set
     * @see InetHtmlTransferHandler#updatePasteFileHandler()
     */
    public void setCustomPasteHandler( PasteFileHandler handler )
    {
        text.putClientProperty( "PasteFileHandler", handler );
        TransferHandler transferHandler = text.getTransferHandler();
        if( transferHandler != null && transferHandler instanceof InetHtmlTransferHandler )
        {
            ( (InetHtmlTransferHandler)transferHandler ).updatePasteFileHandler();
        }
    }

    /**
     * Enable/Disable anti aliased rendering for the BaseEditor.
     * <p>
     * Note that this only takes affect on newly created editors or views.
     *
     * @param enabled true to enable anti-aliasing (default)
     */
    public void setTextAntiAlias( boolean enabled )
    {
        textAntiAlias = enabled;
    }

    /**
     * Sets if the search is visible.
     *
     * @param visible true = search is visible
     */
    public void setSearchVisible( boolean visible )
    {
        tools.setSearchVisible( visible );
    }

    public static interface TextLoadListener
    {
        void notifyTextLoaded( Document doc );
    }

    /**
     * Adds a {@link TextLoadListener} to the editor. The listener gets informed when the text load job
     * is done.
     *
     * @param listener {@link TextLoadListener} to set
     */
    public void addTextLoadListener( TextLoadListener listener )
    {
        loadListeners.add( listener );
    }

    /**
     * Removes a {@link TextLoadListener} from the editor.
     *
     * @param listener {@link TextLoadListener} to remove
     */
    public void removeTextLoadListener( TextLoadListener listener )
    {
        loadListeners.remove( listener );
    }

    public static class SetPageEditorKit extends InetHtmlEditorKit
    {

        private static final String PROPERTY_EDITOR_CONTENT = "editorContent";
        private final BaseEditor editor;

        public SetPageEditorKit( BaseEditor editor )
        {
            this.editor = editor;
            if( editor.editorHtmlConfig != null )
            {
                setDefaultConfig( editor.editorHtmlConfig );
            }
        }

        /**
         * Creates the document and copies the persistent document properties of the editor into it.
         *
         * @return the new document
         */
        @Override
        public InetHtmlDocument createDefaultDocument()
        {
            InetHtmlDocument doc = super.createDefaultDocument();
            if( editor.persistentDocProperties != null )
            {
                Dictionary<Object, Object> props = doc.getDocumentProperties();
                Enumeration<Object> keys = editor.persistentDocProperties.keys();
                while( keys.hasMoreElements() )
                {
                    Object key = keys.nextElement();
                    props.put( key, editor.persistentDocProperties.get( key ) );
                }
            }
            return doc;
        }

        /**
         * {@inheritDoc}
         *
         * @see InetHtmlEditorKit#read(Reader, Document, int)
         */
        @Override
        public void read( Reader in, Document doc, int pos ) throws IOException, BadLocationException
        {
            try
            {
                super.read( in, doc, pos );
            }
            catch( Exception e )
            {
                // ChangedCharSetException is passed on. Other failures are logged, and the content
                // event is fired in any case, so the setPage listener always runs.
                if( e instanceof ChangedCharSetException )
                {
                    // it is normal to catch this exception, rethrow it to exit normally
                    throw (ChangedCharSetException)e;
                }
                HtmlEditorUtils.printStackTrace( e );
            }
            finally
            {
                // fire property change since we need to know exactly when the document has changed completely
                editor.text.firePropertyChange( PROPERTY_EDITOR_CONTENT, null, null );
            }
        }
    }

    private class EDTLoader
    {
        private LoaderData data;
        private List<LoaderStep> steps = new ArrayList<LoaderStep>();

        public EDTLoader( LoaderData data )
        {
            super();
            this.data = data;
        }

        public void add( LoaderStep step )
        {
            steps.add( step );
            step.setLoader( this );
        }

        public void start()
        {
            next();
        }

        public void next()
        {
            if( steps.size() == 0 )
            {
                return;
            }
            LoaderStep step = steps.remove( 0 );
            step.start( data );
        }
    }

    private abstract class LoaderStep implements Runnable
    {

        private LoaderData data;
        private EDTLoader edtLoader;

        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            // Runs on the EDT. A step is dropped when a newer setText has started (the ID differs
            // from loadingID) or when this load has already been marked finished. Once a step is
            // dropped, the chain ends and the remaining steps never run.
            if( data.thisActionID != loadingID || data.thisActionID <= finishedID )
            {
                return;
            }
            try
            {
                execute( data );
                // The next step is only queued after this one succeeds, so the steps keep the
                // order in which they were added.
                edtLoader.next();
            }
            catch( Throwable th )
            {
                // in case it fails the loading is stopped
                popup.removeAll();
                createPopup( popup );
                textLoaded();
                if( Logger.doesLog( 1 ) )
                {
                    Logger.error( th );
                }
            }
        }

        public void setLoader( EDTLoader edtLoader )
        {
            this.edtLoader = edtLoader;
        }

        public void start( LoaderData data )
        {
            this.data = data;
            if( data.thisActionID != loadingID || data.thisActionID <= finishedID )
            {
                return;
            }
            // Each step is posted separately with invokeLater, so other EDT events can run between
            // the steps of one load.
            SwingUtilities.invokeLater( this );
        }

        public abstract void execute( LoaderData data );
    }

    private class LoaderData
    {
        private final int thisActionID;
        private final boolean isHtml;
        private final boolean isExternal;
        private EditorKit kit;
        private Document doc;

        /**
         * Create a {@link BaseEditor.LoaderData}.
         *
         * @param thisActionID current action ID
         * @param isHtml       true for a HTML document
         * @param isExternal   true if the used document is from external data
         */
        private LoaderData( int thisActionID, boolean isHtml, boolean isExternal )
        {
            super();
            this.thisActionID = thisActionID;
            this.isHtml = isHtml;
            this.isExternal = isExternal;
        }

    }

    private class InitKitLoader extends LoaderStep
    {
        @Override
        public void execute( LoaderData data )
        {
            // For plain text, a plain kit and an empty document are installed first, and then the
            // kit built in the background is set. This drops the old HTML document before the new
            // one is installed by ModelLoader.
            if( !data.isHtml )
            {
                // convert editor to plain
                StyledEditorKit tempKit = createEditorKit( false );
                text.setEditorKit( tempKit );
                text.setDocument( tempKit.createDefaultDocument() );
                // convert back to new kit
                text.setEditorKit( data.kit );
            }
            else if( text.getEditorKit().getClass() == data.kit.getClass() )
            {
                // if the kit got reused
            }
            else
            {
                text.setEditorKit( data.kit );
            }
            setFontScale( fontScale );
        }
    }

    private class ModelLoader extends LoaderStep
    {
        @Override
        public void execute( LoaderData data )
        {
            setFontScale( fontScale );
            adjustTextpaneBorders( data.isHtml );
            try
            {
                text.setDocument( data.doc );
            }
            catch( Throwable t )
            {
                if( Logger.doesLog( 1 ) )
                {
                    Logger.error( t );
                }
            }
        }
    }

    private class NewModelNotifyLoader extends LoaderStep
    {
        @Override
        public void execute( LoaderData data )
        {
            notifyNewModel( data.isHtml, data.isExternal, data.doc );
        }
    }

    private class SizeUpdateLoader extends LoaderStep
    {
        @Override
        public void execute( LoaderData data )
        {
            // compute the preferred size once for the new document
            try
            {
                // Computing the preferred size here makes the layout for the new document run
                // inside the load chain.
                text.getPreferredSize();
            }
            catch( NullPointerException e )
            {
                // This might happen in special cases
                if( Logger.doesLog( 1 ) )
                {
                    Logger.error( e );
                }
            }
        }
    }

    private class UpdatePopupLoader extends LoaderStep
    {
        @Override
        public void execute( LoaderData data )
        {
            // finishedID is set before textLoaded runs, so listeners and isChanged already see the
            // load as complete.
            finishedID = data.thisActionID;
            popup.removeAll();
            createPopup( popup );
            textLoaded();
            // The editor scrolls to the top unless the client property PROPERTY_AUTO_SCROLL is
            // exactly Boolean.FALSE. A missing property or any other value still scrolls.
            if( !Boolean.FALSE.equals( getClientProperty( PROPERTY_AUTO_SCROLL ) ) )
            {
                text.scrollRectToVisible( new Rectangle( 0, 0, 0, 0 ) );
            }
        }
    }

    /**
     * Updates the editor state after a new document has been installed.
     *
     * @param isHtml    the document ContentType is text/html
     * @param isChanged true if the change status is reset
     * @param document  the loaded document
     */
    private void notifyNewModel( boolean isHtml, boolean isChanged, Document document )
    {
        if( !isHtml )
        {
            // plain text documents also get the HTML transfer handler
            text.setTransferHandler( new InetHtmlTransferHandler( text ) );
        }
        // The undo listener is removed while the caret and state are reset, and is re-added after
        // discardAllEdits. This keeps the reset itself out of the undo history.
        document.removeUndoableEditListener( undoManager );
        text.setCaretPosition( 0 );
        fireCaretUpdateForToolbar();
        updateCursor();
        tools.notifyFormat( isHtml );
        tools.setEnableFormatButtons( isHtml );
        // isChanged here means the saved original is reset to the newly loaded content.
        if( isChanged )
        {
            setUnChanged();
        }

        SpellCheckerProxy.enableAutoSpell( text, isAutoSpellCheck() && isEditable() );
        undoManager.discardAllEdits();
        document.addUndoableEditListener( undoManager );
        undoAction.updateState();
        redoAction.updateState();
        allowImagePaste( editorHtmlConfig.isAllowInternalImages() );
    }

    /**
     * Fires a {@link javax.swing.event.CaretEvent}.
     */
    private void fireCaretUpdateForToolbar()
    {
        // tell the toolbar to update
        CaretListener[] listeners = text.getCaretListeners();
        if( listeners != null )
        {
            // The event reports dot and mark 0 and does not reflect the real caret.
            SimpleCaretEvent event = new SimpleCaretEvent( text, 0, 0 );
            for( CaretListener l : listeners )
            {
                l.caretUpdate( event );
            }
        }
    }

    /**
     * Sets the state of the toolbar's format components to the formatting at the caret: the input attributes that the
     * editor kit takes from the selection, and the text alignment of the paragraph at the caret.
     */
    private void updateToolbarState()
    {
        Document doc = text.getDocument();
        if( !( doc instanceof InetHtmlDocument ) )
        {
            return;
        }
        AttributeSet attributes = text.getInputAttributes();
        Object weight = attributes.getAttribute( CSS.Attribute.FONT_WEIGHT );
        tools.setBoldSelected( weight instanceof FontWeight && ( (FontWeight)weight ).isBold() );
        Object style = attributes.getAttribute( CSS.Attribute.FONT_STYLE );
        tools.setItalicSelected( style instanceof FontStyle && ( (FontStyle)style ).isItalic() );
        Object decoration = attributes.getAttribute( CSS.Attribute.TEXT_DECORATION );
        tools.setUnderlineSelected( decoration instanceof TextDecoration
                                    && ( ( (TextDecoration)decoration ).getDecoration() & TextDecoration.UNDERLINE ) != 0 );
        // family, size and colour are missing (null) where the selection mixes several
        Object family = attributes.getAttribute( CSS.Attribute.FONT_FAMILY );
        tools.setSelectedFontName( family instanceof FontFamily ? ( (FontFamily)family ).getFamily() : null );
        Object size = attributes.getAttribute( CSS.Attribute.FONT_SIZE );
        // The sizes are absolute, so the parent size does not count. The kit gives -1 where no
        // element had a size yet, and the combo lists points.
        float points = size instanceof FontSize ? LengthUnit.getPTforPX( ( (FontSize)size ).getValue( 0f ) ) : 0;
        tools.setSelectedFontSize( points > 0 ? String.valueOf( (int)points ) : null );
        Object color = attributes.getAttribute( CSS.Attribute.COLOR );
        tools.setSelectionColor( color instanceof ColorValue ? ( (ColorValue)color ).getValue() : null );
        TextAlign align = StyleResolver.getAttributeValue( ( (InetHtmlDocument)doc ).getParagraphElement( text.getCaretPosition() ), AttributeFinder.TEXT_ALIGN );
        // TextAlign uses the StyleConstants values; none or "initial" (-1) is left
        int justification = align != null ? align.getJustification() : StyleConstants.ALIGN_LEFT;
        tools.setLeftSelected( justification <= StyleConstants.ALIGN_LEFT );
        tools.setCenterSelected( justification == StyleConstants.ALIGN_CENTER );
        tools.setRightSelected( justification == StyleConstants.ALIGN_RIGHT );
        tools.setJustifySelected( justification == StyleConstants.ALIGN_JUSTIFIED );
    }

    /**
     * A editor could use this method to engage or disengage text selection. If this option is disengaged, no element/text can
     * be selected, but it will show the Caret.
     *
     * @param enabled is true when a selection is possible
     */
    public void setTextSelectionEnabled( boolean enabled )
    {
        if( enabled )
        {
            // Reinstalling the UI restores the default caret that the text pane gets from it.
            text.getUI().installUI( text );
        }
        else
        {
            text.setCaret( new NoSelectionCaret() );
        }
    }

    /**
     * A Caret that shows no selection and always stays at position 0.
     */
    private static class NoSelectionCaret extends DefaultCaret
    {

        private static final long serialVersionUID = -3468079662160318085L;

        /**
         * {@inheritDoc}
         */
        @Override
        public void setSelectionVisible( boolean vis )
        {
            // Every dot move is forced to 0, so no range can ever be selected.
            super.setSelectionVisible( false );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setDot( int dot )
        {
            super.setDot( 0 );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void moveDot( int dot )
        {
            super.moveDot( 0 );
        }
    }

}
