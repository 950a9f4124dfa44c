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
 * This class is a scroll able Popup.
 */
public class ScrollPopup extends JPopupMenu
{
    private static final long serialVersionUID = 1L;

    private JScrollPane sp;

    private MenuPanel content;

    /**
     * Closes the popup when its window is minimized or loses focus, so it does not stay floating.
     * Registered in show and removed in setVisible(false).
     */
    private WindowAdapter windowAdapter = new WindowAdapter()
    {
        @Override
        public void windowIconified( WindowEvent e )
        {
            if( isVisible() )
            {
                setVisible( false );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void windowDeactivated( WindowEvent e )
        {
            if( isVisible() )
            {
                setVisible( false );
            }
        }
    };

    /**
     * Default C'Tor
     */
    public ScrollPopup()
    {
        this( null );
    }

    /**
     * C'Tor with label.
     * 
     * @param label the label of the popup
     */
    public ScrollPopup( String label )
    {
        super( label );

        // All items go into this panel inside the scroll pane, not into the popup itself. That is
        // why every add and insert method is overridden.
        content = new MenuPanel();
        // Set a boxlayout, so components will be viewed from top the bottom.
        content.setLayout( new BoxLayout( content, BoxLayout.Y_AXIS ) );

        sp = new JScrollPane();
        sp.setBorder( null );
        sp.setViewportBorder( null );
        // The scroll pane and its scrollbar are not focusable, so keyboard menu navigation is not
        // disturbed.
        sp.setFocusable( false );
        sp.getVerticalScrollBar().setFocusable( false );
        // Use the menu font size as scroll increment
        Font menuFont = new JMenuItem( " " ).getFont();
        int fsize = 12;
        if( menuFont != null )
        {
            fsize = menuFont.getSize();
        }
        sp.getVerticalScrollBar().setUnitIncrement( fsize );
        // OK. We now add the panel. All Elements are added to the content panel.
        sp.setViewportView( content );
        super.add( sp );
    }

    /**
     * Set the background of the menupanel which contains the items
     * 
     * @param bg The background to set.
     */
    public void setMenuPanelBackground( Color bg )
    {
        content.setBackground( bg );
    }

    /**
     * Get the preferred size of the menu, limited to the screen space below the invoker.
     */
    @Override
    public Dimension getPreferredSize()
    {
        // The height is limited to the space between the invoker's bottom edge and the bottom of
        // the screen. For example, with a 1080 px screen starting at y=0, a button at y=900 and 30 px
        // high, and a 40 px bottom inset, the limit is 0+1080-30-900-40-2 = 108.
        Dimension dimension = super.getPreferredSize();
        if( getInvoker() != null )
        {
            GraphicsConfiguration graphicsConfiguration = getInvoker().getGraphicsConfiguration();
            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets( graphicsConfiguration );
            Rectangle screenbounds = graphicsConfiguration.getBounds();
            Point locationOnScreen = getInvoker().getLocationOnScreen();
            Component comp = getInvoker();
            int invokerH = comp instanceof AbstractButton ? getInvoker().getHeight() : 0;
            int maxheight = screenbounds.y + screenbounds.height - invokerH - locationOnScreen.y - screenInsets.bottom - 2;
            // There is always a usable height of at least 50 px, even when the invoker sits near
            // the bottom of the screen.
            if( maxheight < 50 )
            {
                maxheight = 50;
            }
            if( dimension.height > maxheight )
            {
                dimension.height = maxheight;
                // Set the width and add the width of the vertical scrollbar
                dimension.width += sp.getVerticalScrollBar().getMinimumSize().width;
            }
        }
        return dimension;
    }

    /**
     * Insert a menu item into the menu.
     * 
     * @see javax.swing.JPopupMenu#insert(java.awt.Component, int)
     */
    @Override
    public void insert( Component component, int index )
    {
        add( component, index );
    }

    /**
     * Add a Action.
     * 
     * @see javax.swing.JPopupMenu#add(javax.swing.Action)
     */
    @Override
    public JMenuItem add( Action action )
    {
        JMenuItem mi = super.createActionComponent( action );
        mi.setAction( action );
        return add( mi );
    }

    /**
     * @see javax.swing.JPopupMenu#add(javax.swing.JMenuItem)
     */
    @Override
    public JMenuItem add( JMenuItem menuItem )
    {
        content.add( menuItem );
        return menuItem;
    }

    /**
     * @see java.awt.Container#add(java.awt.Component, int)
     */
    @Override
    public Component add( Component comp, int index )
    {
        content.add( comp, index );
        return comp;
    }

    /**
     * @see javax.swing.JPopupMenu#show(java.awt.Component, int, int)
     */
    @Override
    public void show( Component invoker, int x, int y )
    {
        if( invoker != null )
        {
            Window windowAncestor = SwingUtilities.getWindowAncestor( invoker );
            if( windowAncestor != null )
            {
                windowAncestor.addWindowListener( windowAdapter );
            }
        }
        int xOffset = UIManager.getInt( "Menu.submenuPopupOffsetX" );
        int yOffset = UIManager.getInt( "Menu.submenuPopupOffsetY" );
        // Keeps y at least at the look and feel's submenu offset.
        if( y < yOffset )
        {
            y = yOffset;
        }
        // Submenu positions are set after super.show, so that they use the content's preferred
        // width. Each submenu then opens to the right of the scrollable panel.
        super.show( invoker, x, y );
        int prefWidth = content.getPreferredSize().width;
        prefWidth += xOffset;
        for( Component cmp : content.getComponents() )
        {
            if( cmp instanceof JMenu )
            {
                ((JMenu)cmp).setMenuLocation( prefWidth, yOffset );
            }
        }
    }

    /**
     * @see javax.swing.JPopupMenu#setVisible(boolean)
     */
    @Override
    public void setVisible( boolean visible )
    {
        Component invoker = getInvoker();
        // Removes the window listener added in show, so that listeners do not pile up on the
        // window.
        if( invoker != null && !visible )
        {
            Window windowAncestor = SwingUtilities.getWindowAncestor( invoker );
            if( windowAncestor != null )
            {
                windowAncestor.removeWindowListener( windowAdapter );
            }
        }
        super.setVisible( visible );
    }

    /**
     * @see javax.swing.JPopupMenu#addSeparator()
     */
    @Override
    public void addSeparator()
    {
        content.add( new JSeparator() );
    }

    /**
     * Add a Separator if proper.
     */
    public void addSeparatorIfProper()
    {

        // Adds nothing when the popup is empty or already ends in a separator. This avoids a
        // separator at the top and two separators in a row.
        if( content.getComponentCount() != 0 && !( content.getComponent( content.getComponentCount() - 1 ) instanceof JSeparator ) )
        {
            addSeparator();
        }
    }

    /**
     * @see java.awt.Container#add(java.awt.Component)
     */
    @Override
    public Component add( Component comp )
    {
        // Content is a BoxLayout panel
        content.add( comp );
        return comp;
    }

    /**
     * @see javax.swing.JPopupMenu#getSubElements()
     */
    @Override
    public MenuElement[] getSubElements()
    {
        // Menu selection and keyboard navigation depend on this: the items live inside content, so
        // they are reported from there.
        return content.getSubElements();
    }

    /**
     * Remove all components from the PopUp
     */
    @Override
    public void removeAll()
    {
        content.removeAll();
    }

    /**
     * @see javax.swing.JPopupMenu#getComponent()
     */
    @Override
    public Component getComponent()
    {
        return content;
    }

    // Helper class
    private class MenuPanel extends JPanel implements MenuElement
    {

        private static final long serialVersionUID = 1L;

        /**
         * @see javax.swing.MenuElement#getComponent()
         */
        @Override
        public Component getComponent()
        {
            return this;
        }

        /**
         * @see javax.swing.MenuElement#getSubElements()
         */
        @Override
        public MenuElement[] getSubElements()
        {
            ArrayList<MenuElement> mes = new ArrayList<MenuElement>();
            for( int i = 0; i < content.getComponentCount(); i++ )
            {
                Component comp = content.getComponent( i );
                if( comp instanceof MenuElement )
                {
                    // We got a MenuElement. Process it here.
                    MenuElement me = (MenuElement)comp;
                    mes.add( me );
                }
            }
            return mes.toArray( new MenuElement[mes.size()] );
        }

        /**
         * @see javax.swing.MenuElement#menuSelectionChanged(boolean)
         */
        @Override
        public void menuSelectionChanged( boolean isIncluded )
        {
            // No Code needed.
        }

        /**
         * @see javax.swing.MenuElement#processKeyEvent(java.awt.event.KeyEvent, javax.swing.MenuElement[],
         *      javax.swing.MenuSelectionManager)
         */
        @Override
        public void processKeyEvent( KeyEvent event, MenuElement[] path, MenuSelectionManager manager )
        {
            // No Code needed.
        }

        /**
         * @see javax.swing.MenuElement#processMouseEvent(java.awt.event.MouseEvent, javax.swing.MenuElement[],
         *      javax.swing.MenuSelectionManager)
         */
        @Override
        public void processMouseEvent( MouseEvent event, MenuElement[] path, MenuSelectionManager manager )
        {
            // No Code needed.
        }

    }
}
