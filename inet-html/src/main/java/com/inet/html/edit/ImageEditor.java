/*
 * Lets the user select, resize and move IMG elements inside an editable JEditorPane, and draws the
 * selection handles. The host passes the view under the pointer to setSelectedView, which records
 * it as the current or pending State. mousePressed classifies the pointer against that outline and
 * activates editing, which sets the pressed flag and installs a caret-blocking navigation filter.
 * mouseDragged reshapes or moves the outline rectangle in place. mouseReleased commits the change
 * to the document, either by cutting the element's HTML and pasting it at the drop offset or by
 * writing CSS width and height. revertOutline then rebuilds the State from the new layout.
 */
package com.inet.html.edit;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.edit.image.PanelBoxModel;
import com.inet.html.edit.image.PanelFloating;
import com.inet.html.edit.image.PanelImageProps;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.utils.Logger;
import com.inet.html.views.BoxView;
import com.inet.html.views.HtmlRootView;
import com.inet.html.views.ImageView;
import com.inet.html.views.ViewPositionInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;

public class ImageEditor extends MouseAdapter implements ElementEditor, EditPainter{
    
    /**
     * Pixel distance within which the pointer counts as being on an edge; with outline.x = 100,
     * any x from 97 to 103 is the left edge.
     */
    private static final int TOLERANCE = 3;
    
    private JEditorPane editor;
    /**
     * The image whose outline is painted and edited; null when nothing is selected.
     */
    private State currentState;
    /**
     * Another image reported while one is already active, kept so that a press on it can switch
     * the selection.
     */
    private State pendingState;
    
    /**
     * Regions of an image outline, each mapped to a predefined cursor; INSIDE means the image is
     * moved, OUTSIDE means no handle is hit.
     */
    enum BORDER{
        N(Cursor.N_RESIZE_CURSOR), NW(Cursor.NW_RESIZE_CURSOR), NE(Cursor.NE_RESIZE_CURSOR), 
        E(Cursor.E_RESIZE_CURSOR), W(Cursor.W_RESIZE_CURSOR), S(Cursor.S_RESIZE_CURSOR), 
        SE(Cursor.SE_RESIZE_CURSOR), SW(Cursor.SW_RESIZE_CURSOR),
        INSIDE(Cursor.MOVE_CURSOR), OUTSIDE(Cursor.DEFAULT_CURSOR);
        
        private int cursor;
        
        BORDER( final int cursor ){
            this.cursor = cursor;
        }
        
        public Cursor getCursor(){
            return Cursor.getPredefinedCursor( cursor );
        }
    }
    
    /**
     * Selection data: the image view, its outline in editor coordinates (mutated while dragging),
     * the element whose offsets and attributes are edited, and the region found by the last
     * updateLocation call.
     */
    private class State {
        private ImageView current;
        private Rectangle outline;
        private Element refElement;
        private BORDER dragBorder;
        
        public State( ImageView current, Rectangle outline, Element refElement ) {
            this.current=current;
            this.outline=outline;
            this.refElement=refElement;
        }
    }
    
    /**
     * True from activateEditor until deactivateEditor, so it also tells whether the navigation
     * filter is installed.
     */
    private boolean pressed = false;
    /**
     * Set by mouseDragged so that mouseReleased only commits after a real drag, not after a plain
     * click.
     */
    private boolean isDrag = false;
    /**
     * Offset from the press point to the outline's origin, used to keep the grab offset while
     * moving.
     */
    private Point startPoint;

