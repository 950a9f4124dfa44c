package com.inet.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;

/**
 * Class for defining colors for font/background color in a toolbar drop down button
 * 
 */
public class ColorList {
    /**
     * The class is not Serializable, so this field has no effect.
     */
    private static final long serialVersionUID = 1L;

    final static int COLOR_BLACK = 0x000000;

    final static int COLOR_BLUE = 0x0000FF;

    final static int COLOR_FUCHSIA = 0xFF00FF;

    final static int COLOR_GRAY = 0x808080;

    final static int COLOR_GREEN = 0x008000;

    final static int COLOR_LIME = 0x00FF00;

    final static int COLOR_MAROON = 0x800000;

    final static int COLOR_NAVY = 0x000080;

    final static int COLOR_OLIVE = 0x808000;

    final static int COLOR_PURPLE = 0x800080;

    final static int COLOR_RED = 0xFF0000;

    final static int COLOR_SILVER = 0xC0C0C0;

    final static int COLOR_TEAL = 0x008080;

    final static int COLOR_WHITE = 0xFFFFFF;

    final static int COLOR_YELLOW = 0xFFFF00;

    final static int COLOR_ORANGE = 0xFFA500;

    final static int COLOR_CYAN = 0x00FFFF;

    /**
     * Static and mutable: custom colours added in one ColorList show up in the menus of every
     * instance created later. The translated "Custom" string must stay the last entry, because new
     * colours are inserted just before it.
     */
    private static ArrayList<Object> COLOR_ITEMS = new ArrayList<>();

    private ArrayList<ActionListener> actList = new ArrayList<>();

    private JMenuItem rememberedItem = null;

    /**
     * Holds either a Color or the "Custom" entry object; any non-Color value means the colour
     * dialog should open.
     */
    private Object selectedColor = Color.black;

    private Color currentColor, selectioncolor;

    static {
        COLOR_ITEMS.add( Color.black );
        COLOR_ITEMS.add( Color.blue );
        COLOR_ITEMS.add( Color.cyan );
        COLOR_ITEMS.add( Color.green );
        COLOR_ITEMS.add( Color.lightGray );
        COLOR_ITEMS.add( Color.magenta );
        COLOR_ITEMS.add( new Color( COLOR_ORANGE ) );
        COLOR_ITEMS.add( Color.red );
        COLOR_ITEMS.add( Color.white );
        COLOR_ITEMS.add( Color.yellow );
        COLOR_ITEMS.add( Color.gray );
        COLOR_ITEMS.add( new Color( COLOR_GREEN ) );
        COLOR_ITEMS.add( new Color( COLOR_MAROON ) );
        COLOR_ITEMS.add( new Color( COLOR_PURPLE ) );
        COLOR_ITEMS.add( new Color( COLOR_OLIVE ) );
        COLOR_ITEMS.add( new Color( COLOR_NAVY ) );
        COLOR_ITEMS.add( new Color( COLOR_TEAL ) );
        COLOR_ITEMS.add( HtmlEditorUtils.getTranslation( "Custom" ) );
    }

    /**
     * Get the current color
     * 
     * @return the current color
     */
    public Color getColor() {
        // The "Custom" entry is not a colour, so callers get null while it is selected.
        Object color = selectedColor;
        if( !( color instanceof Color ) ) {
            color = null;
        }
        return (Color)color;
    }

    /**
     * Set a current color that will be shown as selected color in drop list
     * 
     * @param col The current color is available as Color object, but the Custom entry can be set as Object
     */
    public void setColor( Object col ) {
        selectedColor = col;
    }

    /**
     * Sets the color of the selection (if any)
     * 
     * @param c the color
     */
    public void setSelectionColor( Color c ) {
        selectioncolor = c;

    }

    /**
     * Gets the color of the selection (if any)
     * 
     * @return {@link Color}
     */
    public Color getSelectionColor() {
        return selectioncolor;
    }

    /**
     * Adds an ActionListener to ColorList. The listener will receive an action event
     * whenever an entry of the list was clicked
     * 
     * @param listener the ActionListener that is to be notified
     */
    public void addActionListener( ActionListener listener ) {
        actList.add( listener );
    }

    /**
     * Fires the actionPerformed for the ActionListener list
     */
    public void mouseClickedCL() {
        // Selecting "Custom" opens the chooser, starting from the selection colour if set, else
        // the last colour applied.
        if( !( selectedColor instanceof Color ) ) {
            Color col = JColorChooser.showDialog( rememberedItem, HtmlEditorUtils.getTranslation( "Color_Dialog_Title" ), selectioncolor != null ? selectioncolor : currentColor );
            if( col != null ) {
                // Inserting at size() - 1 keeps "Custom" last. The new colour appears in menus
                // built later, while the open menu's remembered item is relabelled in place.
                COLOR_ITEMS.add( COLOR_ITEMS.size() - 1, col );
                // rememberedItem is the last Color item built by getMenuItems; without a prior
                // call it is null and this line throws.
                Action action = rememberedItem.getAction();
                action.putValue( Action.SHORT_DESCRIPTION, getColorText( col ) );
                action.putValue( Action.NAME, getColorText( col ) );
                action.putValue( "obj", col );
                action.putValue( Action.SMALL_ICON, new ImageIcon( createImage( col ) ) );
                selectedColor = col;
            }
        } else {
            currentColor = (Color)selectedColor;
        }
        // Listeners are notified even when the dialog was cancelled, so they must read getColor()
        // themselves.
        for( int i = 0; i < actList.size(); i++ ) {
            actList.get( i ).actionPerformed( new ActionEvent( this, 0, null ) );
        }
    }

