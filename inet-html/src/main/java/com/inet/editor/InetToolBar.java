/*
 * Wraps a JToolBar in a BorderLayout panel and, when the toolbar is too narrow, hides trailing
 * buttons and separators and offers them as menu items in a popup opened by an extra button on the
 * east side. Every layout pass goes through relayoutComponents, which queues the work on the Swing
 * event thread. The component, ancestor and container listeners trigger a pass. While a pass runs
 * (isWorking), further events only set requireReLayout, so the running loop repeats instead of a
 * second pass starting. extendMenus maps each popup item to the toolbar component it stands for:
 * the popup listener refreshes item text, icon, visibility and enabled state from that component
 * just before showing, and extendAction forwards menu clicks to the component's own listeners.
 * Preferred and minimum widths are capped at 100 and 40 pixels, so a container that honours them
 * can make the panel narrower than the toolbar's contents.
 */
package com.inet.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Combined toolbar. If the toolbar is too small, additional items will be combined in a button that shows a popup with
 * the hidden items in a menu.
 */
public class InetToolBar extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Button placed at BorderLayout.EAST only while the popup holds at least one visible item; it
     * opens expandPopup directly below itself.
     */
    private JButton expandbutton;

    /**
     * The wrapped toolbar, placed in CENTER. Its bounds width is the space that passes measure
     * against, and its children are the candidates for overflow.
     */
    private JToolBar toolbar;

    /**
     * Holds one JMenuItem per overflowed component. Items are inserted at index 0 while the
     * toolbar is scanned right to left, so they end up in toolbar order.
     */
    private JPopupMenu expandPopup;

    /**
     * True only while a pass is inside its loop; every listener checks it and then merely requests
     * another iteration instead of queueing a new pass.
     */
    private volatile boolean isWorking = false;

    /**
     * Set by events that arrive during a pass; the while loop in relayoutComponents repeats until
     * a whole iteration ends with it still false.
     */
    private volatile boolean requireReLayout = false;

    /**
     * Monitor held by the queued pass and by the listener methods that queue a pass or change
     * extendMenus.
     */
    private Object syncObj = new Object();

    /**
     * Maps each popup menu item to the toolbar component it replaces. Components that have an
     * entry here are hidden in the toolbar.
     */
    private HashMap<JMenuItem, Component> extendMenus = new HashMap<JMenuItem, Component>();

    /**
     * Attached only to menu items whose button has no Action; it replays the click on the original
     * button's action listeners.
     */
    private ActionListener extendAction;

    /**
     * C'tor
     * 
     * @param toolbar original toolbar
     */
    public InetToolBar( JToolBar toolbar )
    {
        // BorderLayout lets the toolbar take the CENTER while the expand button, once added, takes
        // a fixed slot in EAST.
        super( new BorderLayout() );
        this.toolbar = toolbar;
        // Floating is turned off, so the toolbar stays inside this panel, where its bounds are
        // measured.
        toolbar.setFloatable( false );
        setOpaque( false );
        add( toolbar, BorderLayout.CENTER );
        expandbutton = new JButton( HtmlEditorUtils.getResourceImage( "expandtoolbar.gif" ) );
        expandbutton.setMargin( new Insets( 0, 2, 0, 2 ) );
        // Hidden and not yet added to the panel; the first pass that leaves a visible item in the
        // popup adds it.
        expandbutton.setVisible( false );
        expandPopup = new JPopupMenu();
        // Called once, after all fields are set, because every listener registered there uses
        // expandbutton, expandPopup or extendMenus.
        registerListeners();
    }

    private void registerListeners()
    {
        expandPopup.addPopupMenuListener( new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible( PopupMenuEvent e )
            {
                // Iterates over a snapshot of the keys, so the loop is unaffected if the map
                // changes while it runs.
                HashSet<JMenuItem> menuset = new HashSet<JMenuItem>();
                menuset.addAll( extendMenus.keySet() );
                for( JMenuItem mi : menuset )
                {
                    Component currComp = extendMenus.get( mi );
                    // ignoreRepaint on a toolbar component serves as a hide flag here. The layout
                    // pass skips such components too, and their menu items are hidden whenever the
                    // popup opens.
                    mi.setVisible( !currComp.getIgnoreRepaint() );
                    // Separators become disabled items, so they can't be chosen, and disabled
                    // buttons give disabled items.
                    mi.setEnabled( currComp.isEnabled() && !( currComp instanceof JSeparator ) );
                    if( currComp instanceof AbstractButton )
                    {
                        AbstractButton abstractButton = (AbstractButton)currComp;
                        String text = abstractButton.getText();
                        // The label falls back from the button text to the tooltip and then to a
                        // single space. For example, an icon-only button with the tooltip "Bold"
                        // shows "Bold".
                        mi.setText( text != null && text.length() != 0 ? text : ( abstractButton.getToolTipText() != null && abstractButton
                            .getToolTipText().length() != 0 ? abstractButton.getToolTipText() : " " ) );
                        mi.setIcon( abstractButton.getIcon() );
                        // The button's mouse listeners are added to the menu item each time the
                        // popup is about to open.
                        for( MouseListener ml : abstractButton.getMouseListeners() )
                        {
                            mi.addMouseListener( ml );
                        }
                        if( abstractButton.getToolTipText() != null && abstractButton.getToolTipText().length() > 0 )
                        {
                            mi.setToolTipText( abstractButton.getToolTipText() );
                        }
                    }
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
            {
                // nothing to do
            }

            @Override
            public void popupMenuCanceled( PopupMenuEvent e )
            {
                // nothing to do
            }
        } );
        extendAction = new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The source is the clicked menu item, which is mapped back to the toolbar
                // component it stands for.
                Object source = e.getSource();
                Component actionComp = extendMenus.get( source );
                if( actionComp != null && actionComp instanceof AbstractButton )
                {
                    AbstractButton abButton = (AbstractButton)actionComp;
                    // The event is retargeted, so the button's listeners see the button as the
                    // source, as for a click in the toolbar.
                    e.setSource( abButton );
                    if( abButton instanceof JToggleButton )
                    {
                        JToggleButton tglButton = (JToggleButton)abButton;
                        // The toggle state is flipped before the listeners run, so they read the
                        // new selection, as they do after a click on a JToggleButton.
                        tglButton.setSelected( !tglButton.isSelected() );
                    }
                    for( ActionListener al : abButton.getActionListeners() )
                    {
                        al.actionPerformed( e );
                    }
                }
            }
        };
        expandbutton.addActionListener( new AbstractAction()
        {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // A click while the popup is already open does nothing. Otherwise the popup
                // appears at x 0 and at y equal to the button height, just under its bottom edge.
                if( !expandPopup.isVisible() )
                {
                    expandPopup.show( expandbutton, 0, expandbutton.getHeight() );
                }
            }
        } );

        // All four events react the same way: defer while a pass runs, ignore while the toolbar is
        // off screen, and otherwise queue a pass.
        ComponentListener compListener = new ComponentListener()
        {
            @Override
            public void componentShown( ComponentEvent e )
            {
                // During a pass, only flag a rerun. The running loop picks it up, so no extra task
                // is queued.
                if( isWorking )
                {
                    requireReLayout = true;
                    return;
                }
                // Nothing is measured while the toolbar isn't showing; a later event, such as
                // ancestorAdded, queues a pass once it is.
                if( !toolbar.isShowing() )
                {
                    return;
                }
                synchronized( syncObj )
                {
                    relayoutComponents();
                }
            }

            @Override
            public void componentResized( ComponentEvent e )
            {
                if( isWorking )
                {
                    requireReLayout = true;
                    return;
                }
                if( !toolbar.isShowing() )
                {
                    return;
                }
                synchronized( syncObj )
                {
                    relayoutComponents();
                }
            }

            @Override
            public void componentMoved( ComponentEvent e )
            {
                if( isWorking )
                {
                    requireReLayout = true;
                    return;
                }
                if( !toolbar.isShowing() )
                {
                    return;
                }
                synchronized( syncObj )
                {
                    relayoutComponents();
                }
            }

            @Override
            public void componentHidden( ComponentEvent e )
            {
                if( isWorking )
                {
                    requireReLayout = true;
                    return;
                }
                if( !toolbar.isShowing() )
                {
                    return;
                }
                synchronized( syncObj )
                {
                    relayoutComponents();
                }
            }
        };
        // Registered on the toolbar itself, so a resize of the toolbar by the panel's layout
        // starts a pass.
        toolbar.addComponentListener( compListener );

        // Ancestor events on this panel also queue passes, covering when this panel or a parent is
        // added, moved or removed, even when the toolbar's own size stays the same.
        addAncestorListener( new AncestorListener()
        {

            @Override
            public void ancestorRemoved( AncestorEvent event )
            {
                if( isWorking )
                {
                    requireReLayout = true;
                    return;
                }
                if( !toolbar.isShowing() )
                {
                    return;
                }
                synchronized( syncObj )
                {
                    relayoutComponents();
                }
            }

            @Override
            public void ancestorMoved( AncestorEvent event )
            {
                if( isWorking )
                {
                    requireReLayout = true;
                    return;
                }
                if( !toolbar.isShowing() )
                {
                    return;
                }
                synchronized( syncObj )
                {
                    relayoutComponents();
                }
            }

            @Override
            public void ancestorAdded( AncestorEvent event )
            {
                if( isWorking )
                {
                    requireReLayout = true;
                    return;
                }
                if( !toolbar.isShowing() )
                {
                    return;
                }
                synchronized( syncObj )
                {
                    relayoutComponents();
                }
            }
        } );

        // Container events follow buttons that are added to or removed from the toolbar after
        // construction.
        toolbar.addContainerListener( new ContainerListener()
        {
            @Override
            public void componentRemoved( ContainerEvent e )
            {
                if( isWorking )
                {
                    requireReLayout = true;
                    return;
                }
                if( !toolbar.isShowing() )
                {
                    return;
                }
                synchronized( syncObj )
                {
                    // A removed child may still have a menu item; removePopupComponent drops that
                    // item and queues a pass.
                    removePopupComponent( e.getChild() );
                }
            }

            @Override
            public void componentAdded( ContainerEvent e )
            {
                if( isWorking )
                {
                    requireReLayout = true;
                    return;
                }
                if( !toolbar.isShowing() )
                {
                    return;
                }
                synchronized( syncObj )
                {
                    // The added child is checked by the next pass, which moves it to the popup if
                    // it doesn't fit.
                    addPopupComponent( e.getChild() );
                }
            }
        } );
    }

    /**
     * Removes every menu item that stands for comp, then queues a pass. It loops over a key
     * snapshot because entries are removed inside the loop.
     */
    private void removePopupComponent( Component comp )
    {
        HashSet<JMenuItem> menuset = new HashSet<JMenuItem>();
        menuset.addAll( extendMenus.keySet() );
        for( JMenuItem mi : menuset )
        {
            Component currComp = extendMenus.get( mi );
            if( currComp.equals( comp ) )
            {
                // A pass hid comp when it moved it to the popup, so it is made visible again
                // before its entry goes.
                currComp.setVisible( true );
                extendMenus.remove( mi );
                // Remove Action as menu is a new created one
                mi.setAction( null );
                expandPopup.remove( mi );
            }
        }
        relayoutComponents();
    }

    private void addPopupComponent( Component comp )
    {
        // TODO: Add component to popup
        relayoutComponents();
    }

    /**
     * Returns at once, because it only queues the pass with invokeLater; the pass then runs on the
     * event dispatch thread under syncObj. Each call queues its own task, and each task runs the
     * whole algorithm.
     */
    public void relayoutComponents()
    {
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                synchronized( syncObj )
                {
                    // Set to true so the loop body runs at least once. Events caused by the pass
                    // itself, such as setVisible calls, set it again only if they arrive before
                    // isWorking is cleared.
                    requireReLayout = true;
                    while( requireReLayout )
                    {
                        requireReLayout = false;
                        isWorking = true;
                        // The toolbar's width is the space available. The expand button sits
                        // outside it, in EAST, so it takes no part in this measure.
                        Rectangle visibleRect = toolbar.getBounds();
                        Component[] components = toolbar.getComponents();
                        // move overflowing components from the end of the toolbar into the popup
                        for( int i = components.length - 1; i >= 0; i-- )
                        {
                            if( components.length == 0 ) // the size changed in the meantime
                            {
                                break;
                            }
                            if( i > components.length - 1 )
                            {
                                // the size changed in the meantime, start at the beginning
                                i = components.length - 1;
                            }
                            Component currComp = components[i];
                            // Only buttons and separators can move to the popup; any other child
                            // stays in the toolbar.
                            if( !( currComp instanceof AbstractButton || currComp instanceof JSeparator ) )
                            {
                                continue;
                            }
                            else if( currComp.getIgnoreRepaint() )
                            {
                                // Components flagged with ignoreRepaint are left out of overflow
                                // handling entirely.
                                continue;
                            }
                            else if( !currComp.isVisible() )
                            {
                                // Hidden components are skipped, including those that an earlier
                                // pass already moved to the popup.
                                continue;
                            }
                            else
                            {
                                // The test uses the current x plus the preferred width. For
                                // example, with a toolbar 300 wide, a button at x=280 with a
                                // preferred width of 24 ends at 304, which is more than 300, so it
                                // moves to the popup.
                                Rectangle compbounds = currComp.getBounds();
                                Dimension compsize = currComp.getPreferredSize();
                                if( compbounds.x + compsize.width > visibleRect.width )
                                {
                                    // add to menu
                                    JMenuItem mi = new JMenuItem();
                                    currComp.setVisible( false );
                                    if( currComp instanceof AbstractButton )
                                    {
                                        AbstractButton abstractButton = (AbstractButton)currComp;
                                        // With an Action, the menu item shares it, so a click runs
                                        // the Action directly. Otherwise extendAction forwards the
                                        // click.
                                        if( abstractButton.getAction() != null )
                                        {
                                            mi.setAction( abstractButton.getAction() );
                                        }
                                        else
                                        {
                                            mi.addActionListener( extendAction );
                                        }
                                        String text = abstractButton.getText();
                                        mi.setActionCommand( abstractButton.getActionCommand() );
                                        mi.setText( text != null && text.length() != 0 ? text : ( abstractButton.getToolTipText() != null && abstractButton
                                            .getToolTipText().length() != 0 ? abstractButton.getToolTipText() : " " ) );

                                        mi.setIcon( abstractButton.getIcon() );
                                        if( abstractButton.getToolTipText() != null && abstractButton.getToolTipText().length() > 0 )
                                        {
                                            mi.setToolTipText( abstractButton.getToolTipText() );
                                        }
                                    }
                                    // A component can already have an item from an earlier pass;
                                    // the new item is then dropped and the old one is kept.
                                    boolean existing = false;
                                    for( JMenuItem existingMI : extendMenus.keySet() )
                                    {
                                        if( extendMenus.get( existingMI ).equals( currComp ) )
                                        {
                                            existing = true;
                                            break;
                                        }
                                    }
                                    if( !existing )
                                    {
                                        extendMenus.put( mi, currComp );
                                        // Inserting at index 0 keeps the popup in toolbar order,
                                        // because this loop runs from the rightmost component
                                        // leftwards.
                                        expandPopup.add( mi, 0 );
                                    }
                                }
                                else
                                {
                                    // The scan stops at the first visible candidate that fits, and
                                    // every component to its left is left in place.
                                    break;
                                }
                            }
                        }

                        // Calculate current used space in toolbar again

                        int currentUsedSpace = 0;
                        // Used space follows the right edge of the visible components. A component
                        // that starts past the running total resets it to its own right edge;
                        // otherwise its width is added. For example, buttons at x=0 and x=24, both
                        // 24 wide, give 0+24=24 and then 24+24=48.
                        for( Component cmp : components )
                        {
                            if( cmp.isVisible() )
                            {
                                Rectangle cmpbounds = cmp.getBounds();
                                if( cmpbounds.x > currentUsedSpace )
                                {
                                    currentUsedSpace = cmpbounds.x + cmpbounds.width;
                                }
                                else
                                {
                                    currentUsedSpace += cmp.getWidth();
                                }
                            }
                        }

                        // and now move components back to the toolbar as long as they fit
                        int componentCount = expandPopup.getComponentCount();
                        // Moves components back while the used space plus the preferred width
                        // stays below the toolbar width. For example, with 250 used, a width of
                        // 300 and a preferred width of 24, 274 is less than 300, so the component
                        // returns. After each removal, i = -1 restarts the scan at the top item.
                        for( int i = 0; i < componentCount; i++ )
                        {
                            if( expandPopup.getComponentCount() == 0 ) // might have become 0 during execution
                            {
                                break;
                            }
                            Component curMI = expandPopup.getComponent( i );
                            Component currComp = extendMenus.get( curMI );
                            // Popup children without a mapping are left untouched.
                            if( currComp != null )
                            {
                                Dimension compbounds = currComp.getPreferredSize();
                                if( currentUsedSpace + compbounds.width < visibleRect.width )
                                {
                                    // The component becomes visible again unless ignoreRepaint
                                    // marks it as hidden.
                                    currComp.setVisible( !currComp.getIgnoreRepaint() );
                                    extendMenus.remove( curMI );
                                    // Remove Action as menu is a new created one
                                    ( (JMenuItem)curMI ).setAction( null );
                                    expandPopup.remove( i );
                                    i = -1;
                                    componentCount = expandPopup.getComponentCount();
                                    currentUsedSpace += compbounds.width;
                                }
                                else
                                {
                                    // Stops at the first item that doesn't fit, so restored
                                    // components follow the visible ones in toolbar order.
                                    break;
                                }
                            }
                        }
                        // Remove menu items whose components are visible in the toolbar again
                        componentCount = expandPopup.getComponentCount();
                        // Drops items whose toolbar component is visible, so no button shows both
                        // in the toolbar and in the popup. It uses the same restart-from-zero
                        // pattern as the loop above.
                        for( int i = 0; i < componentCount; i++ )
                        {
                            if( expandPopup.getComponentCount() == 0 ) // might have become 0 during execution
                            {
                                break;
                            }
                            Component curMI = expandPopup.getComponent( i );
                            Component currComp = extendMenus.get( curMI );
                            if( currComp != null && currComp.isVisible() )
                            {
                                extendMenus.remove( curMI );
                                // Remove Action as menu is a new created one
                                ( (JMenuItem)curMI ).setAction( null );
                                expandPopup.remove( i );
                                i = -1;
                                componentCount = expandPopup.getComponentCount();
                            }
                        }
                        // Inspect, if some allowed items are within popup
                        boolean buttonvisible = expandPopup.getComponentCount() > 0;
                        // An item made invisible by the popup listener's ignoreRepaint rule
                        // doesn't count, so the button shows only if at least one item is visible.
                        if( buttonvisible )
                        {
                            buttonvisible = false;
                            for( Component popcomp : expandPopup.getComponents() )
                            {
                                if( popcomp.isVisible() )
                                {
                                    buttonvisible = true;
                                    break;
                                }
                            }
                        }
                        if( buttonvisible )
                        {
                            if( !expandbutton.isVisible() )
                            {
                                // Added only when the button changes from hidden to shown. The
                                // validate call after the loop then narrows the CENTER toolbar,
                                // which fires componentResized and queues another pass.
                                InetToolBar.this.add( expandbutton, BorderLayout.EAST );
                            }
                        }
                        else if( expandbutton.isVisible() )
                        {
                            // Taking the button out of EAST gives its width back to the toolbar at
                            // the next validation.
                            InetToolBar.this.remove( expandbutton );
                        }
                        expandbutton.setVisible( buttonvisible );
                        // Cleared inside the loop, so an event that arrives after this point
                        // queues a new pass instead of extending this one.
                        isWorking = false;
                    }
                }
                // Runs once after the loop, laying out the panel with the expand button added or
                // removed.
                validate();
                repaint();
            }
        } );
    }

    /**
     * Returns the preferred size of the panel with the width limited to 100.
     * 
     * @return zero size when the toolbar is hidden, else the limited preferred size
     */
    @Override
    public Dimension getPreferredSize()
    {
        // A hidden toolbar reports zero size, so the panel takes no space in its container.
        if( !toolbar.isVisible() )
        {
            return new Dimension( 0, 0 );
        }
        else
        {
            Dimension d = super.getPreferredSize();
            // The cap lets a layout that uses preferred sizes give the panel less width than the
            // full toolbar, which the overflow logic then handles.
            if( d.width > 100 )
            {
                d.width = 100;
            }
            return d;
        }
    }

    /**
     * Returns the minimum size of the panel with the width limited to 40.
     * 
     * @return zero size when the toolbar is hidden, else the limited minimum size
     */
    @Override
    public Dimension getMinimumSize()
    {
        if( !toolbar.isVisible() )
        {
            return new Dimension( 0, 0 );
        }
        else
        {
            Dimension d = super.getMinimumSize();
            // The minimum width is capped at 40, so the panel can be squeezed down to about the
            // width of the expand button.
            if( d.width > 40 )
            {
                d.width = 40;
            }
            return d;
        }
    }

    /**
     * return the toolbar
     * 
     * @return toolbar
     */
    public JToolBar getToolBar()
    {
        return toolbar;
    }
}
