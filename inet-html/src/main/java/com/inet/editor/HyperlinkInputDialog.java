/*
 * Modal input dialog that asks for a link's display text and address. The constructor stores the
 * initial values. Each showDialog call builds a new JDialog, blocks until a button, Enter or
 * Escape disposes it, and returns selectedOption. The getters then return the field texts captured
 * on OK, or the constructor values for any other choice. The anonymous button actions share the
 * instance fields with showDialog.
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
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Hyperlinkeingaben, wird aufgerufen durch die HyperlinkAction
 * 
 */
public class HyperlinkInputDialog {
  /**
   * Starts as the initial address and is replaced by the address field's text only when OK is
   * chosen.
   */
  private String url;

  private String displaytext;

  /**
   * Starts as CANCEL_OPTION, so a dialog closed through its window frame, which only disposes,
   * reports cancel.
   */
  private int selectedOption = CANCEL_OPTION;

  /**
   * Created in showDialog; the OK action and the focus task read the two text fields afterwards.
   */
  private JTextField tfName;

  private JTextField tfUrl;

  /**
   * Cancel option selected
   */
  public final static int CANCEL_OPTION = 0;

  /**
   * OK option selected
   */
  public final static int OK_OPTION = 1;

  /**
   * Remove link option selected
   */
  public final static int REMOVE_LINK_OPTION = 2;

  /**
   * Create dialog
   * 
   * @param url intital value for url
   * @param displaytext intital value for displaytext
   */
  public HyperlinkInputDialog( String url, String displaytext ) {
    this.url = url;
    this.displaytext = displaytext;
  }

