/*
 * Builds and shows a modal dialog with a name field and a URL field, and reports which button
 * closed it. The caller passes the starting URL and text to the constructor, calls showDialog,
 * then reads getUrl and getDisplaytext; these return the typed text only after OK, otherwise the
 * constructor values. Each showDialog call builds a new JDialog and wires OK, Cancel and Remove to
 * actions that set selectedOption and dispose the window. Because the dialog is modal, the call
 * blocks until one of them runs.
 */
package com.inet.editor;

import com.inet.html.InetHtmlEditorKit;

import java.awt.BorderLayout;
import java.awt.Component;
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
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import sun.swing.DefaultLookup;

/**
 * Class implementing a custom own dialog for hyperlink input.
 */
public class HyperlinkInputDialog {

  /**
   * Cancel Option
   */
  public static final int CANCEL_OPTION = 0;

  /**
   * OK option.
   */
  public static final int OK_OPTION = 1;

  /**
   * Remove Link option.
   */
  public static final int REMOVE_LINK_OPTION = 2;

  /**
   * Shown in tfUrl and also decides whether the Remove button appears; only the OK action replaces
   * it with the field's text.
   */
  private String url;

  private String displaytext;

  /**
   * Starts at CANCEL_OPTION (0), so a dialog closed with the window's close button, which disposes
   * it without running any action, reports cancel.
   */
  private int selectedOption = 0;

  /**
   * Created anew on each showDialog call; the OK action and the focus task read them.
   */
  private JTextField tfName;

  private JTextField tfUrl;

  public HyperlinkInputDialog( String url, String displaytext ) {
    this.url = url;
    this.displaytext = displaytext;
  }

