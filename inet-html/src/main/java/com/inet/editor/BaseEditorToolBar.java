/*
 * Builds and maintains the formatting toolbar of a BaseEditor: it creates the edit, spell-check,
 * font, style, alignment, list and insert controls, and binds most buttons to actions looked up by
 * name in the editor component's ActionMap. Every control is filed into a ComponentGroup keyed by
 * an Integer, and updateToolbar rebuilds the JToolBar by walking the groups in ascending key
 * order, skipping empty or hidden groups and inserting separators between them. The edit and HTML
 * controls are created lazily and at most once, either in the constructor or later when the editor
 * becomes editable or switches to HTML. The class also listens to the JToolBar itself, so a
 * component that other code adds directly to the toolbar is moved into the default group and kept
 * across rebuilds. The setters and getters let the editor mirror the caret's formatting state onto
 * the controls; they do nothing while the control they touch has not been created.
 */
package com.inet.editor;

import com.inet.html.InetHtmlEditorKit;
import com.inet.html.css.CSS;
import com.inet.html.utils.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;

/**
 * Acts as the ContainerListener of its own JToolBar, so it must tell its own rebuilds apart from
 * components added or removed by other code; toolBarUpdateMode carries that distinction.
 */
public class BaseEditorToolBar implements ContainerListener {

    /*
     *  DEFAULT_COMPONENTS entries are used to give all button components
     *  a name. this name can be used to check for a specific component
     *  using Component.getName();
     */
    public enum DEFAULT_COMPONENTS {
        // Spell Checking
        btnAutoSpellCheck,
        btnCheckSpelling,
        // Font 
        cmbFontFamily, cmbFontSize, ddbFontColor,
        // Style
        btnBold, btnItalic, btnUnderline,
        // Align 
        btnAlignLeft, btnAlignCenter, btnAlignRight, btnAlignJustify,
        // List
        btnUnorderedList, btnOrderedList, btnIndentIncrease, btnIndentDecrease,
        // Misc
        btnHorizontalRule, btnAddImage, btnHyperlink,
        // Edit Buttons
        btnUndo, btnRedo, btnFind,
        // Format Button
        btnChangeFormat
    }

    /**
     * Maps a group ID to its components; updateToolbar sorts the keys, so the numeric value of a
     * key alone decides where the group appears, e.g. 1, 100, 200, 300 give default, edit, HTML
     * format, undo/redo from left to right.
     */
    private HashMap<Integer, ComponentGroup<Component>> comMap = new HashMap<Integer, ComponentGroup<Component>>();

    /**
     * Queried once when the class is loaded, so fonts installed later do not show up in the font
     * name combo box.
     */
    private static final String[] FONTS = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

    /**
     * Offered as the drop-down entries of the editable size combo box; typed values are not
     * limited to this list, only to digits by PositiveNumberFilter.
     */
    private static final String[] FONT_SIZES = new String[] {"8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72" };

    private JToolBar toolbar;

    // Ikony do toolbara
    private JComboBox fontNameComboBox; // nazwa fontu 

    private JComboBox fontSizeComboBox; // rozmiar fontu 

    private JButton fontColor; // kolor fontu

    private JPopupMenu colorMenu; // menu z kolorami

    private ColorList colorList; // lista z kolorami 

    private JToggleButton bold; // boldable? 

    private JToggleButton italic; // kursywa? 

    private JToggleButton underline; // podkreślenie? 

    private JToggleButton left; // ustawienia wyś. w lewo? 

    private JToggleButton center; // ustawienia wyś. w środku? 

    private JToggleButton right; // ustawienia wyś. w prawo? 

    private JToggleButton justify; // ustawienie wyś. justowane? 

    private JButton bulletList; // lista kateogrii? 

    private JButton numberList; // lista numeryczna? 

    private JButton blockLeft; // text z lewej? 

    private JButton blockRight; // text z prawej? 

    private JButton hr; // horyzontalne linie? 

    private JButton hyperlink; // hiperlinki? 

    private JButton undoButton;

    private JButton redoButton;

    private JButton htmlFormat;

    private JButton addimage; // dodaj obrazek

    private JButton spellchecker; // opcja sprawdzania pisowni 

    private JToggleButton autoSpell; // aktywacja automatycznego sprawdzanie pisowni 

    private JButton search;

    /**
     * Only read by getButtonoffset; nothing in this class assigns it, so it keeps its default of
     * zero.
     */
    private int buttonoffset;

    private final BaseEditor editor;

    private final boolean isEditable;

    private final boolean isHtml;

    /**
     * True only while updateToolbar runs; the container listener methods return early while it is
     * set, because the rebuild itself removes and adds toolbar children.
     */
    private boolean toolBarUpdateMode;

    /**
     * Width of a default toolbar separator and height 16, set in addButtons; it must be set before
     * createHtmlButtons runs, since the separators inside the HTML format group are built with it.
     */
    private Dimension sepDimension;

    /**
     * Once-only guards for the two lazy creation methods, which can be reached from the
     * constructor, setEditable, setEnableFormatButtons and setEnabled.
     */
    private boolean editComponentsCreated, htmlButtonsCreated;

    /**
     * The four group keys leave gaps between them, so a caller of createComponentGroup can pick a
     * key such as 150 to place a group between the edit and HTML format groups.
     */
    private static final Integer GROUP_DEFAULT = new Integer( 1 );

    private static final Integer GROUP_EDIT = new Integer( 100 );

    private static final Integer GROUP_HTMLFORMAT = new Integer( 200 );

    private static final Integer GROUP_UNDOREDO = new Integer( 300 );

