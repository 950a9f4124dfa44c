/*
 * Drives a BaseEditor opened through EditorWindow on a fixed two-paragraph page. Each test selects
 * a word or places the caret, then uses a toolbar button, a key, a combo or the colour button, and
 * searches the HTML from window.html() for the span, paragraph style or list that the action
 * should produce. The window field holds the editor a test works on, and close() shuts it after
 * each test. Tests that use clickOn twice close the first editor themselves, because clickOn opens
 * a new one. toolbarFollowsCaret works the other way round: it moves the caret and reads the
 * selected state of the toggle buttons and combos.
 */
package com.inet.editor;

import static com.inet.editor.BaseEditorToolBar.DEFAULT_COMPONENTS.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.editor.BaseEditorToolBar.DEFAULT_COMPONENTS;
import com.inet.html.InetHtmlEditorKit;

/**
 * Formatting in a BaseEditor as a user does it: toolbar buttons, combos, the colour button and keys, checked in the
 * HTML that the editor gives back; and the toolbar following the formatting at the caret.
 */
public class BaseEditorFormatTest {

    /**
     * Two paragraphs give paragraph-level actions such as alignment, lists and the horizontal rule
     * a separate block to act on; the words world, line, Hello and Second are the selection
     * targets.
     */
    private static final String HTML = "<html><body><p>Hello world</p><p>Second line</p></body></html>";

    /**
     * Reassigned by every EditorWindow.open in a test, so only the newest editor is left for
     * close(); earlier ones must be closed by the test itself.
     */
    private EditorWindow window;

    @AfterEach
    void close() throws Exception {
        // JUnit makes a new test instance for each test, so window is null when a test throws
        // before opening an editor, and there is nothing to close.
        if( window != null ) {
            window.close();
        }
    }

    /**
     * Opens a new editor and replaces window, selects the word and clicks the button through
     * EditorWindow.run. It flushes before reading the HTML so the edit made by the button's action
     * is in the returned string.
     */
    private String clickOn( String word, DEFAULT_COMPONENTS button ) throws Exception {
        window = EditorWindow.open( HTML );
        window.select( word );
        AbstractButton b = window.tool( button, AbstractButton.class );
        EditorWindow.run( b::doClick );
        EditorWindow.flush();
        return window.html();
    }

    @Test
    void styleButtons() throws Exception {
        // Each check passes window.html() as the failure message so a failure prints the actual
        // markup; the window is closed between buttons because clickOn opens a new one each time.
        assertTrue( clickOn( "world", btnBold ).contains( "<span style=\"font-weight:bold;\">world</span>" ), window.html() );
        window.close();
        assertTrue( clickOn( "world", btnItalic ).contains( "<span style=\"font-style:italic;\">world</span>" ), window.html() );
        window.close();
        assertTrue( clickOn( "world", btnUnderline ).contains( "<span style=\"text-decoration:underline;\">world</span>" ), window.html() );
    }

    @Test
    void styleKeys() throws Exception {
        window = EditorWindow.open( HTML );
        // Shortcut plus Shift: K gives italic and U gives underline, as the spans asserted below
        // show.
        int shortcut = InetHtmlEditorKit.SHORTCUT_KEY_MASK | InputEvent.SHIFT_MASK;
        window.select( "world" );
        window.press( KeyStroke.getKeyStroke( KeyEvent.VK_K, shortcut ) );
        // The second style goes on a word in the other paragraph, so each span can be checked on
        // its own.
        window.select( "line" );
        window.press( KeyStroke.getKeyStroke( KeyEvent.VK_U, shortcut ) );
        String html = window.html();
        assertTrue( html.contains( "<span style=\"font-style:italic;\">world</span>" ), html );
        assertTrue( html.contains( "<span style=\"text-decoration:underline;\">line</span>" ), html );
    }

    @Test
    void alignment() throws Exception {
        // Alignment is a paragraph property: selecting one word aligns its whole paragraph, so the
        // expected markup has text-align on the p and no span.
        String html = clickOn( "world", btnAlignCenter );
        assertTrue( html.contains( "<p style=\"text-align:center;\">Hello world</p>" ), html );
        window.select( "Second" );
        EditorWindow.run( window.tool( btnAlignRight, AbstractButton.class )::doClick );
        // Justifying the first paragraph replaces its centre alignment; the check below expects
        // justify alone on Hello world.
        window.select( "Hello" );
        EditorWindow.run( window.tool( btnAlignJustify, AbstractButton.class )::doClick );
        html = window.html();
        assertTrue( html.contains( "<p style=\"text-align:justify;\">Hello world</p>" ), html );
        assertTrue( html.contains( "<p style=\"text-align:right;\">Second line</p>" ), html );
    }