  /**
   * Displays the hyperlink input dialog.
   * 
   * @param editor
   *          the parent component for the dialog
   * @return CANCEL_OPTION, OK_OPTION or REMOVE_LINK_OPTION depending on which button was clicked to close the dialog
   */
  public int showDialog( Component editor ) {
    // getWindowAncestor is tried first, windowForComponent as fallback; with no window found, or
    // an owner that is neither Frame nor Dialog, an ownerless JDialog is created.
    Window win = SwingUtilities.getWindowAncestor( editor );
    if( win == null ) {
      win = SwingUtilities.windowForComponent( editor );
    }

    final JDialog dialog;
    if( win instanceof Frame ) {
      dialog = new JDialog( (Frame)win );
    } else if( win instanceof Dialog ) {
      dialog = new JDialog( (Dialog)win );
    } else {
      dialog = new JDialog();
    }
    dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
    // Modal, so setVisible below blocks until an action disposes the dialog and selectedOption
    // holds the answer.
    dialog.setModal( true );
    dialog.setTitle( HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.Title" ) );

    AbstractAction okAction = new AbstractAction( "okAction" ) {
      /**
       * Used for interface Serializable
       */
      private static final long serialVersionUID = 1L;

      public void actionPerformed( ActionEvent e ) {
        // Only this action copies the fields back, so Cancel and Remove leave url and displaytext
        // as passed to the constructor.
        selectedOption = OK_OPTION;
        url = tfUrl.getText();
        displaytext = tfName.getText();
        dialog.dispose();
      }
    };

    AbstractAction cancelAction = new AbstractAction( "cancelAction" ) {
      /**
       * Used for interface Serializable
       */
      private static final long serialVersionUID = 1L;

      public void actionPerformed( ActionEvent e ) {
        selectedOption = CANCEL_OPTION;
        dialog.dispose();
      }
    };

    AbstractAction removeAction = new AbstractAction( "removeLinkAction" ) {
      /**
       * Used for interface Serializable
       */
      private static final long serialVersionUID = 1L;

      public void actionPerformed( ActionEvent e ) {
        selectedOption = REMOVE_LINK_OPTION;
        dialog.dispose();
      }
    };

    JPanel contentPanel = (JPanel) dialog.getContentPane();
    contentPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
    contentPanel.setLayout( new BorderLayout() );

    // WHEN_IN_FOCUSED_WINDOW lets Enter and Escape work while focus is in either text field.
    // removeLinkAction is put in the action map but bound to no key, so it is reached only through
    // its button.
    InputMap inputMap = contentPanel.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
    ActionMap actionMap = contentPanel.getActionMap();
    inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "okAction" );


    // also accept shortcut+enter
    inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, InetHtmlEditorKit.SHORTCUT_KEY_MASK ), "okAction" );

    inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancelAction" );
    actionMap.put( "okAction", okAction );
    actionMap.put( "cancelAction", cancelAction );
    actionMap.put( "removeLinkAction", removeAction );

    // init buttons
    // gather icons
    final FlowLayout flowLayout = new FlowLayout( FlowLayout.RIGHT, 5, 0 );
    final JPanel buttonPanel = new JPanel( flowLayout );
    contentPanel.add( buttonPanel, BorderLayout.SOUTH );

    Icon okIcon = (Icon) DefaultLookup.get( buttonPanel, buttonPanel.getUI(), "OptionPane.okIcon" );
    Icon noIcon = (Icon) DefaultLookup.get( buttonPanel, buttonPanel.getUI(), "OptionPane.cancelIcon" );
    Locale l = buttonPanel.getLocale();

    JButton btnOK = new JButton( UIManager.getString( "OptionPane.okButtonText", l ), okIcon );
    btnOK.addActionListener( okAction );

    JButton btnCancel = new JButton( UIManager.getString( "OptionPane.cancelButtonText", l ), noIcon );
    btnCancel.addActionListener( cancelAction );

    JButton btnRemove =
                      new JButton( HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.remLink" ),
                                   new ImageIcon(
                                                  this.getClass().getResource(
                                                                               "/com/inet/editor/images/delete_16.gif" ) ) );
    btnRemove.addActionListener( removeAction );

    // Remove gets Cancel's minimum height with its own minimum width, so its height matches the
    // other buttons even though it carries a different icon.
    final int height = btnCancel.getMinimumSize().height;
    final int width = btnRemove.getMinimumSize().width;
    Dimension minSize = new Dimension( width, height );
    btnRemove.setMinimumSize( minSize );
    btnRemove.setPreferredSize( minSize );

    if( url != null && !"".equals( url ) && !"http://".equalsIgnoreCase( url ) ) {
      // Show Remove button only if there is an input
      buttonPanel.add( btnRemove );
    }
    buttonPanel.add( btnOK );
    buttonPanel.add( btnCancel );

    // populate content panel.
    final JPanel centerPanel = new JPanel( new GridBagLayout() );
    contentPanel.add( centerPanel, BorderLayout.CENTER );
    Icon icon = (Icon) DefaultLookup.get( contentPanel, contentPanel.getUI(), "OptionPane.questionIcon" );
    // The question icon sits in column 0 spanning both rows, labels in column 1, and the fields in
    // column 2 get weightx 1.0 so they take all extra width when the dialog grows.
    centerPanel.add( new JLabel( icon ), new GridBagConstraints( 0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST,
                                                                 GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ),
                                                                 0, 0 ) );
    centerPanel.add( new JLabel( HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.Name" ) ),
                     new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.BOTH,
                                             new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    centerPanel.add( new JLabel( HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.Link" ) ),
                     new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.BOTH,
                                             new Insets( 5, 5, 10, 5 ), 0, 0 ) );

    tfName = new JTextField( displaytext, 20 );
    centerPanel.add( tfName, new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                     GridBagConstraints.BOTH,
                                                     new Insets( 5, 0, 5, 5 ), 0, 0 ) );
    tfUrl = new JTextField( url, 20 );
    centerPanel.add( tfUrl, new GridBagConstraints( 2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                    GridBagConstraints.BOTH,
                                                    new Insets( 5, 0, 10, 5 ), 0, 0 ) );


    // Makes Enter press OK through the root pane as well as through the input-map binding.
    dialog.getRootPane().setDefaultButton( btnOK );

    // pack must run before positioning so getWidth and getHeight hold the final dialog size.
    dialog.pack();
    // center dialog
    if( editor instanceof JComponent ) {
      JComponent cp = (JComponent)editor;
      // Centers on the visible part of the editor rather than its full bounds. Example: editor on
      // screen at (100, 200), visible rect (0, 300, 600, 400), dialog 300x150: x = 100 + 300 - 150
      // = 250, y = 500 + 200 - 75 = 625. A zero visible width falls back to the full width; the
      // height always comes from the visible rect.
      Point p = cp.getLocationOnScreen();
      Rectangle bounds = cp.getBounds();
      Rectangle visibleRect = cp.getVisibleRect();
      p.x += visibleRect.x;
      p.y += visibleRect.y;
      bounds.width = ( visibleRect.width > 0 ? visibleRect.width : bounds.width );
      bounds.height = visibleRect.height;
      dialog.setLocation( p.x + ( bounds.width / 2 ) - ( dialog.getWidth() / 2 ),
                          p.y + ( bounds.height / 2 ) - ( dialog.getHeight() / 2 ) );
    } else {
      dialog.setLocationRelativeTo( editor );
    }

    // make sure the correct field has the focus
    SwingUtilities.invokeLater( new Runnable() {

      // With a prefilled name the cursor goes to the URL field, otherwise to the empty name field;
      // the request is queued through invokeLater rather than made directly.
      public void run() {
        if( tfName.getText().length() > 0 ) {
          tfUrl.requestFocusInWindow();
        } else {
          tfName.requestFocusInWindow();
        }
      }
    } );

    dialog.addWindowListener( new WindowAdapter() {
      @Override
      public void windowLostFocus( WindowEvent e ) {
        if( dialog.isShowing() ) {
          dialog.toFront();
        }
      }
    } );

    dialog.setVisible( true );

    // Read after the modal setVisible returns, so it holds the value set by whichever action
    // closed the dialog, or CANCEL_OPTION if none ran.
    return selectedOption;
  }

  /* Getters */

  /**
   * @return the Url
   */
  public String getUrl() {
    return url;
  }

  /**
   * @return the displaytext
   */
  public String getDisplaytext() {
    return displaytext;
  }

}
