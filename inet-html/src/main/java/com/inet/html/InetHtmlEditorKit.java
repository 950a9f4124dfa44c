package com.inet.html;

import com.inet.annotations.PublicApi;
import com.inet.html.actions.BeginEndLineAction;
import com.inet.html.actions.DeleteNextCharAction;
import com.inet.html.actions.DeletePrevCharAction;
import com.inet.html.actions.EnterAction;
import com.inet.html.actions.HRuleAction;
import com.inet.html.actions.InetHtmlAction;
import com.inet.html.actions.ListAction;
import com.inet.html.actions.ParagraphIndentAction;
import com.inet.html.actions.SoftBreakAction;
import com.inet.html.actions.TabKeyAction;
import com.inet.html.actions.search.SearchAction;
import com.inet.html.actions.search.SearchClearAction;
import com.inet.html.actions.search.SearchControl;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.edit.ElementEditor;
import com.inet.html.edit.LinkEditor;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.FontFamily;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.TextDecoration;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.html.views.BoxView;
import com.inet.html.views.HtmlRootView;
import com.inet.html.views.ViewPositionInfo;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TextAction;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A {@link StyledEditorKit} for HTML content. This implementation is similar to the class
 * {@link javax.swing.text.html.HTMLEditorKit}.
 */
@PublicApi
public class InetHtmlEditorKit extends StyledEditorKit {

    private static final long serialVersionUID = 1L;

    private InetHtmlAttributeTracker tracker;

    private MutableAttributeSet inputAttributes;

    private MouseController linkController;

    private Cursor defaultCursor = new Cursor( Cursor.DEFAULT_CURSOR );

    private Cursor linkCursor = new Cursor( Cursor.HAND_CURSOR );

    private InetHtmlFactory factory;

    private InetHtmlConfiguration defaultConfig = InetHtmlConfiguration.getMailEditorConfig();

    private TransferHandler prevTransferHandler = null;

    /**
     * Name of the action that indents a set of paragraphs to the left. The tag associated with this action is
     * <code>paraIndentLeft</code>.
     */
    public static final String PARAGRAPH_INDENT_LEFT = "paraIndentLeft";

    /**
     * Name of the action that indents a set of paragraphs to the right. The tag associated with this action is
     * <code>paraIndentRight</code>.
     */
    public static final String PARAGRAPH_INDENT_RIGHT = "paraIndentRight";

    /**
     * Insert a tab character. The tag associated with this action is
     * <code>tabKeyAction</code>. This action
     * can be dispatched to a {@link javax.swing.text.JTextComponent} by setting the actionMap of a
     * {@link javax.swing.text.JTextComponent} by the return value of the method {@link javax.swing.text.JTextComponent#getActionMap()}.
     */
    public static final String TAB_KEY_ACTION = "tabKeyAction";

    /**
     * Remove a tab character. The tag associated with this action is
     * <code>tabKeyShiftAction</code>. This action can be dispatched to a {@link javax.swing.text.JTextComponent} by setting the actionMap of a
     * {@link javax.swing.text.JTextComponent} by the return value of the method {@link javax.swing.text.JTextComponent#getActionMap()}.
     */
    public static final String TAB_KEY_SHIFT_ACTION = "tabKeyShiftAction";

    /**
     * Insert an unordered list. The tag associated with this action is <code>bulletListAction</code>. This action can
     * be dispatched to a {@link javax.swing.text.JTextComponent} by setting the actionMap of a
     * {@link javax.swing.text.JTextComponent} by the return value of the method {@link javax.swing.text.JTextComponent#getActionMap()}.
     */
    public static final String BULLET_LIST_ACTION = "bulletListAction";

    /**
     * Insert an ordered list. The tag associated with this action is <code>numberedListAction</code>. This action can
     * be dispatched to a {@link javax.swing.text.JTextComponent} by setting the actionMap of a
     * {@link javax.swing.text.JTextComponent} by the return value of the method {@link javax.swing.text.JTextComponent#getActionMap()}.
     */
    public static final String NUMBERED_LIST_ACTION = "numberedListAction";

    /**
     * Paste only plain text from the clipboard. The tag associated with this action is
     * <code>paste-from-clipboard-plain</code>.
     * This action can be dispatched to a {@link javax.swing.text.JTextComponent} by setting the actionMap of a
     * {@link javax.swing.text.JTextComponent} by the return value of
     * the method {@link javax.swing.text.JTextComponent#getActionMap()}.
     */
    public static final String PASTE_PLAIN_ACTION = "paste-from-clipboard-plain";

    /**
     * Copy only plain text to the clipboard. The tag associated with this action is
     * <code>copy-to-clipboard-plain</code>.
     * This action can be dispatched to a {@link javax.swing.text.JTextComponent} by setting the actionMap of a
     * {@link javax.swing.text.JTextComponent} by the return value of
     * the method {@link javax.swing.text.JTextComponent#getActionMap()}.
     */
    public static final String COPY_PLAIN_ACTION = "copy-to-clipboard-plain";

    /**
     * Start the search bar. The tag associated with this action is <code>search-init</code>. This action can be
     * dispatched to a {@link javax.swing.text.JTextComponent} by setting the actionMap of a
     * {@link javax.swing.text.JTextComponent} by the return value of the
     * method {@link javax.swing.text.JTextComponent#getActionMap()}.
     *

     * @see com.inet.html.actions.search.SearchAction
     */
    public static final String SEARCH_INIT_ACTION = "search-init";

    /**
     * Search for the next occurrence of the search word/phrase. The tag associated with this action is
     * <code>search-next</code>.
     * This action can be dispatched to a {@link javax.swing.text.JTextComponent} by setting the actionMap of a
     * {@link javax.swing.text.JTextComponent} by the return value of the
     * method {@link javax.swing.text.JTextComponent#getActionMap()}.
     *

     * @see com.inet.html.actions.search.SearchAction
     */
    public static final String SEARCH_NEXT_ACTION = "search-next";

