/*
 * Embeds a Swing form control for an HTML input, select or textarea element in a text view, sizes
 * it from the CSS width and height and the box's border and padding, and paints it at the view's
 * allocation. setParent rebuilds the font and layout helper, and getControlComponent creates the
 * component once on first use, adds it to the hosting container and registers the view with the
 * render context. Sizing, baseline, painting and form queries all go through that getter. Form
 * submission reads state through getValue, getName and isSuccessful, which unwrap panels and
 * scroll panes to the inner Swing component. A nested Border paints the box's CSS border around
 * the control when the look-and-feel border is not used.
 */
package com.inet.html.views;

import com.inet.html.InetHtmlDocument;
import com.inet.html.ViewPainter;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.image.AnimationObserver;
import com.inet.html.image.ImageCache;
import com.inet.html.parser.URLResolver;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.parser.converter.VisibilityValue;
import com.inet.html.utils.ColorUtils;
import com.inet.html.utils.DOMUtils;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.html.views.layouts.ControlLayout;
import com.inet.html.views.layouts.ILayouted;
import com.inet.html.views.layouts.Layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicPasswordFieldUI;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * <p>
 * A form control
 * </p>
 * 
 */
public class ControlView extends BoxView implements ILayouted {

  /** type constants */
  public static final int TYPE_BUTTON      = 0;
  public static final int TYPE_TEXTFIELD   = 1;
  public static final int TYPE_TEXTAREA    = 2;
  public static final int TYPE_RADIOBUTTON = 3;
  public static final int TYPE_CHECKBOX    = 4;
  public static final int TYPE_SELECT      = 5;
  public static final int TYPE_MENU        = 6;
  public static final int TYPE_HIDDEN      = 7;

  /**
   * Outermost Swing component: a JPanel wrapper for text fields and areas, a JScrollPane for list
   * selects, or the button or combo box itself; it stays null for hidden inputs, unknown input
   * types and other tags.
   */
  private JComponent control;

  /**
   * Set before createControl runs, so creation happens at most once even when it returns null.
   */
  private boolean controlCreated = false;

  /**
   * Resolved in setParent and applied to the inner component by setControlAttributes and to the
   * text area directly.
   */
  private Font font;

  /**
   * CSS text colour, read again each time setControlAttributes runs.
   */
  private Color color;

  /**
   * Created anew in each setParent call with a non-null parent; stays null until then.
   */
  private ControlLayout layout;

  /**
   * One of the TYPE_ constants, assigned by createControl; until then it holds the int default 0,
   * the TYPE_BUTTON value.
   */
  private int type;
  /**
   * True for image, submit and reset inputs.
   */
  private boolean isSubmit = false;
  private boolean isReset;

  /**
   * The image observer compares button text against this constant by reference, so only the
   * untouched default text is cleared when an image arrives.
   */
  private static final String DEFAULT_BUTTON_TEXT = "Button";

  /**
   * Creates a new instance of ControlView
   * @param elem Element
   */
  public ControlView( Element elem ) {
    super(elem);
  }

  public ControlView( Element custom, ViewPainter viewPainter ) {
    super(custom, viewPainter);
  }