    @Test
    void lists() throws Exception {
        String html = clickOn( "world", btnUnorderedList );
        // (?s) lets . match line breaks in the written list, and \\s* allows whatever whitespace
        // the writer puts between ul and li.
        assertTrue( html.matches( "(?s).*<ul>\\s*<li>Hello world</li>\\s*</ul>.*" ), html );
        window.close();
        html = clickOn( "line", btnOrderedList );
        assertTrue( html.matches( "(?s).*<ol>\\s*<li>Second line</li>\\s*</ol>.*" ), html );
    }

    @Test
    void indent() throws Exception {
        // One increase step adds 40px of left margin to the paragraph; one decrease step on the
        // same paragraph must remove it completely.
        String html = clickOn( "world", btnIndentIncrease );
        assertTrue( html.contains( "margin-left:40px" ), html );
        window.select( "world" );
        EditorWindow.run( window.tool( btnIndentDecrease, AbstractButton.class )::doClick );
        html = window.html();
        assertFalse( html.contains( "margin-left:40px" ), html );
    }

    /**
     * Picks the item in the combo as a user does: the combo's editor takes the focus, the item is chosen, and the
     * focus goes back to the text, which makes the combo report the choice.
     */
    private void choose( JComboBox<?> combo, String item ) throws Exception {
        // The focus goes to the combo's editor component, the field a user types into, not to the
        // combo itself.
        Component field = combo.getEditor().getEditorComponent();
        EditorWindow.run( field::requestFocusInWindow );
        // Focus changes arrive asynchronously, so the test waits until the field really owns the
        // focus before choosing.
        EditorWindow.waitFor( field::isFocusOwner );
        EditorWindow.run( () -> combo.setSelectedItem( item ) );
        // As the method comment says, moving the focus back to the text is what makes the combo
        // report the choice, so the style is applied only from this step on.
        EditorWindow.run( window.text()::requestFocusInWindow );
        EditorWindow.waitFor( window.text()::isFocusOwner );
        // Flushing lets the queued events finish before the caller reads the HTML.
        EditorWindow.flush();
    }

    @Test
    void fontFamilyAndSize() throws Exception {
        window = EditorWindow.open( HTML );
        window.select( "world" );
        choose( window.tool( cmbFontFamily, JComboBox.class ), "Serif" );
        // switching editing off and on builds the toolbar again; the combo still listens to its own focus once
        JComboBox<?> size = window.tool( cmbFontSize, JComboBox.class );
        EditorWindow.run( () -> {
            window.editor.setEditable( false );
            window.editor.setEditable( true );
        } );
        // Counts the focus listeners that are the combo itself: after the editable toggle there
        // must be exactly 1, so rebuilding the toolbar has not added it again.
        assertEquals( 1, Arrays.stream( size.getFocusListeners() ).filter( size::equals ).count() );
        window.select( "line" );
        choose( size, "20" );
        String html = window.html();
        assertTrue( html.contains( "<span style=\"font-family:Serif;\">world</span>" ), html );
        assertTrue( html.contains( "<span style=\"font-size:20pt;\">line</span>" ), html );

        // the popup opened from the keyboard stays open; closing it after a pick returns the focus to the text
        window.select( "Second" );
        Component field = size.getEditor().getEditorComponent();
        EditorWindow.run( field::requestFocusInWindow );
        EditorWindow.waitFor( field::isFocusOwner );
        // Opening the popup while the field has focus acts as opening it from the keyboard; the
        // flush and the isPopupVisible check confirm that it stays open.
        EditorWindow.run( () -> size.setPopupVisible( true ) );
        EditorWindow.flush();
        assertTrue( EditorWindow.call( size::isPopupVisible ) );
        // Picking and closing the popup happen in one EDT action with no focus request, so waiting
        // for the text to own the focus checks that closing the popup returns the focus.
        EditorWindow.run( () -> {
            size.setSelectedItem( "24" );
            size.setPopupVisible( false );
        } );
        EditorWindow.waitFor( window.text()::isFocusOwner );
        EditorWindow.flush();
        html = window.html();
        assertTrue( html.contains( "<span style=\"font-size:24pt;\">Second</span>" ), html );
    }