    /**
     * Creates the toolbar handling for the given editor.
     * 
     * @param editor the editor the components belong to
     * @param withToolbar true to create a visible toolbar
     * @param isEditable true if the editor is editable
     * @param isHtml true if the editor shows HTML
     */
    public BaseEditorToolBar( BaseEditor editor, boolean withToolbar, boolean isEditable, boolean isHtml ) {
        super();
        this.editor = editor;
        this.isEditable = isEditable;
        this.isHtml = isHtml;
        // Without a toolbar, addButtons creates only the default group and no controls, and every
        // later call that needs a control finds it null and does nothing.
        if( withToolbar ) {
            createToolbar();
        }
        // addButtons is protected and is called here during construction, so an override runs
        // before any subclass fields are initialised.
        addButtons();
    }

    private void createToolbar() {
        // Repeated calls keep the first toolbar, so the listener is registered only once.
        if( toolbar == null ) {
            toolbar = new JToolBar();
            toolbar.setRollover( true );
            toolbar.addContainerListener( this );
        }
    }

    /**
     * 
     * @param component
     * @param group
     * @param listener
     */
    public void addComponent( Component component, Integer group, ActionListener listener ) {
        // Registers the shared listener at most once per button, makes buttons unfocusable and
        // other components focusable, and files the component into its group, creating a group
        // without separators when the key is new; a null group skips the filing step.
        if( component == null ) {
            return;
        }
        if( component instanceof AbstractButton ) {
            AbstractButton button = (AbstractButton)component;
            boolean found = false;
            // The listener check compares by identity, so calling this again for a button that is
            // already set up does not make the editor receive each click twice.
            for( ActionListener l : button.getActionListeners() ) {
                if( l == listener ) {
                    found = true;
                    break;
                }
            }
            if( !found ) {
                button.addActionListener( listener );
            }
            // An unfocusable button cannot take keyboard focus when clicked, while combo boxes
            // stay focusable because their text fields are typed into.
            component.setFocusable( false );
        } else {
            component.setFocusable( true );
        }
        // The component is appended without a duplicate check, so calling this twice with the same
        // group lists the component twice and updateToolbar adds it twice.
        if( group != null ) {
            ComponentGroup<Component> g = comMap.get( group );
            if( g == null ) {
                g = new ComponentGroup<Component>( false, false );
                comMap.put( group, g );
            }
            g.add( component );
        }
    }

    /**
     * 
     * @param group
     * @param leftSep
     * @param rightSep
     * @param show
     */
    public void createComponentGroup( Integer group, boolean leftSep, boolean rightSep, boolean show ) {
        // For an existing group only the separator flags and the shown flag change and its
        // components are kept; otherwise an empty group is registered that later addComponent
        // calls fill. The toolbar is not rebuilt here.
        ComponentGroup<Component> g = comMap.get( group );
        if( g != null ) {
            g.setRequiresLeftSep( leftSep );
            g.setRequiresRightSep( rightSep );
            g.setEnabled( show );
        } else {
            g = new ComponentGroup<Component>( leftSep, rightSep );
            g.setEnabled( show );
            comMap.put( group, g );
        }
    }

    private void createHtmlButtons() {
        if( htmlButtonsCreated ) {
            return;
        }
        // The flag is set before any control is built, so a second call during construction
        // returns at once.
        htmlButtonsCreated = true;
        // kombobox fontu, rozmiar, kolory, styl, wyrównanie, list bulleted, list numbered, wcięcia, hr, insertimage, hyperlink 

        fontNameComboBox = new FocusLostComboBox( FONTS );
        // keep the start of the selected font name visible
        fontNameComboBox.addItemListener( new ItemListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void itemStateChanged( ItemEvent e ) {
                // Moves the caret to the start of the editable field when an item becomes selected
                // while the popup is closed, so a long font name shows its beginning in the narrow
                // field rather than its end.
                if( e.getStateChange() == ItemEvent.SELECTED && fontNameComboBox.getEditor() != null && !fontNameComboBox.isPopupVisible() ) {
                    final Component editor = fontNameComboBox.getEditor().getEditorComponent();
                    if( editor instanceof JTextField ) {
                        // Deferred to the event queue so the caret is moved after the combo box
                        // has finished handling the current selection change.
                        SwingUtilities.invokeLater( new Runnable() {

                            public void run() {
                                ( (JTextField)editor ).setCaretPosition( 0 );
                            }
                        } );
                    }
                }
            }
        } );

        fontSizeComboBox = new FocusLostComboBox( FONT_SIZES );

        fontColor = new ColorButton();
        fontColor.setName( "font_color" );
        fontColor.setToolTipText( HtmlEditorUtils.getTranslation( "font_color" ) );
        colorMenu = new ScrollPopup();
        colorList = new ColorList();

        // The toggle buttons get their icon and tooltip from the translation key, and their name
        // from the enum, so Component.getName() matches names such as btnBold.
        bold = createToogleButton( "font_bold", DEFAULT_COMPONENTS.btnBold );
        italic = createToogleButton( "font_italic", DEFAULT_COMPONENTS.btnItalic );
        underline = createToogleButton( "font_underlined", DEFAULT_COMPONENTS.btnUnderline );

        left = createToogleButton( "font_align_left", DEFAULT_COMPONENTS.btnAlignLeft );
        center = createToogleButton( "font_align_center", DEFAULT_COMPONENTS.btnAlignCenter );
        right = createToogleButton( "font_align_right", DEFAULT_COMPONENTS.btnAlignRight );
        justify = createToogleButton( "font_align_justify", DEFAULT_COMPONENTS.btnAlignJustify );

        bulletList = createButton( "bulled_list", DEFAULT_COMPONENTS.btnUnorderedList );
        numberList = createButton( "numbered_list", DEFAULT_COMPONENTS.btnOrderedList );