  /**
   * show the dialog centered to caller window
   * 
   * @param caller the component the dialog is shown for
   * @return option selected
   */
  public int showDialog( Component caller ) {
    Window windowAncestor = SwingUtilities.getWindowAncestor( caller );
    if( windowAncestor == null ) {// fall back
      windowAncestor = SwingUtilities.windowForComponent( caller );
    }
    final JDialog dialog;
    // JDialog accepts only a Frame or Dialog owner, so any other ancestor, including none, gives
    // an ownerless dialog.
    if( windowAncestor instanceof Frame ) {
      dialog = new JDialog( (Frame)windowAncestor );
    } else if( windowAncestor instanceof Dialog ) {
      dialog = new JDialog( (Dialog)windowAncestor );
    } else {
      dialog = new JDialog();
    }

    dialog.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
    // Because the dialog is modal, the final setVisible(true) blocks until one of the actions
    // calls dispose.
    dialog.setModal( true );
    dialog.setTitle( HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.Title" ) );

    // Action for Ok - Button
    AbstractAction okAction = new AbstractAction( "okAction" ) {

      private static final long serialVersionUID = 1L;

      public void actionPerformed( ActionEvent e ) {
        selectedOption = OK_OPTION;
        // This is the only path that overwrites url and displaytext; cancel and remove keep the
        // initial values.
        url = tfUrl.getText();
        displaytext = tfName.getText();
        dialog.dispose();
      }

    };

    // Action for Cancel - Button
    AbstractAction cancelAction = new AbstractAction( "cancelAction" ) {

      private static final long serialVersionUID = 1L;

      public void actionPerformed( ActionEvent e ) {
        selectedOption = CANCEL_OPTION;
        dialog.dispose();
      }

    };

    // Action for Remove - Button
    AbstractAction removeLink = new AbstractAction( "removeLinkAction" ) {

      private static final long serialVersionUID = 1L;

      public void actionPerformed( ActionEvent e ) {
        // Records only the choice; the caller maps REMOVE_LINK_OPTION to its own remove marker.
        selectedOption = REMOVE_LINK_OPTION;
        dialog.dispose();
      }

    };

    JPanel contentpane = (JPanel)dialog.getContentPane();
    contentpane.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
    contentpane.setLayout( new BorderLayout() );

    // assign keys to actions in dialog
    InputMap inputMap = contentpane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );

    ActionMap actionMap = contentpane.getActionMap();
    inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "okAction" );
    inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, InetHtmlEditorKit.SHORTCUT_KEY_MASK ), "okAction" );
    inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancelAction" );
    actionMap.put( "okAction", okAction );
    actionMap.put( "cancelAction", cancelAction );
    actionMap.put( "removeLinkAction", removeLink );

    JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 5, 0 ) );
    contentpane.add( buttonPanel, BorderLayout.SOUTH );

    Locale locale = buttonPanel.getLocale();
    JButton btOK = new JButton( UIManager.getString( "OptionPane.okButtonText", locale ) );
    btOK.addActionListener( okAction );
    JButton btCancel = new JButton( UIManager.getString( "OptionPane.cancelButtonText", locale ) );
    btCancel.addActionListener( cancelAction );
    JButton btnRemove = new JButton( HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.remLink" ), new ImageIcon( getClass().getResource( "/com/inet/editor/images/delete_16.gif" ) ) );
    btnRemove.addActionListener( removeLink );

    // each button has its own minimum size, not shared, each button is bigger than cancel, so rely on this here to get
    // proper sizes for buttons
    int height = btCancel.getMinimumSize().height;
    int width = btnRemove.getMinimumSize().width;

    Dimension size = new Dimension( width, height );
    btnRemove.setMinimumSize( size );
    btnRemove.setPreferredSize( size );

    if( url != null && !"".equals( url ) && !"http://".equalsIgnoreCase( url ) ) {
      buttonPanel.add( btnRemove );
    }

    buttonPanel.add( btOK );
    buttonPanel.add( btCancel );

    JPanel inputform = new JPanel( new GridBagLayout() );
    contentpane.add( inputform, BorderLayout.CENTER );

    // question icon
    Icon icon = UIManager.getIcon( "OptionPane.questionIcon" );
    JLabel lbIcon = new JLabel( icon );
    inputform.add( lbIcon, new GridBagConstraints( 0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

    // name label
    JLabel lbName = new JLabel( HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.Name" ) );
    inputform.add( lbName, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

    // link label
    JLabel lburl = new JLabel( HtmlEditorUtils.getTranslation( "HyperlinkInputDialog.Link" ) );
    inputform.add( lburl, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 5, 10, 5 ), 0, 0 ) );

    // Name value
    tfName = new JTextField( displaytext, 20 );
    // A non-empty display text makes the name read-only, so only the address can change; an empty
    // name must be typed in.
    if( displaytext != null && displaytext.length() > 0 ) {
      tfName.setEditable( false );
    }
    inputform.add( tfName, new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 0, 5, 5 ), 0, 0 ) );

    // url value
    tfUrl = new JTextField( url, 20 );
    inputform.add( tfUrl, new GridBagConstraints( 2, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 5, 0, 10, 5 ), 0, 0 ) );

    dialog.getRootPane().setDefaultButton( btOK );

    dialog.pack();
    // Centres the dialog on the visible part of the component. Example: visible rect at (0,200)
    // sized 600x300 and a 300x150 dialog give x = screenX+300-150 and y = screenY+200+150-75. A
    // zero visible width falls back to the full bounds width, but the height always uses the
    // visible height.
    if( caller instanceof JComponent ) {
      JComponent jcomp = (JComponent)caller;
      Point locationOnScreen = jcomp.getLocationOnScreen();
      Rectangle bounds = jcomp.getBounds();
      Rectangle visibleRect = jcomp.getVisibleRect();
      locationOnScreen.x += visibleRect.x;
      locationOnScreen.y += visibleRect.y;
      bounds.width = visibleRect.width > 0 ? visibleRect.width : bounds.width;
      bounds.height = visibleRect.height;

      dialog.setLocation( locationOnScreen.x + bounds.width / 2 - dialog.getWidth() / 2, locationOnScreen.y + bounds.height / 2 - dialog.getHeight() / 2 );
    } else {
      dialog.setLocationRelativeTo( caller );
    }

    // focus the url if a name is given, otherwise the name
    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        if( tfName.getText().length() > 0 ) {
          tfUrl.requestFocusInWindow();
        } else {
          tfName.requestFocusInWindow();
        }
      }
    } );

    dialog.addWindowFocusListener( new WindowAdapter() {
      // Keeps the modal dialog in front whenever it loses focus while still visible.
      public void windowLostFocus( WindowEvent e ) {
        if( dialog.isShowing() ) {
          dialog.toFront();
        }
      }
    } );

    dialog.setVisible( true );

    // Read after dispose, so it holds whatever the last action set.
    return selectedOption;
  }

  /**
   * Get selected link
   * 
   * @return url
   */
  public String getUrl() {
    return this.url;
  }

  /**
   * Get selected display text
   * 
   * @return displaytext
   */
  public String getDisplaytext() {
    return this.displaytext;
  }

}
