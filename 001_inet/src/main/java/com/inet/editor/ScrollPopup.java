/*
 * Puts all menu items into a vertical panel inside a scroll pane, so a popup taller than the space
 * below its invoker shows a scroll bar instead of running off the screen. Add, insert, separator
 * and removeAll calls go to that inner panel, which also serves as the MenuElement so menu
 * navigation sees the real items. getPreferredSize caps the height against the invoker's screen.
 * show registers a listener on the target window that hides the popup when that window is
 * iconified or deactivated, and setVisible(false) removes it again.
 */
package com.inet.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A {@link JPopupMenu} whose items scroll if they do not fit on the screen below the invoker.
 */
public class ScrollPopup extends JPopupMenu {

  /**
   * Used for interface Serializable
   */
  private static final long serialVersionUID = 1L;

  /**
   * The only child added to the popup itself, through super.add in the constructor; every item
   * lives in its viewport.
   */
  private JScrollPane sp;

  private MenuPanel content;

  /**
   * Added to the owning window on each show and removed on hide; it hides the popup when that
   * window is minimized or loses activation.
   */
  private WindowAdapter windowAdapter = new WindowAdapter() {

    @Override
    public void windowIconified( WindowEvent e ) {
      if( isVisible() ) {
        setVisible( false );
      }
    }

    @Override
    public void windowDeactivated( WindowEvent e ) {
      if( isVisible() ) {
        setVisible( false );
      }
    }
  };

  private class MenuPanel extends JPanel implements MenuElement {

    /**
     * Used for interface Serializable
     */
    private static final long serialVersionUID = 1L;

    public Component getComponent() {
      return this;
    }

    /**
     * Returns only children that are MenuElements, so separators and other plain components are
     * skipped by menu navigation.
     */
    public MenuElement[] getSubElements() {
      ArrayList<MenuElement> list = new ArrayList<MenuElement>();
      for( int i = 0; i < content.getComponentCount(); i++ ) {
        Component c = content.getComponent( i );
        if( c instanceof MenuElement ) {
          list.add( (MenuElement)c );
        }
      }
      return list.toArray( new MenuElement[list.size()] );
    }

    /**
     * Empty bodies satisfy the MenuElement interface; selection and events stay with the items
     * themselves.
     */
    public void menuSelectionChanged( boolean isIncluded ) {
      // override for compiler
    }

    public void processKeyEvent( KeyEvent event, MenuElement[] path, MenuSelectionManager manager ) {
      // override for compiler
    }

    public void processMouseEvent( MouseEvent event, MenuElement[] path, MenuSelectionManager manager ) {
      // override for compiler
    }
  }

  /**
   * Create a {@link JPopupMenu} that allows to scroll items outside the visible rate.
   */
  public ScrollPopup() {
    this( null );
  }

  /**
   * Create a {@link JPopupMenu} that allows to scroll items outside the visible rate.
   * 
   * @param label
   *          the label
   */
  public ScrollPopup( String label ) {
    super( label );
    content = new MenuPanel();
    content.setLayout( new BoxLayout( content, BoxLayout.Y_AXIS ) );

    sp = new JScrollPane();
    sp.setBorder( null );
    sp.setViewportBorder( null );
    sp.setFocusable( false );
    sp.getVerticalScrollBar().setFocusable( false );
    // One scroll step equals the font size of a menu item, roughly one text line; 12 is used when
    // the item has no font.
    int scrollIncrement = 12;
    Font font = new JMenuItem( " " ).getFont();
    if( font != null ) {
      scrollIncrement = font.getSize();
    }
    sp.getVerticalScrollBar().setUnitIncrement( scrollIncrement );
    sp.setViewportView( content );

    super.add( sp );
  }

  /**
   * Set the background for the menu panel.
   * 
   * @param background
   *          the background or null for original background.
   */
  public void setMenuPanelBackground( Color background ) {
    content.setBackground( background );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Dimension getPreferredSize() {
    Dimension dim = super.getPreferredSize();
    if( getInvoker() != null ) {
      GraphicsConfiguration configuration = getInvoker().getGraphicsConfiguration();
      Insets insets = Toolkit.getDefaultToolkit().getScreenInsets( configuration );
      Rectangle bounds = configuration.getBounds();
      Point p = getInvoker().getLocationOnScreen();
      int h = getInvoker() instanceof AbstractButton ? getInvoker().getHeight() : 0;
      // Height left below the invoker on its screen, without the bottom screen inset and a 2-pixel
      // margin. It is never less than 50. When the content is taller, width is added for the
      // scroll bar.
      int max = bounds.y + bounds.height - h - p.y - insets.bottom - 2;
      if( max < 50 ) {
        max = 50;
      }
      if( dim.height > max ) {
        dim.height = max;
        dim.width += sp.getVerticalScrollBar().getMinimumSize().width;
      }
    }
    return dim;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void insert( Component c, int index ) {
    // Index-based insertion goes to the inner panel like every other add.
    add( c, index );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JMenuItem add( Action a ) {
    // The item is built by the popup's factory and bound to the action, then routed through
    // add(JMenuItem) into the inner panel.
    JMenuItem mi = super.createActionComponent( a );
    mi.setAction( a );
    return add( mi );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JMenuItem add( JMenuItem menuItem ) {
    content.add( menuItem );
    return menuItem;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Component add( Component c, int index ) {
    content.add( c, index );
    return c;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void show( Component component, int x, int y ) {
    if( component != null ) {
      Window win = SwingUtilities.getWindowAncestor( component );
      if( win != null ) {
        win.addWindowListener( windowAdapter );
      }
    }
    // y is raised to at least the submenu Y offset before the popup is shown.
    int offx = UIManager.getInt( "Menu.submenuPopupOffsetX" );
    int offy = UIManager.getInt( "Menu.submenuPopupOffsetY" );
    if( y < offy ) {
      y = offy;
    }
    super.show( component, x, y );

    // After showing, every submenu is told to open at the right edge of the item panel plus the X
    // offset; other item types are left alone.
    int xSub = offx + content.getPreferredSize().width;
    int ySub = offy;
    Component[] contents = content.getComponents();
    for( Component c : contents ) {
      if( c instanceof JMenu ) {
        ( (JMenu)c ).setMenuLocation( xSub, ySub );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setVisible( boolean b ) {
    Component c = getInvoker();

    // The listener is removed only on hide and only when an invoker is set, from that invoker's
    // window.
    if( c != null && !b ) {
      Window win = SwingUtilities.getWindowAncestor( c );
      if( win != null ) {
        win.removeWindowListener( windowAdapter );
      }
    }
    super.setVisible( b );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addSeparator() {
    content.add( new JSeparator() );
  }

  @Override
  public Component add( Component c ) {
    content.add( c );
    return c;
  }

  /**
   * Delegates so menu navigation walks the items in the inner panel rather than the scroll pane.
   */
  @Override
  public MenuElement[] getSubElements() {
    return content.getSubElements();
  }

  @Override
  public void removeAll() {
    content.removeAll();
  }

  /**
   * Returns the inner item panel rather than the popup itself.
   */
  @Override
  public Component getComponent() {
    return content;
  }
}