        blockLeft = createButton( "block_left", DEFAULT_COMPONENTS.btnIndentDecrease );
        blockRight = createButton( "block_right", DEFAULT_COMPONENTS.btnIndentIncrease );

        hr = createButton( "hr", DEFAULT_COMPONENTS.btnHorizontalRule );

        hyperlink = createButton( "hyperlink", DEFAULT_COMPONENTS.btnHyperlink );
        addimage = createButton( "addimage", DEFAULT_COMPONENTS.btnAddImage );

        // The editor receives the combo's action events to apply the chosen font; the same
        // listener is passed to addComponent below and to colorList, so the editor handles all
        // format controls.
        fontNameComboBox.addActionListener( editor );
        Dimension d = fontNameComboBox.getPreferredSize();
        // Caps the preferred width at 130 pixels and uses the same size as minimum and maximum, so
        // the field keeps a fixed width however long the longest installed font name is.
        if( d.width > 130 ) {
            d.width = 130;
        }
        ( (JTextField)fontNameComboBox.getEditor().getEditorComponent() ).addKeyListener( new AutoCompletionKeyListener( fontNameComboBox ) );
        fontNameComboBox.setPreferredSize( d );
        fontNameComboBox.setMaximumSize( d );
        fontNameComboBox.setMinimumSize( d );
        fontNameComboBox.setEditable( true );
        fontNameComboBox.setToolTipText( HtmlEditorUtils.getTranslation( "font_name" ) );
        fontNameComboBox.setName( DEFAULT_COMPONENTS.cmbFontFamily.name() );
        addComponent( fontNameComboBox, GROUP_HTMLFORMAT, editor );

        fontSizeComboBox.addActionListener( editor );
        Dimension d1 = fontSizeComboBox.getPreferredSize();
        // extend width for editable combo
        d1.width = d1.width + 10;
        fontSizeComboBox.setPreferredSize( d1 );
        fontSizeComboBox.setMaximumSize( d1 );
        fontSizeComboBox.setEditable( true );
        fontSizeComboBox.setToolTipText( HtmlEditorUtils.getTranslation( "font_size" ) );
        fontSizeComboBox.setName( DEFAULT_COMPONENTS.cmbFontSize.name() );
        addComponent( fontSizeComboBox, GROUP_HTMLFORMAT, editor );
        Component fontSizeEditor = fontSizeComboBox.getEditor().getEditorComponent();
        if( fontSizeEditor instanceof JTextField ) {
            // Casting to AbstractDocument relies on the editor field's document being one, as
            // JTextField's default PlainDocument is.
            AbstractDocument doc = (AbstractDocument)( (JTextField)fontSizeEditor ).getDocument();
            // Limits what can be typed or pasted into the size field to digits; see
            // PositiveNumberFilter.
            doc.setDocumentFilter( new PositiveNumberFilter() );
        }

        colorList.addActionListener( editor );
        fontColor.setName( DEFAULT_COMPONENTS.ddbFontColor.name() );
        fontColor.addMouseListener( new MouseAdapter() {

            @Override
            public void mousePressed( MouseEvent e ) {
                // Clicks are ignored while the editor is disabled, but the event is still consumed
                // below.
                if( editor.isEnabled() ) {
                    // Splits the button into a main area and a 14-pixel strip on the right: with a
                    // 40-pixel-wide button, x below 26 applies the button's current color to the
                    // selection, and x from 26 on opens the color menu.
                    if( e.getX() < fontColor.getWidth() - 14 ) {
                        SimpleAttributeSet sas = new SimpleAttributeSet();
                        CSS.setTextColor( sas, ( (ColorButton)fontColor ).getColor() );
                        // The false argument merges the color into the existing character
                        // attributes instead of replacing them, so bold or italic on the selection
                        // is kept.
                        editor.getEditor().setCharacterAttributes( sas, false );
                    } else if( fontColor.isShowing() ) {
                        // The menu is refilled from the color list on every opening, so it always
                        // shows the list's current items.
                        colorMenu.removeAll();
                        for( JMenuItem item : colorList.getMenuItems() ) {
                            colorMenu.add( item );
                        }
                        // Opens just below the button, overlapping its bottom edge by 2 pixels.
                        colorMenu.show( fontColor, 0, fontColor.getHeight() - 2 );
                    } else {
                        // Used when the button itself is not showing: the popup is placed relative
                        // to the editor's parent, at the offset between the clicked component and
                        // that parent on screen.
                        Component pos = e.getComponent();
                        if( pos != null && pos.isShowing() ) {
                            // show the popup relative to the editor's parent
                            Point fp = editor.getParent().getLocationOnScreen();
                            // If reading the clicked component's screen location fails, fp keeps
                            // the parent's own location, so the offset becomes 0,0 and the menu
                            // opens at the parent's top left corner.
                            try {
                                fp = pos.getLocationOnScreen();
                            } catch( Throwable t ) {
                                // ignore mis understanding of AWT on weird environments (RDP)
                            }
                            Point ip = editor.getParent().getLocationOnScreen();
                            colorMenu.show( editor.getParent(), fp.x - ip.x, fp.y - ip.y );
                        }
                    }
                }
                // Consumed in every case, including a click on a disabled editor.
                e.consume();
            }
        } );
        addComponent( fontColor, GROUP_HTMLFORMAT, editor );

        //group separator
        addComponent( new JToolBar.Separator( sepDimension ), GROUP_HTMLFORMAT, editor );

        // style buttons
        addAction( "font-bold", bold, GROUP_HTMLFORMAT );
        addAction( "font-italic", italic, GROUP_HTMLFORMAT );
        addAction( "font-underline", underline, GROUP_HTMLFORMAT );

        //group separator
        addComponent( new JToolBar.Separator( sepDimension ), GROUP_HTMLFORMAT, editor );

