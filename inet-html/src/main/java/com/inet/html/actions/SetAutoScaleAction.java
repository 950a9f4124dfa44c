/*
 * Toggles auto-scaling of images in the editor found for an event when its view factory is an
 * InetHtmlFactory. The new mode goes to the factory and to every ImageView reached in the view
 * tree. While the mode is on, an ImageScaleHandler is registered as both mouse and mouse-motion
 * listener. The handler hit-tests the root BoxView to find the image under the pointer: a click
 * flips that image's own scaling, and hovering shows its zoom icon and a hand cursor. Turning the
 * mode off removes the handler from both listener lists.
 */
package com.inet.html.actions;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlFactory;
import com.inet.html.views.BoxView;
import com.inet.html.views.ImageView;
import com.inet.html.views.ViewPositionInfo;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;

import javax.swing.JEditorPane;
import javax.swing.border.Border;
import javax.swing.text.Document;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Toggles the auto scale mode of the {@link InetHtmlFactory} and sets it for all images in the {@link JEditorPane}.
 * 
 */
public class SetAutoScaleAction extends InetHtmlAction
{

  private static final long serialVersionUID = 1L;

  /**
   * Kept per action instance, not per editor, and starts false, so the first call enables scaling.
   */
  private boolean enabled;

  /**
   * Create new {@link SetAutoScaleAction}.
   * 
   * @param nm name event command
   */
  public SetAutoScaleAction( String nm )
  {
    super( nm );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void actionPerformed( ActionEvent e )
  {
    JEditorPane editor = getHtmlEditor( e );
    if( editor != null )
    {
      ViewFactory factory = editor.getEditorKit().getViewFactory();
      if( factory instanceof InetHtmlFactory )
      {
        // Flipped first so the factory, the views and the listener choice all use the same new
        // value.
        enabled = !enabled;
        InetHtmlFactory inetFactory = (InetHtmlFactory)factory;
        inetFactory.setAutoScaleImages( enabled );
        // The walk starts at view 0 of the UI's root view.
        updateViews( editor.getUI().getRootView( editor ).getView( 0 ) );
        if( !enabled )
        {
          // Stops at the first handler found and removes it from both lists, since it was added to
          // both.
          MouseListener[] ml = editor.getMouseListeners();
          for( MouseListener l : ml )
          {
            if( l instanceof ImageScaleHandler )
            {
              editor.removeMouseListener( l );
              editor.removeMouseMotionListener( (ImageScaleHandler)l );
              break;
            }
          }
        }
        else
        {
          ImageScaleHandler l = new ImageScaleHandler( editor );
          editor.addMouseListener( l );
          editor.addMouseMotionListener( l );
        }
      }
    }
  }

  /**
   * Depth-first walk; it does not descend into an ImageView, so only non-image views are searched
   * for children.
   */
  private void updateViews( View root )
  {
    for( int i = 0; i < root.getViewCount(); i++ )
    {
      View child = root.getView( i );
      if( child instanceof ImageView )
      {
        ( (ImageView)child ).setAutoScaleMode( enabled );
      }
      else
      {
        updateViews( child );
      }
    }
  }

  /**
   * Handles the zoom and zoom-out on images.
   */
  private static class ImageScaleHandler extends MouseAdapter
  {

    private JEditorPane editor;

    /**
     * A weak reference so it does not keep a removed view alive; a cleared reference reads as no
     * recent image.
     */
    private WeakReference<ImageView> recentImage;

    /**
     * Create new {@link ImageScaleHandler}.
     * 
     * @param editor editor to handle
     */
    public ImageScaleHandler( JEditorPane editor )
    {
      this.editor = editor;
    }

    /**
     * get {@link ImageView} under the mouse
     * 
     * @param pt the mouse location
     * @return the view
     */
    private ImageView getImage( Point pt )
    {
      final View rootView = editor.getUI().getRootView( editor ).getView( 0 );
      Document doc = editor.getDocument();
      if( doc instanceof InetHtmlDocument )
      {
        if( rootView instanceof BoxView )
        {
          final BoxView boxView = (BoxView)rootView;
          Border border = editor.getBorder();
          if( border != null )
          {
            Insets margin = border.getBorderInsets( editor );
            if( margin != null )
            {
              // Shifts the point into the root view's coordinates, for example mouse 10,10 with
              // insets left 2 and top 3 gives 8,7; this changes the Point passed in.
              pt.x -= margin.left;
              pt.y -= margin.top;
            }
          }
          // Hit-tests against a rectangle at the origin sized to the root view's outer width and
          // height.
          final ViewPositionInfo info = ( (BoxView)rootView ).getViewForPosition( pt, new Rectangle( 0, 0, boxView.getOuterWidth(), boxView.getOuterHeight() ) );
          if( info != null && info.getView() instanceof ImageView )
          {
            return (ImageView)info.getView();
          }
        }
      }
      return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mousePressed( MouseEvent e )
    {
      ImageView newImage = getImage( e.getPoint() );
      if( newImage != null )
      {
        // Flips only this image's mode, independent of the action's global flag.
        newImage.setAutoScaleMode( !newImage.isAutoScaleMode() );
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseMoved( MouseEvent e )
    {
      ImageView newImage = getImage( e.getPoint() );
      ImageView lastImage = recentImage != null ? recentImage.get() : null;
      // Same image as before, or still none, so the icon and cursor need no change.
      if( lastImage == newImage )
      {
        return;
      }

      if( lastImage != null )
      {
        // Hides the icon on the image the pointer has left.
        lastImage.setZoomIconVisible( false );
      }

      if( newImage != null )
      {
        // Remembered so the next move can hide its icon again.
        recentImage = new WeakReference<ImageView>( newImage );
        newImage.setZoomIconVisible( true );
        editor.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
      }
      else
      {
        editor.setCursor( Cursor.getDefaultCursor() );
      }
    }
  }
}
