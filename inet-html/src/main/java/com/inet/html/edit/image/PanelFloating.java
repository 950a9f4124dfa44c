/*
 * Lets the user choose how an image floats in the text and returns the matching CSS. The
 * constructor reads the view's current float and treats a block-level, centered image as a fourth
 * "Center" choice. The radio buttons built by getComponent overwrite that shared choice.
 * getAttributes then maps the choice to text-align, display and float together.
 */
package com.inet.html.edit.image;

import com.inet.html.css.CSS;
import com.inet.html.edit.EditDialog;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.TextAlign;
import com.inet.html.views.ImageView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A panel for image floating.
 */
public class PanelFloating implements EditDialog.EditPanel {

  private JPanel pnlFloat = new JPanel();

  private ButtonGroup group = new ButtonGroup();

  /**
   * Float constant of the current choice; CENTER stands for the centered-block choice rather than a
   * float.
   */
  private byte floating;

  /**
   * @param current the image view to create this panel.
   */
  public PanelFloating( ImageView current ) {
    // For example, an image with display block and center justification starts as CENTER, whatever
    // its float value is.
    this.floating = (byte)current.getFloat();
    // a centered block is shown as the "Center" choice
    if( current.getDisplay() == DisplayValue.BLOCK && current.getJustification() == StyleConstants.ALIGN_CENTER ) {
      floating = FloatValue.CENTER;
    }
  }

  @Override
  public AttributeSet getAttributes() {
    MutableAttributeSet atts = new SimpleAttributeSet();
    // Center is expressed without floating, as a centered block with float none. Any other choice,
    // such as LEFT, gives float left, display inline and left text-align, which also undoes an
    // earlier centering.
    if( floating == FloatValue.CENTER ) {
      atts.addAttribute( CSS.Attribute.TEXT_ALIGN, new TextAlign( (byte)StyleConstants.ALIGN_CENTER ) );
      atts.addAttribute( CSS.Attribute.DISPLAY, new DisplayValue( DisplayValue.BLOCK ) );
      atts.addAttribute( CSS.Attribute.FLOAT, new FloatValue( FloatValue.NONE ) );
    } else {
      atts.addAttribute( CSS.Attribute.TEXT_ALIGN, new TextAlign( (byte)StyleConstants.ALIGN_LEFT ) );
      atts.addAttribute( CSS.Attribute.FLOAT, new FloatValue( floating ) );
      atts.addAttribute( CSS.Attribute.DISPLAY, new DisplayValue( DisplayValue.INLINE ) );
    }

    return atts;
  }

  @Override
  public JComponent getComponent() {
    pnlFloat.setLayout( new BoxLayout( pnlFloat, BoxLayout.Y_AXIS ) );
    addButton( "None", FloatValue.NONE );
    addButton( "Left", FloatValue.LEFT );
    addButton( "Center", FloatValue.CENTER );
    addButton( "Right", FloatValue.RIGHT );
    return pnlFloat;
  }

  /**
   * Adds one radio button to the shared group and preselects it when it matches the current
   * choice. Clicking it stores its constant for getAttributes.
   */
  private void addButton( String name, final byte floatConst ) {
    JRadioButton btn = new JRadioButton( name );
    group.add( btn );
    pnlFloat.add( btn );
    btn.setSelected( floating == floatConst );
    btn.addActionListener( new ActionListener() {

      @Override
      public void actionPerformed( ActionEvent e ) {
        floating = floatConst;
      }
    } );
  }

  @Override
  public String getTabName() {
    return "Floating";
  }

}