    /**
     * Search for the previous occurrence of the search word/phrase. The tag associated with this action is
     * <code>search-previous</code>. This action can be dispatched to a
     * {@link javax.swing.text.JTextComponent} by setting the actionMap of a
     * {@link javax.swing.text.JTextComponent} by the return value of the method {@link javax.swing.text.JTextComponent#getActionMap()}.
     *

     * @see com.inet.html.actions.search.SearchAction
     */
    public static final String SEARCH_PREVIOUS_ACTION = "search-previous";

    /**
     * Clear the search step
     */
    public static final String SEARCH_CLEAR_ACTION = "search-clear";

    private static Action boldAction;

    private static Action italicAction;

    private static Action underlineAction;

    private static Action searchInit;

    private static Action searchNext;

    private static Action searchPrev;

    private static Action searchClear;

    private static Action[] DEFAULT_ACTIONS;

    private Object recentEditor = null;

    /**
     * Modes how to render the html document.
     */
    @PublicApi
    public static enum RENDER_MODE {
        /**
         * Render using java code.
         */
        java_custom,

        /**
         * Render using the native platform.
         */
        os_native,

        /**
         * Render using the native platform. Font sizes are rounded to whole numbers.
         */
        os_native_rounded
    }

    private static RENDER_MODE renderingMode = RENDER_MODE.java_custom;

    /**
     * A platform-dependent value signifying the key modifier to be used
     * as the shortcut key when setting up keyboard accelerators.
     */
    public static int SHORTCUT_KEY_MASK;

    static {
        // the action classes may be missing in reduced environments
        try {
            presetGlobalActions();
        } catch( NoClassDefFoundError ex ) {
            // ignore
        }

        try {
            // register the protocol handler package only once
            String handler = System.getProperty( "java.protocol.handler.pkgs", "" );
            // The package is appended only when it is missing, so loading the class more than once
            // never repeats the entry; existing entries are kept and joined with "|".
            if( handler.indexOf( "com.inet.protocol" ) < 0 ) {
                if( handler.length() > 0 ) {
                    handler += "|";
                }
                handler += "com.inet.protocol";
                System.getProperties().put( "java.protocol.handler.pkgs", handler );
            }
        } catch( Throwable t ) {
            // Only a SecurityException is logged; other failures while changing system properties
            // are swallowed, and the static setup continues.
            if( t instanceof SecurityException ) {
                Logger.error( "The application does not have the permission to register the 'data' protocol, date URL are therefore disabled" );
            }
        }

        // Without a display, Toolkit cannot provide the menu shortcut mask, so Ctrl is used
        // instead.
        if( !GraphicsEnvironment.isHeadless() ) {
            SHORTCUT_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        } else {
            SHORTCUT_KEY_MASK = InputEvent.CTRL_MASK;
        }
    }

    private static void presetGlobalActions() {
        boldAction = new com.inet.html.actions.BoldAction();
        italicAction = new com.inet.html.actions.ItalicAction();
        underlineAction = new com.inet.html.actions.UnderlineAction();

        searchInit = new SearchAction( true, true );
        searchNext = new SearchAction( false, true );
        searchPrev = new SearchAction( false, false );

        searchClear = new SearchClearAction();
    }

    /**
     * A Simple constructor for creating a HTMLEditorKit.
     */
    public InetHtmlEditorKit() {
        init();
    }

    /**
     * Create an instance of HTMLEditorKit and use the parameter to determine if text antialising is used.
     *

     * @param useTextAntiAlias
     *            use antialising
     */
    public InetHtmlEditorKit( boolean useTextAntiAlias ) {
        init();
        // factory is created in init, so init has to run before the anti-alias setting is applied.
        factory.setUseTextAntiAlias( useTextAntiAlias );
    }

    private void init() {
        tracker = new InetHtmlAttributeTracker();
        createInputAttributes();
        fontFactory = new ScalingFontFactory();
        factory = new InetHtmlFactory( null, fontFactory );
    }

    private ScalingFontFactory fontFactory;

    /**
     * Sets the factor to scale the rendering font. For example a scale of 1 does use the size defined in the
     * document, a scale of 1.5 increase the font size by 50%.
     *

     * @param scale
     */
    public void setFontScale( float scale ) {
        fontFactory.setScale( scale );
    }

    private long parserTimeout;

    /**
     * Sets the timeout for the parser.
     *

     * @param timeout the timeout, or &lt;=0 to set no timeout on the document
     */
    public void setParserTimeout( long timeout ) {
        this.parserTimeout = timeout;
    }

