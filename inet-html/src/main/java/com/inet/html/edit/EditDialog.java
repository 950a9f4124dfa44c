package com.inet.html.edit;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * A Dialog to edit a style
 */
public class EditDialog extends JDialog {
  
  private EditPanel[] panels;
  /**
   * This becomes true only through OK and is never reset, so after one OK, getAttributes keeps
   * returning panel values even if the dialog is later cancelled.
   */
  private boolean     commit = false;
  
  /**
   * Creates a non-modal dialog with the given title and the specified Frame as its owner.
   * @param name the dialog title
   * @param owner the parent
   * @param panels the panels to show
   */
  public EditDialog( String name, Frame owner, EditPanel... panels ) {
    // Without a modality argument the dialog is non-modal, so callers must wait for it to close
    // before they read getAttributes.
    super( owner, name);
    initDialog( panels );
  }
  
  /**
   * Creates a non-modal dialog with the given title and the specified Window as its owner.
   * @param name the dialog title
   * @param owner the parent
   * @param panels the panels to show
   */
  public EditDialog( String name, Window owner, EditPanel... panels ) {
    super( owner, name);
    initDialog( panels );
  }
  
  public void initDialog( EditPanel... panels ) {
    this.panels = panels;
    
    rootPane.setLayout( new BorderLayout() );
    JTabbedPane pneTabs = new JTabbedPane();
    // Tabs appear in the order the panels were passed.
    for( EditPanel panel: panels ) {
      pneTabs.add( panel.getComponent(), panel.getTabName() );
    }
    rootPane.add( pneTabs, BorderLayout.CENTER );
    JPanel pnlButtons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
    pnlButtons.add( new JButton( new AbstractAction( "OK" ) { //$NON-NLS-1$
      public void actionPerformed( ActionEvent e ) {
        commit = true;
        // The dialog is hidden rather than disposed, so it can be shown again and its panels keep
        // their state.
        setVisible( false );
      }
    } ) );
    pnlButtons.add( new JButton( new AbstractAction( "Cancel" ) {
      public void actionPerformed( ActionEvent e ) {
        setVisible( false );
      }
    } ) );
    rootPane.add( pnlButtons, BorderLayout.SOUTH );
    pack();
  }
  
  /**
   * Get the current state of the attributes.
   * 
   * @return the attribute set
   */
  public AttributeSet getAttributes() {
    // A fresh set is built on every call; it stays empty unless OK was pressed.
    MutableAttributeSet atts = new SimpleAttributeSet();
    if( commit ) {
      for( EditPanel panel: panels ) {
        AttributeSet subAtts = panel.getAttributes();
        // A panel that returns null contributes nothing.
        if( subAtts != null ) {
          Enumeration<?> names = subAtts.getAttributeNames();
          while( names.hasMoreElements() ) {
            Object attName = names.nextElement();
            Object value = subAtts.getAttribute( attName );
            // When two panels supply the same attribute name, the later panel's value replaces the
            // earlier one.
            atts.addAttribute( attName, value );
          }
        }
      }
    }
    return atts;
  }
  
  /**
   * One Tab in the {@link EditDialog}
   */
  public interface EditPanel {
    /**
     * Get the name of the tab
     * @return the tab name
     */
    public String getTabName();
    /**
     * Get the panel of the tab.
     * @return the panel
     */
    public JComponent getComponent();
    
    /**
     * Get the attributes of that tab
     * @return the attributes
     */
    public AttributeSet getAttributes();
  }
}