    @Test
    void textColour() throws Exception {
        window = EditorWindow.open( HTML );
        ColorButton button = window.tool( ddbFontColor, ColorButton.class );
        // the arrow part opens the colour menu; the red entry colours the selection and the button
        window.select( "world" );
        // A press 3 pixels from the right edge hits the arrow part; the later press at x=2 hits
        // the main part.
        EditorWindow.run( () -> button.dispatchEvent( new MouseEvent( button, MouseEvent.MOUSE_PRESSED, 0, 0, button.getWidth() - 3, 5, 1, false ) ) );
        // Finds the menu item whose action carries Color.red under the key "obj"; the lookup runs
        // through EditorWindow.call because the menu is Swing state.
        JMenuItem red = EditorWindow.call( () -> EditorWindow.find( window.editor.getToolBarController().getColorMenu(), JMenuItem.class,
                                                                     m -> Color.red.equals( m.getAction().getValue( "obj" ) ) ) );
        EditorWindow.run( red::doClick );
        // Picking red colours the selected word and also makes red the button's colour, which the
        // main-part press below applies again.
        assertEquals( Color.red, button.getColor() );
        // the main part applies the button's colour
        window.select( "line" );
        EditorWindow.run( () -> button.dispatchEvent( new MouseEvent( button, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 5, 1, false ) ) );
        String html = window.html();
        // Color.red is written out as rgb(255, 0, 0).
        assertTrue( html.contains( "<span style=\"color:rgb(255, 0, 0);\">world</span>" ), html );
        assertTrue( html.contains( "<span style=\"color:rgb(255, 0, 0);\">line</span>" ), html );
    }

    @Test
    void horizontalRule() throws Exception {
        window = EditorWindow.open( HTML );
        // Only a caret at the start of Second, with no selection; the rule is expected between the
        // two paragraphs.
        EditorWindow.run( () -> window.text().setCaretPosition( window.offsetOf( "Second" ) ) );
        EditorWindow.run( window.tool( btnHorizontalRule, AbstractButton.class )::doClick );
        String html = window.html();
        assertTrue( html.matches( "(?s).*Hello world</p>\\s*<hr[^>]*>\\s*<p>Second line.*" ), html );
    }

    @Test
    void toolbarFollowsCaret() throws Exception {
        // Each word carries one format, "plain" has none, and "centred" is in a second, centred
        // paragraph, so each caret move can expect one button on and the others off.
        window = EditorWindow.open( "<html><body><p>plain <b>bold</b> <i>italic</i> <u>under</u> <span style=\"font-size:18pt;font-family:Serif\">big</span></p>"
                                    + "<p style=\"text-align:center\">centred</p></body></html>" );
        JToggleButton bold = window.tool( btnBold, JToggleButton.class );
        JToggleButton italic = window.tool( btnItalic, JToggleButton.class );
        JToggleButton underline = window.tool( btnUnderline, JToggleButton.class );
        JToggleButton center = window.tool( btnAlignCenter, JToggleButton.class );
        JToggleButton left = window.tool( btnAlignLeft, JToggleButton.class );
        JComboBox<?> size = window.tool( cmbFontSize, JComboBox.class );
        JComboBox<?> family = window.tool( cmbFontFamily, JComboBox.class );

        window.caretInto( "bold" );
        assertTrue( bold.isSelected() );
        assertFalse( italic.isSelected() || underline.isSelected() );
        window.caretInto( "italic" );
        assertTrue( italic.isSelected() );
        assertFalse( bold.isSelected() );
        window.caretInto( "under" );
        assertTrue( underline.isSelected() );
        window.caretInto( "big" );
        assertEquals( "18", size.getSelectedItem() );
        assertEquals( "Serif", family.getSelectedItem() );
        // The first paragraph has no alignment of its own, so the left button shows as selected.
        assertTrue( left.isSelected() );
        window.caretInto( "centred" );
        assertTrue( center.isSelected() );
        // Moving into the second paragraph must clear bold and underline and switch the alignment
        // from left to centre.
        assertFalse( left.isSelected() || bold.isSelected() || underline.isSelected() );
    }
}
