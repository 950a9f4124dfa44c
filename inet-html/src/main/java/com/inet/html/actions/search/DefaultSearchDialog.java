/*
 * Runs a find dialog for a JEditorPane and passes the user's choices to a SearchControl, which
 * searches and reports the match count back through notifyMatches. The Swing window is built
 * lazily by requestShow and torn down by close. close stores the text, direction and case flag in
 * static fields shared by all instances, so the next build starts from them. Edits to the search
 * field, toggling case sensitivity, Enter and the search button all call the controller without a
 * null check, so setController must come before the dialog is shown. While no window exists, the
 * getters answer from the stored values.
 */
package com.inet.html.actions.search;

import com.inet.editor.HtmlEditorUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Default implementation of the search dialog.
 */
public class DefaultSearchDialog implements ISearchDialog, ActionListener {

  private static final long serialVersionUID = 1L;

  private JTextField text;

  private JRadioButton forward, backward;

  private JCheckBox caseSensitive;

  private JButton search, close;

  private JLabel status;

  /**
   * Static, so every instance of this dialog starts from the last text searched in any of them.
   */
  private static String lastSearch = "";

  private static boolean lastCS = false, lastForward = true;

  /**
   * Set once, on the first build, to centre the dialog over its parent window; later rebuilds
   * reuse it.
   */
  private Point lastPosition = null;

  private SearchControl control;

  private JDialog dialog;

  private final JEditorPane editor;

  /**
   * Creates a new instance.
   */
  public DefaultSearchDialog( JEditorPane editor ) {
    this.editor = editor;
  }

  /**
   * Returns early while a dialog exists, so the widgets are built once per show/close cycle; close
   * nulls the dialog so the next call rebuilds it.
   */
  private void initGui() {
    if( dialog != null ) {
      return;
    }

    Window parent = SwingUtilities.getWindowAncestor( editor );
    if( parent instanceof Dialog ) {
      dialog = new JDialog( (Dialog)parent );
    } else {
      dialog = new JDialog( (Frame)parent );
    }
    dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

    Container c = dialog.getContentPane();
    c.setLayout( new GridBagLayout() );

    String searchStr = HtmlEditorUtils.getTranslation( "search.title" );

    dialog.setTitle( searchStr );
    Insets insets = new Insets( 2, 2, 2, 2 );
    text = new JTextField( lastSearch, 20 );

    JLabel label = new JLabel( searchStr + ":" );
    label.setLabelFor( text );
    c.add( label, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                          new Insets( 5, 8, 3, 2 ), 0, 0 ) );