    /**
     * Returns an instance of the default document.
     *

     * @return a new instance of InetHtmlDocument
     * @see javax.swing.text.EditorKit#createDefaultDocument()
     * @see com.inet.html.InetHtmlDocument
     */
    @Override
    public InetHtmlDocument createDefaultDocument() {
        InetHtmlDocument doc = new InetHtmlDocument();
        // if called from JEditorPane to read the doc, otherwise priority change is unused
        doc.setAsynchronousLoadPriority( 4 );
        try {
            // Documents created for a JavaHelp pane get the browser configuration; every other
            // document gets its own clone of the default configuration, so per-document changes do
            // not leak into the others.
            if( recentEditor != null && recentEditor.getClass().getName().endsWith( "JHEditorPane" ) ) {
                doc.putProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, getJavaHelpConfig() );
            } else {
                doc.putProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, defaultConfig.clone() );
            }
        } catch( CloneNotSupportedException e ) {
            Logger.error( e );
        }
        return doc;
    }

    /**
     * Fetches a factory that is suitable for producing views of any models
     * that are produced by this kit.  The default is to have the UI create
     * an instance of this factory.
     *

     * @return the instance of InetHtmlFactory which creates views for InetHtmlDocument
     */
    @Override
    public ViewFactory getViewFactory() {
        return factory;
    }

    /**
     * Sets the default configuration for new documents. A copy of this configuration is attached to each document
     * created by {@link #createDefaultDocument()}. A null value is ignored.
     *

     * @param defaultConfig default document configuration
     * @see InetHtmlConfiguration#getMailEditorConfig()
     */
    public void setDefaultConfig( InetHtmlConfiguration defaultConfig ) {
        if( defaultConfig == null ) {
            return;
        }
        this.defaultConfig = defaultConfig;
    }

    /**
     * Inserts content from the given stream, which will be treated as HTML code, into the given document at the given
     * position.
     */
    @Override
    public void read( Reader in, Document doc, int pos ) throws IOException, BadLocationException {
        InetHtmlDocument htmlDoc = (InetHtmlDocument)doc;
        try {
            // A timeout of zero or less removes the property, so a timeout left over from an
            // earlier read does not carry over to this document.
            if( parserTimeout <= 0 ) {
                doc.putProperty( InetHtmlDocument.PROPERTY_TIMEOUT, null );
            } else {
                doc.putProperty( InetHtmlDocument.PROPERTY_TIMEOUT, Long.valueOf( parserTimeout ) );
            }
            htmlDoc.parse(in, pos);
        } catch( BadLocationException e ) {
            Logger.error( e );
            throw e;
        }
    }

    /**
     * Writes content from a document to the given stream, which will be treated as HTML code.
     */
    @Override
    public void write( Writer out, Document doc, int pos, int len ) throws IOException, BadLocationException {
        InetHtmlWriter w = new InetHtmlWriter( out, doc, pos, len );
        w.write();
    }

    /**
     * Fetches the set of commands that can be used on a text pane that is rendering 'text/html' content.
     */
    @Override
    public Action[] getActions() {
        // DEFAULT_ACTIONS is shared by all instances and built once under the class lock; if any
        // action class is missing, the list stays empty rather than being rebuilt on every call.
        synchronized( getClass() ) {
            if( DEFAULT_ACTIONS == null ) {
                try {
                    DEFAULT_ACTIONS = new Action[] { new HRuleAction(), new SoftBreakAction(), new BeginEndLineAction( DefaultEditorKit.endLineAction, false, false ), new BeginEndLineAction( DefaultEditorKit.selectionEndLineAction, false, true ), new BeginEndLineAction( DefaultEditorKit.beginLineAction, true, false ), new BeginEndLineAction( DefaultEditorKit.selectionBeginLineAction, true, true ),
                            new com.inet.html.actions.AlignmentAction( "left-justify", StyleConstants.ALIGN_LEFT ), new com.inet.html.actions.AlignmentAction( "right-justify", StyleConstants.ALIGN_RIGHT ), new com.inet.html.actions.AlignmentAction( "center-justify", StyleConstants.ALIGN_CENTER ), new com.inet.html.actions.AlignmentAction( "justified-justify", StyleConstants.ALIGN_JUSTIFIED ), new DeletePrevCharAction(), new DeleteNextCharAction(),
                            new EnterAction( new DefaultEditorKit.InsertBreakAction() ), boldAction, italicAction, underlineAction, new ParagraphIndentAction( true, 40 ), new ParagraphIndentAction( false, 40 ), new ListAction( false ), new ListAction( true ), searchInit, searchNext, searchPrev, searchClear };
                } catch( NoClassDefFoundError th ) {
                    DEFAULT_ACTIONS = new Action[0];
                }
            }
        }
        return TextAction.augmentList( super.getActions(), DEFAULT_ACTIONS );
    }

    /**
     * Gets the MIME type of the data that this EditorKit represents support for. The type returned will be "text/html".
     *

     * @return the content type
     */
    @Override
    public String getContentType() {
        return "text/html";
    }

    /**
     * Returns the configuration used for documents of a JavaHelp editor pane.
     *
     * @return the browser configuration
     */
    private InetHtmlConfiguration getJavaHelpConfig() {
        return InetHtmlConfiguration.getBrowserConfig();
    }

    /**
     * Called when the kit is being installed into the a JEditorPane.
     *

     * @param c
     *            the editor component
     */
    @Override
    public void install( JEditorPane c ) {
        if( c == null ) {
            return;
        }
        recentEditor = c;

        // In headless mode only recentEditor is recorded; no listeners, key bindings or transfer
        // handler are installed.
        if( GraphicsEnvironment.isHeadless() ) {
            return;
        }

        // Fresh input attributes are created on each install, because deinstall sets them to null.
        createInputAttributes();

        c.addCaretListener( tracker );
        c.addPropertyChangeListener( tracker );
        Caret caret = c.getCaret();
        if( caret != null ) {
            tracker.updateAttributes( caret.getDot(), caret.getMark(), c );
        }

        // override paste, to use only text flavor
        Keymap localMap = c.getKeymap();
        Action pasteFromClipBoardPlainAction = new PastePlainAction();
        // The bindings are added to the component's keymap, so deinstall has to remove each
        // keystroke it added here.
        addActionForKeyStroke( localMap, KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ), pasteFromClipBoardPlainAction );
        addActionForKeyStroke( localMap, KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ), pasteFromClipBoardPlainAction );
        c.getActionMap().put( InetHtmlEditorKit.PASTE_PLAIN_ACTION, pasteFromClipBoardPlainAction );

        // override copy, to use only text flavor
        CopyPlainAction copyToClipBoardPlainAction = new CopyPlainAction();
        // The copy action listens to the caret, because it is enabled only while text is selected.
        c.addCaretListener( copyToClipBoardPlainAction );
        c.getActionMap().put( InetHtmlEditorKit.COPY_PLAIN_ACTION, copyToClipBoardPlainAction );
        addActionForKeyStroke( localMap, KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ), copyToClipBoardPlainAction );

        // add custom implementations of actions
        try {
            addActionsToEditor( c );
        } catch( NoClassDefFoundError ex ) {
            // ignore, the actions are not available
        }

        // use own transfer handler
        try {
            setTransferHandler( c );
        } catch( NoClassDefFoundError e ) {
            // ignore, the transfer handler is not available
        }

        // add ElementEditor MouseController
        linkController = new MouseController();
        c.addMouseListener( linkController );
        c.addMouseMotionListener( linkController );
    }

    /**
     * Sets the transfer handler for input handling of html elements and remembers the previous handler.
     *

     * @param c the component
     */
    private void setTransferHandler( JEditorPane c ) {
        // The previous handler is saved so deinstall can put it back; a second install without a
        // deinstall in between would overwrite it with this kit's own handler.
        prevTransferHandler = c.getTransferHandler();
        InetHtmlTransferHandler inetHtmlTransferHandler = new InetHtmlTransferHandler( c );
        c.addCaretListener( inetHtmlTransferHandler );
        c.setTransferHandler( inetHtmlTransferHandler );
        // Drag is enabled because the replacement transfer handler also serves as the drag source.
        c.setDragEnabled( true );
    }

    /**
     * This method will add specific actions using Keymap: the tab action, bold, italic, underline and the search
     * actions.
     *

     * @param c the component
     */
    private void addActionsToEditor( JEditorPane c ) {
        // add tab action
        Keymap localMap = c.getKeymap();
        addActionForKeyStroke( localMap, KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), new TabKeyAction() );

        // bold, italic, etc
        addActionForKeyStroke( localMap, KeyStroke.getKeyStroke( KeyEvent.VK_F, InputEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ), boldAction );
        addActionForKeyStroke( localMap, KeyStroke.getKeyStroke( KeyEvent.VK_K, InputEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ), italicAction );
        addActionForKeyStroke( localMap, KeyStroke.getKeyStroke( KeyEvent.VK_U, InputEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ), underlineAction );

        // search bar
        SearchControl searchControl = new SearchControl( c );
        // SearchControl is stored under the client property "searchController", which the search
        // actions presumably look up by that key.
        c.putClientProperty( "searchController", searchControl );
        addActionForKeyStroke( localMap, KeyStroke.getKeyStroke( KeyEvent.VK_F, SHORTCUT_KEY_MASK ), InetHtmlEditorKit.searchInit );
        addActionForKeyStroke( localMap, KeyStroke.getKeyStroke( KeyEvent.VK_F, InputEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ), InetHtmlEditorKit.searchClear );
        addActionForKeyStroke( localMap, KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0 ), InetHtmlEditorKit.searchNext );
        addActionForKeyStroke( localMap, KeyStroke.getKeyStroke( KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK ), InetHtmlEditorKit.searchPrev );
    }

    private void addActionForKeyStroke( Keymap map, KeyStroke key, Action a ) {
        if( key != null && a != null ) {
            map.addActionForKeyStroke( key, a );
        }
    }

    /**
     * Called when the kit is being removed from the JEditorPane.
     *

     * @param c
     *            the editor component
     */
    @Override
    public void deinstall( JEditorPane c ) {
        recentEditor = null;
        Keymap map = c.getKeymap();
        if( map != null ) {
            // remove TAB handler
            map.removeKeyStrokeBinding( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ) );
            map.removeKeyStrokeBinding( KeyStroke.getKeyStroke( KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK ) );
            // remove paste handler
            map.removeKeyStrokeBinding( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ) );
            map.removeKeyStrokeBinding( KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ) );
            // bold, italic, etc
            map.removeKeyStrokeBinding( KeyStroke.getKeyStroke( KeyEvent.VK_F, InputEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ) );
            map.removeKeyStrokeBinding( KeyStroke.getKeyStroke( KeyEvent.VK_K, InputEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ) );
            map.removeKeyStrokeBinding( KeyStroke.getKeyStroke( KeyEvent.VK_U, InputEvent.SHIFT_DOWN_MASK + SHORTCUT_KEY_MASK ) );
        }

        // remove this controller from listeners of JEditorPane
        MouseListener[] listeners = c.getMouseListeners();
        // Listeners are removed by type, so every MouseController on the component is removed, not
        // only the one this kit installed.
        for( int i = 0; i < listeners.length; i++ ) {
            if( listeners[i] instanceof MouseController ) {
                c.removeMouseListener( listeners[i] );
            }
        }
        MouseMotionListener[] motionListeners = c.getMouseMotionListeners();
        for( int i = 0; i < motionListeners.length; i++ ) {
            if( motionListeners[i] instanceof MouseController ) {
                c.removeMouseMotionListener( motionListeners[i] );
            }
        }

        // remove the copy action from caret listeners of JEditorPane
        CaretListener[] caretListeners = c.getCaretListeners();
        for( int i = 0; i < caretListeners.length; i++ ) {
            if( caretListeners[i] instanceof CopyPlainAction ) {
                c.removeCaretListener( caretListeners[i] );
            }
        }
        // Removing the tracker stops caret and document changes from rebuilding the input
        // attributes, which are set to null below.
        c.removeCaretListener( tracker );
        c.removePropertyChangeListener( tracker );

        // restore the previous transfer handler
        try {
            restoreTransferHandler( c );
        } catch( NoClassDefFoundError e ) {
            // ignore, the transfer handler is not available
        }

        c.getActionMap().remove( InetHtmlEditorKit.PASTE_PLAIN_ACTION );
        c.getActionMap().remove( InetHtmlEditorKit.COPY_PLAIN_ACTION );

        inputAttributes = null;
        linkController = null;
        c.setToolTipText( null );
    }

    /**
     * Returns the list of actions which are currently specific for the current selected editor component. Note the
     * list is not including the default menu entries like cut, remove, add etc.
     *

     * @return list of actions for the menu
     */
    public List<Action> getCurrentCustomActions() {
        List<Action> list = new ArrayList<Action>();
        // This relies on install having created linkController; before install or after deinstall
        // it is null.
        for( ElementEditor editor : linkController.handlerState.keySet() ) {
            List<Action> actions = editor.getMenuEntries();
            if( actions != null ) {
                list.addAll( actions );
            }
        }
        return list;
    }

    /**
     * Replace the inserted transfer handler and restore a previously stored handler.
     *

     * @param c the component
     */
    private void restoreTransferHandler( JEditorPane c ) {
        TransferHandler handler = c.getTransferHandler();
        if( handler instanceof InetHtmlTransferHandler ) {
            c.removeCaretListener( (InetHtmlTransferHandler)handler );
        }
        c.setTransferHandler( prevTransferHandler );
    }

    /**
     * Creates the input attributes from the given element.
     *

     * @param element
     *            the element
     * @param set
     *            the attribute set
     */
    @Override
    @SuppressWarnings( "deprecation" )
    protected void createInputAttributes( Element element, MutableAttributeSet set ) {
        createInputAttributes( element, element, set );
    }

    /**
     * Creates the input attributes from the leaf elements between the dot and the mark element.
     *

     * @param dot
     *            element at the caret start position
     * @param mark
     *            element at the caret end position
     * @param set
     *            the attribute set
     */
    @SuppressWarnings( "deprecation" )
    protected void createInputAttributes( Element dot, Element mark, MutableAttributeSet set ) {
        if( dot == null || mark == null ) {
            return;
        }
        Element startE = dot;
        Element endE = mark;
        // Dot and mark are ordered by start offset so the walk always runs forward through the
        // document, whatever the selection direction.
        if( dot.getStartOffset() > mark.getStartOffset() ) {
            startE = mark;
            endE = dot;
        }
        int endEndOf = endE.getEndOffset();
        // The set is cleared before the walk, so attributes from an earlier selection never
        // survive even when the method returns early below.
        set.removeAttributes( set );
        boolean isBold = false;
        boolean isItalic = false;
        boolean isUnderline = false;
        boolean nullFontColor = false;
        ColorValue fontColor = null;
        boolean nullFontSize = false;
        float fontSize = -1;
        boolean nullFontFamily = false;
        FontFamily fontFamily = null;

        if( !(startE.getDocument() instanceof InetHtmlDocument) ) {
            return;
        }
        InetHtmlDocument doc = (InetHtmlDocument)startE.getDocument();
        Element slider = startE;
        do {
            isBold |= CSS.isBold( slider );
            isItalic |= CSS.isItalic( slider );
            isUnderline |= CSS.isUnderline( slider );
            if( !nullFontColor ) {
                ColorValue localColor = StyleResolver.getAttributeValue( slider, AttributeFinder.COLOR );
                if( fontColor == null ) {
                    fontColor = localColor;
                } else {
                    // A single leaf with a different color clears the common color for the whole
                    // range, and nullFontColor keeps later leaves from setting it again.
                    if( !fontColor.equals( localColor ) ) {
                        nullFontColor = true;
                        fontColor = null;
                    }
                }
            }
            if( !nullFontFamily ) {
                FontFamily localFontFamily = StyleResolver.getAttributeValue( slider, AttributeFinder.FONT_FAMILY );
                if( fontFamily == null ) {
                    fontFamily = localFontFamily;
                } else {
                    // The same rule holds for the font family: once two leaves differ, no family
                    // is put into the input attributes.
                    if( !fontFamily.equals( localFontFamily ) ) {
                        nullFontFamily = true;
                        fontFamily = null;
                    }
                }
            }
            if( !nullFontSize ) {
                Object localFontSize = slider.getAttributes().getAttribute( TemporaryStyle.Attribute.FONT_SIZE );
                // Leaves without a temporary font size are skipped, so they neither set nor clear
                // the common size; fontSize of -1 marks that no size has been seen yet.
                if( localFontSize != null ) {
                    float fsFloat = ((Float)localFontSize).floatValue();
                    if( fontSize < 0 ) {
                        fontSize = fsFloat;
                    } else {
                        if( fontSize != fsFloat ) {
                            nullFontSize = true;
                            fontSize = -1;
                        }
                    }
                }
            }
            // The loop ends at the later of dot and mark, or as soon as a leaf runs past its end
            // offset, so a walk that overshoots stops rather than scanning the rest of the
            // document.
            if( slider == endE || slider.getEndOffset() > endEndOf ) {
                slider = null;
            } else {
                Element oldSliderPos = slider;
                // The next leaf is found at the current leaf's end offset; when that lookup
                // returns the same leaf, one position further is tried so the walk always moves
                // forward.
                slider = ElementUtils.getLeafAt( doc.getRootElements()[0], slider.getEndOffset() );
                if( slider == oldSliderPos ) {
                    // If this second lookup also returns no further leaf the walk stops, because
                    // getLeafAt returning null ends the do-while.
                    slider = ElementUtils.getLeafAt( doc.getRootElements()[0], slider.getEndOffset() + 1 );
                }
            }
        } while( slider != null );
        CSS.setFontWeight( set, isBold );
        CSS.setFontStyle( set, isItalic );
        CSS.setTextDecoration( set, isUnderline ? TextDecoration.UNDERLINE : TextDecoration.NONE );
        if( !nullFontColor && fontColor != null ) {
            CSS.setTextColor( set, fontColor.getValue() );
            set.addAttribute( CSS.Attribute.COLOR, fontColor );
        }
        // When no leaf supplied a family but none differed either, a null family value is still
        // added here.
        if( !nullFontFamily ) {
            set.addAttribute( CSS.Attribute.FONT_FAMILY, fontFamily );
        }
        if( !nullFontSize ) {
            // The temporary size is in pixels and is converted to whole points for the CSS
            // attribute, so fractional point sizes are truncated; the exact pixel value is kept in
            // the temporary attribute.
            set.addAttribute( CSS.Attribute.FONT_SIZE, new FontSize( (int)LengthUnit.getPTforPX( fontSize ) ) );
            set.addAttribute( TemporaryStyle.Attribute.FONT_SIZE, fontSize );
        }
    }

    /**
     * Fetches the input attributeset to use when typing into a Document with the associated EditorKit. This is a
     * mutable set of attributes that is used to carry attributes that should be used on input.
     *

     * @return the attribute set
     */
    @Override
    public MutableAttributeSet getInputAttributes() {
        return inputAttributes;
    }

    private void createInputAttributes() {
        inputAttributes = new NonCopyAttributeSet();
    }

    /**
     * Update the input attributes. Normally not required.
     *

     * @param editor
     *            the editor component, which can be null
     */
    public void forceUpdateInputAttributes( JEditorPane editor ) {
        if( editor == null ) {
            return;
        }
        Document doc = editor.getDocument();
        if( !(doc instanceof InetHtmlDocument) ) {
            return;
        }

        // One position before the mark is used, clamped to 0, so the attributes follow the
        // character left of the caret.
        Element element = ((InetHtmlDocument)doc).getCharacterElement( Math.max( editor.getCaret().getMark() - 1, 0 ) );
        createInputAttributes( element, getInputAttributes() );
    }

    /**
     * Gets the default-cursor.
     *

     * @return default-cursor
     */
    public Cursor getDefaultCursor() {
        return defaultCursor;
    }

    /**
     * Sets the default-cursor.
     *

     * @param defaultCursor
     *            default-cursor
     */
    public void setDefaultCursor( Cursor defaultCursor ) {
        this.defaultCursor = defaultCursor;
    }

    /**
     * Gets the linkCursor.
     *

     * @return the linkCursor
     */
    public Cursor getLinkCursor() {
        return linkCursor;
    }

    /**
     * Sets the linkCursor.
     *

     * @param linkCursor
     *            the linkCursor
     */
    public void setLinkCursor( Cursor linkCursor ) {
        this.linkCursor = linkCursor;
    }

    /**
     * Returns a new instance of this kit.
     *

     * @return a new editor kit
     */
    @Override
    public Object clone() {
        // The clone is a new default kit, so the font scale, parser timeout, cursors and default
        // configuration of this instance are not copied.
        return new InetHtmlEditorKit();
    }

    /**
     * Sets the rendering mode. A null value sets {@link RENDER_MODE#java_custom}.
     *

     * @param mode the rendering mode
     */
    public static void setRenderingMode( RENDER_MODE mode ) {
        // The rendering mode is static and affects the font factories of every kit instance, not
        // just this one.
        renderingMode = mode != null ? mode : RENDER_MODE.java_custom;
    }

    /**
     * Returns the current rendering mode.
     *

     * @return the rendering mode
     */
    public static RENDER_MODE getRenderingMode() {
        return renderingMode;
    }

    /**
     * A mouse listener that forwards mouse events to the active element editors.
     */
    public static class MouseController extends MouseAdapter implements Serializable {
        private static final long serialVersionUID = 1L;

        // remember point on mousePressed and check its
        // distance on mouseReleased, if distance < LINK_TOLERANCE:
        // assume that a click happen
        private Point start;

        private static final int LINK_TOLERANCE = 10;

        private Map<HTML.Tag, ElementEditor> handlerMap = new HashMap<HTML.Tag, ElementEditor>();

        private Map<ElementEditor, State> handlerState = new HashMap<ElementEditor, State>();

        private long startTime;

        /**
         * Creates a new {@link MouseController}.
         */
        public MouseController() {
            addHandler( new LinkEditor() );
        }

        /**
         * Add a new {@link ElementEditor} that handles {@link Element}s using
         * the given {@link com.inet.html.css.HTML.Tag}s.
         *

         * @param handler the handler to add
         */
        public void addHandler( ElementEditor handler ) {
            // A handler that is already registered is ignored, so repeated calls do not reset its
            // state; a later handler for the same tag replaces an earlier one in handlerMap.
            if( handlerMap.containsValue( handler ) ) {
                return;
            }
            for( HTML.Tag tag : handler.getHandledTags() ) {
                handlerMap.put( tag, handler );
            }
            handlerState.put( handler, State.inactive );
        }

        private View lastRoot = null;
        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseMoved( MouseEvent e ) {
            JEditorPane editor = (JEditorPane)e.getSource();
            if( !(editor.getEditorKit() instanceof InetHtmlEditorKit) || !(editor.getDocument() instanceof InetHtmlDocument) ) {
                return;
            }
            Point pt = new Point( e.getX(), e.getY() );
            View rootView = editor.getUI().getRootView( editor ).getView( 0 );

            if( !(editor.getDocument() instanceof InetHtmlDocument) || !(rootView instanceof HtmlRootView) ) {
                return;
            }
            // Overlay painters are registered again only when the root view instance changes, so
            // each root view receives them once.
            if( rootView != lastRoot ) {
                lastRoot = rootView;
                for( ElementEditor ed : handlerState.keySet() ) {
                    ((HtmlRootView)rootView).addOverlayPainter( ed.getPainter() );
                }
            }

            BoxView boxView = (BoxView)rootView;
            Rectangle location = boxView.getSpan();

            // fix with border insets
            Border border = editor.getBorder();
            if( border != null ) {
                Insets margin = border.getBorderInsets( editor );
                if( margin != null ) {
                    // The border insets are subtracted so the point is in the same coordinates as
                    // the root view, whose span starts inside the border.
                    pt.x -= margin.left;
                    pt.y -= margin.top;
                }
            }
            ViewPositionInfo info = ((BoxView)rootView).getViewForPosition( pt, new Rectangle( 0, 0, boxView.getOuterWidth(), boxView.getOuterHeight() ) );
            Element elem = boxView.getElement();

            if( info != null ) {
                boxView = info.getView();
                location = new Rectangle( info );

                elem = boxView.getElement();
            }

            int checked = 0;
            for( ElementEditor ed : handlerState.keySet() ) {
                ed.setEditor( editor );
                // for all active handler, set a temporal state
                switch( handlerState.get( ed ) ) {
                    case active:
                        handlerState.put( ed, State.check_wasActive );
                        break;
                    default:
                        //nothing;
                }
            }

            // The walk climbs from the leaf under the mouse through its ancestors, so a handler
            // for an enclosing tag such as a link still matches when the pointer is over nested
            // inline content.
            while( elem != null ) {
                AttributeSet attributes = elem.getAttributes();
                Object name = attributes.getAttribute( StyleConstants.NameAttribute );

                ElementEditor handler = handlerMap.get( name );
                if( handler != null ) { // ok current element can be active for handler

                    State state = handlerState.get( handler );
                    if( state != State.active ) { // process only if not already active
                        if( handler.setSelectedView( boxView, location, elem ) ) { // now active
                            handlerState.put( handler, State.active );
                            checked++;
                            // all handler are active, thus don't need to check more elements
                            if( checked == handlerState.size() ) {
                                break;
                            }
                        }
                    }
                }
                elem = elem.getParentElement();
            }

            // now lets flush all not any more active handler using a single view (all are set on active)
            for( Map.Entry<ElementEditor, State> entry : handlerState.entrySet() ) {
                ElementEditor handler = entry.getKey();
                switch( entry.getValue() ) {
                    case check_wasActive:
                        // A handler that reports an update while being deselected becomes
                        // inactive; otherwise it stays active and falls through so it still gets
                        // the move event.
                        if( handler.setSelectedView( null, null, null ) ) { // a update was performed and ended
                            handlerState.put( handler, State.inactive );
                            break;
                        }
                        handlerState.put( handler, State.active );
                        // no break, now active again

                    case active:
                        handler.getMouseHandler().mouseMoved( e );
                        break;

                    default:
                        //nothing;
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mousePressed( MouseEvent e ) {
            for( Map.Entry<ElementEditor, State> entry : handlerState.entrySet() ) {
                if( entry.getValue() == State.active ) {
                    entry.getKey().getMouseHandler().mousePressed( e );
                }
            }
            start = e.getPoint();
            startTime = System.currentTimeMillis();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseDragged( final MouseEvent e ) {
            for( Map.Entry<ElementEditor, State> entry : handlerState.entrySet() ) {
                if( entry.getValue() == State.active ) {
                    entry.getKey().getMouseHandler().mouseDragged( e );
                }
            }
        }

        /**
         * {@inheritDoc}
         *

         * This method is left unimplemented.
         */
        @Override
        public void mouseClicked(final MouseEvent e) {
            // nothing to do
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseReleased( final MouseEvent e ) {
            // A press and release count as a click only within 500 ms and less than LINK_TOLERANCE
            // pixels apart; longer or farther gestures are treated as selections.
            if( start != null && (System.currentTimeMillis() - startTime) < 500 ) { // notice click only if ended in short time
                Point end = e.getPoint();

                int xDist = (end.x - start.x);
                int yDist = (end.y - start.y);
                // Worked example: a move of 6 by 8 pixels gives distance 10, which is not below
                // the tolerance of 10, so no click is reported.
                int distance = (int)Math.sqrt( xDist * xDist + yDist * yDist );

                // only notice click if mouse was not moved
                // to much, otherwise it is more a mouse
                // selection
                if( distance < LINK_TOLERANCE ) {
                    if( e.getButton() == MouseEvent.BUTTON1 ) { // and only if left button
                        for( Map.Entry<ElementEditor, State> entry : handlerState.entrySet() ) {
                            if( entry.getValue() == State.active ) {
                                entry.getKey().getMouseHandler().mouseClicked( e );
                            }
                        }
                    }
                }
            }

            // "mouseReleased" is only forwarded to active handlers
            for( Map.Entry<ElementEditor, State> entry : handlerState.entrySet() ) {
                if( entry.getValue() == State.active ) {
                    MouseAdapter handler = entry.getKey().getMouseHandler();
                    handler.mouseReleased( e );
                }
            }
            // Clearing start makes sure a release without a matching press never counts as a
            // click.
            start = null;
        }
    }

    private static enum State {
        /**
         * The {@link ElementEditor} is currently active for processing.
         */
        active,

        /**
         * The {@link ElementEditor} was active and is checked.
         */
        check_wasActive,

        /**
         * The {@link ElementEditor} is currently not active for processing.
         */
        inactive,
    }

    /**
     * On {@link ExtendedHyperlinkEvent} it is possible to specify an additional attribute {@code target}.
     */
    public static class ExtendedHyperlinkEvent extends HyperlinkEvent {

        private static final long serialVersionUID = 1737694883377397946L;

        /**
         * A special target that causes the document to replace any document it might currently be in the frame where
         * the document is being viewed.
         */
        public static final String TARGET_TOP = "_top";

        /**
         * A special target that causes the document to be loaded in a new window.
         */
        public static final String TARGET_BLANK = "_blank";

        /**
         * A special target that causes the document to be loaded in a new tab.
         */
        public static final String TARGET_NEW_TAB = "_newtab";

        private String target = TARGET_TOP;

        /**
         * Create a hypertext link event which includes a description and the source element
         * represented by <code>dest</code>.  This can be used when the URL
         * is not represented in the element that was clicked.  The source
         * element will return the URL through it's <code>HREF</code> attribute.
         *

         * @param source
         *            the object responsible for the event
         * @param type
         *            the event type
         * @param u
         *            the URL represented by the reference
         * @param desc
         *            a description of the link
         * @param sourceElement
         *            the element that caused the event
         */
        public ExtendedHyperlinkEvent( Object source, HyperlinkEvent.EventType type, URL u, String desc, Element sourceElement ) {
            super( source, type, u, desc, sourceElement );
        }

        /**
         * Set the target of the link in the "target"-Attribute.
         *

         * @param target The target to set.
         */
        public void setTarget( String target ) {
            this.target = target;
        }

        /**
         * Returns the target of the link as specified in the "target"-Attribute.
         *

         * @return Returns the target.
         */
        public String getTarget() {
            return target;
        }
    }

    /**
     * A caret listener that tracks the two document positions of the selection.
     */
    private class InetHtmlAttributeTracker implements CaretListener, PropertyChangeListener {
        private Element dotLeaf, markLeaf;

        private void updateAttributes( int dot, int mark, JTextComponent c ) {
            Document doc = c.getDocument();
            if( !(doc instanceof InetHtmlDocument) ) {
                return;
            }

            // move the start of a selection one position forward
            if( dot != mark ) {
                // The leaf at the start of a selection is looked up one position further, so the
                // leaf just before the selection does not count toward the attributes.
                if( dot > mark ) {
                    mark++;
                } else {
                    dot++;
                }
            }

            InetHtmlDocument htmlDoc = (InetHtmlDocument)doc;

            Element newMarkLeaf = null;
            // get leaf element at current caret position
            Element currentParagraph = htmlDoc.getParagraphElement( dot );
            // At the start of a paragraph the leaf at the caret is used; elsewhere the leaf before
            // the caret is used, so typed text continues the style of the preceding character.
            Element newDotLeaf = ElementUtils.getLeafAt( currentParagraph, dot == currentParagraph.getStartOffset() ? dot : Math.max( dot - 1, 0 ) );

            // if we select the something we need to look also at mark
            if( dot != mark ) {
                Element markParagraph = htmlDoc.getParagraphElement( mark );
                newMarkLeaf = ElementUtils.getLeafAt( markParagraph, dot == markParagraph.getStartOffset() ? mark : Math.max( mark - 1, 0 ) );
            } else {
                // otherwise handle as if point/click
                newMarkLeaf = newDotLeaf;
            }

            // if changed attributes, then modify the inputAttributes
            if( newDotLeaf != dotLeaf || newMarkLeaf != markLeaf ) {
                dotLeaf = newDotLeaf;
                markLeaf = newMarkLeaf;
                createInputAttributes( dotLeaf, markLeaf, getInputAttributes() );
            }
        }

        /*
         * We are looking for the changes made to a text component's document
         */
        @Override
        public void propertyChange( PropertyChangeEvent evt ) {
            final Object newValue = evt.getNewValue();
            final Object source = evt.getSource();
            if( source instanceof JTextComponent && newValue instanceof InetHtmlDocument ) {
                // we need to set input attributes only if the document is changed
                updateAttributes( 0, 0, (JTextComponent)source );
            }
        }

        /*
         * We are looking for the caret changes made in a text component to update the attributeset
         */
        @Override
        public void caretUpdate( CaretEvent e ) {
            updateAttributes( e.getDot(), e.getMark(), (JTextComponent)e.getSource() );
        }
    }

    private static void setPastePlainMode( TransferHandler handler ) {
        if( handler instanceof InetHtmlTransferHandler ) {
            ((InetHtmlTransferHandler)handler).setModePlain();
        }
    }

    /**
     * Pastes the clipboard content as plain text.
     */
    private static class PastePlainAction extends AbstractAction {

        private static final long serialVersionUID = -6328692980720768453L;

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent e ) {
            Object source = e.getSource();
            if( source == null ) {
                return;
            }
            // The walk climbs parent containers and, for popup menus, the invoker, so the action
            // also works when triggered from a context menu item.
            while( source instanceof Container && !(source instanceof JTextComponent) ) {
                if( source instanceof JPopupMenu ) {
                    source = ((JPopupMenu)source).getInvoker();
                } else {
                    source = ((Container)source).getParent();
                }
            }
            if( source instanceof JTextComponent ) {
                JTextComponent text = (JTextComponent)source;
                try {
                    setPastePlainMode( text.getTransferHandler() );
                } catch( NoClassDefFoundError e1 ) {
                    // ignore, the transfer handler is not available
                }
                // After switching the transfer handler to plain mode, a synthetic shortcut+V press
                // runs the normal paste binding.
                text.dispatchEvent( new KeyEvent( text, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InetHtmlEditorKit.SHORTCUT_KEY_MASK, KeyEvent.VK_V, 'v' ) );
            }
        }
    }

    private static class CopyPlainAction extends InetHtmlAction implements CaretListener {

        private boolean actionEnabled;

        public CopyPlainAction() {
            super( "copy plain" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEnabled() {
            return actionEnabled;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent e ) {
            JEditorPane editor = getEditor( e );
            if( editor == null ) {
                return;
            }
            try {
                setPastePlainMode( editor.getTransferHandler() );
            } catch( NoClassDefFoundError e1 ) {
                // ignore, the transfer handler is not available
            }
            // A synthetic shortcut+C press runs the normal copy binding after the transfer handler
            // has been switched to plain mode.
            editor.dispatchEvent( new KeyEvent( editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InetHtmlEditorKit.SHORTCUT_KEY_MASK, KeyEvent.VK_C, 'c' ) );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void caretUpdate( CaretEvent e ) {
            // Copying is enabled only for a non-empty selection, that is, when mark and dot
            // differ.
            actionEnabled = e.getMark() != e.getDot();
        }
    }

    /**
     * {@link SimpleAttributeSet} that returns itself for {@link #copyAttributes()}.
     */
    private static class NonCopyAttributeSet extends SimpleAttributeSet {

        /**
         * {@inheritDoc}
         */
        @Override
        public AttributeSet copyAttributes() {
            // Returning itself instead of a copy lets changes made to the input attributes after a
            // copy is taken still show up in that copy.
            return this;
        }
    }

    private static class ScalingFontFactory implements InetHtmlFontFactory {

        private float scale = 1;

        public ScalingFontFactory() {
        }

        @Override
        public Font getFont( String name, int style, int size, String text ) {
            return getFont( name, style, (float)size, text );
        }

        @Override
        public Font getFont( String name, int style, float size, String text ) {
            float scaleSize = size * getScale();
            // In rounded mode the scaled size is rounded to a whole point; for example, 12 at
            // scale 1.3 gives 15.6, which becomes 16.
            if( renderingMode == RENDER_MODE.os_native_rounded ) {
                return new Font( name, style, Math.round( scaleSize ) );
            }
            Font font = new Font( name, style, (int)scaleSize );
            // new Font accepts only whole sizes, so a fractional scaled size such as 15.6 is
            // applied again through deriveFont.
            if( scaleSize != ((int)scaleSize) ) {
                // keep the exact fractional size
                font = font.deriveFont( scaleSize );
            }
            return font;
        }

        /**
         * Sets the factor to scale the rendering font. For example a scale of 1 does use the size defined in the
         * document, a scale of 1.5 increase the font size by 50%.
         *

         * @param scale the scale
         */
        public void setScale( float scale ) {
            // The scale is clamped to the range 0.1 to 10, so 0 or a negative value gives 0.1 and
            // 20 gives 10.
            if( scale < 0.1 ) {
                scale = 0.1f;
            }
            if( scale > 10f ) {
                scale = 10f;
            }
            this.scale = scale;
        }

        @Override
        public boolean requiresText() {
            return false;
        }

        protected float getScale() {
            return scale;
        }
    }

}
