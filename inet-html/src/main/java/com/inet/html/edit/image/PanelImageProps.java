/*
 * Edits an image's width and height as integers and shows a small preview. The constructor seeds
 * both spinners from the view's explicit CSS sizes. When a size is missing or auto, it uses the
 * image's own size instead. getComponent lays the spinners around a scaled preview, and
 * getAttributes turns their current values into width and height lengths.
 */
package com.inet.html.edit.image;

import com.inet.html.css.CSS;
import com.inet.html.edit.EditDialog;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.views.ImageView;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * A panel for image dimensions.
 */
public class PanelImageProps implements EditDialog.EditPanel {

  private JSpinner spnWidth;

  private JSpinner spnHeight;

  private ImageView view;

  /**
   * @param view the image view to create this panel.
   */
  public PanelImageProps( ImageView view ) {
    this.view = view;
    spnWidth = new JSpinner();
    spnHeight = new JSpinner();
    LengthUnit wu = view.getWidthUnit();
    int width;
    if( wu == null || wu.isAuto() ) {
      // With no explicit width, the intrinsic image width is used; in the other branch, a
      // fractional explicit value is truncated by the int cast.
      width = view.getImage().getWidth( null );
    } else {
      width = (int)wu.getValue();
    }
    initSpinner( width, spnWidth );
    LengthUnit hu = view.getHeightUnit();
    int height;
    if( hu == null || hu.isAuto() ) {
      // Same rule as for width: the intrinsic height replaces a missing or auto height.
      height = view.getImage().getHeight( null );
    } else {
      height = (int)hu.getValue();
    }
    initSpinner( height, spnHeight );
  }

  /**
   * @param value the initial value for the spinner
   * @param spinner the spinner to init
   */
  public void initSpinner( int value, JSpinner spinner ) {
    // The range is 1 to 16000, and the step grows with the start value. A value of 400 gives a
    // step of 8, and anything below 100 gives a step of 1.
    SpinnerNumberModel model = (SpinnerNumberModel)spinner.getModel();
    model.setMaximum( 16000 );
    model.setMinimum( 1 );
    model.setStepSize( Math.max( 1, value / 50 ) );
    model.setValue( value );
  }

  private JPanel getSpinnerPanel( JSpinner spinner ) {
    JPanel panel = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
    panel.add( spinner );
    panel.add( new JComboBox( new Object[]{"px", "pt", "%"} ) );
    return panel;
  }

  @Override
  public AttributeSet getAttributes() {
    SimpleAttributeSet atts = new SimpleAttributeSet();

    // Both sizes are written as integer lengths built from the spinners' current numbers.
    atts.addAttribute( CSS.Attribute.HEIGHT, new LengthUnit( ( (Number)spnHeight.getValue() ).intValue() ) );
    atts.addAttribute( CSS.Attribute.WIDTH, new LengthUnit( ( (Number)spnWidth.getValue() ).intValue() ) );

    return atts;
  }

  @Override
  public JComponent getComponent() {
    JPanel panel = new JPanel( new BorderLayout() );

    BufferedImage preview = new BufferedImage( 100, 100, BufferedImage.TYPE_INT_ARGB );
    Image refImage = view.getImage();

    // This is the factor that fits the whole image into 100x100 while keeping its aspect ratio. A
    // 400x200 image gives min(0.25, 0.5) = 0.25 and is drawn at 100x50.
    double scale = Math.min( (double)preview.getWidth() / (double)refImage.getWidth( null ), (double)preview.getHeight()
        / (double)refImage.getHeight( null ) );
    int width = (int)Math.round( refImage.getWidth( null ) * scale );
    int height = (int)Math.round( refImage.getHeight( null ) * scale );
    // Centers the scaled image, so in that example it lands at (0, 25) with transparent bands
    // above and below.
    preview.getGraphics().drawImage( refImage, ( preview.getWidth() - width ) / 2, ( preview.getHeight() - height ) / 2, width,
                                     height, null );

    JLabel lblImg = new JLabel( new ImageIcon( preview ) );
    // The width spinner sits above the preview and the height spinner to its left.
    panel.add( getSpinnerPanel( spnWidth ), BorderLayout.NORTH );
    panel.add( getSpinnerPanel( spnHeight ), BorderLayout.WEST );
    panel.add( lblImg, BorderLayout.CENTER );
    return panel;
  }

  @Override
  public String getTabName() {
    return "Image";
  }

}