        // alignment
        addAction( "left-justify", left, GROUP_HTMLFORMAT );
        addAction( "center-justify", center, GROUP_HTMLFORMAT );
        addAction( "right-justify", right, GROUP_HTMLFORMAT );
        addAction( "justified-justify", justify, GROUP_HTMLFORMAT );

        // Putting the four alignment toggles in one ButtonGroup lets at most one be selected at a
        // time.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add( left );
        buttonGroup.add( center );
        buttonGroup.add( right );
        buttonGroup.add( justify );

        ActionMap actions = editor.getEditor().getActionMap();
        //group separator
        addComponent( new JToolBar.Separator( sepDimension ), GROUP_HTMLFORMAT, editor );
        addAction( "bulletListAction", bulletList, GROUP_HTMLFORMAT );
        addAction( "numberedListAction", numberList, GROUP_HTMLFORMAT );
        // Tab and Shift+Tab are stored as accelerators on the editor's own indent actions, which
        // are the same Action objects the indent buttons are bound to below.
        Action action = actions.get( "paraIndentRight" );
        if( action != null ) {
            action.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ) );
        }
        addAction( "paraIndentRight", blockRight, GROUP_HTMLFORMAT );
        action = actions.get( "paraIndentLeft" );
        if( action != null ) {
            action.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_TAB, InputEvent.SHIFT_MASK ) );
        }
        addAction( "paraIndentLeft", blockLeft, GROUP_HTMLFORMAT );

        addAction( "InsertHR", hr, GROUP_HTMLFORMAT );
        addAction( "addimage", addimage, GROUP_HTMLFORMAT );
        addAction( "hyperlink", hyperlink, GROUP_HTMLFORMAT );

    }

    /**
     * The flag is set before any control is built, so a second call during construction returns at
     * once.
     */
    private void createEditButtons() {
        if( editComponentsCreated ) {
            return;
        }
        editComponentsCreated = true;

        // undoButton, redoButton and search are used later without null checks, so their creation
        // must stay unconditional.
        undoButton = createButton( "backward", DEFAULT_COMPONENTS.btnUndo );
        redoButton = createButton( "forward", DEFAULT_COMPONENTS.btnRedo );
        search = createButton( "search_init", DEFAULT_COMPONENTS.btnFind );
        htmlFormat = createButton( "format", DEFAULT_COMPONENTS.btnChangeFormat );
        // Starts out labelled for switching to plain text; notifyFormat below sets the label that
        // matches the editor's current mode.
        htmlFormat.setText( HtmlEditorUtils.getTranslation( "PlainText" ) );
        htmlFormat.setIcon( HtmlEditorUtils.getResourceImage( "format_plain.png" ) );
        htmlFormat.setIconTextGap( 2 );

        // The spell checker controls exist only when the proxy reports it is available; otherwise
        // spellchecker and autoSpell stay null and isAutoSpellCheck returns false.
        if( SpellCheckerProxy.isSpellCheckerAvailable() ) {
            spellchecker = createButton( "spellchecker", DEFAULT_COMPONENTS.btnCheckSpelling );
            boolean defaultAutoSpellCheck = editor.isAutoSpellCheck(); // load default
            autoSpell = createToogleButton( "autospell", DEFAULT_COMPONENTS.btnAutoSpellCheck );
            // The toggle starts in the editor's current auto-check state before it is filed into
            // the edit group.
            autoSpell.setSelected( defaultAutoSpellCheck );
            // enable shortkey for spell checker
            SpellCheckerProxy.enableShortKey( editor.getEditor(), true );
            addAction( "spell-checking", spellchecker, GROUP_EDIT );
            addComponent( autoSpell, GROUP_EDIT, editor );

            SpellCheckerProxy.ActivationCallback callback = new SpellCheckerProxy.ActivationCallback() {

                // Called by the spell checker proxy with the activation result; both spell
                // controls are hidden when isActive is false, but they stay in the edit group.
                public void setActive( boolean isActive ) {
                    editor.getEditor().putClientProperty( "activator", null ); // the callback no longer needs to be retained
                    spellchecker.setVisible( isActive );
                    autoSpell.setVisible( isActive );
                }
            };
            SpellCheckerProxy.activate( callback );
            editor.getEditor().putClientProperty( "activator", callback ); // keep a reference to the callback until it was called
        }

        // The Z and Y accelerators use the kit's platform shortcut mask and are set only when the
        // editor has undo and redo actions.
        Action action = addAction( "undo", undoButton, GROUP_UNDOREDO );
        if( action != null ) {
            action.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_Z, InetHtmlEditorKit.SHORTCUT_KEY_MASK ) );
        }
        action = addAction( "redo", redoButton, GROUP_UNDOREDO );
        if( action != null ) {
            action.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_Y, InetHtmlEditorKit.SHORTCUT_KEY_MASK ) );
        }
        addAction( "search-init", search, GROUP_UNDOREDO );
        undoButton.setEnabled( true );

        // The format switch button is created in every case but is filed into a group, and so
        // shown, only when the editor asks for one.
        if( editor.hasFormatButton() ) {
            addComponent( htmlFormat, GROUP_UNDOREDO, editor );
            // set the icon and text
            notifyFormat( editor.isHtml() );
        }
    }

    /**
     * 
     * @param translationKey
     * @param defaultName
     */
    private JButton createButton( String translationKey, DEFAULT_COMPONENTS defaultName ) {
        // Looks up a GIF first and falls back to PNG under the same base name; if neither exists
        // the button is built with a null icon and shows only its tooltip.
        ImageIcon icon = HtmlEditorUtils.getResourceImage( translationKey + ".gif" );
        if( icon == null ) {
            icon = HtmlEditorUtils.getResourceImage( translationKey + ".png" );
        }
        JButton button = new JButton( icon );
        button.setName( defaultName.name() );
        button.setToolTipText( HtmlEditorUtils.getTranslation( translationKey ) );
        return button;
    }

    /**
     * 
     * @param translationKey
     * @param defaultName
     */
    private JToggleButton createToogleButton( String translationKey, DEFAULT_COMPONENTS defaultName ) {
        // Same icon lookup as createButton, but it builds a toggle button that keeps a selected
        // state.
        ImageIcon icon = HtmlEditorUtils.getResourceImage( translationKey + ".gif" );
        if( icon == null ) {
            icon = HtmlEditorUtils.getResourceImage( translationKey + ".png" );
        }

        JToggleButton button = new JToggleButton( icon );
        button.setToolTipText( HtmlEditorUtils.getTranslation( translationKey ) );
        button.setName( defaultName.name() );
        return button;
    }

    /**
     * 
     * @param action
     * @param button
     * @param group
     */
    private Action addAction( String action, AbstractButton button, Integer group ) {
        // Binds the button to the editor's action of that name; the translated SHORT_DESCRIPTION
        // becomes the button's tooltip through setAction.
        Action ac = editor.getEditor().getActionMap().get( action );
        if( ac != null ) {
            ac.putValue( Action.SHORT_DESCRIPTION, HtmlEditorUtils.getTranslation( action ) );
            // setAction replaces the button's text and icon with the action's values, so both are
            // saved first and restored afterwards to keep the toolbar's own icon and label.
            String name = button.getText();
            Icon icon = button.getIcon();
            button.setAction( ac );
            button.setText( name );
            button.setIcon( icon );
            addComponent( button, group, editor );
        } else if( Logger.doesLog( 2 ) ) {
            Logger.warning( "Editor action not found: '" + action + "'" );
        }
        return ac;
    }

    protected void addButtons() {

        // The groups must exist before the creation methods run, because addComponent files into
        // them by key; the separator flags fix where updateToolbar adds separators.
        sepDimension = new Dimension( new JToolBar.Separator().getPreferredSize().width, 16 );
        comMap.put( GROUP_DEFAULT, new ComponentGroup<Component>( false, false ) );
        if( toolbar != null ) {
            comMap.put( GROUP_EDIT, new ComponentGroup<Component>( false, true ) );
            comMap.put( GROUP_UNDOREDO, new ComponentGroup<Component>( false, false ) );
            comMap.put( GROUP_HTMLFORMAT, new ComponentGroup<Component>( true, true ) );
            // Only the controls that match the editor's initial mode are created now; the other
            // set is created later by checkGroups when the editor becomes editable or HTML.
            if( isEditable ) {
                createEditButtons();
            }
            if( isHtml ) {
                createHtmlButtons();
            }
            // The editor fills the default, edit and HTML format groups with its own extra
            // components; the loop below then gives the default group's components the listener
            // and focus setup without filing them a second time, which a null group ensures.
            editor.addButtons( comMap.get( GROUP_DEFAULT ), comMap.get( GROUP_EDIT ), comMap.get( GROUP_HTMLFORMAT ) );
            for( Component c : comMap.get( GROUP_DEFAULT ) ) {
                addComponent( c, (Integer)null, editor );
            }
            editor.add( new InetToolBar( toolbar ), BorderLayout.NORTH );
            // Applied after the toolbar is attached, so a read-only editor starts with every group
            // but the default one hidden and its components disabled.
            setEditable( isEditable );
        }
        updateToolbar();
    }

    /**
     * @return true if the spellchecker is available and enabled
     */
    protected boolean isAutoSpellCheck() {
        // False when the spell checker was unavailable, because the toggle is then never created.
        return autoSpell != null && autoSpell.isSelected();
    }

    /**
     * Called to set to the correct button text if the format change.
     * @param isHTML true to set HTML format button
     */
    public void notifyFormat( boolean isHTML ) {
        if( htmlFormat != null ) {
            // The label offers the other mode: while HTML is shown it reads "PlainText" with the
            // plain icon, otherwise "HtmlText" with the HTML icon.
            htmlFormat.setText( HtmlEditorUtils.getTranslation( isHTML ? "PlainText" : "HtmlText" ) );
            htmlFormat.setIcon( HtmlEditorUtils.getResourceImage( isHTML ? "format_plain.png" : "format_html.png" ) );
        }
    }

    /**
     * Show or hide the toolbar
     * @param visible true if the toolbar should be shown
     */
    public void setToolbarVisible( boolean visible ) {
        if( toolbar != null ) {
            toolbar.setVisible( visible );
        }
    }

    /**
     * Only the groups' shown flags change; neither method touches the components' enabled state or
     * rebuilds the toolbar, so updateToolbar must be called afterwards to show the change.
     */
    public void enableGroups( Integer... group ) {
        changeGroupStatus( true, true, false, group );
    }

    public void disableGroups( Integer... group ) {
        changeGroupStatus( false, false, false, group );
    }

    /**
     * 
     * @param enable
     * @param componentsEnabled
     * @param updateComponents
     * @param group
     */
    private boolean changeGroupStatus( boolean enable, boolean componentsEnabled, boolean updateComponents, Integer... group ) {
        // Returns true if any group's shown flag, or with updateComponents any component's enabled
        // state, actually changed, so callers rebuild only when needed; unknown keys and a null
        // array are ignored.
        boolean updateToolbar = false;
        if( group == null ) {
            return updateToolbar;
        }
        for( Integer i : group ) {
            ComponentGroup<Component> comGroup = comMap.get( i );
            if( comGroup != null ) {
                updateToolbar |= enable != comGroup.isEnabled();
                comGroup.setEnabled( enable );
                if( updateComponents ) {
                    for( Component c : comGroup ) {
                        updateToolbar |= componentsEnabled != c.isEnabled();
                        c.setEnabled( componentsEnabled );
                    }
                }
            }
        }
        return updateToolbar;
    }

    /**
     * Creates the edit controls, and with addFormatButtons the HTML controls, the first time
     * enable is true, and returns true when anything was created so the caller can rebuild; with
     * enable false it does nothing.
     */
    private boolean checkGroups( boolean enable, boolean addFormatButtons ) {
        boolean updateToolbar = false;
        if( enable ) {
            if( !editComponentsCreated ) {
                createEditButtons();
                updateToolbar = true;
            }
            if( !htmlButtonsCreated && addFormatButtons ) {
                createHtmlButtons();
                updateToolbar = true;
            }
        }
        return updateToolbar;
    }

    public void setEditable( boolean enable ) {
        // Copies the keys so that GROUP_DEFAULT can be removed from the working set without
        // changing comMap; a TreeSet also visits the groups in key order.
        TreeSet<Integer> group = new TreeSet<Integer>( comMap.keySet() );
        boolean updateToolbar = false;
        if( enable ) {
            updateToolbar = checkGroups( enable, editor.isHtml() );
        } else {
            // On disable the default group is left out, so components added by the editor or other
            // code stay shown and enabled, and a rebuild is always forced.
            updateToolbar = true;
            group.remove( GROUP_DEFAULT );
        }
        // The non-short-circuit | makes changeGroupStatus run even when updateToolbar is already
        // true; with || the groups would keep their old state after new controls were created.
        if( updateToolbar | changeGroupStatus( enable, enable, true, group.toArray( new Integer[0] ) ) ) {
            updateToolbar();
        }
    }

    /**
     * @param state
     */
    protected void setEnableFormatButtons( boolean state ) {
        boolean updateToolbar = false;
        updateToolbar |= checkGroups( editor.isEditable(), editor.isHtml() );
        // The HTML format group is shown only when state is true and the editor is editable, and
        // its controls are enabled only when the editor is also enabled; |= again makes both steps
        // always run.
        updateToolbar |= changeGroupStatus( state && editor.isEditable(), editor.isEnabled() && editor.isEditable() && state, true, GROUP_HTMLFORMAT );
        if( updateToolbar ) {
            updateToolbar();
        }
    }

    public void updateToolbar() {
        if( toolbar == null ) {
            return;
        }
        // Raised before removeAll and lowered in finally, so the container events fired by this
        // rebuild never reach componentAdded or componentRemoved, even if adding a component
        // throws.
        toolBarUpdateMode = true;
        try {
            toolbar.removeAll();
            ArrayList<Integer> list = new ArrayList<Integer>( comMap.keySet() );
            Collections.sort( list );
            boolean previousSep = false;
            for( int i = 0; i < list.size(); i++ ) {
                Integer group = list.get( i );
                ComponentGroup<Component> cgroup = comMap.get( group );
                // A group is skipped when it has no components or its shown flag is false.
                if( cgroup.size() == 0 || !cgroup.isEnabled() ) {
                    continue;
                }
                boolean hasLeftSep = cgroup.requiresLeftSep();
                // A left separator is added only when something is already on the toolbar and the
                // group before did not end with a separator; with the four default groups the edit
                // group's right separator makes the HTML group skip its left one, and if the edit
                // group is empty the HTML group adds its own left separator after the default
                // components.
                if( hasLeftSep && toolbar.getComponentCount() > 0 && !previousSep ) {
                    toolbar.add( new JToolBar.Separator() );
                }
                previousSep = false;
                for( Component component : cgroup ) {
                    toolbar.add( component );
                }
                // The right separator is left out only for the group with the highest key; a
                // separator can still end the toolbar when every group after it is empty or
                // hidden.
                if( cgroup.requiresRightSep() && i < list.size() - 1 ) {
                    toolbar.add( new JToolBar.Separator() );
                    previousSep = true;
                }
            }
        } finally {
            toolBarUpdateMode = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void componentAdded( ContainerEvent e ) {
        // Reached when other code adds a component straight to the JToolBar: the component is
        // filed into the default group with the editor as listener, and the rebuild places it by
        // group order, so it survives later rebuilds that clear the toolbar.
        if( toolBarUpdateMode ) {
            return;
        }
        addComponent( e.getChild(), GROUP_DEFAULT, editor );
        updateToolbar();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void componentRemoved( ContainerEvent e ) {
        if( toolBarUpdateMode ) {
            return;
        }
        // Drops the removed child from the default group so the next rebuild does not put it back;
        // a child from any other group stays in its group and reappears on the rebuild.
        ComponentGroup<Component> defaultGroup = comMap.get( GROUP_DEFAULT );
        if( defaultGroup != null && e.getChild() != null ) {
            int index = defaultGroup.indexOf( e.getChild() );
            if( index >= 0 ) {
                defaultGroup.remove( index );
            }
        }
        updateToolbar();
    }

    /**
     * 
     * @param enabled
     */
    public void setEnabled( boolean enabled ) {
        if( enabled ) {
            // Creates any missing controls so they get the new enabled state, but the result is
            // not used, so the toolbar is not rebuilt here.
            checkGroups( editor.isEditable(), editor.isHtml() );
        }
        // Only components of shown groups are touched; components of hidden groups keep their
        // enabled state.
        for( ComponentGroup<Component> group : comMap.values() ) {
            if( group.isEnabled() ) {
                for( Component c : group ) {
                    c.setEnabled( enabled );
                }
            }
        }
    }

    /**
     * @return the toolbar
     */
    public JToolBar getToolbar() {
        return toolbar;
    }

    /**
     * @param color
     */
    public void setSelectionColor( Color color ) {
        // Does nothing until the HTML controls exist, since colorList is created in
        // createHtmlButtons.
        if( colorList != null ) {
            colorList.setSelectionColor( color );
        }
    }

    /**
     * @param visible
     */
    public void setSearchVisible( boolean visible ) {
        // Does nothing unless the edit controls were created, since the search button is created
        // with them.
        if( search != null ) {
            search.setVisible( visible );
        }
    }

    /**
     * @param p
     */
    public void setBoldSelected( boolean p ) {
        // These selection setters mirror the formatting at the caret onto the toggles; each does
        // nothing while the HTML controls do not exist.
        if( bold != null ) {
            bold.setSelected( p );
        }
    }

    /**
     * @param p
     */
    public void setItalicSelected( boolean p ) {
        if( italic != null ) {
            italic.setSelected( p );
        }
    }

    /**
     * @param p
     */
    public void setUnderlineSelected( boolean p ) {
        if( underline != null ) {
            underline.setSelected( p );
        }
    }

    /**
     * @param string
     */
    public void setSelectedFontName( String string ) {
        // Does nothing until createHtmlButtons has run; the name is passed straight to the
        // editable combo box, so it can also be a value that is not in the font list.
        if( fontNameComboBox != null ) {
            fontNameComboBox.setSelectedItem( string );
        }
    }

    /**
     * @param object
     */
    public void setSelectedFontSize( Object object ) {
        // Does nothing until createHtmlButtons has run; the size is passed straight to the
        // editable combo box.
        if( fontSizeComboBox != null ) {
            fontSizeComboBox.setSelectedItem( object );
        }
    }

    /**
     * @param p
     */
    public void setLeftSelected( boolean p ) {
        // Since the alignment toggles share one ButtonGroup, selecting one here clears the other
        // three.
        if( left != null ) {
            left.setSelected( p );
        }
    }

    /**
     * @param p
     */
    public void setCenterSelected( boolean p ) {
        if( center != null ) {
            center.setSelected( p );
        }
    }

    /**
     * @param p
     */
    public void setRightSelected( boolean p ) {
        if( right != null ) {
            right.setSelected( p );
        }
    }

    /**
     * @param p
     */
    public void setJustifySelected( boolean p ) {
        if( justify != null ) {
            justify.setSelected( p );
        }
    }

    /**
     * @return the fontNameComboBox
     */
    public JComboBox getFontNameComboBox() {
        return fontNameComboBox;
    }

    /**
     * @return the fontSizeComboBox
     */
    public JComboBox getFontSizeComboBox() {
        return fontSizeComboBox;
    }

    /**
     * @return the fontColor
     */
    public JButton getFontColor() {
        return fontColor;
    }

    /**
     * @return the colorMenu
     */
    public JPopupMenu getColorMenu() {
        return colorMenu;
    }

    /**
     * @return the colorList
     */
    public ColorList getColorList() {
        return colorList;
    }

    /**
     * @return the bold
     */
    public JToggleButton getBold() {
        return bold;
    }

    /**
     * @return the italic
     */
    public JToggleButton getItalic() {
        return italic;
    }

    /**
     * @return the underline
     */
    public JToggleButton getUnderline() {
        return underline;
    }

    /**
     * @return the left
     */
    public JToggleButton getLeft() {
        return left;
    }

    /**
     * @return the center
     */
    public JToggleButton getCenter() {
        return center;
    }

    /**
     * @return the right
     */
    public JToggleButton getRight() {
        return right;
    }

    /**
     * @return the justify
     */
    public JToggleButton getJustify() {
        return justify;
    }

    /**
     * @return the bulletList
     */
    public JButton getBulletList() {
        return bulletList;
    }

    /**
     * @return the numberList
     */
    public JButton getNumberList() {
        return numberList;
    }

    /**
     * @return the blockLeft
     */
    public JButton getBlockLeft() {
        return blockLeft;
    }

    /**
     * @return the blockRight
     */
    public JButton getBlockRight() {
        return blockRight;
    }

    /**
     * @return the hr
     */
    public JButton getHr() {
        return hr;
    }

    /**
     * @return the hyperlink
     */
    public JButton getHyperlink() {
        return hyperlink;
    }

    /**
     * @return the undoButton
     */
    public JButton getUndoButton() {
        return undoButton;
    }

    /**
     * @return the redoButton
     */
    public JButton getRedoButton() {
        return redoButton;
    }

    /**
     * @return the htmlFormat
     */
    public JButton getHtmlFormat() {
        return htmlFormat;
    }

    /**
     * @return the addimage
     */
    public JButton getAddimage() {
        return addimage;
    }

    /**
     * @return the spellchecker
     */
    public JButton getSpellchecker() {
        return spellchecker;
    }

    /**
     * @return the autoSpell
     */
    public JToggleButton getAutoSpell() {
        return autoSpell;
    }

    /**
     * @return the buttonoffset
     */
    public int getButtonoffset() {
        return buttonoffset;
    }

    /**
     * Enable or disable the undo button
     * @param b true if the button should be enabled
     */
    public void setUndoButtonEnabled( boolean b ) {
        // Does nothing unless the edit controls were created, since both undo and redo buttons are
        // created with them.
        if( undoButton != null ) {
            undoButton.setEnabled( b );
        }
    }

    /**
     * Enable or disable the redo button
     * @param b true if the button should be enabled
     */
    public void setRedoButtonEnabled( boolean b ) {
        if( redoButton != null ) {
            redoButton.setEnabled( b );
        }
    }

    /**
     * Get the action for the add image button
     * @return the add image action
     */
    public Action getAddImageAction() {
        // Returns null when the HTML controls were not created, and also when the editor had no
        // "addimage" action, since the button is then never bound.
        return addimage != null ? addimage.getAction() : null;
    }

    /**
     * Enable or disable the add image button
     * @param b true if the button should be enabled
     */
    public void setAddImageEnabled( boolean b ) {
        if( addimage != null ) {
            addimage.setEnabled( b );
        }
    }

    /**
     * @param b
     */
    public void setAutoSpellSelected( boolean b ) {
        // Does nothing when the spell checker was unavailable, since the toggle is then never
        // created.
        if( autoSpell != null ) {
            autoSpell.setSelected( b );
        }
    }

    /**
     * An ArrayList of components plus the layout flags read by updateToolbar: a separator before
     * the group, a separator after it, and whether the group is shown; it is an inner class, so
     * each instance belongs to one toolbar object.
     */
    private class ComponentGroup<T> extends ArrayList<T> {
        private static final long serialVersionUID = -8231009536777119100L;

        private boolean requiresLeftSep;

        private boolean requiresRightSep;

        /**
         * Groups start shown; createComponentGroup, changeGroupStatus and setEditable are what
         * change this.
         */
        private boolean enabled = true;

        public ComponentGroup( boolean requiresLeftSep, boolean requiresRightSep ) {
            super();
            this.requiresLeftSep = requiresLeftSep;
            this.requiresRightSep = requiresRightSep;
        }

        /**
         * @return the requiresLeftSep
         */
        public boolean requiresLeftSep() {
            return requiresLeftSep;
        }

        /**
         * @return the requiresRightSep
         */
        public boolean requiresRightSep() {
            return requiresRightSep;
        }

        /**
         * 
         * @param b
         */
        public void setEnabled( boolean b ) {
            enabled = b;
        }

        /**
         * @param requiresLeftSep the requiresLeftSep to set
         */
        public void setRequiresLeftSep( boolean requiresLeftSep ) {
            this.requiresLeftSep = requiresLeftSep;
        }

        /**
         * @param requiresRightSep the requiresRightSep to set
         */
        public void setRequiresRightSep( boolean requiresRightSep ) {
            this.requiresRightSep = requiresRightSep;
        }

        /**
         * @return the enabled
         */
        public boolean isEnabled() {
            return enabled;
        }

        /* (non-Javadoc)
         * @see java.util.ArrayList#add(int, java.lang.Object)
         */
        @Override
        public void add( int index, T object ) {
            // The add, remove and clear overrides below only delegate to ArrayList and change
            // nothing.
            super.add( index, object );
        }

        /* (non-Javadoc)
         * @see java.util.ArrayList#add(java.lang.Object)
         */
        @Override
        public boolean add( T object ) {
            return super.add( object );
        }

        /* (non-Javadoc)
         * @see java.util.ArrayList#addAll(java.util.Collection)
         */
        @Override
        public boolean addAll( Collection<? extends T> collection ) {
            return super.addAll( collection );
        }

        /* (non-Javadoc)
         * @see java.util.ArrayList#addAll(int, java.util.Collection)
         */
        @Override
        public boolean addAll( int index, Collection<? extends T> collection ) {
            return super.addAll( index, collection );
        }

        /* (non-Javadoc)
         * @see java.util.ArrayList#clear()
         */
        @Override
        public void clear() {
            super.clear();
        }

        /* (non-Javadoc)
         * @see java.util.ArrayList#remove(int)
         */
        @Override
        public T remove( int index ) {
            return super.remove( index );
        }

        /* (non-Javadoc)
         * @see java.util.ArrayList#remove(java.lang.Object)
         */
        @Override
        public boolean remove( Object object ) {
            return super.remove( object );
        }

        /* (non-Javadoc)
         * @see java.util.ArrayList#removeAll(java.util.Collection)
         */
        @Override
        public boolean removeAll( Collection<?> collection ) {
            return super.removeAll( collection );
        }

        /* (non-Javadoc)
         * @see java.util.ArrayList#retainAll(java.util.Collection)
         */
        @Override
        public boolean retainAll( Collection<?> collection ) {
            return super.retainAll( collection );
        }

        /* (non-Javadoc)
         * @see java.util.ArrayList#toString()
         */
        @Override
        public String toString() {
            // Prefixes the ArrayList text with the shown flag, e.g. "ComponentGroup( enabled=true
            // )" followed by a new line and the component list.
            StringBuilder bu = new StringBuilder();
            bu.append( "ComponentGroup( enabled=" );
            bu.append( enabled );
            bu.append( " )\n" );
            bu.append( super.toString() );
            return bu.toString();
        }
    }

    /**
     * Keeps only decimal digits of any text inserted or replaced in the font size field, so typing
     * "12px" stores "12", "-5" stores "5" and pasting "1.5" stores "15"; removal passes through
     * unchanged.
     */
    private static class PositiveNumberFilter extends DocumentFilter {

        public PositiveNumberFilter() {
            super();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void insertString( FilterBypass fb, int offs, String str, AttributeSet a ) throws BadLocationException {
            // Inserting text that holds no digits inserts an empty string, so the field stays as
            // it was.
            super.insertString( fb, offs, filterPositiveNumber( str ), a );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void remove( FilterBypass fb, int offs, int length ) throws BadLocationException {
            super.remove( fb, offs, length );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void replace( FilterBypass fb, int offs, int length, String str, AttributeSet a ) throws BadLocationException {
            // The replaced range is still removed when the new text has no digits, so selecting
            // "14" and typing "a" leaves the field empty.
            super.replace( fb, offs, length, filterPositiveNumber( str ), a );
        }

        private String filterPositiveNumber( String text ) {
            StringBuilder bu = new StringBuilder();
            // Character.isDigit also accepts digits of other scripts, not just ASCII 0 to 9.
            for( char c : text.toCharArray() ) {
                if( Character.isDigit( c ) ) {
                    bu.append( c );
                }
            }
            return bu.toString();
        }
    }

}
