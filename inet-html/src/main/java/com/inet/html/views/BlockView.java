package com.inet.html.views;

import com.inet.html.CssDocument;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlFactory;
import com.inet.html.ViewPainter;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.HTML.Tag;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.Styles;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.event.AttributeUndoableEdit;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.BackgroundPosition;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.ListPositionValue;
import com.inet.html.parser.converter.ListStyleType;
import com.inet.html.parser.converter.Overflow;
import com.inet.html.parser.converter.TransformValue;
import com.inet.html.parser.converter.UriValue;
import com.inet.html.parser.converter.VisibilityValue;
import com.inet.html.utils.DOMUtils;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.JWebEngineLicense;
import com.inet.html.utils.Logger;
import com.inet.html.utils.ViewUtils;
import com.inet.html.views.layouts.BlockLayout;
import com.inet.html.views.layouts.ILayouted;
import com.inet.html.views.layouts.InlineLayout;
import com.inet.html.views.layouts.Layout;
import com.inet.html.views.layouts.Layout.PositionInfo;
import com.inet.html.views.layouts.NoLayout;
import com.inet.html.views.layouts.StackManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentEvent.ElementChange;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * View that uses the block model.
 *
 */
public class BlockView extends BoxView implements Cloneable, ILayouted
{
    private static final BoxView[] EMPTY_VIEWS = new BoxView[0];

    /**
     * This is a sentinel list that is compared by identity. It tells the update methods that the
     * view was fully rebuilt and no further child updates are needed. It also serves as the lock
     * for renderBGImage.
     */
    private static final ArrayList<Element> VIEW_REBUILT = new ArrayList<Element>( 0 );

    /**
     * Layout manager for the childs inside the block.
     * 
     */
    private Layout layout;

    /**
     * The number of used entries in the children array.
     * @see #getViewCount()
     */
    private int viewCount;

    /**
     * The children of this view.
     */
    private BoxView[] views = EMPTY_VIEWS;

    /**
     * Value for next list marker.
     */
    private AtomicInteger listValue;

    /** 
     * Manager for positioned elements.
     * 
     */
    private StackManager floatManager;

    /**
     * The value from the CSS text-indent setting.
     */
    private LengthUnit textIndent;

    /**
     * The collapsed margins including the gains from parents.
     */
    private Insets collapsedMargins = new Insets( 0, 0, 0, 0 );

    /**
     * Tag type of the html element or null.
     */
    private Tag tag;

    /**
     * Cached block span after layouting.
     */
    private Rectangle span;

    /**
     * This is shared by all views. It decides whether the overlay image is rendered and painted.
     */
    private static boolean userMarker = true;

    private static Image backgroundImage = null;

    private static final int IMG_WIDTH = 600;

    private static final int IMG_HEIGHT = 130;

    /**
     * Comparator for sorting elements by start offset and end offset.
     */
    private static final ElementComparator ELEM_COMPARE = new ElementComparator();

    /**
     * When set, this view registered a relative height with the render context and must unregister
     * it when it is detached.
     */
    private boolean isBodyDependentRelative = false;

    private boolean hasTransform = false;

    private boolean isQuirks = false;

    /**
     * Check the license
     */
    static
    {
        InputStream in = InetHtmlDocument.class.getResourceAsStream( "license.txt" );
        if( in == null )
            in = InetHtmlDocument.class.getResourceAsStream( "licence.txt" );
        if( in != null )
        {
            try
            {
                // 0x190 bytes is the initial buffer and chunk size. The loop grows the output
                // stream for longer files.
                ByteArrayOutputStream bout = new ByteArrayOutputStream( 0x190 );
                int len = 0;
                byte[] buffer = new byte[0x190];
                try
                {
                    while( ( len = in.read( buffer ) ) >= 0 )
                    {
                        bout.write( buffer, 0, len );
                    }
                }
                catch( IOException e )
                {
                    e.printStackTrace( System.err );
                }
                byte[] bytes = bout.toByteArray();
                // A leading UTF-8 byte order mark (EF BB BF) is removed before the text is parsed.
                if( bytes.length > 3 && bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65 )
                {
                    byte[] bytesCopy = new byte[bytes.length - 3];
                    System.arraycopy( bytes, 3, bytesCopy, 0, bytes.length - 3 );
                    bytes = bytesCopy;
                }
                JWebEngineLicense license = new JWebEngineLicense( new String( bytes ) );
                // The marker stays on only when the license is not valid and the document is not
                // ready. setParent turns it off later once the document reports that it is ready.
                userMarker = !license.isValid() && !InetHtmlDocument.isReady();
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch( IOException e )
                {
                }
            }
        }
    }

    /**
     * Please note: The given element is used to restrict the various methods to
     * only take the given element account.
     * 
     * @param elem the associated model element.
     */
    public BlockView( Element elem )
    {
        super( elem );
        // The overlay image is created once, lazily, on the first construction while the marker is
        // active.
        if( userMarker && backgroundImage == null )
        {
            renderBGImage();
        }
        setTag( elem );
    }

    /**
     * Please note: The given element is used to restrict the various methods to
     * only take the given element account.
     * 
     * @param elem the associated model element.
     * @param painter this is the painter to use for this view.
     */
    public BlockView( Element elem, ViewPainter painter )
    {
        super( elem, painter );
        if( userMarker && backgroundImage == null )
        {
            renderBGImage();
        }
        setTag( elem );
    }

    /**
     * @param elem the element.
     */
    private void setTag( Element elem )
    {
        if( elem != null )
        {
            Object attribute = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
            if( attribute instanceof Tag )
            {
                tag = (Tag)attribute;
            }
            Document document = elem.getDocument();
            if( document instanceof InetHtmlDocument )
            {
                // Loose doctypes enable the quirks margin rules in getBaseInsets.
                isQuirks = ( (InetHtmlDocument)document ).getDocType().isLooseType();
            }
        }
    }

    /**
     * Get the list counter.
     * 
     * @return the counter
     */
    public AtomicInteger getListValue()
    {
        // The counter is created once and then shared. Each list item's marker calls
        // getAndIncrement on its parent's counter, so the items are numbered in the order their
        // views are built.
        if( listValue != null )
        {
            return listValue;
        }
        IntegerValue listStart = StyleResolver.getAttributeValue( getElement(), AttributeFinder.START );
        if( listStart != null )
        {
            // Without a start attribute, numbering begins at 1.
            listValue = new AtomicInteger( listStart.getInt() );
        }
        else
        {
            listValue = new AtomicInteger( 1 );
        }
        return listValue;
    }