    /**
     * {@inheritDoc}
     */
    @Override
    public HTML.Tag[] getHandledTags(){
        return new HTML.Tag[]{ HTML.Tag.IMG };
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public MouseAdapter getMouseHandler(){
        return this;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setSelectedView( BoxView view, Rectangle viewOutline, Element refElement ){
        // A read-only editor drops any selection; the result is true only when there was a
        // selection to clear.
        if( editor.isEditable() == false ) {
            if( currentState != null ) {
                deactivateEditor();
                return true;
            }
            return false;
        }
        if( view instanceof ImageView ) {
            // The caller's rectangle is shifted in place by the editor insets, not copied.
            Rectangle outline = viewOutline;
            Insets insets = editor.getInsets();
            if( insets != null ) {
                outline.x += insets.left;
                outline.y += insets.top;
            }
            // While an image is being edited, a different image only becomes pending, so the
            // active edit is not replaced; hovering the same pending view again keeps its existing
            // State.
            if( currentState != null && pressed ) {
                if( currentState.current != view && (pendingState == null || pendingState.current != view) ) {
                    pendingState = new State( (ImageView)view, outline, refElement );
                }
            } else {
                currentState = new State( (ImageView)view, outline, refElement );
            }
            return true;
        }
        // A non-image view clears the selection unless an edit is in progress; the result is true
        // when no image remains selected.
        if( pressed == false ) {
            deactivateEditor();
        }
        return currentState == null;
    }

    @Override
    public void setEditor(JEditorPane editor) {
        this.editor=editor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseDragged( MouseEvent e ) {
        if( currentState == null ) {
            return;
        }
        Rectangle outline = currentState.outline;
        // Copy of the outline before this step, later united with the new outline so both the old
        // and the new area are repainted.
        Rectangle prevOutline = outline.getBounds();
        // move the top or bottom edge
        switch( currentState.dragBorder ) {
        case N:
        case NW:
        case NE:
            // The bottom edge stays fixed and the top follows the pointer, kept at least one pixel
            // above the bottom. Example: y 100, height 50, pointer at 160 gives y 149 and height
            // 1.
            int y = outline.y + outline.height;
            outline.y = Math.min( y - 1, e.getY() );
            outline.height = Math.max( 1, y - e.getY() );
            break;
        case S:
        case SE:
        case SW:
            // The top stays fixed; the height is the pointer's distance below it, never less than
            // 1.
            outline.height = Math.max( 1, e.getY() - outline.y );
        }
        // Same rule applied horizontally; N, S and INSIDE leave x and width untouched.
        switch( currentState.dragBorder ) {
        case NW:
        case W:
        case SW:
            int x = outline.x + outline.width;
            outline.x = Math.min( x - 1, e.getX() );
            outline.width = Math.max( 1, x - e.getX() );
            break;
        case NE:
        case E:
        case SE:
            outline.width = Math.max( 1, e.getX() - outline.x );
        }

        int repaintRange = 25;

        // Moving keeps the grab offset: startPoint is the outline origin minus the press point, so
        // a pointer that goes 10 px right moves the outline 10 px right. The caret follows as drop
        // feedback, because the filter only overrides moveDot and setDot still passes.
        if( currentState.dragBorder == BORDER.INSIDE ) {
            outline.x = startPoint.x+e.getX();
            outline.y = startPoint.y+e.getY();
            repaintRange=50;
            int pos = editor.getUI().viewToModel( editor, e.getPoint() );
            editor.getCaret().setDot( pos );
        }
        
        e.consume();
        prevOutline = prevOutline.union( outline );
        // Repaints a margin around the union of the old and new outline; moves use a wider margin
        // than resizes.
        editor.repaint( expand( prevOutline, repaintRange ) );

        isDrag=true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseMoved( MouseEvent e ) {
        // The cursor shape tracks the region under the pointer only while editing.
        if( !pressed ) {
            return;
        }
        updateLocation( e, currentState );
        editor.setCursor( currentState.dragBorder.getCursor() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mousePressed( MouseEvent e ) {
        // Both states are classified because the press may target either the current or the
        // pending image.
        updateLocation( e, currentState );
        updateLocation( e, pendingState );
        
        // A press on the current image's edge or body keeps it active and records the grab offset
        // for a move.
        if( currentState != null && currentState.dragBorder != BORDER.OUTSIDE ) {
            startPoint=new Point( currentState.outline.x-e.getX(), currentState.outline.y-e.getY() );
            activateEditor( currentState );
        } else {
            // A press outside the current image ends that edit; the pending image becomes active
            // only if the press hit it.
            deactivateEditor();
            
            if (pendingState != null && pendingState.dragBorder != BORDER.OUTSIDE) {
                activateEditor( pendingState );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseReleased( MouseEvent e ){
        if( isDrag ) {
            isDrag=false;
            if( currentState == null ) {
                return;
            }
            if( currentState.dragBorder == BORDER.INSIDE ) {
                // move an image to another location
                Element refElement = currentState.refElement;
                int pos = editor.getUI().viewToModel( editor, e.getPoint() );
                // A drop inside the image's own offset range is no move; the outline is snapped
                // back to the laid-out position.
                if( pos >= refElement.getStartOffset() && pos <= refElement.getEndOffset() ) {
                    editor.repaint( expand( currentState.outline, 5 ) );
                    revertOutline( currentState );
                    return;
                }
                Document doc = editor.getDocument();
                // The element's range is serialized to HTML before it is removed, so it can be
                // pasted at the drop offset.
                CharArrayWriter out = new CharArrayWriter();
                InetHtmlDocument htmlDoc = (InetHtmlDocument)doc;
                int len = refElement.getEndOffset()-refElement.getStartOffset();
                InetHtmlWriter writer = new InetHtmlWriter( out, htmlDoc, refElement.getStartOffset(), len );
                try {
                    writer.write();
                    doc.remove( refElement.getStartOffset(), len );
                    // Removing the element shifts later offsets left by len. Example: an image at
                    // 10..11 (len 1) dropped at offset 20 is pasted at 19.
                    if( pos > refElement.getEndOffset() ) {
                        pos -= len;
                    }
                    htmlDoc.pasteHTML( out.toString(), pos, pos );
                    // Finds the pasted image by mapping pos to a shape, hit-testing its center for
                    // an ImageView, and making that the current selection.
                    HtmlRootView rootView = (HtmlRootView)editor.getUI().getRootView( editor ).getView( 0 );
                    Rectangle rootSize = new Rectangle( 0, 0, rootView.getOuterWidth(), rootView.getOuterHeight() );
                    Shape newOutline = rootView.modelToView( pos, rootSize, Position.Bias.Forward );
                    if( newOutline != null ) {
                        Rectangle r = newOutline.getBounds();
                        Point pt = new Point( (int)r.getCenterX(), (int)r.getCenterY() );
                        ViewPositionInfo info = rootView.getViewForPosition( pt, rootSize );
                        if( info != null && info.getView() instanceof ImageView ) {
                            currentState = new State((ImageView)info.getView(), info.getBounds(), info.getView().getElement());
                            editor.repaint( expand( currentState.outline, 5 ) );
                        }
                    }
                } catch( BadLocationException e1 ) {
                    Logger.error( e1 );
                } catch( IOException e1 ) {
                    Logger.error( e1 );
                }
            } else {
                // A resize commits the dragged outline size as CSS width and height on the
                // element, then takes the outline from the new layout.
                int w = currentState.outline.width;
                int h = currentState.outline.height;
                InetHtmlDocument doc = (InetHtmlDocument)editor.getDocument();
                MutableAttributeSet attributes = new SimpleAttributeSet();
                attributes.addAttribute(CSS.Attribute.WIDTH, new LengthUnit(w));
                attributes.addAttribute( CSS.Attribute.HEIGHT, new LengthUnit(h));
                doc.setElementAttributes( currentState.refElement, attributes, false );
                revertOutline( currentState );
            }
        }
    }

    /**
     * reread the DOM object and revert the outline box
     * @param state the current state
     * 
     */
    public void revertOutline( State state ) {
        // After the document changes, the image is found again by mapping its start offset to a
        // shape and hit-testing its center. If no ImageView is found there, currentState stays
        // unchanged.
        HtmlRootView rootView = (HtmlRootView)editor.getUI().getRootView( editor ).getView( 0 );
        Rectangle rootSize = new Rectangle( 0, 0, rootView.getOuterWidth(), rootView.getOuterHeight() );
        try {
            Shape newOutline = rootView.modelToView( state.current.getStartOffset(), rootSize, Position.Bias.Forward );
            if( newOutline != null ) {
                Rectangle r = newOutline.getBounds();
                Point pt = new Point( (int)r.getCenterX(), (int)r.getCenterY() );
                ViewPositionInfo info = rootView.getViewForPosition( pt, rootSize );
                if( info != null && info.getView() instanceof ImageView ) {
                    currentState = new State((ImageView)info.getView(), info.getBounds(), info.getView().getElement());
                    editor.repaint( expand( currentState.outline, 5 ) );
                }
            }
        } catch( BadLocationException e ) {
            Logger.error( e );
        }
    }
    
    /**
     * determine which part of the outline box the mouse is over
     * @param e the Mouse event source
     * @param state the state whose drag border is updated
     */
    public void updateLocation( MouseEvent e, State state) {
        if( state == null ) {
            return;
        }
        Rectangle outline = state.outline;
        // Each edge is tested separately; top and bottom are checked first, so corners win over
        // single edges. Example: outline (100,100,50,50) and pointer (102,149) give isLeft and
        // isBottom, so SW. With no edge hit, containment decides between INSIDE and OUTSIDE.
        boolean isLeft = Math.abs( e.getX()-outline.x ) <= TOLERANCE;
        boolean isRight = Math.abs( e.getX()-outline.x-outline.width ) <= TOLERANCE;
        boolean isTop = Math.abs( e.getY()-outline.y ) <= TOLERANCE;
        boolean isBottom = Math.abs( e.getY()-outline.y-outline.height ) <= TOLERANCE;
        if( isTop ) {
            if( isLeft ) {
                state.dragBorder = BORDER.NW;
            } else if( isRight ) {
                state.dragBorder = BORDER.NE;
            } else {
                state.dragBorder = BORDER.N;
            }
        } else if( isBottom ) {
            if( isLeft ) {
                state.dragBorder = BORDER.SW;
            } else if( isRight ) {
                state.dragBorder = BORDER.SE;
            } else {
                state.dragBorder = BORDER.S;
            }
        } else {
            if( isLeft ) {
                state.dragBorder = BORDER.W;
            } else if( isRight ) {
                state.dragBorder = BORDER.E;
            } else {
                if( outline.contains( e.getPoint() ) ) {
                    state.dragBorder = BORDER.INSIDE;
                } else {
                    state.dragBorder = BORDER.OUTSIDE;
                }
            }
        }
    }
    
    /**
     * release the pressed flag and clear the current selection
     */
    public void deactivateEditor(){
        // The filter is removed only when activateEditor installed it.
        if( pressed == true ) {
            editor.setNavigationFilter( null );
        }
        pressed = false;
        if( currentState != null ) {
            // The margin of 4 covers the resize markers, which reach 3 px outside the outline.
            editor.repaint( expand( currentState.outline, 4 ) );
        }
        currentState = null;
        editor.setCursor( Cursor.getDefaultCursor() );
    }
    
    public void activateEditor(State state) {
        pressed = true;
        
        // Turning moveDot into a no-op stops drag selection from extending while the image is
        // edited.
        editor.setNavigationFilter( new NavigationFilter() {

            @Override
            public void moveDot( FilterBypass fb, int dot, Position.Bias bias ) {
                // block caret movement while the image is being edited
            }

        } );
        currentState = state;
        // The pending image has either just been promoted or is replaced by the new selection.
        pendingState = null;
        if( state.current != null ) {
            editor.repaint( expand( state.outline, 4 ) );
        }
    }

    private Rectangle expand(Rectangle source, int amount) {
        // Grows the rectangle by amount on every side; (10,10,20,20) expanded by 5 becomes
        // (5,5,30,30).
        return new Rectangle( source.x-amount, source.y-amount, source.width+amount*2, source.height+amount*2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint( Graphics g ) {
        // paint the outline and resize markers of the selected image
        if( currentState == null ) {
            return;
        }
        State s = currentState;
        // A view without a parent is no longer in the view hierarchy, so the selection is dropped.
        if( s.current.getParent() == null ) {
            // image was deleted by changing the document
            deactivateEditor();
            return;
        }
        // The dashed outline (3 px on, 5 px off) and the markers are drawn only while editing.
        if( pressed ) {
            Graphics2D g2 = (Graphics2D)g;
            g2.setColor( Color.GRAY );
            g2.setStroke( new BasicStroke( 1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1, new float[]{3, 5}, 0 ) );
            Rectangle r = s.outline;
            g2.drawLine( r.x, r.y, r.x, r.y+r.height );
            g2.drawLine( r.x, r.y, r.x+r.width, r.y );
            g2.drawLine( r.x+r.width, r.y, r.x+r.width, r.y+r.height );
            g2.drawLine( r.x, r.y+r.height, r.x+r.width, r.y+r.height );
            g2.setStroke( new BasicStroke( 1 ) );
            drawResizeMarker( g2, r.x, r.y );
            drawResizeMarker( g2, r.x, r.y+r.height );
            drawResizeMarker( g2, r.x+r.width, r.y );
            drawResizeMarker( g2, r.x+r.width, r.y+r.height );
            // Corner markers are always drawn; edge midpoints only above 15 px, so the 7 px
            // markers do not crowd the corners.
            if( r.width > 15 ) {
                drawResizeMarker( g2, r.x+r.width/2, r.y );
                drawResizeMarker( g2, r.x+r.width/2, r.y+r.height );
            }
            if( r.height > 15 ) {
                drawResizeMarker( g2, r.x, r.y+r.height/2 );
                drawResizeMarker( g2, r.x+r.width, r.y+r.height/2 );
            }
        }
    }
    
    private void drawResizeMarker( Graphics2D g, int x, int y ) {
        // A 7x7 square centered on the point, from x-3 to x+3.
        Rectangle rect = new Rectangle( x-3, y-3, 7, 7 );
        g.setColor( Color.GREEN );
        g.fill( rect );
        g.setColor( Color.BLACK );
        g.draw( rect );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EditPainter getPainter(){
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Action> getMenuEntries() {
        // No menu entries unless the pointer was last classified on the current image.
        if( currentState == null || currentState.dragBorder == BORDER.OUTSIDE ) {
            return null;
        }
        List<Action> actions = new ArrayList<Action>();

        actions.add(new AbstractAction( "Image Properties" ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // The panels work on the current image view; the dialog is modal, so its
                // attributes are read only after it closes.
                EditDialog dialog = new EditDialog("Image Properties", SwingUtilities.getWindowAncestor( editor ),
                        new PanelFloating(currentState.current),
                        new PanelImageProps(currentState.current),
                        new PanelBoxModel(currentState.current)
                        );
                dialog.setLocationRelativeTo( editor );
                Point center = new Point((int)currentState.outline.getCenterX(), (int)currentState.outline.getCenterY() );
                SwingUtilities.convertPointToScreen(center, editor);
                Rectangle bounds = dialog.getBounds();
                // The dialog's top-left is placed at the image center in screen coordinates, then
                // moved left or up to end at the screen edge. Example: screen max x 1920, x 1800,
                // width 300 gives x 1800 - 180 = 1620.
                bounds.x = center.x;
                bounds.y = center.y;
                Rectangle screenBounds = editor.getGraphicsConfiguration().getBounds();
                if( bounds.getMaxX() > screenBounds.getMaxX() ) {
                    bounds.x -= bounds.x+bounds.width-screenBounds.x-screenBounds.width;
                }
                if( bounds.getMaxY() > screenBounds.getMaxY() ) {
                    bounds.y -= bounds.y+bounds.height-screenBounds.y-screenBounds.height;
                }
                dialog.setBounds(bounds);
                dialog.setModal( true );
                dialog.setVisible( true );

                AttributeSet atts = dialog.getAttributes();
                // Attributes are applied only when the dialog returned some, and the outline is
                // then taken from the new layout.
                if( atts.getAttributeCount() > 0 ) {
                    InetHtmlDocument doc = (InetHtmlDocument)editor.getDocument();
                    doc.setElementAttributes( currentState.refElement, atts, false );
                    editor.setDocument( doc );
                    revertOutline( currentState );
                }
            }
        });
        return actions;
    }

}