  /**
   * @see javax.swing.text.View#setParent(javax.swing.text.View)
   */
  @Override
  public void setParent( View parent ) {
    // Re-attaching to the same parent keeps the existing component, font and layout.
    if( (getParent() != null) && (getParent() == parent) && (parent != null) ) {
      return;
    }
    // The component is detached from its Swing container on the event dispatch thread, queued with
    // invokeLater when called from another thread.
    if( control != null ) {
      final Container container = control.getParent();
      if( container != null ) {
        if( SwingUtilities.isEventDispatchThread() ) {
          container.remove(control);
        } else {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              container.remove(control);
            }
          });

        }
      }
    }
    // A null parent returns before super.setParent; the view only deregisters itself from the
    // render context.
    if( parent == null ) {
      getRenderContext().deregisterControl(this);
      return;
    }

    super.setParent(parent);

    // The font and a fresh layout helper are rebuilt for the new parent, and the prelayout status
    // makes the next layout pass run again.
    font = getRenderContext().getFont(this, false);
    layout = new ControlLayout(this);
    setStatus(STATUS_REQ_PRELAYOUT);
  }

  /**
   * @return control
   */
  private synchronized JComponent getControlComponent() {
    // Creation needs layout to exist, so setParent with a non-null parent must have run first; the
    // view is registered with the render context even when no component was created.
    if( !controlCreated ) {
      controlCreated = true;
      control = createControl();
      if( control != null ) {
        Container container = getContainer();
        if( container != null ) {
          container.add(control);
        }
      }

      getHTMLRoot().getRenderContext().registerControl(this);
      // Runs after creation so the preferred size stored by persistSize is present when the layout
      // helper is prepared.
      layout.preLayout();
    }
    return control;
  }

  /**
   * @see com.inet.html.views.BoxView#createBoxPainter()
   */
  @Override
  protected IBoxPainter createBoxPainter() {
    return BoxPainter.createRootPainter(this);
  }

  /**
   * Creates a new control
   * @return JComponent
   */
  protected JComponent createControl() {
    // Chooses the component from the element's tag and, for INPUT, its TYPE attribute; each branch
    // also sets type and the submit and reset flags.
    JComponent control = null;
    AttributeSet attributes = getElement().getAttributes();
    Object tag = attributes.getAttribute(StyleConstants.NameAttribute);

    if( tag == HTML.Tag.INPUT ) {
      Object value = attributes.getAttribute(HTML.Attribute.VALUE);
      Object type = attributes.getAttribute(HTML.Attribute.TYPE);

      if( type != null ) {
        // Lowercased so TYPE values match in any case; for example "Submit" takes the submit
        // branch and a missing TYPE gives a text field.
        type = type.toString().toLowerCase();
      }
      if( (type == null) || type.equals("text") || type.equals("password") ) {
        control = createTextField(attributes, (type != null) && type.equals("password"));
        this.type = TYPE_TEXTFIELD;
      } else if( type.equals("image") ) {
        // An image input becomes a flat button whose icon is loaded asynchronously from the SRC
        // URL.
        final URLResolver imageSource = getImageURL();
        control = new JButton("Button");
        // The pending image load holds only a weak reference, so it does not keep the button
        // reachable.
        final WeakReference<JComponent> buttonRef = new WeakReference<JComponent>(control);
        if( imageSource != null ) {
          final InetHtmlDocument document = ((InetHtmlDocument)getElement().getDocument());
          ImageCache.getStaticInstance().getImage(imageSource, document.getTimeoutProvider(), false, new AnimationObserver() {

            public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height ) {
              JComponent component = buttonRef.get();
              if( component instanceof JButton ) {
                JButton button = (JButton)component;
                // The icon is set only once the whole image has arrived.
                if( (infoflags & ImageObserver.ALLBITS) != 0 ) {
                  if( button.getText() == DEFAULT_BUTTON_TEXT ) {
                    button.setText( "" );
                  }
                  button.setIcon(new ImageIcon(img));
                }
              }
              // Returning false ends further updates once loading is complete, aborted or failed,
              // as the ImageObserver contract defines.
              return (infoflags & (ImageObserver.ABORT | ImageObserver.ERROR | ImageObserver.ALLBITS)) == 0;
            }

            public boolean doAnimate() {
              return false;
            }
          });
        }
        ((JButton)control).setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        ((JButton)control).setContentAreaFilled(false);
        ((JButton)control).setHorizontalAlignment(getSwingAlign(X_AXIS));
        ((JButton)control).setVerticalAlignment(getSwingAlign(Y_AXIS));
        // A VALUE attribute replaces the default text; the button then keeps that text next to the
        // icon.
        if( value != null ) {
          ((JButton)control).setText(value.toString());
        }
        persistSize(control);

        this.type = TYPE_BUTTON;
        // Image inputs submit the form like submit buttons.
        isSubmit  = true;
      } else if( type.equals("button") ) {
        control = new JButton(DEFAULT_BUTTON_TEXT);
        ((JButton)control).setOpaque(true);
        if( value != null ) {
          ((JButton)control).setText(value.toString());
        }
        persistSize(control);
        this.type = TYPE_BUTTON;
      } else if( type.equals("submit") ) {
        // The label comes from the look-and-feel key when it is defined, otherwise "OK".
        String submit = UIManager.getString("FormView.submitButtonText");
        control = new JButton(submit != null ? submit : "OK");
        ((JButton)control).setOpaque(true);
        if( value != null ) {
          ((JButton)control).setText(value.toString());
        }
        persistSize(control);
        this.type = TYPE_BUTTON;
        isSubmit = true;
      } else if( type.equals("reset") ) {
        String reset = UIManager.getString("FormView.resetButtonText");
        control = new JButton(reset != null ? reset : "Reset");
        ((JButton)control).setOpaque(true);
        if( value != null ) {
          ((JButton)control).setText(value.toString());
        }
        persistSize(control);
        this.type = TYPE_BUTTON;
        // Reset buttons are flagged as submit as well as reset.
        isSubmit = true;
        isReset = true;
      } else if( type.equals("hidden") ) {
        // Hidden inputs get no component, so every size query on this view returns 0.
        this.type = TYPE_HIDDEN;
      } else if( type.equals("radio") ) {
        control = new JRadioButton();
        control.setFont(new Font("Arial", Font.PLAIN, 2)); //keep radio button small
        ((JRadioButton)control).setOpaque(false);
        ((JRadioButton)control).setBorderPainted(false);
        // Only the presence of CHECKED matters, whatever its value.
        if( attributes.isDefined(HTML.Attribute.CHECKED) ) {
          ((JRadioButton)control).setSelected(true);
        }
        persistSize(control);
        this.type = TYPE_RADIOBUTTON;
      } else if( type.equals("checkbox") ) {
        control = new JCheckBox();
        control.setFont(new Font("Arial", Font.PLAIN, 2)); //keep checkbox small
        ((JCheckBox)control).setOpaque(false);
        ((JCheckBox)control).setBorderPainted(false);
        if( attributes.isDefined(HTML.Attribute.CHECKED) ) {
          ((JCheckBox)control).setSelected(true);
        }
        persistSize(control);
        this.type = TYPE_CHECKBOX;
      }
    } else if( tag == HTML.Tag.SELECT ) {
      control = createSelectControl();
      type = TYPE_SELECT;
    } else if( tag == HTML.Tag.TEXTAREA ) {
      // Missing or non-numeric ROWS and COLS fall back to 3 rows and 15 columns.
      int rows = getIntegerValue(attributes, HTML.Attribute.ROWS, 3);
      int cols = getIntegerValue(attributes, HTML.Attribute.COLS, 15);
      control = createTextArea(rows, cols);
      type = TYPE_TEXTAREA;
    }
    return control;
  }

  private URLResolver getImageURL() {
    // The SRC attribute resolves to a URL resolver; null when no SRC is present.
    UrlValue link = StyleResolver.getAttributeValue(getElement(), AttributeFinder.SRC);
    if( link != null ) {
      return link.getResolver();
    }
    return null;
  }

  /**
   * Set a control to correct size and persist layout
   * @param comp
   */
  protected void persistSize( JComponent comp ) {
    // Attributes come first because the font and border they set change the measured preferred
    // size.
    setControlAttributes(comp);
    Dimension preferredSize = comp.getPreferredSize();
    // A non-auto CSS height or width replaces the measured value through
    // LengthUnit.calculateValue, which receives the measured size as its argument.
    if( (getHeightUnit() != null) && !getHeightUnit().isAuto() ) {
      preferredSize.height = (int)getHeightUnit().calculateValue(preferredSize.height, this);
    }
    if( (getWidthUnit() != null) && !getWidthUnit().isAuto() ) {
      preferredSize.width = (int)getWidthUnit().calculateValue(preferredSize.width, this);
    }
    // The layout helper keeps the final size for layout, and the component is resized to match.
    layout.setPreferredSize(preferredSize.width, preferredSize.height);
    comp.setSize(preferredSize);
  }

  /**
   * @param atts
   * @param key
   * @param defaultValue
   * @return int
   */
  private int getIntegerValue( AttributeSet atts, Object key, int defaultValue ) {
    // Example: SIZE "20" yields 20, while "20px" fails to parse and, like a missing attribute,
    // yields defaultValue.
    Object obj = atts.getAttribute(key);

    int value = defaultValue;

    if( obj != null ) {
      try {
        value = Integer.parseInt(obj.toString());
      } catch( NumberFormatException ex ) {
      }
    }
    return value;
  }

  /**
   * @param attributes
   * @param isPassword
   * @return JComponent
   */
  private JComponent createTextField( AttributeSet attributes, boolean isPassword ) {
    // SIZE gives the column count, 10 by default.
    int cols = getIntegerValue(attributes, HTML.Attribute.SIZE, 10);
    JTextField textField = null;
    if( isPassword ) {
      textField = new JPasswordField(cols);
      // Basic UI delegates are installed explicitly instead of the current look-and-feel's.
      textField.setUI( new BasicPasswordFieldUI() );
      ((JPasswordField)textField).setEchoChar('*');
    } else {
      textField = new JTextField(cols);
      textField.setUI( new BasicTextFieldUI() );      
    }

    Object preset = attributes.getAttribute(HTML.Attribute.VALUE);
    if( preset != null ) {
      textField.setText(preset.toString());
    }
    try {
      // setDragEnabled throws HeadlessException in a headless environment; the field then simply
      // stays without drag support.
      textField.setDragEnabled(true);
    } catch( HeadlessException he ) {
      // no headless
    }
    textField.setOpaque(false);

    // The field sits inside a panel; getInnerControl and getFirstLineBaseLine unwrap this panel's
    // first child.
    JPanel wrapper = new JPanel(new BorderLayout());
    wrapper.add(textField, BorderLayout.CENTER);
    // With a CSS border the field's own border is removed; setControlAttributes then puts a
    // CSSBorder on the wrapper.
    if( !getBox().useDefaultLookAndFeelBorder() ) {
      textField.setBorder(null);
    }
    persistSize(wrapper);
    wrapper.doLayout();
    return wrapper;
  }

  /**
   * @param rows
   * @param cols
   * @return control
   */
  private JComponent createTextArea( int rows, int cols ) {
    Insets emptyInsets = new Insets(0, 0, 0, 0);

    JScrollPane scrollPane = new JScrollPane();

    JTextArea textArea = new JTextArea();
    textArea.setBorder(new EmptyBorder(emptyInsets));
    textArea.setMargin(emptyInsets);
    try {
      textArea.setDragEnabled(true);
    } catch( HeadlessException he ) {
      // no headless
    }
    if( font != null ) {
      textArea.setFont(font);
    }
    // Rows and columns are set only to measure the preferred size, then reset to 1 so the area's
    // own size follows its text while the scroll pane keeps the measured size.
    textArea.setRows(rows);
    textArea.setColumns(cols);
    Dimension preferredSize = textArea.getPreferredSize();
    textArea.setRows(1);
    textArea.setColumns(1);
    if( (getHeightUnit() != null) && !getHeightUnit().isAuto() ) {
      preferredSize.height = (int)getHeightUnit().calculateValue(preferredSize.height, this);
    }
    if( (getWidthUnit() != null) && !getWidthUnit().isAuto() ) {
      preferredSize.width = (int)getWidthUnit().calculateValue(preferredSize.width, this);
    }
    scrollPane.setViewportBorder(new EmptyBorder(emptyInsets));
    // Minimum, preferred and maximum are all fixed to the same measured size.
    scrollPane.setMinimumSize(preferredSize);
    scrollPane.setPreferredSize(preferredSize);
    scrollPane.setMaximumSize(preferredSize);
    scrollPane.setViewportView(textArea);
    scrollPane.setOpaque(false);
    try {
      // The element's own document text becomes the initial content; for example an element
      // spanning offsets 10 to 14 whose last leaf is an end marker copies 3 characters.
      int str = getElement().getStartOffset();
      int end = getElement().getEndOffset();
      // A CR leaf at the end of the element is the end marker of the enclosing block and is not
      // copied; an element holding only that character leaves the area empty.
      Element last = ElementUtils.getLeafAt( getElement(), end - 1 );
      if( last != null && ElementUtils.isEndMarker( last ) ) {
        end--;
      }
      if( str < end ) {
        textArea.setText(getDocument().getText(str, end - str));
      }
    } catch( Exception ex ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( ex );
      }
    }
    // The bevel border is dropped again below when the box draws a CSS border instead.
    scrollPane.setBorder( new BevelBorder( BevelBorder.LOWERED, ColorUtils.get3DLight(), ColorUtils.get3DDark() ) );

    JPanel wrapper = new JPanel( new BorderLayout() );
    wrapper.add( scrollPane, BorderLayout.CENTER );

    wrapper.setOpaque( false );
    
    if( !getBox().useDefaultLookAndFeelBorder() ) {
      scrollPane.setBorder(null);
    }

    // The wrapper, scroll pane and viewport are laid out in turn so the nested sizes are in place
    // before the first paint.
    persistSize( wrapper );
    wrapper.doLayout();
    scrollPane.doLayout();
    scrollPane.getViewport().doLayout();
    return wrapper;
  }

  /**
   * Creates a list or a combo box with the option children of this element
   * @return the control
   */
  private JComponent createSelectControl() {
    // Collects the document text of each direct OPTION child and the indices of those with
    // SELECTED; for example A, B selected, C selected gives indices 1 and 2.
    Vector<String> options = new Vector<String>();
    Element elem = getElement();
    Document doc = getDocument();
    ArrayList<Integer> selected = new ArrayList<Integer>();
    int eleCount = elem.getElementCount();
    for( int i = 0; i < eleCount; i++ ) {
      Element option = elem.getElement(i);
      if( option.getAttributes().getAttribute(StyleConstants.NameAttribute ) == HTML.Tag.OPTION ) {
        int start = option.getStartOffset();
        int end = option.getEndOffset();
        try {
          String text = doc.getText(start, end - start);
          if( option.getAttributes().isDefined(HTML.Attribute.SELECTED) ) {
            selected.add(Integer.valueOf( options.size()));
          }
          options.add(text);
        } catch( BadLocationException e ) {
        }
      }
    }
    // An empty select gets one empty entry so the component still has a row.
    if( options.size() == 0 ) {
      options.add("");
    }
    // SIZE decides the component: missing or 1 gives a combo box, any other value (0 included) a
    // list showing that many rows.
    IntegerValue rowCount = AttributeFinder.SIZE.getAttributeValue( this );

    // During creation controlCreated is already true, so this returns the field as it stands; the
    // local is replaced below in every case.
    JComponent control = getControlComponent();
    
    if( rowCount != null && rowCount.getInt() != 1 ) {
      boolean multiple = elem.getAttributes().isDefined(HTML.Attribute.MULTIPLE);
      JList list = new JList(options);
      list.setVisibleRowCount( rowCount.getInt() );
      if( selected.size() > 0 ) {
        int[] selectedIndices = new int[selected.size()];
        for( int i = 0; i < selected.size(); i++ ) {
          selectedIndices[i] = selected.get(i).intValue();
        }
        list.setSelectedIndices(selectedIndices);
      }
      // Without MULTIPLE the list allows one selection; with it, several.
      list.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
      // Lists are wrapped in a scroll pane, which getControl unwraps.
      control = new JScrollPane(list);
    } else {
      // With several SELECTED options the combo box shows the last one, index 2 in the example
      // above.
      control = new JComboBox(options);
      if( selected.size() > 0 ) {
        ((JComboBox)control).setSelectedIndex(selected.get(selected.size() - 1).intValue());
      }
    }
    persistSize(control);
    control.invalidate();
    control.doLayout();
    return control;
  }

  /**
   * Unwraps the first child of a panel, then the viewport's first child of a scroll pane: a text
   * area goes JPanel, JScrollPane, JTextArea; a list goes JScrollPane, JList; other components are
   * returned as they are.
   */
  private JComponent getInnerControl( JComponent control ) {
    if( control instanceof JPanel ) {
      control = (JComponent)control.getComponent(0);
    }
    if( control instanceof JScrollPane ) {
      control = (JComponent)((JScrollPane)control).getViewport().getComponent(0);
    }
    return control;
  }

  /**
   * @param control
   */
  private void setControlAttributes( JComponent control ) {
    // Without a parent the component is left unstyled.
    if( getParent() == null ) {
      return;
    }
    color = AttributeFinder.COLOR.getAttributeValue(this).getValue();
    if( control != null ) {
      JComponent innerControl = getInnerControl(control);
      // The font is set first, because the button size below is measured with it.
      if( font != null ) {
        innerControl.setFont(font);
      }
      // A CSS border replaces the look-and-feel border on the outer component, and padding is then
      // carried by CSSBorder's insets.
      if( !getBox().useDefaultLookAndFeelBorder() ) {
        control.setBorder( new CSSBorder(this) );
      } else {
        //special workarounds for non spec behaviour
        if( control instanceof JButton ) {
          //size does not include the border
          Insets border = control.getBorder().getBorderInsets( control );
          Dimension pref = control.getPreferredSize();
          Insets padding = getBox().getPadding();
          // Only padding beyond the look-and-feel border is added: padding top 6 over border top 2
          // adds 4, while padding 1 over border 3 adds 0.
          pref.height += Math.max( padding.top - border.top, 0 ) + Math.max( padding.bottom - border.bottom, 0 );
          pref.width += Math.max( padding.left - border.left, 0 ) + Math.max( padding.right - border.right, 0 );
          control.setMinimumSize( pref );
          control.setPreferredSize( pref );
          control.setSize( pref );
          
          // The maximum size is raised where needed so it is never below the new preferred size.
          Dimension max = control.getMaximumSize();
          max.width = Math.max( max.width, pref.width );
          max.height = Math.max( max.height, pref.height );
          control.setMaximumSize( max );
        }
        // Text components get the CSS padding as their text margin.
        if( innerControl instanceof JTextComponent ) {
          ((JTextComponent)innerControl).setMargin(getBox().getPadding());
        }
      }

      if( color != null ) {
        innerControl.setForeground(color);
      }
      // When the box reports an opaque background, both components start non-opaque; a CSS
      // background colour with alpha above 0 makes only the inner one opaque and gives both that
      // colour, otherwise both backgrounds are cleared.
      if( getBox().isBackgroundOpaque() ) {
        innerControl.setOpaque(false);
        control.setOpaque(false);
        if( (getBackgroundValue() != null) && (getBackgroundValue().getValue().getAlpha() > 0) ) {
          innerControl.setOpaque(true);
          innerControl.setBackground(getBackgroundValue().getValue());

          control.setOpaque(false);
          control.setBackground(getBackgroundValue().getValue());
        } else {
          innerControl.setBackground(null);
          control.setBackground(null);
        }
      }
      // Kept hidden until paint shows it at its allocated bounds.
      control.setVisible(false);
    }
  }

  /**
   * @see javax.swing.text.View#getPreferredSpan(int)
   */
  @Override
  public float getPreferredSpan( int axis ) {
    // Forces creation of the component before answering; a view without component, or without a
    // layout helper, has no size.
    JComponent control = getControlComponent();
    if( (control == null) || (layout == null) ) {
      return 0;
    }
    // Axis 2 is neither View.X_AXIS nor View.Y_AXIS; this view answers it with the first-line
    // baseline.
    if( axis == 2 ) {
      return getFirstLineBaseLine();
    }
    return layout.getPreferredSpan(axis);
  }

  /**
   * @see javax.swing.text.View#modelToView(int, java.awt.Shape, javax.swing.text.Position.Bias)
   */
  @Override
  public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
    // Any position from the start to the end offset, both included, maps to the whole allocation.
    if( (pos >= getStartOffset()) && (pos <= getEndOffset()) ) {
      return a;
    }
    return null;
  }

  /**
   * @see javax.swing.text.View#paint(java.awt.Graphics, java.awt.Shape)
   */
  @Override
  public void paint( Graphics g, Shape allocation ) {
    // Hidden views, and views whose painter cancels the paint, draw nothing.
    if( getVisibility() != VisibilityValue.VISIBLE ) {
      return;
    }

    if( isCanceledByPainter( g, allocation ) ) {
      return;
    }

    Rectangle clip = g.getClipBounds();
    if( clip != null ) {
      // Nothing is drawn when the clip does not overlap the allocation.
      clip = clip.intersection( allocation.getBounds() );
      if( clip.width <= 0 || clip.height <= 0 ) {
        return;
      }
    }
    
    // top carries the allocation's x coordinate and left its y, and they are passed on in that
    // order.
    int top = allocation.getBounds().x;
    int left = allocation.getBounds().y;
    int width = allocation.getBounds().width;
    int height = allocation.getBounds().height;
 
    // The box background is painted before the component so the component draws over it.
    getBox().paintBackground( g, top, left, width, height, this );
 
    JComponent control = getControlComponent();
    if( control != null ) {
      control.setSize(width, height);
      control.setVisible(true);
      control.setBounds( allocation.getBounds() );
      control.setVisible( true );
      // A component without a Swing parent is printed into a graphics translated and clipped to
      // the allocation; one inside a container is painted by that container.
      if( control.getParent() == null ) {
        Graphics g2 = g.create( top, left, width, height );
        g2.setClip( 0, 0, width, height );
        control.print( g2 );
      }
    }
  }

  /**
   * @see javax.swing.text.View#viewToModel(float, float, java.awt.Shape, javax.swing.text.Position.Bias[])
   */
  @Override
  public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn ) {
    // Any point maps to the element's start offset, since the control has no inner model
    // positions.
    return getStartOffset();
  }

  /**
   * @see com.inet.html.views.layouts.ILayouted#performLayout(boolean)
   */
  public Rectangle performLayout( boolean hard ) {
    // A soft layout is skipped when the status is STATUS_UPTODATE; a hard layout always runs.
    if( !hard && getStatus() == STATUS_UPTODATE ) {
      return null;
    }
    // A hard layout, or a soft one when the view is not up to date, is passed on to the layout
    // helper.
    return layout.layout(hard);
  }

  /**
   * @return the minimum width of the control
   */
  public int getControlWidth() {
    // Reports the minimum, not the preferred, width; 0 when no component exists.
    JComponent control = getControlComponent();
    if( control != null ) {
      return control.getMinimumSize().width;
    }
    return 0;
  }

  /**
   * @return the minimum height of the control
   */
  public int getControlHeight() {
    JComponent control = getControlComponent();
    if( control != null ) {
      return control.getMinimumSize().height;
    }
    return 0;
  }

  /** 
   * @see com.inet.html.views.layouts.ILayouted#performLayoutWidth()
   */
  public void performLayoutWidth() {
    // Does nothing before setParent has created the layout helper.
    if( layout != null ) {
      layout.layoutWidth();
    }
  }

  /** 
   * @see com.inet.html.views.layouts.ILayouted#getLayout()
   */
  public Layout getLayout() {
    return layout;
  }

  /** 
   * @see com.inet.html.views.layouts.ILayouted#performPreLayout()
   */
  public void performPreLayout() {
    if( layout != null ) {
      layout.preLayout();
    }
  }

  /** 
   * @see com.inet.html.views.layouts.ILayouted#predictWidth(int)
   */
  public void predictWidth( int width ) {
    // Keeps the given width and derives the content height from the component height; for example
    // a height of 30 with 3 top and 3 bottom border-padding gives 24.
    JComponent control = getControlComponent();
    if( control != null ) {
      setSizeContent( width, control.getHeight() - getBox().getTopBorderPadding() - getBox().getBottomBorderPadding() );
    }
  }

  @Override
  public String toString() {
    JComponent control = getControlComponent();
    // Calling this also creates the component if it does not exist yet.
    return "ControlView: " + getElement().toString() + " -> " + (control != null ? control.getClass().getSimpleName() : "NULL");
  }

  /**
   * @return control
   */
  public JComponent getControl() {
    // Only a top-level scroll pane is unwrapped, giving the JList of a select; text fields and
    // areas are returned as their JPanel wrapper.
    JComponent control = getControlComponent();
    if( (control != null) && (control instanceof JScrollPane) ) {
      return (JComponent)((JScrollPane)control).getViewport().getComponent(0);
    }
    return control;
  }

  /**
   * @return control
   */
  public JComponent getControlPanel() {
    // Returns the outermost component, wrappers included.
    return getControlComponent();
  }

  /**
   * @see com.inet.html.views.layouts.ILayouted#performLayoutVAlign(int)
   */
  public void performLayoutVAlign( int baseline ) {
    layout.layoutVerticalAlign((int)getAlignment(View.Y_AXIS), baseline); //not really relevant, because no childs
  }

  /**
   * @see com.inet.html.views.layouts.ILayouted#getFirstLineBaseLine()
   */
  public int getFirstLineBaseLine() {
    // The baseline is asked of the component that holds the text: a single-child panel's child and
    // then a scroll pane's view.
    JComponent control = getControlComponent();
    if( control != null ) {
      if( (control instanceof JPanel) && ((JPanel)control).getComponentCount() == 1 ) {// workaround to get first child
        control = (JComponent)((JPanel)control).getComponent(0);
      }
      if( control instanceof JScrollPane ) {
        control = (JComponent)((JScrollPane)control).getViewport().getView();
      }
      //Java6 JComponent.getBaseline( int width, int height )
      try {
        // JComponent.getBaseline(int, int) is looked up by reflection and asked with the outer
        // width and height; a negative result or any exception falls back to the layout helper.
        Method m = JComponent.class.getMethod( "getBaseline", int.class, int.class );
        if( m != null ) {
          Object value = m.invoke( control, getOuterWidth(), getOuterHeight() );
          if( value != null && value instanceof Integer && ( (Integer)value ).intValue() >= 0 ) {
            return (Integer)value;
          }
        }
      } catch( Exception e ) {
      }
    }
    // The fallback asks the layout helper, not this view, for axis 2, so it does not call back
    // into getPreferredSpan.
    return (int)layout.getPreferredSpan( 2 );
  }

  /**
   * @return type
   */
  public int getType() {
    return type;
  }

  /**
   * @return submit
   */
  public boolean isSubmit() {
    return isSubmit;
  }
  
  /**
   * @return reset
   */ 
  public boolean isReset() {
    return isReset;
  }

  /**
   * Get the control value at this point
   * @return value
   */
  public Object getValue() {
    // Toggle buttons report their VALUE attribute, or "on" or "off" from the selection when it is
    // absent, so a checked box without VALUE gives "on"; lists return the list of selected values
    // rather than a string.
    JComponent control = getInnerControl(getControl());
    if( control != null && control instanceof JToggleButton ) {
      String value = getValueAttribute();
      if( value == null ) {
        value = ((JToggleButton)control).isSelected() ? "on" : "off";
      }
      return value;
    }
    if( control != null && control instanceof JTextField ) {
      return ((JTextField)control).getText();
    }
    if( control != null && control instanceof JTextArea ) {
      return ((JTextArea)control).getText();
    }
    if( control != null && control instanceof JComboBox ) {
      Object selectedItem = ((JComboBox)control).getSelectedItem();
      return selectedItem != null ? selectedItem.toString() : null;
    }
    if( control != null && control instanceof JList ) {
      return ((JList)control).getSelectedValuesList();
    }

    // Without a component, as for hidden inputs, the VALUE attribute is returned, or null.
    return getValueAttribute();
  }

  private String getValueAttribute() {
    AttributeSet attributes = getElement().getAttributes();
    // Null when VALUE is not defined on the element.
    if( attributes.isDefined( HTML.Attribute.VALUE ) ) {
      return attributes.getAttribute( HTML.Attribute.VALUE ).toString();
    }
    return null;
  }

  public String getName() {
    AttributeSet attributes = getElement().getAttributes();
    // Null when NAME is not defined on the element.
    if( attributes.isDefined( HTML.Attribute.NAME ) ) {
      return attributes.getAttribute( HTML.Attribute.NAME ).toString();
    }
    return null;
  }

  /**
   * Decides whether the control contributes to a form submission, with activator as the button
   * that triggered it.
   */
  public boolean isSuccessful( ControlView activator ) {
    String name = getName();
    // A missing or blank NAME never contributes, whatever the control type.
    if( name == null || name.trim().length() == 0 ) {
      return false;
    }
    if( type == TYPE_HIDDEN ) {
      return true;
    }
    // Covers submit, reset, button and image inputs; for example of two buttons named "go", only
    // the one passed as activator counts.
    if( type == TYPE_BUTTON ) {
      // only selected button is send
      return this == activator;
    }
    // Toggle buttons count only when selected, text components always, lists with at least one
    // selection and combo boxes with a selected item.
    JComponent control = getInnerControl(getControl());
    if( control != null && control instanceof JToggleButton ) {
      return ((JToggleButton)control).isSelected();
    }
    if( control != null && control instanceof JTextField ) {
      return true;
    }
    if( control != null && control instanceof JTextArea ) {
      return true;
    }
    if( control != null && control instanceof JList ) {
      return ((JList)control).getSelectedIndices().length > 0;
    }
    if( control != null && control instanceof JComboBox ) {
      return ((JComboBox)control).getSelectedItem() != null;
    }

    return false;
  }

  @Override
  public boolean getVisibleDOM(Rectangle2D clip, DOMUtils.ResultMap result) {
    boolean partial = false;
    // Returns false when the painter reports it has already painted this view.
    if( getPainter() != null && getPainter().wasPainted() ) {
      return false;
    }
    int h = getOuterHeight();
    // The view counts as fully visible when the clip height is not negative and the clip spans the
    // outer height; with clip y 0 and height 100 and an outer height of 30, the last visible
    // location becomes 30.
    if( clip.getHeight() < 0 || ( clip.getMinY() > h ) || ( clip.getMaxY() < h ) ) {
      if( !Boolean.TRUE.equals( result.getProperty( DOMUtils.ClippingProperty.FirstLineRendered ) ) ) {
        // If the first line has not been rendered yet, the control is kept as partly visible; for
        // example clip y 50 and height 100 puts both locations at 50.
        partial = true;
        result.setLastVisibleContentLocation( -clip.getY() + clip.getHeight() );
        result.setFirstClippedContentLocation( -clip.getY() + clip.getHeight() );
      } else {
        // When only whole content may be shown after the first line, the control is left out and
        // its clip top is recorded as the first clipped location.
        if( result.isSet( DOMUtils.ClippingProperty.WholeContentOnly ) ) {
          result.setFirstClippedContentLocation( -clip.getY() );
          return false;
        }
        partial = true;
        result.setLastVisibleContentLocation( -clip.getY() + clip.getHeight() );
        result.setFirstClippedContentLocation( -clip.getY() );
      }
    } else {
      result.setLastVisibleContentLocation( -clip.getY() + h );
    }
    // Marks the element's content visible and records the view with its content width and height,
    // flagged as paged when only partly visible.
    DOMUtils.markAllVisible( getElement(), result );
    DOMUtils.DOMVisibilityResult myResult = new DOMUtils.DOMVisibilityResult( this, partial ? DOMUtils.Visibility.visible_paged : DOMUtils.Visibility.visible );
    myResult.setAttribute( CSS.Attribute.WIDTH, new LengthUnit( getContentWidth() ) );
    myResult.setAttribute( CSS.Attribute.HEIGHT, new LengthUnit( getContentHeight() ) );
    result.put( getElement(), myResult );
    return true;
  }
  
  /**
   * Lets a Swing component draw the box's CSS border instead of a look-and-feel border.
   */
  private static class CSSBorder implements Border {
    
    private final BoxView view;

    /**
     * @param view the render for the content
     */
    public CSSBorder( BoxView view ) {
      this.view = view;
    }
    
    /**
     * @see javax.swing.border.Border#paintBorder(java.awt.Component, java.awt.Graphics, int, int, int, int)
     */
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
      Rectangle region = new Rectangle( x, y, width, height );
      // Only the border of the box is painted, into the rectangle Swing gives the border.
      view.getBox().paint( g, region, IBoxPainter.PAINT_MODE_BORDER_ONLY, view );
    }

    /**
     * @see javax.swing.border.Border#getBorderInsets(java.awt.Component)
     */
    public Insets getBorderInsets( Component c ) {
      Insets insets = view.getBox().getBorderInsets();
      Insets padding = view.getBox().getPadding(); // box use padding as inset when no borders are used
      // Each side adds border and padding; for example a border of 1 and padding of 4 give an
      // inset of 5.
      return new Insets( insets.top + padding.top, insets.left + padding.left, insets.bottom + padding.bottom, insets.right + padding.right );
    }

    /**
     * @see javax.swing.border.Border#isBorderOpaque()
     */
    public boolean isBorderOpaque() {
      // The border counts as opaque only when all four sides use an opaque style.
      Insets styles = view.getBox().getBorderStyles();
      return isOpaqueStyle( styles.top ) && isOpaqueStyle( styles.left ) && isOpaqueStyle( styles.right ) && isOpaqueStyle( styles.bottom );
    }
    
    private boolean isOpaqueStyle( int style ) {
      // DOTTED, DASHED and DOUBLE make the whole border non-opaque; every other style on all four
      // sides counts as opaque.
      return style != BorderStyleValue.DASHED && style != BorderStyleValue.DOTTED && style != BorderStyleValue.DOUBLE;
    }
  }
}