    /**
     * This method create an JMenuItem array
     * 
     * @return an array of JMenuItems where each item represents a color entry in the ColorList
     */
    public JMenuItem[] getMenuItems() {
        ArrayList<JMenuItem> mis = new ArrayList<>();
        for( int i = 0; i < COLOR_ITEMS.size(); i++ ) {
            Object o = COLOR_ITEMS.get( i );
            AbstractAction action = new AbstractAction() {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent e ) {
                    // The value is read from the action rather than captured, so relabelling the
                    // action in mouseClickedCL changes what a later click selects.
                    selectedColor = getValue( "obj" );
                    mouseClickedCL();
                }
            };
            action.putValue( Action.SHORT_DESCRIPTION, getColorText( o ) );
            action.putValue( Action.NAME, getColorText( o ) );
            action.putValue( "obj", o );
            action.putValue( Action.SMALL_ICON, new ImageIcon( createImage( o ) ) );
            JMenuItem menuItem = new JMenuItem( action );
            if( o instanceof Color ) {
                rememberedItem = menuItem;
            }
            mis.add( menuItem );
        }
        return mis.toArray( new JMenuItem[mis.size()] );
    }

    /**
     * This method create an image of a rectangle filled with the given color
     * 
     * @param o the color as a java.awt.Color
     * @return the created image
     */
    private Image createImage( Object o ) {
        // Non-Color entries get a fully transparent 16x16 icon, which keeps all menu text aligned.
        BufferedImage bi = new BufferedImage( 16, 16, BufferedImage.TYPE_4BYTE_ABGR );
        if( o instanceof Color ) {
            Graphics g = bi.getGraphics();
            g.setColor( (Color)o );
            // A 15x9 swatch placed at y=3 sits vertically centred; drawRect covers one pixel more
            // than fillRect, so the border frames the fill.
            g.fillRect( 0, 3, 15, 9 );
            g.setColor( Color.black );
            g.drawRect( 0, 3, 15, 9 );
        }
        return bi;
    }

    /**
     * This method translates a java.awt.Color into a name for the color
     * 
     * @param value an java.awt.Color
     * @return a name for the given color or as a Hexcode
     */
    private String getColorText( Object value ) {
        if( !( value instanceof Color ) ) {
            return value.toString();
        }
        // The alpha byte is masked off so that, e.g., opaque orange 0xFFFFA500 matches
        // COLOR_ORANGE 0xFFA500.
        int rgb = ( (Color)value ).getRGB() & 0xFFFFFF;
        switch( rgb ) {
            case COLOR_BLACK:
                return HtmlEditorUtils.getTranslation( "Black" );
            case COLOR_BLUE:
                return HtmlEditorUtils.getTranslation( "Blue" );
            case COLOR_FUCHSIA:
                return HtmlEditorUtils.getTranslation( "Fuchsia" );
            case COLOR_GRAY:
                return HtmlEditorUtils.getTranslation( "Gray" );
            case COLOR_GREEN:
                return HtmlEditorUtils.getTranslation( "Green" );
            case COLOR_LIME:
                return HtmlEditorUtils.getTranslation( "Lime" );
            case COLOR_MAROON:
                return HtmlEditorUtils.getTranslation( "Maroon" );
            case COLOR_NAVY:
                return HtmlEditorUtils.getTranslation( "Navy" );
            case COLOR_OLIVE:
                return HtmlEditorUtils.getTranslation( "Olive" );
            case COLOR_PURPLE:
                return HtmlEditorUtils.getTranslation( "Purple" );
            case COLOR_RED:
                return HtmlEditorUtils.getTranslation( "Red" );
            case COLOR_SILVER:
                return HtmlEditorUtils.getTranslation( "Silver" );
            case COLOR_TEAL:
                return HtmlEditorUtils.getTranslation( "Teal" );
            case COLOR_WHITE:
                return HtmlEditorUtils.getTranslation( "White" );
            case COLOR_YELLOW:
                return HtmlEditorUtils.getTranslation( "Yellow" );
            case COLOR_ORANGE:
                return HtmlEditorUtils.getTranslation( "Orange" );
            case COLOR_CYAN:
                return HtmlEditorUtils.getTranslation( "Cyan" );
            default:
                // Unnamed colours show as hex without leading zeros, e.g. 0x0012AB becomes "12AB".
                return Integer.toHexString( rgb ).toUpperCase( Locale.US );
        }
    }
}