    c.add( text, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                         new Insets( 5, 2, 2, 2 ), 0, 0 ) );

    // Each insert, removal or attribute change in the field starts an incremental search, so
    // results follow typing.
    text.getDocument().addDocumentListener( new DocumentListener() {

      public void changedUpdate( DocumentEvent e ) {
        fireSearchTextChanged();
      }

      public void insertUpdate( DocumentEvent e ) {
        fireSearchTextChanged();
      }

      public void removeUpdate( DocumentEvent e ) {
        fireSearchTextChanged();
      }
    } );
    text.addActionListener( this );

    ButtonGroup bg = new ButtonGroup();
    forward = new JRadioButton( HtmlEditorUtils.getTranslation( "search.forward" ) );
    forward.setSelected( lastForward );

    c.add( forward, new GridBagConstraints( 0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                            insets, 0, 0 ) );
    bg.add( forward );

    backward = new JRadioButton( HtmlEditorUtils.getTranslation( "search.backward" ) );
    c.add( backward, new GridBagConstraints( 0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                             insets, 0, 0 ) );
    bg.add( backward );

    caseSensitive = new JCheckBox( HtmlEditorUtils.getTranslation( "search.caseSensitive" ) );
    c.add( caseSensitive, new GridBagConstraints( 0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER,
                                                  GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
    caseSensitive.addActionListener( this );
    caseSensitive.setSelected( lastCS );

    search = new JButton( HtmlEditorUtils.getTranslation( "search.next" ) );
    dialog.getRootPane().setDefaultButton( search );
    search.addActionListener( this );
    close = new JButton( HtmlEditorUtils.getTranslation( "search.close" ) );
    close.addActionListener( this );

    // Escape arrives in actionPerformed with the root pane as its source, which is how it closes
    // the dialog.
    dialog.getRootPane().registerKeyboardAction( this, javax.swing.KeyStroke.getKeyStroke(
      java.awt.event.KeyEvent.VK_ESCAPE, 0 ), javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW );

    JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
    buttons.add( search );
    buttons.add( close );
    Color bgColor = new Color( buttons.getBackground().getRGB() );
    // The lighter and darker one-pixel bottom borders stack into a two-tone line separating the
    // buttons from the status row.
    buttons.setBorder( BorderFactory.createCompoundBorder(
      BorderFactory.createMatteBorder( 0, 0, 1, 0, bgColor.brighter() ),
      BorderFactory.createMatteBorder( 0, 0, 1, 0, bgColor.darker() ) ) );
    c.add( buttons, new GridBagConstraints( 0, 4, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                            new Insets( 0, 0, 0, 0 ), 0, 0 ) );

    status = new JLabel( " " );
    // Only this row has a vertical weight of 1, so extra height goes below the status text, which
    // stays top-left and unstretched.
    c.add( status, new GridBagConstraints( 0, 5, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, 0, insets, 0, 0 ) );

    dialog.pack();
    // After pack the packed size becomes the minimum, so the dialog cannot shrink until rows are
    // cut off.
    dialog.setMinimumSize( dialog.getSize() );
    dialog.setPreferredSize( dialog.getSize() );

    if( lastPosition == null ) {
      Dimension ws = dialog.getSize();
      Rectangle wp = parent.getBounds();
      // For a parent at x=100 with width 800 and a dialog 300 wide, x = 100 + 400 - 150 = 350; y
      // is worked out the same way.
      lastPosition = new Point( wp.x + wp.width / 2 - ws.width / 2, wp.y + wp.height / 2 - ws.height / 2 );
    }
    dialog.setLocation( lastPosition );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getPatternType() {
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSearchString() {
    // Before the first build or after close, these getters return the values saved by close.
    return text != null ? text.getText() : lastSearch;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCaseSensitive() {
    return caseSensitive != null ? caseSensitive.isSelected() : lastCS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isForward() {
    return forward != null ? forward.isSelected() : lastForward;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isVisible() {
    return dialog != null ? dialog.isVisible() : false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void requestShow( final boolean hideHints ) {
    initGui();
    if( hideHints ) {
      clear();
    }
    dialog.setVisible( true );
    // Deferred so focus is requested after the dialog is shown; a kept search text is searched
    // again and selected in full, so typing replaces it.
    SwingUtilities.invokeLater( new Runnable() {

      public void run() {
        text.requestFocus();
        int length = text.getText().length();
        if( length > 0 ) {
          fireSearchTextChanged();
          text.setSelectionStart( 0 );
          text.setSelectionEnd( length );
        }
      }
    } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setController( SearchControl control ) {
    this.control = control;
  }

  /**
   * Collapses the editor selection to its start when searching forward or to its end when
   * searching backward. For example, a forward search with 10..14 selected becomes 10..10, so the
   * next search starts from the current match again, and the match can grow as more is typed.
   */
  private void fireSearchTextChanged() {
    if( isForward() ) {
      editor.setSelectionEnd( editor.getSelectionStart() );
    } else {
      editor.setSelectionStart( editor.getSelectionEnd() );
    }
    control.doSearch( isForward(), false );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void actionPerformed( ActionEvent e ) {
    Object source = e.getSource();
    // The root pane as source means Escape was pressed.
    if( (source == close || source == dialog.getRootPane()) && dialog != null ) {
      close();
    } else if( source == caseSensitive ) {
      control.doSearch( isForward(), false );
    }
    // A separate if, not else-if; the search button, the field's Enter key and the close sources
    // never overlap, so at most one branch runs.
    if( source == search || source == text ) {
      control.doSearch( isForward(), true );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void notifyMatches( int matches ) {
    // After close the widgets are null and late match reports are ignored.
    if( text == null ) {
      return;
    }

    // An empty search field blanks the status instead of showing a count of zero.
    if( text.getText().length() == 0 ) {
      status.setText( "" );
    } else if( matches > 0 ) {
      status.setText( HtmlEditorUtils.getTranslation( "search.matches" ) + ": " + matches );
    } else {
      status.setText( HtmlEditorUtils.getTranslation( "search.noMatches" ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clear() {
    if( text != null ) {
      // Clearing the field fires the document listener, which runs one more search with empty
      // text.
      text.setText( "" );
      status.setText( "" );
      forward.setSelected( true );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
    // The values are saved first, because the getters read from the widgets that are nulled below.
    lastSearch = getSearchString();
    lastForward = isForward();
    lastCS = isCaseSensitive();

    dialog.setVisible( false );
    dialog = null;
    text = null;
    backward = null;
    caseSensitive = null;
    close = null;
    forward = null;
    search = null;
    status = null;
  }
}