    /**
     * Sets the parent of the view.
     * This can be null if the view is no longer used.
     * If there is a change, the view gets reconstructed (only if the elements have children).
     * 
     * @param parent the parent
     */
    @Override
    public void setParent( View parent )
    {
        // avoid unnecessary updates
        if( getParent() != null && getParent() == parent )
            return;

        // Detaching releases the child views, the layout and the float positions, so reattaching
        // through setParent rebuilds everything from the element. rebuildView depends on this.
        if( parent == null )
        {
            if( isPositionRoot() && floatManager != null )
            {
                floatManager.clear();
            }
            layout = null;
            removeAll();
            if( isBodyDependentRelative )
                getRenderContext().registerRelativeHeight( false );
            super.setParent( null );
            return;
        }
        super.setParent( parent );

        // A relative height whose parent has no fixed height depends on the body height and is
        // registered with the render context.
        if( getHeightUnit() != null && getHeightUnit().getType() == LengthUnit.REALTIVE && getDisplay() != DisplayValue.INLINE
                        && parent instanceof ILayouted )
        {
            LengthUnit parentHeight = ( (BoxView)parent ).getHeightUnit();
            if( parentHeight == null || parentHeight.isAuto() )
            {
                getRenderContext().registerRelativeHeight( true );
                isBodyDependentRelative = true;
            }
        }
        if( tag == Tag.BODY )
        {
            getRenderContext().setBodyHeightFixed( getHeightUnit() != null && !getHeightUnit().isAuto()
                            && getHeightUnit().getType() != LengthUnit.REALTIVE );
        }

        if( InetHtmlDocument.isReady() )
        {
            userMarker = false;
            backgroundImage = null;
        }

        ViewFactory factory = getViewFactory();
        // Existing children other than a lone marker are only reattached. The NoLayout set here
        // replaces any previous layout.
        if( factory == null || ( getViewCount() > 1 || ( getViewCount() > 0 && !( (BoxView)getView( 0 ) ).isMarker() ) ) )
        {
            // children already exist, only reconnect them
            for( int i = 0; i < getViewCount(); i++ )
            {
                if( Logger.doesLog( 1 ) )
                {
                    if( getView( i ) == null )
                    {
                        Logger.error( "SubView " + i + " is null in view " + getElement() );
                    }
                }
                getView( i ).setParent( this );
            }
            layout = new NoLayout( this );

            return;
        }

        Element elem = getElement();
        int n = elem.getElementCount();
        // Element without children gets a NoLayout, and only if it has no layout yet.
        if( n <= 0 )
        {
            // no child elements
            if( layout == null )
            {
                layout = new NoLayout( this );
            }
            return;
        }

        ArrayList<BoxView> inlineBoxes = new ArrayList<BoxView>();
        ArrayList<BoxView> blocks = new ArrayList<BoxView>( n );

        // list marker for list items
        BoxView marker = null;
        boolean isInsideMarker = false;
        if( getDisplay() == DisplayValue.LIST_ITEM )
        {
            // A list style of none with no image means that no marker view is created.
            int listStyle = ListStyleType.NONE;
            ListStyleType listStyleValue = StyleResolver.getAttributeValue( elem, AttributeFinder.LIST_STYLE_TYPE );
            if( listStyleValue != null )
            {
                listStyle = listStyleValue.getType();
            }

            UriValue image = StyleResolver.getAttributeValue( elem, AttributeFinder.LIST_STYLE_IMAGE );
            if( listStyle != ListStyleType.NONE || image != null && !image.isNone() )
            {
                // create list item after calculating the number in the list
                AtomicInteger parentListValue = ( (BlockView)parent ).getListValue();
                IntegerValue currentValue = StyleResolver.getAttributeValue( elem, AttributeFinder.VALUE );
                if( currentValue != null )
                {
                    // An explicit value attribute on the item resets the parent counter, and later
                    // items continue from it.
                    parentListValue.set( currentValue.getInt() );
                }
                ListPositionValue markerPos = StyleResolver.getAttributeValue( elem, AttributeFinder.LIST_STYLE_POSITION );
                // Only an inside position puts the marker inside the first implied block.
                // Otherwise it becomes a sibling in front of the content.
                isInsideMarker = markerPos != null && markerPos.getType() == ListPositionValue.INSIDE;
                marker = ( (InetHtmlFactory)getViewFactory() ).createListItem( this, parentListValue.getAndIncrement() );
                marker.setRoot( getHTMLRoot() );
            }
        }
        // A marker kept from an earlier build is reused and always treated as inside.
        if( getViewCount() > 1 && ( (BoxView)getView( 0 ) ).isMarker() )
        {
            marker = (BoxView)getView( 0 );
            remove( 0 );
            isInsideMarker = true;
        }

        for( int i = 0; i < n; i++ )
        {
            Element e = elem.getElement( i );
            addContentViews( e, inlineBoxes, blocks, false );
        }
        View[] newViews;
        if( blocks.size() > 0 )
        {
            // Inline views collected after the last block are wrapped in an anonymous block so
            // that a block layout holds only blocks.
            checkIfAnonymousBlockNeeded( inlineBoxes, blocks );
            if( marker != null )
            {
                if( isInsideMarker && blocks.size() > 0
                                && blocks.get( 0 ).getAttributes().getAttribute( StyleConstants.NameAttribute ) == Tag.IMPLIED )
                {
                    blocks.get( 0 ).insert( 0, marker );
                }
                else
                {
                    blocks.add( 0, marker );
                }
            }
            layout = new BlockLayout( this );
            newViews = new View[blocks.size()];
            blocks.toArray( newViews );
        }
        else
        {
            if( marker != null )
            {
                inlineBoxes.add( 0, marker );
            }
            layout = new InlineLayout( this );
            newViews = new View[inlineBoxes.size()];
            inlineBoxes.toArray( newViews );
        }
        // The new views are appended after any existing ones. On a fresh build the count is 0, so
        // this is a plain insert.
        replace( getViewCount(), 0, newViews );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Insets getBaseInsets( int type, int reference, Element refElement )
    {
        Insets insets = super.getBaseInsets( type, reference, refElement );
        // Quirks rules apply only to margins and only when the insets are computed for
        // this view's own element.
        if( isQuirks && type == MODE_MARGIN && tag != null && refElement == getElement() )
        {
            // check for quirks rules
            switch( tag )
            {
                case P :
                case DL :
                case BLOCKQUOTE :
                case H1 :
                case H2 :
                case H3 :
                case H4 :
                case H5 :
                case H6 :
                case LI :
                case PRE :
                case UL :
                case MENU :
                case DIR :
                case OL :
                    if( getParent() instanceof BlockView )
                    {
                        BlockView bv = (BlockView)getParent();
                        if( bv.tag != null )
                        {
                            switch( bv.tag )
                            {
                                case BODY :
                                case TH :
                                case TD :
                                    if( bv.getViewCount() > 0 )
                                    {
                                        if( bv.getView( 0 ) == this )
                                        {
                                            // remove margin if style sheet was not modified
                                            Styles defaultStyles = ( (InetHtmlDocument)getElement().getDocument() )
                                                            .getStyleSheet( "DEFAULT" );
                                            Object defaultMargin = defaultStyles
                                                            .getDefaultSet( tag )
                                                            .getAttribute( TemporaryStyle.Attribute.MARGIN_TOP );
                                            LengthUnit currentMargin = StyleResolver.getAttributeValue( getElement(),
                                                            AttributeFinder.MARGIN_TOP );
                                            // Identity comparison: the top margin is dropped only
                                            // while the resolved value is the same object as the
                                            // default style sheet entry, so any author margin
                                            // keeps it.
                                            if( defaultMargin == currentMargin )
                                            {
                                                insets.top = 0;
                                            }
                                        }
                                        // The bottom margin is dropped only for the last child,
                                        // and only for P elements, empty elements, or elements
                                        // whose first child is content.
                                        if( bv.getView( bv.getViewCount() - 1 ) == this && ( tag == Tag.P
                                                        || getElement().getElementCount() == 0 || getElement()
                                                                        .getElement( 0 ).getAttributes()
                                                                        .getAttribute( StyleConstants.NameAttribute ) == Tag.CONTENT ) )
                                        {
                                            // remove margin if style sheet was not modified
                                            Styles defaultStyles = ( (InetHtmlDocument)getElement().getDocument() )
                                                            .getStyleSheet( "DEFAULT" );
                                            Object defaultMargin = defaultStyles.getDefaultSet( tag ).getAttribute(
                                                            TemporaryStyle.Attribute.MARGIN_BOTTOM );
                                            LengthUnit currentMargin = StyleResolver.getAttributeValue( getElement(),
                                                            AttributeFinder.MARGIN_BOTTOM );
                                            if( defaultMargin == currentMargin )
                                            {
                                                insets.bottom = 0;
                                            }
                                        }
                                    }
                                    break;
                                default :
                                    break;
                            }
                        }
                    }
            }
        }
        return insets;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRelativeValues( int parentWidth )
    {
        if( hasRelativeMargin() )
        {
            Insets prev = (Insets)getBox().getMargins().clone();
            Insets margins = getBaseInsets( 2, parentWidth, getElement() );
            // The collapsed gain that was added on top of the box margins is carried over, so
            // recomputed relative margins keep the gain from parents.
            prev.top -= collapsedMargins.top;
            prev.bottom -= collapsedMargins.bottom;
            // Top and bottom keep the difference between the new margin and the previous gain,
            // while left and right are taken as they are.
            collapsedMargins.set( margins.top - prev.top, margins.left, margins.bottom - prev.bottom, margins.right );
            getBox().setMargins( margins );
        }
        if( hasRelativePadding() )
        {
            getBox().setPadding( getBaseInsets( 1, parentWidth, getElement() ) );
        }
    }

    /**
     * Adds the views for the passed element depending on whether it is a block or inline
     * view.
     * 
     * @param element the element to create children
     * @param inlineBoxes the list to add all inline elements
     * @param blocks the list to add all block elements
     * @param relative true, if the relative switch is already on
     */
    private void addContentViews( final Element element, final ArrayList<BoxView> inlineBoxes,
                    final ArrayList<BoxView> blocks, boolean relative )
    {
        AttributeSet attrs = element.getAttributes();
        Object tag = attrs.getAttribute( StyleConstants.NameAttribute );
        // Script elements never get views.
        if( tag == HTML.Tag.SCRIPT )
        {
            return;
        }
        // Empty content leaves are skipped so that no zero-length view fragments are created.
        if( tag == HTML.Tag.CONTENT && element.getStartOffset() >= element.getEndOffset() )
        {
            // do not partially create empty content elements
            return;
        }

        ViewFactory viewFactory = getViewFactory();
        BoxView child = (BoxView)viewFactory.create( element );
        if( child == null )
        {
            return;
        }
        if( child.isBlock() && child.isInFlow() )
        {
            checkIfAnonymousBlockNeeded( inlineBoxes, blocks );
            // relative is passed down from a relatively positioned inline parent, so the nested
            // views inherit that position.
            if( relative )
                child.setPosition( com.inet.html.parser.converter.Position.RELATIVE );
            blocks.add( child );
        }
        else
        {
            if( child instanceof InlineView )
            {
                // expand the children of inline elements
                int n = element.getElementCount();
                for( int i = 0; i < n; i++ )
                {
                    Element e = element.getElement( i );
                    // Children of inline elements are flattened into this block's lists rather
                    // than kept under an inline view.
                    addContentViews( e, inlineBoxes, blocks, relative || child.getPosition() == com.inet.html.parser.converter.Position.RELATIVE );
                }
            }
            else
            {
                // skip non-inflow elements, float has to be moved to block handling
                if( this.tag == Tag.IMPLIED && !child.isInFlow() && !child.isFloating() )
                {
                    return;
                }
                if( relative )
                {
                    child.setPosition( com.inet.html.parser.converter.Position.RELATIVE );
                }
                inlineBoxes.add( child );
            }
        }
    }

    /**
     * Check if views have to be added into a anonymous block, if so add them.
     * 
     * @param inlineBoxes the list with views of now blocks
     * @param blocks the list with block level views
     * @return true, if the lists have actually been modified
     */
    private boolean checkIfAnonymousBlockNeeded( ArrayList<BoxView> inlineBoxes, ArrayList<BoxView> blocks )
    {
        int n = inlineBoxes.size();
        if( n > 0 )
        {
            Document document = getDocument();
            if( !( document instanceof CssDocument ) )
            {
                // Views other than CssDocument ones cannot create anonymous elements, so the
                // inline views remain in the list.
                return false; // no further layouting
            }

            // check if float elements are around and no inline elements 
            boolean allFloats = true;
            for( BoxView inline : inlineBoxes )
            {
                if( inline.isInFlow() && !ElementUtils.isEndMarker( inline.getElement() ) )
                {
                    allFloats = false;
                    break;
                }
            }
            // When only floats, positioned views and end markers are present, they are promoted
            // directly to blocks and no wrapper is created. End markers are discarded.
            if( allFloats )
            {
                for( BoxView inline : inlineBoxes )
                {
                    if( !ElementUtils.isEndMarker( inline.getElement() ) )
                    {
                        blocks.add( inline );
                    }
                }
                inlineBoxes.clear();
                return false;
            }

            // also ignore if only an end marker remains
            if( n == 1 )
            {
                BoxView inline = inlineBoxes.get( 0 );
                if( ElementUtils.isEndMarker( inline.getElement() ) )
                {
                    inlineBoxes.clear();
                    return false;
                }
            }

            // we have views that have to be moved into a new implied views 
            AbstractDocument.BranchElement elem = ( (CssDocument)document ).createAnnonymousElement( getElement() );
            BlockView anonymousBlock = (BlockView)( (InetHtmlFactory)getViewFactory() ).create( elem, 3 );
            // copy inline elements
            ArrayList<Element> children = new ArrayList<Element>();
            ArrayList<BoxView> childViews = new ArrayList<BoxView>();
            ArrayList<BoxView> positioned = new ArrayList<BoxView>();
            for( int i = 0; i < n; i++ )
            {
                BoxView v = inlineBoxes.get( i );
                if( !v.isMarker() )
                {
                    if( !v.isInFlow() && !v.isFloating() )
                    {
                        if( children.size() == 0 )
                        {
                            // a: do not move leading positioned views to new block
                            blocks.add( v );
                        }
                        else
                        {
                            // b: trailing positioned views follow the new block
                            positioned.add( v );
                        }
                    }
                    else
                    {
                        children.add( v.getElement() );
                        childViews.add( v );
                    }
                }
            }

            // move elements
            elem.replace( 0, 0, children.toArray( new Element[children.size()] ) );
            anonymousBlock.layout = new InlineLayout( anonymousBlock );
            // move parent and references to views
            anonymousBlock.moveViewsToAnonymousBlock( this, childViews.toArray( new BoxView[childViews.size()] ) );

            // generate result
            inlineBoxes.clear();
            blocks.add( anonymousBlock );
            blocks.addAll( positioned );
            return true;
        }
        return false;
    }

    /**
     * Does move the views to the anonymous block.
     * @param parent the block parent of the anonymous block
     * @param newViews the new children
     */
    private void moveViewsToAnonymousBlock( View parent, BoxView[] newViews )
    {
        // The parent is set through super directly, so BlockView.setParent does not rebuild
        // children from the still-empty element.
        super.setParent( parent );
        for( BoxView view : views )
        {
            view.setParent( null );
        }
        views = newViews;
        for( BoxView view : views )
        {
            view.setParent( this );
        }
        viewCount = views.length;
    }

    /**
     * Gets the number of views.
     * 
     * @return the number of views or 0 if not initiated.
     */
    @Override
    public int getViewCount()
    {
        if( views == null )
        {
            return 0;
        }
        return viewCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView( int n )
    {
        if( views == null )
        {
            // yes, this is a difference to super
            return null;
        }
        return views[n];
    }

    /**
     * Gets the childviews. 
     * This is not safe for the array!
     * @return array with all view objects or null if not used
     */
    public View[] getChildViews()
    {
        return views;
    }

    /**
     * Replaces child views with new views. 
     * 
     * @param offset the index of the first child view to replace
     * @param length the number of views to replace. A length of 0 represents a pure insert.
     * @param elems the child views to insert
     */
    @Override
    public void replace( int offset, int length, View[] elems )
    {
        replace( offset, length, elems, null );
    }

    /**
     * Replaces child views with new views but never sets the 
     * parent to null for a view with a given index. 
     * 
     * @param offset the index of the first child view to replace
     * @param length the number of views to replace. A length of 0 represents a pure insert.
     * @param elems the child views to insert
     * @param keepViewArray contains views with true flags to avoid setParent(null)
     */
    public void replace( int offset, int length, View[] elems, boolean[] keepViewArray )
    {
        if( length == 0 && ( elems == null || elems.length == 0 ) )
        {
            // nothing to remove or add
            return;
        }
        if( elems == null )
        {
            elems = EMPTY_VIEWS;
        }
        for( int i = offset; i < ( offset + length ); i++ )
        {
            // A range that extends past the array is clipped to its end instead of throwing an
            // exception.
            if( i >= views.length )
            {
                // this is some sort of fallback
                // this avoids an exception if offset and length have been calculated wrong
                length = views.length - offset;
                break;
            }
            // Only views still owned by this block are detached. Views already moved to another
            // parent keep that parent.
            if( views[i].getParent() == this )
            {
                if( keepViewArray == null || !keepViewArray[i] )
                    views[i].setParent( null );
                views[i] = null;
            }
        }

        // Make sure there is enough room in the table
        // and adjust array accordingly.
        int delta = elems.length - length;
        int src = offset + length;
        int nmove = viewCount - src;
        int dest = src + delta;
        // The array grows at least twofold. For 4 slots and a count of 4 with 1 inserted, it
        // becomes 8.
        if( ( viewCount + delta ) >= views.length )
        {
            // need to grow the array
            int newLength = Math.max( 2 * views.length, viewCount + delta );
            BoxView[] newChildren = new BoxView[newLength];
            System.arraycopy( views, 0, newChildren, 0, offset );
            System.arraycopy( elems, 0, newChildren, offset, elems.length );
            System.arraycopy( views, src, newChildren, dest, nmove );
            views = newChildren;
        }
        else
        {
            // patch the existing table
            System.arraycopy( views, src, views, dest, nmove );
            System.arraycopy( elems, 0, views, offset, elems.length );
        }
        viewCount += delta;

        for( int i = 0; i < elems.length; i++ )
        {
            elems[i].setParent( this );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BlockView clone()
    {
        try
        {
            return (BlockView)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            e.printStackTrace( System.err );
        }
        return null;
    }

    /**
     * Creates a view that represents a part of the element.
     * 
     * @param p0 the start offset, must be a valid offset in the model.
     * @param p1 the end offset, must be a valid offset in the model.
     * @return the fragment or this view if unable to create one
     */
    @Override
    public View createFragment( int p0, int p1 )
    {
        // at start of the document
        int n = viewCount;
        // An empty view or an empty range returns this view instead of a fragment.
        if( n == 0 || p0 >= p1 )
        {
            return this;
        }

        // check for full range
        if( p0 == getStartOffset() && p1 == getEndOffset() )
        {
            return this;
        }

        // check for partial range
        int idx1;
        idx1 = getViewIndex( p0 );
        if( idx1 < 0 )
        {
            return this;
        }
        int idx2;
        if( p1 == getEndOffset() )
        {
            idx2 = n - 1;
        }
        else
        {
            idx2 = getViewIndex( p1 );
            if( idx2 < 0 )
            {
                return this;
            }
        }
        View startView = getView( idx1 );
        View endView = null;
        int count = idx2 - idx1 + 1;
        if( count == 1 )
        {
            // create a partial view
            if( startView.getStartOffset() < p0 || startView.getEndOffset() > p1 )
            {
                startView = startView.createFragment( p0, p1 );
                // If the child cannot split to the range, the whole block is returned instead of a
                // fragment that would cover too much.
                if( startView.getStartOffset() < p0 || startView.getEndOffset() > p1 )
                {
                    return this;
                }
            }
        }
        else
        {
            // create partial views for start and end
            if( startView.getStartOffset() < p0 )
            {
                startView = startView.createFragment( p0, startView.getEndOffset() );
                if( startView.getStartOffset() < p0 )
                {
                    return this;
                }
            }
            endView = getView( idx2 );
            if( endView.getEndOffset() > p1 )
            {
                endView = endView.createFragment( endView.getStartOffset(), p1 );
                if( endView.getEndOffset() > p1 )
                {
                    return this;
                }
            }
        }
        // The clone shares fields with this view, so it gets its own child array before the
        // children are reparented to it.
        BlockView v = clone();
        v.viewCount = count;
        BoxView[] fragmentViews = v.views = new BoxView[count];
        System.arraycopy( views, idx1, fragmentViews, 0, count );
        fragmentViews[0] = (BoxView)startView;
        if( endView != null )
        {
            fragmentViews[count - 1] = (BoxView)endView;
        }
        for( int i = 0; i < fragmentViews.length; i++ )
        {
            fragmentViews[i].setParent( v );
        }
        v.setStartAndEndOffset( p0, p1 );

        return v;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getPreferredSpan( int axis )
    {
        if( layout != null )
        {
            return layout.getCurrentSpan( axis );
        }
        else
        {
            return 0;
        }
    }

    /**
     * Gets the block's minimum span along the specified axis.
     * @param axis the axis with possible values
     * 		         {@link View#X_AXIS} or {@link View#Y_AXIS}
     * 
     * @return the value of the span
     * @see View#getMinimumSpan
     */
    @Override
    public float getMinimumSpan( int axis )
    {
        return layout != null ? layout.getMinimumSpan( axis ) : 0;
    }

    /**
     * Provides a mapping from the document model coordinate space
     * to the coordinate space of the view mapped to it.
     * 
     * @param pos        the position to convert
     * @param a          the allocated region to render into
     * @param b          the bias to use
     * 
     * @return the bounding box of the given position is returned
     * @throws BadLocationException  if the given position does not represent a
     *   valid location in the associated document
     * @see View#modelToView
     */
    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException
    {
        Shape result = layout != null ? layout.modelToView( pos, a, b ) : null;
        // apply transform
        AffineTransform at = getTransform( a.getBounds(), false, false );
        if( at != null )
        {
            if( result instanceof Rectangle )
            {
                Rectangle r = (Rectangle)result;
                // A zero-width caret rectangle is widened to 1 so the Area built from it is not
                // empty before it is transformed.
                if( r.width == 0 )
                {
                    r.width = 1;
                }
            }
            Area area = new Area( result );
            result = area.createTransformedArea( at );
        }
        return result;
    }

    /**
     * Provides a mapping from the view coordinate space to the logical
     * coordinate space of the model.
     * 
     * @param x the X coordinate >= 0
     * @param y the Y coordinate >= 0
     * @param a the region in which the view is rendered.
     * @param biasReturn the returned bias
     * 
     * @return the location within the model that best represents the
     *  given point in the view
     * @see View#viewToModel
     */
    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn )
    {
        // apply inverse transform
        AffineTransform at = getTransform( null, true, true );
        if( at != null )
        {
            Rectangle bounds = a.getBounds();
            Point2D c = getTransformCenter();
            // The inverse transform is applied around the transform origin in allocation
            // coordinates, by translating to the origin, transforming, and translating back.
            float dx = (float)( c.getX() + bounds.x );
            float dy = (float)( c.getY() + bounds.y );
            Point2D.Float p = new Point2D.Float( x - dx, y - dy );
            at.transform( p, p );
            x = (float)p.getX() + dx;
            y = (float)p.getY() + dy;
        }
        // This uses the layout without a null check, unlike modelToView.
        return layout.viewToModel( x, y, a, biasReturn );
    }

    /**
     * Fetches a child view allocation.
     * 
     * @param index the index of the child
     * @param a     the parents allocation area
     * @return the shape for the child
     */
    @Override
    public Shape getChildAllocation( int index, Shape a )
    {
        // Before pre-layout, a child gets the parent's whole allocation.
        if( !layout.isPreLayouted() )
        {
            return a;
        }
        View v = getView( index );
        // obtain from layouts
        if( layout != null )
        {
            for( PositionInfo pos : layout.getChildren() )
            {
                if( pos.view == v )
                {
                    // The passed rectangle is updated in place with the child position and size.
                    Rectangle rect = (Rectangle)a;
                    rect.setLocation( pos.x, pos.y );
                    rect.setSize( pos.view.getOuterWidth(), pos.view.getOuterHeight() );
                    return a;
                }
            }
        }
        // obtain from floating elements
        StackManager m = getPositionManager( false );
        if( m != null )
        {
            Point p = m.getPositionInfo( (BoxView)v );
            if( p != null )
            {
                // Float positions are absolute within the stack manager and are converted to this
                // view's corner.
                Point ref = getLeftUpperCorner( this );
                Rectangle rect = (Rectangle)a;
                rect.x = p.x - ref.x;
                rect.y = p.y - ref.y;
                rect.width = ( (BoxView)v ).getOuterWidth();
                rect.height = ( (BoxView)v ).getOuterHeight();
            }
        }
        return a;
    }

    /**
     * Renders using the given rendering surface and area
     * on this view.
     * 
     * @param g the rendering surface to use
     * @param allocation the allocated region to render into
     */
    @Override
    public void paint( Graphics g, Shape allocation )
    {
        // do not paint if hidden
        if( getVisibility() != VisibilityValue.VISIBLE )
        {
            return;
        }

        // do not paint if layout not available
        if( layout == null )
        {
            return; // not layouted!
        }

        // check painter override
        if( isCanceledByPainter( g, allocation ) )
        {
            return;
        }

        // get dimension
        Rectangle rect = allocation.getBounds();

        // sets the rendering clip
        Rectangle clip = g.getClipBounds();
        Rectangle origClip = null;
        boolean origClipSet = false;
        // Hidden overflow clips children to the view bounds. The previous clip is restored at the
        // end.
        if( getOverflow() == Overflow.HIDDEN )
        {
            origClipSet = true;
            if( clip != null )
            {
                // get clip
                origClip = clip.getBounds();
                g.setClip( rect.intersection( clip ) );
            }
            else
            {
                // no clip
                g.setClip( rect );
            }
        }
        // check for a transformation
        Graphics origGraphics = g;
        AffineTransform at = getTransform( rect, false, false );
        if( at != null )
        {
            Graphics2D g2 = (Graphics2D)g.create();
            g2.transform( at );
            // Antialiasing is turned on only for fractional scale or shear, so whole-number
            // transforms stay crisp.
            if( at.getScaleX() != (int)at.getScaleX() || at.getShearX() != (int)at.getShearX() )
            {
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            }
            g = g2;
        }

        // build the inset for translating the child views
        int x = rect.x + getLeftInset();
        int y = rect.y + getTopInset() + getContentVerticalOffset();

        // render the background
        boolean requiresCheck = false;
        boolean intersects = true;
        if( clip != null )
        {
            int clipX = clip.x;
            int clipY = clip.y;
            // The clip is shifted temporarily into the coordinates of the cached span, and then
            // its location is restored.
            clip.translate( -rect.x, -rect.y );
            // When the clip holds the whole span, the check for each child is skipped.
            requiresCheck = !clip.contains( span );
            intersects = clip.intersects( span );
            clip.setLocation( clipX, clipY );
        }
        if( intersects )
        {
            // we know it intersects must be displayed
            super.paint( g, allocation );
            if( userMarker )
            {
                // paint the background for a render marker before the actual child is rendered
                Rectangle inner = new Rectangle( rect );
                Insets border = getBox().getBorderInsets();
                inner.translate( border.left, border.top );
                inner.setSize( inner.width - border.left - border.right, inner.height - border.top - border.bottom );
                paintBackground( g, inner );
            }
        }

        // render the first layer of the position manager
        if( floatManager != null )
        {
            // Float layers are painted in a fixed order: the negative layer below the flow
            // children, and the floating and positive layers above them.
            floatManager.paint( g, allocation, StackManager.MODE_NEGATIVE );
        }
        // render layouted children
        for( PositionInfo pos : layout.getChildren() )
        {
            if( !pos.paintInFlow )
            {
                continue;
            }
            rect.x = pos.x + x;
            rect.y = pos.y + y;
            rect.width = pos.view.getOuterWidth();
            rect.height = pos.view.getOuterHeight();
            if( requiresCheck )
            {
                Rectangle span = rect;
                if( pos.isLayouted )
                {
                    span = pos.view.getSpan().getBounds();
                    span.x += rect.x;
                    span.y += rect.y;
                }
                if( at != null )
                {
                    // translate bounds for better fit
                    Area clipArea = new Area( rect );
                    clipArea.transform( at );
                    span = clipArea.getBounds();
                }
                if( clip != null && !clip.intersects( span ) )
                {
                    continue;
                }
            }
            pos.view.paint( g, rect );
        }

        // render the remaining layers of the position manager
        if( floatManager != null )
        {
            floatManager.paint( g, allocation, StackManager.MODE_FLOATING );
            floatManager.paint( g, allocation, StackManager.MODE_POSITIVE );
        }

        // restore context after translation / clipping
        if( at != null )
        {
            // Only the transformed copy created above is disposed. The caller's Graphics is never
            // disposed.
            g.dispose();
        }
        if( origClipSet )
        {
            origGraphics.setClip( origClip );
        }
    }

    /**
     * Get a transformation as result of transform or translation.
     * @param rect the rectangle we need the transformation for, only used if raw is false
     * @param inverse false to get the transform as is, true to use the inverse transform
     * @param raw if true the raw transform is returned, else we build a container around the transform with applied offset for
     *            the element
     * @return the transform or null if no transform is required
     */
    private AffineTransform getTransform( Rectangle rect, boolean inverse, boolean raw )
    {
        if( !hasTransform )
        {
            return null;
        }
        TransformValue t = StyleResolver.getAttributeValue( getElement(), AttributeFinder.TRANSFORM );
        if( t != null && !t.isNone() )
        {
            AffineTransform matrix = t.getTransform( inverse );
            if( matrix.isIdentity() )
            {
                return null;
            }
            if( raw )
            {
                return matrix;
            }
            AffineTransform at = new AffineTransform();
            Point2D c = getTransformCenter();
            double dX = c.getX() + rect.x;
            double dY = c.getY() + rect.y;
            if( inverse )
            {
                Point2D.Double p = new Point2D.Double( -dX, -dY );
                // For the inverse transform, the origin offset is mapped through the matrix and
                // its translation is undone, so that the forward and inverse transforms pivot on
                // the same origin.
                at.translate( -matrix.getTranslateX(), -matrix.getTranslateY() );
                matrix.transform( p, p );
                at.translate( dX + p.getX(), dY + p.getY() );
                at.concatenate( matrix );
            }
            else
            {
                Point2D.Double p = new Point2D.Double( dX, dY );
                matrix.transform( p, p );
                // The translation keeps the transform origin fixed. For a point (50, 20) that a
                // rotation maps to (-20, 50), the shift is (70, -30) plus the matrix translation.
                at.translate( dX - p.getX() + matrix.getTranslateX(), dY - p.getY() + matrix.getTranslateY() );
                at.concatenate( matrix );
            }
            return at;
        }
        return null;
    }

    /**
     * Get the center for the transform based on html element properties.
     * @return the point which is the reference position, the middle of the view if no origin is set
     */
    private Point2D getTransformCenter()
    {
        BackgroundPosition o = StyleResolver.getAttributeValue( getElement(), AttributeFinder.TRANSFORM_ORIGIN );
        if( o == null )
        {
            // Without a transform origin, the center of the outer box is used, for example (100,
            // 40) for a 200 x 80 box.
            return new Point2D.Double( getOuterWidth() / 2.0d, getOuterHeight() / 2.0d );
        }
        return new Point2D.Double( o.getPercentX().calculateValue( getOuterWidth(), this ), o.getPercentY().calculateValue(
                        getOuterHeight(), this ) );
    }

    /**
     * Get a position in the parent view or the current painter base position (inside the border without the content offset).
     * @param child the child element that requests the parent position to be calculated
     * @return the upper left corner of the child
     */
    public Point getLeftUpperCorner( BoxView child )
    {
        if( child == this )
        {
            // get the parent corner
            if( isPositionRoot() )
            {
                return new Point( getLeftInset(), getTopInset() );
            }
            if( getParent() instanceof BlockView )
            {
                return ( (BlockView)getParent() ).getLeftUpperCorner( child );
            }
            return new Point( getBox().getTotalLeftGain(), getBox().getTotalTopGain() );
        }
        // get corner when in parent
        Point p = null;
        // Out-of-flow children are looked up in the float manager of the nearest position root.
        if( !child.isInFlow() )
        {
            if( isPositionRoot() && floatManager != null )
            {
                // check for float in that parent
                p = floatManager.getPositionInfo( child );
                if( p != null )
                {
                    return p;
                }
            }
            else if( getParent() instanceof BlockView )
            {
                return ( (BlockView)getParent() ).getLeftUpperCorner( child );
            }
        }

        // get view offset
        if( isPositionRoot() || !( getParent() instanceof BlockView ) )
        {
            // we do not need to go up
            p = new Point( getLeftInset(), getTopInset() );
        }
        else
        {
            // go up
            p = ( (BlockView)getParent() ).getLeftUpperCorner( this );
        }

        // check child request - yes we go down again!
        if( child == this )
        {
            return p;
        }

        // get child position and return
        PositionInfo pos = getLayout().getChildPosition( child );
        if( pos != null )
        {
            p.x += pos.x + child.getLeftInset();
            p.y += pos.y + child.getTopInset();
        }
        return p;
    }

    /**
     * Check if this element will be positioned in a new context and is considered an atomic block for float layouting.
     * @return true if an own float context will be the result, std items will not
     */
    public boolean isPositionRoot()
    {
        // Floats, positioned elements, table cells, overflow other than visible, and atomic inline
        // boxes each open their own float context.
        return isFloating() || getPosition() > com.inet.html.parser.converter.Position.STATIC || isTableCell() || getOverflow() != Overflow.VISIBLE
                        || isAtomicInlineLevelBox();
    }

    /**
     * Check whether the display type makes this view an atomic inline-level box.
     * @return true, if the display type forms an atomic inline-level box
     */
    public boolean isAtomicInlineLevelBox()
    {
        switch( getDisplay() )
        {
            case DisplayValue.INLINE :
            case DisplayValue.INLINE_TABLE :
            case DisplayValue.INLINE_BLOCK :
                return true;
            default :
                return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return getElement() != null ? getElement().toString() : "No Element";
    }

    /** 
     * Get the manager for floating elements in that parent.
     * @param create if true then create one that is used as position manager for floats
     * @return the position manager or null if none is available and the one got not created
     */
    public StackManager getPositionManager( boolean create )
    {
        if( floatManager != null )
        {
            return floatManager;
        }
        if( isPositionRoot() )
        {
            if( !create )
            {
                return null;
            }
            // A manager is created only on a position root. Other blocks delegate to their parent
            // chain.
            floatManager = new StackManager( this );
            return floatManager;
        }
        View v = getParent();
        if( v != null && v instanceof BlockView )
        {
            return ( (BlockView)v ).getPositionManager( create );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Layout getLayout()
    {
        return layout;
    }

    /**
     * {@inheritDoc}
     * <li> Even if block has no pre layout in general, we allways have to
     * correct the status to PRELAYOUT if we pre layout so higher levels
     * performing a full layout find this view to do the layout.
     */
    @Override
    public void performPreLayout()
    {
        super.performPreLayout();

        // render widths if required
        if( layout != null && getStatus() == STATUS_REQ_PRELAYOUT )
        {
            layout.preLayout();
        }
        // The status is always set to STATUS_REQ_LAYOUT, so that a later full layout finds this
        // view even when there was no pre-layout work to do.
        setStatusLocal( STATUS_REQ_LAYOUT );
        setStatus( STATUS_REQ_LAYOUT );
    }

    /**
     * Full layout the view. The given parameter is used to detect if the view has
     * to perform a full or partial layout by saving it's layout bounds.
     * 
     * @param force If true, full layout takes place, otherwise a partial.
     * @return the span or an empty rectangle if no span is available
     */
    @Override
    public Rectangle performLayout( boolean force )
    {
        if( layout != null && ( force || getStatus() != STATUS_UPTODATE ) )
        {
            // if we have floats we need hard layout
            if( floatManager != null && floatManager.hasViews() )
            {
                // Floats force a full layout and are cleared before the content is laid out again.
                force = true;
                floatManager.clear();
            }

            // layout the element itself
            span = layout.layout( force );
            try
            {
                setSizeContent( layout.getCurrentWidth(), layout.getCurrentHeight() );
            }
            catch( NullPointerException npe )
            {
                // A missing value during sizing only logs a warning. The span still gets the rest
                // of the processing.
                if( Logger.doesLog( 2 ) )
                {
                    Logger.warning( "Error layouting Blockview" );
                }
            }
            if( !( this instanceof HtmlRootView ) )
            {
                toExternalBox( span );
            }

            // we need to consider floating elements
            if( floatManager != null && floatManager.hasViews() )
            {
                // layout also floating bounds
                floatManager.notifyBlockFinished( force );

                // are we bound by CSS restrictions
                LengthUnit height = getHeightUnit();
                // Floats extend the span only when the height is auto. A fixed CSS height keeps
                // floats from adding to it.
                if( height == null || height.isAuto() )
                {
                    // yes - we need to include the float
                    Rectangle spanStack = floatManager.getSpan();
                    Layout.union( span, spanStack );
                }
            }

            // apply transform
            AffineTransform t = getTransform( null, false, true );
            if( t != null )
            {
                Area area = new Area( span );
                Point2D c = getTransformCenter();
                // The span is transformed around the origin: it is shifted to the origin,
                // transformed, and shifted back.
                area.transform( AffineTransform.getTranslateInstance( -c.getX(), -c.getY() ) );
                area.transform( t );
                area.transform( AffineTransform.getTranslateInstance( c.getX(), c.getY() ) );
                span = area.getBounds();
            }
        }
        setStatusLocal( STATUS_UPTODATE );
        // When nothing was laid out, an empty rectangle is returned instead of null.
        return span != null ? span : new Rectangle();
    }

    /**
     * Adapt size to extend box.
     * @param span the calculated layout span
     */
    public void toExternalBox( Rectangle span )
    {
        if( getOverflow() == Overflow.HIDDEN )
        {
            // overflow resets inner results
            span.setBounds( 0, 0, getOuterWidth(), getOuterHeight() );
        }
        else
        {
            // adapt to our box
            IBoxPainter box = getBox();
            int left = box.getLeftBorderPadding();
            int top = box.getTopBorderPadding();
            span.translate( left, top );
            Layout.union( span, 0, 0, getContentWidth(), getContentHeight() );
        }
    }

    /**
     * Layout the space between the left and right side of the layout.
     */
    @Override
    public void performLayoutWidth()
    {
        if( layout != null )
        {
            int before = layout.getCurrentWidth();
            layout.layoutWidth();
            if( before != layout.getCurrentWidth() )
            {
                // A change in width marks the view for layout again.
                setStatus( STATUS_REQ_LAYOUT );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void predictWidth( int width )
    {
        if( layout != null )
        {
            layout.predictWidth( width );
        }
    }

    /**
     * Get the content height - we need to consider floats that go below the view.
     * @return the height of the contained content including floats, without padding and insets
     */
    @Override
    public int getContentHeight()
    {
        if( floatManager != null )
        {
            return getCompleteHight();
        }
        return super.getContentHeight();
    }

    /**
     * Gets the outer height, including the floats if a position manager exists.
     * @return the height of the outer box (including margins)
     */
    @Override
    public int getOuterHeight()
    {
        if( floatManager != null )
        {
            int add = getTopInset() + getBottomInset();
            return getCompleteHight() + add;
        }
        return super.getOuterHeight();
    }

    /**
     * Internal method that provides the complete boundary container that contains the content and floating elements in that
     * parent element.
     *<li/>
     * <b>Does not include padding, border or margins as this was added already by the parent.</b>
     * @return the complete outer height
     */
    @Override
    public int getCompleteHight()
    {
        int height = super.getContentHeight();
        // Floats add to the height only when the height is auto and overflow is not hidden.
        if( floatManager != null && getOverflow() != Overflow.HIDDEN
                        && ( getHeightUnit() == null || getHeightUnit().isAuto() ) )
        {
            int floatHeight = floatManager.getBottomPosition( this );
            if( floatHeight > height )
            {
                height = floatHeight;
            }
        }
        return height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performLayoutVAlign( int baseline )
    {
        layout.layoutVerticalAlign( (int)getAlignment( View.Y_AXIS ), baseline );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertUpdate( DocumentEvent e, Shape a, ViewFactory f )
    {
        if( Logger.doesLog( 4 ) )
        {
            Logger.debug( "BlockView(" + toString().trim() + "):insertUpdate(" + e.getChange( getElement() ) + ")" );
        }
        boolean hadChanges = false;
        List<Element> newElements = checkStructuralUpdate( e );
        // After a full rebuild the children are new, so forwarding the event to them is skipped.
        if( newElements != VIEW_REBUILT )
        {
            hadChanges = newElements != null;
            int start = ViewUtils.getOffset( e );
            int end = start + ViewUtils.getLength( e );

            // check subviews
            for( int i = isListItemWithMarker() ? 1 : 0; i < getViewCount(); i++ )
            {
                View v = getView( i );
                if( !( v instanceof ContentView ) )
                {
                    int contentStart = v.getStartOffset();
                    int contentEnd = v.getEndOffset();
                    if( start <= contentEnd && end >= contentStart )
                    {
                        // Newly created views already reflect the change, so the event is not sent
                        // to them again.
                        if( newElements == null || !isNewView( newElements, v.getElement() ) )
                        {
                            v.insertUpdate( e, a, f );
                        }
                    }
                }
            }
            if( hadChanges )
            {
                // special checks for change of marker type without views
                checkMarkerUpdate();
            }
            // on top leaf elements are handled
            hadChanges |= contentUpdate( e, f, true, newElements );
        }
        else
        {
            hadChanges = true;
        }
        if( hadChanges )
        {
            setStatus( STATUS_REQ_PRELAYOUT );
        }

    }

    /**
     * @param newElements the list with new elements
     * @param toCheck the element to check
     * @return true, if this is a updated element
     */
    private boolean isNewView( List<Element> newElements, Element toCheck )
    {
        for( Element newElem : newElements )
        {
            if( newElem == toCheck )
            {
                return true;
            }
            if( toCheck.getStartOffset() >= newElem.getStartOffset() && toCheck.getEndOffset() <= newElem.getEndOffset()
                            && ElementUtils.isRelated( toCheck, newElem ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param e the event
     * @return null if no update was detected, else the list of new elements
     */
    private List<Element> checkStructuralUpdate( DocumentEvent e )
    {
        if( getElement().getDocument() instanceof InetHtmlDocument )
        {
            return checkStructuralUpdateSPECIAL( e );
        }
        return checkStructuralUpdateUNI( e );
    }

    /**
     * All structural changes may result in a remove / create of views.
     * Search the views below and check if their is a change for this view.
     * @param e the event describing the change
     * @return null if no update was detected, else the list of new elements
     */
    private List<Element> checkStructuralUpdateUNI( DocumentEvent e )
    {
        boolean structureChange = false;
        List<ElementChange> changes = null;

        // Extended events can carry several edits for this element, while standard events carry at
        // most one.
        if( e instanceof InetHtmlDocument.ExtendedDocuementEvent
                        && ( (InetHtmlDocument.ExtendedDocuementEvent)e ).hasEditsFor( getElement() ) )
        {
            InetHtmlDocument.ExtendedDocuementEvent event = (InetHtmlDocument.ExtendedDocuementEvent)e;
            changes = event.getEditsFor( getElement() );
            structureChange = true;
        }
        else
        {
            ElementChange change = e.getChange( getElement() );
            changes = new ArrayList<ElementChange>();
            changes.add( change );
            structureChange = change != null;
        }
        int n = getViewCount();

        // Without a reported change, child views whose outer offsets no longer match the element
        // still force a structural check.
        if( !structureChange )
        {
            // check first for proper index behavior
            if( n > 0 && getView( n - 1 ) != null )
            {
                View lastView = getView( n - 1 );
                if( lastView != null && lastView.getEndOffset() != getElement().getEndOffset() )
                {
                    if( Logger.doesLog( 2 ) )
                    {
                        Logger.warning( "Update found by index check." );
                    }
                    changes = null;
                    structureChange = true;
                }
            }
            // check the start offset of the first view
            if( n > 0 && getView( 0 ) != null )
            {
                View lastView = getView( 0 );
                if( lastView != null && lastView.getStartOffset() != getElement().getStartOffset() )
                {
                    if( Logger.doesLog( 2 ) )
                    {
                        Logger.warning( "Update found by index check." );
                    }
                    changes = null;
                    structureChange = true;
                }
            }
        }
        if( structureChange )
        {
            // full element structure test
            Element base = getElement();
            List<Element> modelElements = new ArrayList<Element>( base.getElementCount() );
            List<Element> viewElements = new ArrayList<Element>( getViewCount() );
            List<Element> viewElementsOrig = new ArrayList<Element>( getViewCount() );

            // avoid issues with parent views
            Element last = null;
            for( int i = 0; i < getViewCount(); i++ )
            {
                View v = getView( i );
                Element elem = v != null ? v.getElement() : null;
                if( elem != null && elem != last )
                {
                    viewElementsOrig.add( elem );
                    insert( elem, viewElements );
                    last = elem;
                }
            }
            last = null;
            for( int i = 0; i < base.getElementCount(); i++ )
            {
                Element elem = base.getElement( i );
                if( elem != null && elem != last )
                {
                    insert( elem, modelElements );
                    last = elem;
                }
            }
            // Both capacities are at least 2. For 5 model elements and 3 view elements, addSize is
            // 2 and remSize is also 2, not a negative or zero size.
            int addSize = Math.max( 2, modelElements.size() - viewElements.size() );
            int remSize = Math.max( 2, viewElements.size() - modelElements.size() );
            List<Element> remElements = new ArrayList<Element>( remSize );
            List<Element> newElements = new ArrayList<Element>( addSize );

            // check removed children behavior
            for( Element viewElement : viewElements )
            {
                // check if we still exist
                if( Collections.binarySearch( modelElements, viewElement, ELEM_COMPARE ) < 0 )
                {
                    insert( viewElement, remElements );
                }
            }

            // check added children behavior
            for( Element modelElement : modelElements )
            {
                // check if we still exist
                if( Collections.binarySearch( viewElements, modelElement, ELEM_COMPARE ) < 0 )
                {
                    // accept if not leaf or REAL LENGTH
                    if( !modelElement.isLeaf() || modelElement.getStartOffset() < modelElement.getEndOffset() )
                    {
                        insert( modelElement, newElements );
                    }
                }
            }

            // should we have an existing view for spanning also adapt these views!
            int start;
            Element lastAdded = null;
            for( int i = 0; i < getViewCount(); i++ )
            {
                View v = getView( i );
                Element elem = v != null ? v.getElement() : null;
                // Views that cover offsets outside their element are removed and recreated.
                if( elem != null && v != null && ( v.getStartOffset() < elem.getStartOffset() || v.getEndOffset() > elem
                                .getEndOffset() ) )
                {
                    if( elem != lastAdded )
                    {
                        insert( elem, remElements );
                        insert( elem, newElements );
                        lastAdded = elem;
                    }
                }
            }

            // with offsets it is possible to do the same, it only depends on the model structure
            start = ViewUtils.getOffset( e );
            int end = start + ViewUtils.getLength( e );
            for( Element modelElement : modelElements )
            {
                // Elements that overlap the edited range are always recreated, whether or not they
                // already have a view.
                if( modelElement.getEndOffset() > start && modelElement.getStartOffset() < end )
                {
                    // intersects with start or end
                    if( Collections.binarySearch( viewElements, modelElement, ELEM_COMPARE ) >= 0 )
                    {
                        // we also find that so want to remove this view
                        insert( modelElement, remElements );
                    }
                    // so want to create or replace a new view
                    insert( modelElement, newElements );
                }
            }

            // full element structure test
            if( changes != null )
            {
                for( ElementChange change : changes )
                {
                    Element[] adds = change.getChildrenAdded();
                    Element[] rems = change.getChildrenRemoved();
                    if( adds != null && adds.length > 0 )
                    {
                        for( Element add : adds )
                        {
                            // we need to handle it as a new view
                            insert( add, newElements );
                            if( Collections.binarySearch( viewElements, add, ELEM_COMPARE ) >= 0 )
                            {
                                // we also find that so want to delete
                                insert( add, remElements );
                            }
                        }
                    }
                    if( rems != null && rems.length > 0 )
                    {
                        for( Element rem : rems )
                        {
                            if( Collections.binarySearch( viewElements, rem, ELEM_COMPARE ) >= 0 )
                            {
                                // we also found that so want to delete
                                insert( rem, remElements );
                            }
                        }
                    }
                }
            }
            // When nothing was added or removed, null reports that there was no structural change.
            if( newElements.size() == 0 && remElements.size() == 0 )
            {
                return null;
            }

            // not connected leaf elements in model that must be reconnected
            if( newElements.size() > 0 )
            {
                // check if all children have subviews
                int lastEnd = newElements.get( 0 ).getEndOffset();
                List<Element> copy = new ArrayList<Element>( newElements.size() );
                Iterator<Element> i = newElements.iterator();
                copy.add( i.next() );
                while( i.hasNext() )
                {
                    Element elem = i.next();
                    int currentStart = elem.getStartOffset();
                    int elemIndex = 0;
                    while( currentStart > lastEnd )
                    {
                        // try to check if there is an element at lastEnd and then add
                        Element mE = modelElements.get( elemIndex );
                        elemIndex++;
                        if( mE.getStartOffset() == lastEnd && mE.getEndOffset() <= currentStart )
                        {
                            // add this one
                            insert( mE, copy );
                            insert( mE, remElements );
                            lastEnd = mE.getEndOffset();
                        }
                        else
                        {
                            // check for any orphaned element in that area and rebuild view
                            if( elemIndex == modelElements.size() && currentStart > lastEnd )
                            {
                                rebuildView();
                                return VIEW_REBUILT;
                            }
                        }
                    }
                    lastEnd = elem.getEndOffset();
                    copy.add( elem );
                }
                newElements = copy;
            }

            // replace the views, for the moment assumes that generic replace is sufficient
            Throwable ex = null;
            try
            {
                int startIndex = -1;
                if( newElements.size() > 0 )
                {
                    // used lower offset of last element to avoid issues with parent elements that have multiple child views
                    startIndex = base.getElementIndex( newElements.get( 0 ).getEndOffset() - 1 );
                }
                // The removed elements are put back into the order their views had, so replace can
                // find the first and last view to drop.
                remElements = toOrigOrder( remElements, viewElementsOrig );

                // idea is to replace the old elements with the new elements
                if( replace( startIndex, remElements, newElements ) )
                {
                    return newElements;
                }
                // try to rebuild....
                rebuildView();
                return VIEW_REBUILT;
            }
            catch( Throwable pex )
            {
                ex = pex;
            }
            if( Logger.doesLog( 2 ) )
            {
                Logger.warning( "Update view failed. Falling back... rebuilding view." );
                Logger.debug( "Cause: " + ex.getClass().getName() + ": " + ex.getMessage() );
                Logger.error( ex );
            }
            rebuildView();
            return VIEW_REBUILT;
        }
        return null;
    }

    private List<Element> toOrigOrder( List<Element> toSort, List<Element> order )
    {
        if( toSort != null && toSort.size() > 1 )
        {
            // When the lists are already in the original order or form a contiguous run of it, no
            // reordering is needed.
            if( toSort.size() == order.size() && toSort.equals( order ) )
            {
                Logger.debug( "EQUAL" );
                return toSort;
            }
            if( Collections.indexOfSubList( order, toSort ) >= 0 )
            {
                Logger.warning( "SUBSET" );
                return toSort;
            }
            Logger.error( "SORT" );
            int refSize = toSort.size();
            List<Element> sorted = new ArrayList<Element>( toSort.size() );
            for( Element orig : order )
            {
                if( toSort.contains( orig ) )
                {
                    sorted.add( orig );
                    if( sorted.size() == refSize )
                    {
                        return sorted;
                    }
                }
            }
            return sorted;
        }
        Logger.debug( "EMPTY" );
        return toSort;
    }

    /*
    *  Helper method to insert an element into a sorted list
    */
    private void insert( Element elem, List<Element> list )
    {
        int pos = Collections.binarySearch( list, elem, ELEM_COMPARE );
        if( pos < 0 )
        {
            // binarySearch returns -(insertionPoint) - 1 when the element is absent, so a result
            // of -3 inserts at index 2. An element that is already present is not added a second
            // time.
            int insertPos = -( pos + 1 );
            list.add( insertPos, elem );
        }
    }

    /**
     * Document specific check: Check structure for changes and return removed and added views for the removed and added elements.
     * @param e the event describing the change
     * @return null if no update was detected, else the list of new elements
     */
    private ArrayList<Element> checkStructuralUpdateSPECIAL( DocumentEvent e )
    {
        List<ElementChange> changes = getChanges( e );
        if( changes == null )
        {
            return null;
        }
        // save the changes that may affect also other views in a list
        ArrayList<Element> newElements = new ArrayList<Element>();
        changeLoop:
        for( ElementChange change : changes )
        {
            // skip changes without added or removed children
            Element[] childrenAdded = change.getChildrenAdded();
            // A change that neither adds nor removes children is skipped. childrenAdded may be
            // null.
            if( childrenAdded != null && childrenAdded.length == 0 && change.getChildrenRemoved().length == 0 )
            {
                continue;
            }

            if( Logger.doesLog( 4 ) )
            {
                Logger.debug( "Index: " + change.getIndex() );
                Logger.debug( "+" + Arrays.toString( childrenAdded ) );
                Logger.debug( "-" + Arrays.toString( change.getChildrenRemoved() ) );
            }
            int startIndex = -1;
            // A pure insert uses the change index. A change that removes children lets replace
            // find its range from the old elements.
            if( change.getChildrenRemoved().length == 0 )
            {
                // a simple change to child elements and index 
                startIndex = change.getIndex();
            }
            // check if we are related to an element that was affected in one change before
            Element current = change.getElement();
            for( Element newElem : newElements )
            {
                // Changes below an element that was already added are covered by that new view.
                if( ElementUtils.isRelated( current, newElem ) )
                {
                    continue changeLoop;
                }
            }
            if( childrenAdded != null && childrenAdded.length > 0 )
            {
                for( Element newElem : childrenAdded )
                {
                    newElements.add( newElem );
                }
            }
            // replace children
            Throwable ex = null;
            try
            {
                if( replace( startIndex, Arrays.asList( change.getChildrenRemoved() ), Arrays.asList( childrenAdded ) ) )
                {
                    continue;
                }
                // try to rebuild....
                rebuildView();
                return VIEW_REBUILT;
            }
            catch( Throwable pex )
            {
                ex = pex;
            }
            if( Logger.doesLog( 2 ) )
            {
                Logger.warning( "Update view failed. Falling back... rebuilding view." );
            }
            rebuildView();
            return VIEW_REBUILT;
        }
        return newElements; // do not call super
    }

    /**
     * Check for any changes within the document and it's parents.
     * @param e the document event
     * @return the list of changes that affected the view
     */
    public List<ElementChange> getChanges( DocumentEvent e )
    {
        Element stop, toCheck;
        List<ElementChange> changes = null;
        changes = getChangesForElement( e, getElement() );
        if( changes == null )
        {
            stop = getParent().getElement();
            toCheck = getElement().getParentElement();
            if( stop == null || toCheck == null || stop == toCheck )
            {
                return null;
            }
            while( toCheck != stop && toCheck != null )
            {
                // search parent elements
                List<ElementChange> newChanges = getChangesForElement( e, getElement() );
                if( changes == null )
                {
                    changes = newChanges;
                }
                toCheck = toCheck.getParentElement();
            }
        }
        return changes;
    }

    /**
     * Find the changes for the element in the indicated event.
     * There are extended document events and standard swing events.
     * @param e the document event
     * @param element the element to match
     * @return list of changes that have an impact
     */
    public List<ElementChange> getChangesForElement( DocumentEvent e, Element element )
    {
        List<ElementChange> changes;
        if( e instanceof InetHtmlDocument.ExtendedDocuementEvent )
        {
            changes = ( (InetHtmlDocument.ExtendedDocuementEvent)e ).getEditsFor( element );
            if( changes == null )
            {
                return null;
            }
            boolean hasChanges = false;
            for( ElementChange c : changes )
            {
                if( c instanceof AbstractDocument.ElementEdit )
                {
                    hasChanges = true;
                    break;
                }
            }
            if( !hasChanges )
            {
                return null;
            }
            return changes;
        }

        ElementChange change = e.getChange( element );
        if( !( change instanceof AbstractDocument.ElementEdit ) )
        {
            return null;
        }
        changes = new ArrayList<ElementChange>();
        changes.add( change );
        return changes;
    }

    /**
     * Checks for offset updates of the leaf elements. If the change is in not inside the start and
     * end offset update the child and remove it if it is necessary.
     * @param e the event for check
     * @param f the view factory
     * @param isInsert true, if the change is an insert
     * @param newElements the elements which already got new views, or null
     * @return true, if content views have been replaced
     */
    private boolean contentUpdate( DocumentEvent e, ViewFactory f, boolean isInsert, List<Element> newElements )
    {
        int start = ViewUtils.getOffset( e );
        int end = start + ( isInsert ? ViewUtils.getLength( e ) : 0 );
        ArrayList<Element> affectedElements = null;
        ArrayList<Integer> startRemove = null;
        ArrayList<Integer> endRemove = null;
        Element lastElement = null;

        // Leaf elemts are not structually checked so we need
        // to check wheter a sub view covers the offset / length range
        for( int j = isListItemWithMarker() ? 1 : 0; j < getViewCount(); j++ )
        {
            BoxView view = (BoxView)getView( j );
            Element viewElem = view.getElement();
            int contentStart = viewElem.getStartOffset();
            int contentEnd = viewElem.getEndOffset();
            // A run of views for one element ends at the first view of another element. That index
            // becomes the exclusive end of the run.
            if( lastElement != viewElem && lastElement != null && endRemove != null )
            {
                // we have reached the end of that element
                endRemove.add( j );
                lastElement = null;
            }
            // check if there was no matching view for the element
            if( newElements == null || !newElements.contains( viewElem ) )
            {
                boolean match = true;
                // special handling for insert
                if( isInsert )
                {
                    // check if we are within (inclusive borders)
                    match &= start <= contentEnd && end >= contentStart;
                }
                else
                {
                    // we remove a content view - we should check if this becomes empty.
                    match &= start >= contentStart && start <= contentEnd;
                }
                match &= view instanceof ContentView;
                if( match )
                {
                    if( affectedElements == null || startRemove == null )
                    {
                        affectedElements = new ArrayList<Element>();
                        startRemove = new ArrayList<Integer>();
                        endRemove = new ArrayList<Integer>();
                    }
                    // use the fact that content is connected with increasing offsets
                    if( lastElement != viewElem )
                    {
                        affectedElements.add( viewElem );
                        startRemove.add( j );
                        lastElement = viewElem;
                    }
                }
            }
        }
        // A run still open at the end of the list closes at the view count.
        if( startRemove != null && endRemove != null && startRemove.size() != endRemove.size() )
        {
            endRemove.add( getViewCount() );
        }

        // check if we have leaf content that has to be replaced, added or removed
        if( affectedElements != null )
        {
            int stepBack = 0;
            for( int i = 0; i < affectedElements.size(); i++ )
            {
                ArrayList<BoxView> inlineBoxes = new ArrayList<BoxView>();
                ArrayList<BoxView> blocks = new ArrayList<BoxView>();
                Element element = affectedElements.get( i );
                start = startRemove.get( i ).intValue();
                int len = endRemove.get( i ).intValue() - start;

                // remove old views
                start -= stepBack;
                stepBack += len;
                if( !element.isLeaf() )
                {
                    // Non-leaf elements lose their old views without replacement.
                    replace( start, len, new View[0] );
                }
                else
                {
                    // create new views for that element
                    addContentViews( element, inlineBoxes, blocks, false );
                    // full add the views on the replace
                    BoxView[] newViews;
                    if( blocks.size() > 0 )
                    {
                        newViews = new BoxView[blocks.size()];
                        blocks.toArray( newViews );
                    }
                    else
                    {
                        newViews = new BoxView[inlineBoxes.size()];
                        inlineBoxes.toArray( newViews );
                    }
                    List<BoxView> views;
                    try
                    {
                        // The new content is reflowed into line views before it replaces the old
                        // range.
                        views = InlineLayout.reflow( Arrays.asList( newViews ).iterator(), this, getRenderContext().allowTabs(),
                                        null );
                        stepBack -= views.size();
                        replace( start, len, views.toArray( new View[views.size()] ) );
                    }
                    catch( BadLocationException e1 )
                    {
                        e1.printStackTrace( System.err );
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handle deletion changes.
     * {@inheritDoc}
     */
    @Override
    public void removeUpdate( DocumentEvent e, Shape a, ViewFactory f )
    {
        boolean hasChanges = false;
        List<Element> newElements = checkStructuralUpdate( e );
        if( newElements != VIEW_REBUILT )
        {
            hasChanges = newElements != null;
            int start = ViewUtils.getOffset( e );
            int end = start + ViewUtils.getLength( e );

            // check subviews
            for( int i = isListItemWithMarker() ? 1 : 0; i < getViewCount(); i++ )
            {
                View v = getView( i );
                if( !( v instanceof ContentView ) && ( newElements == null || !newElements.contains( v.getElement() ) ) )
                {
                    int contentStart = v.getStartOffset();
                    int contentEnd = v.getEndOffset();
                    if( contentStart <= end && contentEnd >= start )
                    {
                        v.removeUpdate( e, a, f );
                    }
                }
            }
            if( hasChanges )
            {
                // special checks for change of marker type without views
                checkMarkerUpdate();
            }
            // on top leaf elemts are handled
            hasChanges |= contentUpdate( e, f, true, newElements );
        }
        else
        {
            hasChanges = true;
        }
        if( hasChanges )
        {
            setStatus( STATUS_REQ_PRELAYOUT );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changedUpdate( DocumentEvent e, Shape a, ViewFactory f )
    {
        if( Logger.doesLog( 4 ) )
        {
            Logger.debug( "BlockView(" + toString().trim() + "):changeUpdate(" + e.getChange( getElement() ) + ")" );
        }
        boolean hasChanges = false;
        Element elem = getElement();
        // An implied block has no attributes of its own, so attribute changes are looked up on its
        // parent element.
        if( elem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == Tag.IMPLIED )
        {
            // if the implied node has an attribute change, we must search it in the parent
            elem = elem.getParentElement();
        }
        int start = ViewUtils.getOffset( e );
        int end = start + ViewUtils.getLength( e );
        ElementChange change = e.getChange( elem );
        if( change != null && change instanceof AttributeUndoableEdit )
        {
            setPropertiesFromAttributes( false );
            hasChanges = true;
            for( int i = 0; i < getViewCount(); i++ )
            {
                View v = getView( i );
                Object name = v.getElement().getAttributes().getAttribute( StyleConstants.NameAttribute );
                if( name == Tag.IMPLIED )
                {
                    ( (BoxView)v ).setPropertiesFromAttributes( false );
                }
                else
                {
                    // update content views of leaf elements
                    Element element = v.getElement();
                    if( element != null && element.isLeaf() && element.getStartOffset() <= end && element.getEndOffset() > start )
                    {
                        // Detaching and reattaching a leaf view rebuilds it with the changed
                        // attributes.
                        v.setParent( null );
                        v.setParent( this );
                    }
                }
            }
        }
        List<Element> newElements = checkStructuralUpdate( e );
        if( newElements != VIEW_REBUILT )
        {
            // Note: Attribute change is handled already
            hasChanges |= newElements != null;
            for( int i = 0; i < getViewCount(); i++ )
            {
                View v = getView( i );
                if( v.getStartOffset() <= end && v.getEndOffset() >= start )
                {
                    if( newElements == null || !newElements.contains( v.getElement() ) )
                    {
                        v.changedUpdate( e, a, f );
                    }
                }
            }
            if( hasChanges )
            {
                // special checks for change of marker type without views
                checkMarkerUpdate();
            }
        }
        else
        {
            hasChanges = true;
        }
        if( hasChanges )
        {
            setStatus( STATUS_REQ_PRELAYOUT );
        }
    }

    /**
     * Check for list marker updates if this is a UL or OL list.
     */
    private void checkMarkerUpdate()
    {
        Object tag = getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( tag == HTML.Tag.UL || tag == HTML.Tag.OL )
        {
            updateListMarkers();
        }
    }

    /**
     * Depending on the view type, update the list item markers that are now out of sync.
     */
    public void updateListMarkers()
    {
        int counter = 0;
        IntegerValue listStart = StyleResolver.getAttributeValue( getElement(), AttributeFinder.START );
        if( listStart != null )
        {
            // The counter is incremented before each item. With start 5, the first item gets 5.
            counter = listStart.getInt() - 1;
        }
        InetHtmlFactory viewFactory = (InetHtmlFactory)getViewFactory();
        for( int i = 0; i < getViewCount(); i++ )
        {
            BoxView view = (BoxView)getView( i );
            if( view.isListItemWithMarker() )
            {
                counter++;
                UriValue type = StyleResolver.getAttributeValue( view.getElement(), AttributeFinder.LIST_STYLE_IMAGE );
                if( type == null )
                {
                    IntegerValue currentValue = StyleResolver.getAttributeValue( getElement(), AttributeFinder.VALUE );
                    if( currentValue != null )
                    {
                        counter = currentValue.getInt();
                    }
                    BoxView marker = viewFactory.createListItem( view, counter );
                    if( view instanceof BlockView && view.getViewCount() > 0 )
                    {
                        // replace the old marker in the layout of the list item
                        BoxView oldMarker = (BoxView)view.getView( 0 );
                        BlockView block = (BlockView)view;
                        List<PositionInfo> children = block.getLayout().getChildren();
                        if( children.size() > 0 )
                        {
                            PositionInfo pos0 = children.get( 0 );
                            // The layout entry for the old marker is pointed at the new marker, so
                            // positions stay valid until the next layout.
                            if( pos0.view == oldMarker )
                            {
                                pos0.view = marker;
                            }
                        }
                    }
                    view.replace( 0, 1, new View[]{ marker } );
                    if( getStatus() < STATUS_REQ_LAYOUT )
                    {
                        view.setStatusLocal( STATUS_REQ_LAYOUT );
                    }
                }
            }
        }
    }

    /**
     * Try's connect update the relationship betwen elements and views. This is in all cases a bit tricky.
     * It can happen that a child view has been found but is not the direct owner associated with the element.
     * In this case this function is called for the artificial view.
     * 
     * @param elementIndex the index of the record
     * @param oldElements the list of all views that should be replaced
     * @param newElements the list of views that should be reset
     * @return true, if the replace has been successful - or false if a full rebuild is required
     */
    public boolean replace( int elementIndex, List<Element> oldElements, List<Element> newElements )
    {
        // For a pure insert, elementIndex is the start index and the loops below refine it.
        int start = elementIndex;
        int end = elementIndex;

        // get start and end index based on old elements (replace) or position (insert)
        if( oldElements != null && oldElements.size() > 0 )
        {
            Element first = oldElements.get( 0 );
            Element last = oldElements.get( 0 );
            for( Element removeElem : oldElements )
            {
                if( removeElem == null )
                {
                    continue;
                }
                int remStart = removeElem.getStartOffset();
                // Elements with a negative start offset are not used for the first element.
                if( remStart < 0 )
                {
                    // ignore
                }
                else if( remStart < first.getStartOffset() )
                {
                    first = removeElem;
                }
                if( removeElem.getEndOffset() >= last.getEndOffset() )
                {
                    last = removeElem;
                }
            }
            start = Integer.MAX_VALUE;
            end = -1;
            for( int i = 0; i < getViewCount(); i++ )
            {
                View v = getView( i );
                if( v.getElement().getAttributes().getAttribute( StyleConstants.NameAttribute ) == Tag.IMPLIED )
                {
                    // check if the element is a known parent to the first or last element
                    if( ViewUtils.isRelated( v, first ) && i < start )
                    {
                        // If an implied child holds the first or last removed element, the whole
                        // view must be rebuilt, because such children cannot be partially
                        // replaced.
                        return false; // rebuild required
                    }
                    if( ViewUtils.isRelated( v, last ) && i + 1 > end )
                    {
                        return false; // rebuild required
                    }
                }
                else
                {
                    // check if we can find the first or last element as a sub element of the current for replacing
                    if( ViewUtils.isRelated( v, first ) )
                    {
                        start = Math.min( i, start );
                        end = Math.max( i, end );
                    }
                    if( ViewUtils.isRelated( v, last ) )
                    {
                        start = Math.min( i, start );
                        end = Math.max( i, end );
                    }
                }
            }
            if( end >= start )
            {
                // end becomes exclusive. For children 2 through 4, the range is [2, 5).
                end += 1;
            }
        }
        else
        {
            // we want to add the new element - we take index and elements into account - start is provided as argument
            Element reference = newElements.get( 0 );
            View targetView = null;
            // Index 0 with a direct child appends at the start. Otherwise the first view whose
            // element ends after the new element starts is used as the insertion point.
            if( elementIndex > 0 || reference.getParentElement() != getElement() )
            {
                boolean found = false;
                for( int i = isListItemWithMarker() ? 1 : 0; i < getViewCount(); i++ )
                {
                    View view = getView( i );
                    Element thisElem = view.getElement();
                    start = i;
                    end = i;
                    if( thisElem.getEndOffset() > reference.getStartOffset() //  add before, so element is behind
                                    || view.getElement() instanceof InetHtmlDocument.ImpliedElement
                                    && thisElem.getEndOffset() >= reference.getStartOffset() )
                    {
                        found = true;
                        targetView = view;
                        break;
                    }
                }
                // When no later view exists, the insert goes after the last view.
                if( !found )
                {
                    start++;
                    end++;
                }
            }
            if( targetView != null && targetView.getElement() instanceof InetHtmlDocument.ImpliedElement )
            {
                // delegate to the implied child view
                return ( (BlockView)targetView ).replace( elementIndex, oldElements, newElements );
            }
        }
        // A negative or inverted range means the old views were not found, so the caller rebuilds.
        if( end - start < 0 || end < 0 || start < 0 )
        {
            // rebuild required
            return false;
        }
        // Index 0 of a list item belongs to the marker and is never replaced.
        if( isListItemWithMarker() && start == 0 )
        {
            start++;
            end++;
        }
        if( Logger.doesLog( 4 ) && end > start )
        {
            // show the views to remove
            View[] rem = new View[end - start];
            for( int i = start; i < end; i++ )
            {
                rem[i - start] = getView( i );
            }
            try
            {
                if( Logger.doesLog( 4 ) )
                {
                    Logger.debug( "Removing Views from '" + toString() + "': " + Arrays.toString( rem ) );
                }
            }
            catch( Exception e )
            {

            }
        }
        replace( start, end - start, new View[0] ); // clean
        // When removal leaves only implied blocks and there is nothing to add, their content is
        // flattened back to inline layout.
        if( hasOnlyImplieds() && newElements.size() == 0 )
        {
            unpackImplieds();
            return true;
        }

        // create new elements
        List<BoxView> newViews = null;
        ArrayList<BoxView> inlineBoxes = new ArrayList<BoxView>();
        ArrayList<BoxView> blocks = new ArrayList<BoxView>();
        boolean createdImplieds = false;
        if( newElements != null && newElements.size() > 0 )
        {
            for( Element newElem : newElements )
            {
                addContentViews( newElem, inlineBoxes, blocks, false );
            }
            if( blocks.size() > 0 )
            {
                createdImplieds |= checkIfAnonymousBlockNeeded( inlineBoxes, blocks );
                // Switching to block layout is only allowed when every remaining child is a block.
                // Inline children require a rebuild.
                if( !( layout instanceof BlockLayout ) )
                {
                    // create new layout
                    for( int i = 0; i < getViewCount(); i++ )
                    {
                        BoxView v = (BoxView)getView( i );
                        if( !v.isBlock() )
                        {
                            // we need rebuild - our children are inline views
                            return false;
                        }
                    }

                    layout = new BlockLayout( this );
                    setStatusLocal( STATUS_REQ_PRELAYOUT );
                }
                newViews = blocks;
            }
            else if( layout instanceof BlockLayout )
            {
                // in case of block layout the inline views are wrapped into implied views
                createdImplieds |= checkIfAnonymousBlockNeeded( inlineBoxes, blocks );
                newViews = blocks;
            }
            else
            {
                newViews = inlineBoxes;
            }
        }
        if( newViews != null && newViews.size() > 0 )
        {
            if( Logger.doesLog( 4 ) )
            {
                Logger.debug( "Adding Views to '" + toString() + "': " + Arrays.toString( newViews.toArray() ) );
            }
            List<BoxView> finalViews = null;
            try
            {
                if( layout instanceof InlineLayout )
                {
                    // Inline layouts need line views, so the new inline views are reflowed. Block
                    // layouts take the views as they are.
                    finalViews = InlineLayout.reflow( newViews.iterator(), this, getRenderContext().allowTabs(), null );
                }
                else
                {
                    finalViews = newViews;
                }
                replace( start, 0, finalViews.toArray( new View[finalViews.size()] ) );
            }
            catch( BadLocationException e1 )
            {
                if( Logger.doesLog( 1 ) )
                {
                    Logger.error( e1 );
                }
                finalViews = new ArrayList<BoxView>();
            }
            // unpack if we end up having only implied elements...
            if( hasOnlyImplieds() && newElements != null && newElements.size() == 0 )
            {
                unpackImplieds();
                return true;
            }
            for( View child : finalViews )
            {
                ( (BoxView)child ).performPreLayout();
            }

            if( createdImplieds )
            {
                // Anonymous blocks created here may sit next to existing implied blocks, so these
                // are merged.
                mergeImplieds( newViews.size(), start );
            }
        }
        return true;
    }

    /**
     * Merge any implieds.
     * @param length the length of the replaced range
     * @param startIndex the start index in the array
     */
    private void mergeImplieds( int length, int startIndex )
    {
        View prevView = startIndex > 0 ? getView( startIndex - 1 ) : null;
        int offset = 0;
        for( int index = 0; index <= length; index++ )
        {
            // Each merge removes one view, and offset corrects the index for the views removed so
            // far.
            View current = getView( startIndex + index - offset );
            if( current != null && prevView != null && current.getElement() instanceof InetHtmlDocument.ImpliedElement
                            && prevView.getElement() instanceof InetHtmlDocument.ImpliedElement )
            {
                // ok, need to perform a real merge 
                View[] inlines = new View[current.getViewCount()];
                Element[] nodes = new Element[current.getElement().getElementCount()];
                for( int i = 0; i < current.getViewCount(); i++ )
                {
                    inlines[i] = current.getView( i );
                }
                for( int i = 0; i < nodes.length; i++ )
                {
                    nodes[i] = current.getElement().getElement( i );
                }
                ( (InetHtmlDocument.ImpliedElement)prevView.getElement() ).replace( prevView.getElement().getElementCount(), 0,
                                nodes );
                prevView.replace( prevView.getViewCount(), 0, inlines );
                replace( startIndex + index - offset, 1, new View[0] );
                offset++;
                continue;
            }
            prevView = current;
        }
    }

    /**
     * @return true, if the children of the current view element contain only implied views
     */
    private boolean hasOnlyImplieds()
    {
        for( int i = 0; i < getViewCount(); i++ )
        {
            BoxView v = (BoxView)getView( i );
            if( !v.isMarker() )
            {
                if( !v.isBlock() )
                {
                    return false;
                }
                if( v.getElement().getAttributes().getAttribute( StyleConstants.NameAttribute ) != Tag.IMPLIED )
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replaces block children with their children and switches to inline layouting.
     * <li/>
     * <b>Warning: The current view will be removed so performPreLayout must be performed later</b> 
     */
    private void unpackImplieds()
    {
        for( int i = 0; i < getViewCount(); i++ )
        {
            BoxView v = (BoxView)getView( i );
            if( v.isBlock() )
            {
                if( v.getElement().getAttributes().getAttribute( StyleConstants.NameAttribute ) == Tag.IMPLIED )
                {
                    View[] children = ViewUtils.getChildren( v );
                    replace( i, 1, children );
                    // The loop index skips past the unpacked children that were inserted.
                    i += children.length - 1;
                }
            }
        }
        layout = new InlineLayout( this );
        // This view has a new layout and must be pre-laid out again.
        performPreLayout();
    }

    /**
     * Restart the view by disconnecting and reconnecting it to its parent.
     */
    private void rebuildView()
    {
        if( Logger.doesLog( 3 ) )
        {
            Logger.info( "Rebuild caused by " + this );
        }
        View parent = getParent();
        // Detaching and reattaching is used because setParent(null) clears the children, and
        // setParent(parent) recreates them from the element.
        setParent( null );
        setParent( parent );
    }

    /**
     * Get the first line indent.
     * @return the indent or 0 if none is set
     */
    public int getTextIndent()
    {
        if( textIndent != null )
        {
            // A percentage text-indent is resolved against the content width. For 10% of 300, the
            // indent is 30.
            return (int)textIndent.calculateValue( getContentWidth(), this );
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setPropertiesFromAttributes( boolean inline )
    {
        super.setPropertiesFromAttributes( inline );
        textIndent = StyleResolver.getAttributeValue( getElement(), AttributeFinder.TEXT_INDENT );
        // Collapsed margins start from the box margins and are reset each time the attributes are
        // read again.
        collapsedMargins = (Insets)getBox().getMargins().clone();
        TransformValue t = StyleResolver.getAttributeValue( getElement(), AttributeFinder.TRANSFORM );
        if( t != null && !t.isNone() )
        {
            // The flag is only ever set to true here. getTransform still checks the resolved value
            // on each call.
            hasTransform = true;
        }
    }

    /**
     * Includes the parents margin gain.
     */
    @Override
    public Insets getMargins()
    {
        return collapsedMargins;
    }

    /**
     * Use this to obtain the internal margins.
     * @return the margins
     */
    public Insets getOriginalMargins()
    {
        return super.getMargins();
    }

    private void renderBGImage()
    {
        // Synchronized so that two views constructed at once do not draw into the shared image
        // together.
        synchronized( VIEW_REBUILT )
        {
            backgroundImage = new BufferedImage( IMG_WIDTH, IMG_HEIGHT, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = (Graphics2D)backgroundImage.getGraphics();
            g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g.setColor( new Color( 255, 255, 255, 0 ) );
            g.fillRect( 0, 0, IMG_WIDTH, IMG_HEIGHT );
            g.setColor( new Color( 192, 192, 192, 80 ) );
            g.setFont( new Font( "sans serif", Font.PLAIN, 48 ) );
            FontMetrics metrics = g.getFontMetrics();
            g.drawString( "Example Viewer", ( IMG_WIDTH - metrics.stringWidth( "Example Viewer" ) ) / 2, 60 );
            g.drawString( "- trial license -", ( IMG_WIDTH - metrics.stringWidth( "- trial license -" ) ) / 2, IMG_HEIGHT - 10 );
        }
    }

    /**
     * Paints the trial marker image over the background of this view if the
     * background covers the area completely.
     *
     * @param g the rendering surface to use
     * @param rect the allocated region to render into
     */
    void paintBackground( Graphics g, Rectangle rect )
    {
        if( userMarker && backgroundImage != null )
        {
            if( tag != Tag.IMPLIED )
            {
                if( tag == Tag.HTML || tag == Tag.TABLE )
                {
                    // always painted
                }
                else if( getBackgroundValue() == null || getBackgroundValue().getValue().getAlpha() != 255 )
                {
                    return; // does not cover completely
                }
                // render overlaing image if enabled
                Shape clip = g.getClip();
                Rectangle area;
                if( clip == null )
                {
                    area = rect;
                    g.setClip( area );
                }
                else
                {
                    if( tag != Tag.BODY )
                    {
                        area = rect.intersection( clip.getBounds() );
                        g.setClip( area );
                    }
                    else
                    {
                        // BODY uses the full clip area rather than its own bounds.
                        area = clip.getBounds();
                    }
                }
                // These are tile indexes in image units. For area.x = 1300 and IMG_WIDTH = 600,
                // startX is 2.
                int startX = area.x / IMG_WIDTH;
                int startY = area.y / IMG_HEIGHT;
                int endX = ( area.x + area.width ) / IMG_WIDTH;
                int endY = ( area.y + area.height ) / IMG_HEIGHT;
                for( int y = startY; y <= endY; y++ )
                {
                    // Odd rows are shifted by half an image width, and the loop runs one extra
                    // tile on each side so the shifted row still covers the left and right edges.
                    for( int x = startX - y % 2; x <= endX + y % 2; x++ )
                    {
                        // For y = 1 and x = 2, the tile is drawn at 2 * 600 + 300 = 1500
                        // horizontally and at 130 vertically.
                        g.drawImage( backgroundImage, x * IMG_WIDTH + ( IMG_WIDTH * ( y % 2 ) ) / 2, y * IMG_HEIGHT, null );
                    }
                }
                // The caller's clip is restored after the tiles are drawn.
                g.setClip( clip );
            }
        }
    }

    /**
     * Get the visible dom elements list based on the current layout results if the element was visible in the clip area.
     * @param clip the clip area to compare against
     * @param result the result state map if the visual DOMs - can be written during this call mixing the results of several calls
     * @return true if this element was inside the clip area, false if not
     */
    @Override
    public boolean getVisibleDOM( Rectangle2D clip, DOMUtils.ResultMap result )
    {
        if( super.getVisibleDOM( clip, result ) )
        {
            // When collapsing gave this view a larger bottom margin than its own, that larger
            // margin is reported in the visibility result.
            if( collapsedMargins.bottom > super.getMargins().bottom )
            {
                // we need to adopt the bottom gain result
                DOMUtils.DOMVisibilityResult entry = result.get( getElement() );
                if( entry != null )
                {
                    entry.setAttribute( CSS.Attribute.MARGIN_BOTTOM, new LengthUnit( collapsedMargins.bottom ) );
                }
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle getSpan()
    {
        return span;
    }

    /**
     * basic comparator for sorting elements by start offset and end offset
     */
    private static class ElementComparator implements Comparator<Element>
    {
        /*
         * {@inheritDoc}
         */
        public int compare( Element o1, Element o2 )
        {
            int dist = o1.getStartOffset() - o2.getStartOffset();
            if( dist == 0 )
            {
                dist = o1.getEndOffset() - o2.getEndOffset();
                if( dist == 0 )
                {
                    // Equal start and end offsets but different objects are ordered by identity
                    // hash, so distinct elements covering the same range can sit side by side in a
                    // sorted list and binary search does not merge them. The result is 0 only for
                    // the same object.
                    return o1 == o2 ? 0 : ( (Object)o1 ).hashCode() - ( (Object)o2 ).hashCode();
                }
                return dist;
            }
            return dist;
        }
    }
}
