/*
 * Builds the Border tab of the image edit dialog and turns its widgets back into CSS border
 * attributes. getComponent creates the color button, color list, width spinner and style combo and
 * seeds them from the image view's bottom border. getAttributes reads those same widgets, so
 * getComponent must have run before getAttributes is called. The returned attributes always hold
 * one color, style and width for all four sides, and only the bottom side is read when seeding.
 */
package com.inet.html.edit.image;

import com.inet.editor.ColorButton;
import com.inet.editor.ColorList;
import com.inet.editor.ScrollPopup;
import com.inet.html.css.CSS;
import com.inet.html.edit.EditDialog;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.views.ImageView;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * A panel for the border of an image.
 */
public class PanelBoxModel implements EditDialog.EditPanel {

  /**
   * Source of the starting border color, width and style; it is read only while the component is
   * built.
   */
  private ImageView image;

  private ColorButton btnColor;

  private JSpinner spnWidth;

  private JComboBox cmbStyle;

  private ScrollPopup colorMenu;

  private ColorList colorList;

  /**
   * Style names in display order. A combo index is also the style number passed to
   * BorderStyleValue, and it is set from getBorderStyles().bottom, so this order must match that
   * numbering.
   */
  private Object[] items = new Object[]{"none",
                                        "inset",
                                        "groove",
                                        "outset",
                                        "ridge",
                                        "dotted",
                                        "dashed",
                                        "solid",
                                        "double",
                                        "hidden"};

  /**
   * @param image the image view to create this panel.
   */
  public PanelBoxModel( ImageView image ) {
    this.image = image;
  }

  @Override
  public AttributeSet getAttributes() {
    MutableAttributeSet atts = new SimpleAttributeSet();
    // Color is written only when the list holds one, while style and width are always written.
    if( colorList.getColor() != null ) {
      ColorValue color = new ColorValue( colorList.getColor() );

      atts.addAttribute( CSS.Attribute.BORDER_BOTTOM_COLOR, color );
      atts.addAttribute( CSS.Attribute.BORDER_TOP_COLOR, color );
      atts.addAttribute( CSS.Attribute.BORDER_LEFT_COLOR, color );
      atts.addAttribute( CSS.Attribute.BORDER_RIGHT_COLOR, color );
    }
    // The selected index picks both the name and the number, so index 7 gives "solid" with number
    // 7.
    BorderStyleValue style = new BorderStyleValue( items[cmbStyle.getSelectedIndex()].toString(), cmbStyle.getSelectedIndex() );

    atts.addAttribute( CSS.Attribute.BORDER_BOTTOM_STYLE, style );
    atts.addAttribute( CSS.Attribute.BORDER_TOP_STYLE, style );
    atts.addAttribute( CSS.Attribute.BORDER_LEFT_STYLE, style );
    atts.addAttribute( CSS.Attribute.BORDER_RIGHT_STYLE, style );

    // The default JSpinner model holds Integer values, which is what this cast expects from the
    // numbers set in getComponent.
    LengthUnit width = new LengthUnit( ( (Integer)spnWidth.getValue() ).intValue() );
    atts.addAttribute( CSS.Attribute.BORDER_BOTTOM_WIDTH, width );
    atts.addAttribute( CSS.Attribute.BORDER_TOP_WIDTH, width );
    atts.addAttribute( CSS.Attribute.BORDER_LEFT_WIDTH, width );
    atts.addAttribute( CSS.Attribute.BORDER_RIGHT_WIDTH, width );

    return atts;
  }

  @Override
  public JComponent getComponent() {
    JPanel pnlBorder = new JPanel();
    pnlBorder.setLayout( new BoxLayout( pnlBorder, BoxLayout.Y_AXIS ) );
    pnlBorder.add( new JLabel( "Border" ) );
    btnColor = new ColorButton();
    colorMenu = new ScrollPopup();
    colorList = new ColorList();
    // Keeps the button swatch in step with a color picked from the list.
    colorList.addActionListener( new ActionListener() {

      @Override
      public void actionPerformed( ActionEvent e ) {
        Color selectedcolor = colorList.getColor();
        btnColor.setColor( selectedcolor );
      }
    } );
    // Only the bottom color seeds both controls; with no bottom color, both keep their defaults.
    ColorValue borderColor = image.getBorderBottomColor();
    if( borderColor != null ) {
      btnColor.setColor( borderColor.getValue() );
      colorList.setColor( borderColor.getValue() );
    }
    btnColor.addMouseListener( new MouseAdapter() {
      @Override
      public void mousePressed( MouseEvent e ) {
        // The popup is refilled from the list on every press, so it shows the list's current
        // items.
        colorMenu.removeAll();
        for( JMenuItem mi : colorList.getMenuItems() ) {
          colorMenu.add( mi );
        }
        // Opens the popup just below the button, overlapping it by two pixels; consuming the event
        // stops further handling of this press.
        colorMenu.show( btnColor, 0, btnColor.getHeight() - 2 );
        e.consume();
      }
    } );
    pnlBorder.add( btnColor );
    spnWidth = new JSpinner();
    SpinnerNumberModel model = (SpinnerNumberModel)spnWidth.getModel();
    // Width is limited to 0 through 10 in steps of 1 and starts at the box's bottom inset.
    model.setMinimum( 0 );
    model.setMaximum( 10 );
    model.setStepSize( 1 );
    model.setValue( image.getBox().getBorderInsets().bottom );

    pnlBorder.add( spnWidth );

    cmbStyle = new JComboBox( items );
    cmbStyle.setSelectedIndex( image.getBox().getBorderStyles().bottom );
    pnlBorder.add( cmbStyle );
    return pnlBorder;
  }

  @Override
  public String getTabName() {
    return "Border";
  }

}
