package com.inet.html;

import com.inet.annotations.PublicApi;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.finder.GenericFinder;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import java.util.Enumeration;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

/**
 * This html document is an enhancement of the CssDocument.
 */
@PublicApi
public class InetHtmlDocument extends HTMLDocument implements CssDocument
{

    private StyleResolver styleResolver;

    /**
     * Is editing of table cells allowed in the editor
     */
    private boolean allowTableEdit = false;

    private InetHtmlConfiguration configuration = InetHtmlConfiguration.getMailEditorConfig();

    private void setCharacterAttributesSegment( int offset, int length, Element p, AttributeSet s, boolean replace,
                                                boolean forceStacking, EventList list )
    {

        int startPos = offset;
        Element currentInline = null;
        int offsetEnd = offset + length;
        boolean isLink = s.containsAttribute( StyleConstants.NameAttribute, HTML.Tag.A );
        while( startPos < offsetEnd )
        {
            currentInline = ElementUtils.getLeafAt( p, startPos );

            // A null leaf can occur at positions the paragraph does not cover; skipping one
            // position at a time keeps the loop moving toward offsetEnd.
            if( currentInline == null )
            {
                startPos++;
                continue;
            }

            int endOffset = currentInline.getEndOffset();

            if( StyleResolver.matchesAttributes( currentInline, s ) )
            {
                // An element with zero length (start equals end) would leave startPos unchanged,
                // so it steps one past to guarantee progress.
                startPos = endOffset == startPos ? endOffset + 1 : endOffset;
                continue;
            }

            // When the leaf sits inside a nested inline box and inline box stacking is not
            // allowed, the enclosing box itself is split at the range borders so the whole box can
            // later be replaced instead of nesting a new span inside it.
            if( currentInline.getParentElement() != p && !configuration.isInlineBoxCompatible() && !forceStacking )
            {

                Element parent = currentInline.getParentElement();
                try
                {
                    if( startPos > parent.getStartOffset() )
                    {
                        // Splitting invalidates currentInline and parent, so both are looked up
                        // again from the paragraph at startPos.
                        splitElement( parent, startPos, null, list, false, true );
                        Element leafAt = ElementUtils.getLeafAt( p, startPos );
                        parent = leafAt.getParentElement();
                    }

                    if( parent.getEndOffset() > offsetEnd )
                    {
                        splitElement( parent, offsetEnd, null, list, false, true );
                    }
                }
                catch( BadLocationException e )
                {
                    if( Logger.doesLog( 4 ) )
                    {
                        Logger.debug( e.getMessage() );
                    }
                }
                // Re-fetch the leaf because the splits above replaced the elements that held
                // startPos.
                currentInline = ElementUtils.getLeafAt( p, startPos );

            }
            else
            {
                // Otherwise only the leaf is split, first at the start of the range and then at
                // its end, so the new span covers exactly offset..offsetEnd within this leaf.
                if( startPos > currentInline.getStartOffset() )
                {
                    splitContentElement( currentInline, startPos, list );
                    currentInline = ElementUtils.getLeafAt( p, startPos );
                }
                if( endOffset > offsetEnd )
                {
                    splitContentElement( currentInline, offsetEnd, list );
                    // After the second split the left part still starts at startPos; its end
                    // offset now equals offsetEnd and bounds the copy below.
                    currentInline = ElementUtils.getLeafAt( p, startPos );
                    endOffset = currentInline.getEndOffset();
                }
            }
            Element parent = currentInline.getParentElement();

            if( parent != p )
            {

                // The enclosing box lies fully inside the range, so it is rebuilt with the merged
                // attributes rather than wrapped in another span.
                if( parent.getStartOffset() >= offset && parent.getEndOffset() <= offsetEnd )
                {
                    // create a clone of the element that has to be removed
                    MutableAttributeSet attr = new SimpleAttributeSet( parent.getAttributes() );
                    ElementUtils.clearTemp( attr );
                    if( replace )
                    {
                        // Removing a set from itself empties it, so with replace only the new
                        // attributes remain.
                        attr.removeAttributes( attr );
                    }
                    attr.addAttributes( s );
                    Element newParent = createCopy( parent,
                                                    createBranchElement( parent.getParentElement(), attr ),
                                                    0, getModelLength() );
                    fillAttributes( newParent ); // first invokation, so we can immediately access the attributes
                    // The rebuilt box is only kept if it still carries styles that matter;
                    // otherwise its children are lifted into the grandparent and the box
                    // disappears.
                    if( StyleResolver.hasRelevantInlineStyles( newParent ) )
                    {
                        replaceElements( new Element[]{ parent }, new Element[]{ newParent }, list );
                    }
                    else
                    {
                        Element[] newChildren = new Element[parent.getElementCount()];
                        for( int i = 0; i < parent.getElementCount(); i++ )
                        {
                            Element child = parent.getElement( i );
                            if( child.isLeaf() )
                            {
                                newChildren[i] = createLeafElement( parent.getParentElement(),
                                                                    child.getAttributes().copyAttributes(),
                                                                    child.getStartOffset(), child.getEndOffset() );
                            }
                            else
                            {
                                newChildren[i] = createCopy( child,
                                                             createBranchElement( parent.getParentElement(),
                                                                                  child.getAttributes().copyAttributes() ),
                                                             0, getModelLength() );
                            }
                        }
                        replaceElements( new Element[]{ parent }, newChildren, list );
                    }

                    // Splice joins neighbouring elements around startPos that may now carry equal
                    // attributes.
                    splice( p, startPos, list, false );
                    // The rescan finds the first child that still differs from the requested
                    // attributes, so the loop resumes there; at least one position of progress is
                    // forced to avoid looping on the same offset.
                    int checkPos = scanForAttributes( parent, s, true );
                    startPos = checkPos >= 0 ? Math.max( checkPos, startPos + 1 ) : newParent.getEndOffset();

                    continue;
                }

                // The enclosing box only partly overlaps the range, so a new span is created
                // inside it that wraps just the current leaf.
                MutableAttributeSet attr = new SimpleAttributeSet();
                attr.addAttribute( StyleConstants.NameAttribute, HTML.Tag.SPAN );
                if( replace )
                {
                    attr.removeAttributes( attr );
                }
                attr.addAttributes( s );
                BoxElement newParent = createBranchElement( parent, attr );

                Element[] contentElem = { currentInline };
                // createCopy fills the new span with copies of the parent's content between the
                // leaf start and endOffset.
                createCopy( parent, newParent, currentInline.getStartOffset(), endOffset );
                fillAttributes( newParent );
                // If the span adds no relevant style, the tree is left unchanged and the span is
                // discarded.
                if( StyleResolver.hasRelevantInlineStyles( newParent ) )
                {
                    replaceElements( contentElem, new Element[]{ newParent }, list );
                }
                splice( p, startPos, list, false );
                startPos = newParent.getEndOffset();

            }
            else
            {
                // The leaf is a direct child of the paragraph, so a span is put around a copy of
                // it.
                MutableAttributeSet attr = new SimpleAttributeSet();
                if( replace )
                {
                    attr.removeAttributes( attr );
                }
                attr.addAttribute( StyleConstants.NameAttribute, HTML.Tag.SPAN );
                attr.addAttributes( s );

                // A link must not cover the end marker of a paragraph; that wrapper stays a plain
                // span with all link-specific attributes removed.
                if( isLink && ElementUtils.isEndMarker( currentInline ) )
                {
                    attr.addAttribute( StyleConstants.NameAttribute, HTML.Tag.SPAN );
                    attr.removeAttribute( HTML.Attribute.HREF );
                    attr.removeAttribute( HTML.Attribute.NAME );
                    attr.removeAttribute( HTML.Attribute.TITLE );
                    attr.removeAttribute( HTML.Attribute.ALT );
                    attr.removeAttribute( HTML.Attribute.CLASS );
                }

                BoxElement newParent = createBranchElement( p, attr );
                Element newContent = createLeafElement( newParent,
                                                        currentInline.getAttributes().copyAttributes(),
                                                        currentInline.getStartOffset(), endOffset );
                Element[] contentElem = { currentInline };
                newParent.replace( 0, 0, new Element[]{ newContent } );
                // Temporary resolved values are cleared before filling so fillAttributes computes
                // them fresh for the new span.
                ElementUtils.clearTemp( newParent );
                fillAttributes( newParent ); // first invokation, so we can immediately access the attributes
                if( StyleResolver.hasRelevantInlineStyles( newParent ) )
                {
                    replaceElements( contentElem, new Element[]{ newParent }, list );
                }
                splice( p, startPos, list, false );
                startPos = newParent.getEndOffset();
            }
        }
    }

    /**
     * Recursively scans the child elements for different attributes. When one of the attributes is
     * different, the start offset (in this branch) is returned.
     *
     * @param parent the parent element
     * @param set the attributes to check
     * @param isRoot is the paret the root element
     * @return the offset where the attributes are different startin from parent, or -1
     */
    private int scanForAttributes( Element parent, AttributeSet set, boolean isRoot )
    {
        for( int i = 0; i < parent.getElementCount(); i++ )
        {
            Element child = parent.getElement( i );

            // Leaves carry no box attributes of their own and are only searched through their
            // children, which they have none of, so they just recurse.
            if( !( child instanceof AbstractDocument.LeafElement ) )
            {
                Enumeration<?> attNames = set.getAttributeNames();
                while( attNames.hasMoreElements() )
                {
                    Object name = attNames.nextElement();
                    Object value = set.getAttribute( name ), current = null;
                    if( name instanceof HTML.Attribute )
                    {
                        AttributeFinder<? extends AttributeValue> finder = GenericFinder.getFinder( (HTML.Attribute)name );
                        if( !finder.isInherited() && !isRoot )
                        {
                            continue;
                        }
                        current = StyleResolver.getAttributeValue( child, finder );
                    }
                    else if( name instanceof CSS.Attribute )
                    {
                        AttributeFinder<? extends AttributeValue> finder = GenericFinder.getFinder( (CSS.Attribute)name );
                        if( !finder.isInherited() && !isRoot )
                        {
                            continue;
                        }
                        current = StyleResolver.getAttributeValue( child, finder );
                    }
                    else if( isRoot )
                    {
                        continue;
                    }
                    else
                    {
                        value = set.getAttribute( name );
                    }

                    // Null-safe comparison: a difference on either side, including one value
                    // missing, ends the scan at this child's start.
                    if( value != null ? !value.equals( current ) : current != null )
                    {
                        return child.getStartOffset();
                    }

                }
            }

            // Depth-first, so the earliest differing offset in document order is returned.
            int limit = scanForAttributes( child, set, false );
            if( limit >= 0 )
            {
                return limit;
            }
        }
        return -1;
    }

    /**
     * Replaces a run of consecutive siblings that starts with old[0]; all entries of old must
     * share one parent, and an empty or null array changes nothing.
     */
    private void replaceElements( Element[] old, Element[] newElems, EventList list )
    {
        if( old == null || old.length == 0 )
        {
            return;
        }
        AbstractDocument.BranchElement parent = (AbstractDocument.BranchElement)old[0].getParentElement();
        int index = ElementUtils.getChildIndex( parent, old[0] );
        parent.replace( index, old.length, newElems );
        list.getEventFor( parent, index, old, newElems );
    }

    void splitContentElement( Element content, int pos, EventList list )
    {

        // Splitting at either border would create an empty leaf, and branches are not split here,
        // so these cases leave the element as it is.
        if( pos == content.getStartOffset() || pos == content.getEndOffset()
            || !( content instanceof AbstractDocument.LeafElement ) )
        {
            return;
        }

        AbstractDocument.BranchElement parent = (AbstractDocument.BranchElement)content.getParentElement();
        AttributeSet attr = content.getAttributes();
        ContentElement left = createLeafElement( parent, attr.copyAttributes(),
                                                 content.getStartOffset(), pos );
        ContentElement right = createLeafElement( parent, attr.copyAttributes(),
                                                  pos, content.getEndOffset() );
        Element[] removes = new Element[]{ content };
        Element[] adds = new Element[]{ left, right };
        int index = ElementUtils.getChildIndex( parent, content );
        parent.replace( index, 1, adds );

        // The list may be null when the caller does not record undo events.
        if( list != null )
        {
            list.getEventFor( parent, index, removes, adds );
        }
    }

    /**
     * Sets the paragraph attributes for the paragraphs in the given range The paragraph attributes
     * will be resolved for the paragraph elements that have the given paragraph attributes
     *
     * @param offset the start offset &gt;= 0 of the change
     * @param length the length &gt;= 0 of the change
     * @param s the attributes
     * @param replace flag indicating if the <em>old</em> attributes should be cleared before
     *            applying the new ones
     * @see javax.swing.text.Style
     */
    @Override
    public void setParagraphAttributes( int offset, int length, AttributeSet s, boolean replace )
    {
        // Changes that reach across a table border are refused with the look and feel's error
        // feedback unless table editing is enabled.
        if( !allowTableEdit && ElementUtils.crossesTable( offset, offset + length, getDefaultRootElement() ) )
        {
            UIManager.getLookAndFeel().provideErrorFeedback( null );
            return;
        }
        int position = offset;
        // A zero length still handles the paragraph at offset; the end is clamped to the model
        // length so the loop stays inside the document.
        int endOffset = Math.min( offset + ( length > 0 ? length : 1 ), getModelLength() );

        // A copy keeps the applied attributes stable even if the caller later changes s.
        AttributeSet sCopy = s.copyAttributes();

        final EventList list = new EventList();

        try
        {
            writeLock();

            while( position < endOffset )
            {

                Element currentP = getParagraphElement( position );
                boolean isTablePart = ElementUtils.isTablePart( currentP );
                // Text that lies directly in the body or a table cell has no paragraph of its own,
                // so an implied paragraph is created to hold the attributes.
                if( ( currentP.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY || isTablePart )
                    && ElementUtils.isContent( currentP ) )
                {

                    int start = getLowerContentBoundary( position, currentP );
                    int end = getUpperContentBoundary( position, currentP );
                    // Wrapping is needed only when the content run does not fill the whole
                    // element, or always inside table parts.
                    if( start != currentP.getStartOffset() || end != currentP.getEndOffset() || isTablePart )
                    {
                        try
                        {
                            currentP = wrapImpliedElement( position, list );
                        }
                        catch( BadLocationException e )
                        {
                            Logger.error( "Exception: " + e.getMessage() );
                        }
                    }

                }

                if( !currentP.isLeaf() )
                {
                    setAttributeToElement( currentP, sCopy, replace, list );
                }
                else
                {
                    // A leaf paragraph gets no attributes; the extra step ensures the boundary
                    // search below advances.
                    position += 1;
                }

                position = getUpperContentBoundary( position, currentP );
            }
        }
        finally
        {
            writeUnlock();
        }

        // Events are fired after unlocking so listeners can read the document; nothing is fired
        // when the list is empty.
        fireUpdateEvent( offset, length, DocumentEvent.EventType.CHANGE, list );
    }

    /**
     * Sets the attributes for the element.
     *
     * @param elem the element to modify
     * @param attributes the attributes
     * @param replace whether to replace existing attributes, or merge them
     */
    public void setElementAttributes( Element elem, AttributeSet attributes, boolean replace )
    {
        // Elements from another document and null attributes are ignored.
        if( elem.getDocument() != this || attributes == null )
        {
            return;
        }

        MutableAttributeSet elemAtts = (MutableAttributeSet)elem.getAttributes();
        // The edit is built from the merged set before the element is changed, so undo can restore
        // the former state.
        SimpleAttributeSet newAtts = new SimpleAttributeSet( attributes );
        if( !replace )
        {
            newAtts.addAttributes( elemAtts );
        }

        ElementUtils.clearTemp( newAtts );

        HtmlAttributeUndoableEdit edit = new HtmlAttributeUndoableEdit( elem, newAtts, replace );
        try
        {
            writeLock();
            if( replace )
            {
                elemAtts.removeAttributes( elemAtts );
            }
            elemAtts.addAttributes( attributes );
            // Resolved attributes are recomputed while the write lock is still held.
            styleResolver.fillAttributesNonLocked( elem, null );
        }
        finally
        {
            writeUnlock();
        }

        int start = elem.getStartOffset();
        int end = elem.getEndOffset();
        EventList list = new EventList();
        list.addEvent( edit );
        fireUpdateEvent( start, end - start, DocumentEvent.EventType.CHANGE, list );
    }

    private void fireUpdateEvent( int offset, int len, DocumentEvent.EventType type, EventList events )
    {
        // An empty list means nothing changed, so no event and no undo edit is posted.
        if( events.size() == 0 )
        {
            return;
        }
        ExtendedDocuementEvent changes = new ExtendedDocuementEvent( offset, len, type, this );
        events.fillEvent( changes );
        changes.end();
        if( type == DocumentEvent.EventType.INSERT )
        {
            fireInsertUpdate( changes );
        }
        else if( type == DocumentEvent.EventType.REMOVE )
        {
            fireRemoveUpdate( changes );
        }
        else
        {
            fireChangedUpdate( changes );
        }
        // Every fired change is also posted as one undoable edit covering all recorded sub-events.
        fireUndoableEditUpdate( new UndoableEditEvent( this, changes ) );
    }

    private void setAttributeToElement( Element elem, AttributeSet set, boolean replace, EventList list )
    {
        MutableAttributeSet attr = (MutableAttributeSet)elem.getAttributes();
        // The undo edit is recorded before the attributes are changed.
        list.addEvent( new HtmlAttributeUndoableEdit( elem, set, replace ) );
        if( replace )
        {
            attr.removeAttributes( attr );
        }
        attr.addAttributes( set );
        fillAttributes( elem );
    }

    /**
     * Change the indent level for elements between the given offset and the given length
     *
     * @param step the indent step
     * @param offset the start offset
     * @param length the length of the area to change
     * @param increase true to increase the indent, false to decrease it
     */
    public void changeIndent( int step, int offset, int length, boolean increase )
    {

        int position = offset;
        int endOffset = Math.min( offset + ( length > 0 ? length : 1 ), getModelLength() );

        Element newListContainer = null, lastBaseContainer = null;

        // Increasing always counts as a change; decreasing only does once some element was
        // actually moved or its margin reduced.
        boolean fireUpdate = increase;

        if( !allowTableEdit && ElementUtils.crossesTable( offset, endOffset, getDefaultRootElement() ) )
        {
            UIManager.getLookAndFeel().provideErrorFeedback( null );
            return;
        }

        final EventList list = new EventList();

        try
        {
            writeLock();
            while( position < endOffset )
            {
                Element currentP = getParagraphElement( position );

                if( currentP.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY )
                {
                    try
                    {
                        currentP = wrapImpliedElement( position, list );
                    }
                    catch( BadLocationException e )
                    {
                        Logger.error( "Exception: " + e.getMessage() );
                    }
                }

                Element listItem = ElementUtils.findListItemParent( currentP );
                if( listItem != null )
                {
                    if( increase )
                    {
                        Element currentListContainer = ElementUtils.findListContainer( currentP );
                        // Consecutive list items from the same original list are collected into
                        // the one nested list created for the first of them.
                        if( newListContainer != null && currentListContainer == lastBaseContainer )
                        {
                            AbstractDocument.BranchElement listItemParent = (AbstractDocument.BranchElement)listItem.getParentElement();
                            int listItems = newListContainer.getElementCount();
                            createCopy( listItemParent, newListContainer,
                                        listItem.getStartOffset(), listItem.getEndOffset(), listItems );
                            Element[] empty = new Element[]{};
                            replaceElements( new Element[]{ listItem }, empty, list );

                            Element newListItem = newListContainer.getElement( listItems );
                            fillAttributes( newListContainer );

                            currentP = newListItem;
                        }
                        else
                        {
                            Element parentContainer = ElementUtils.findNextHigherBlock( listItem );
                            Object name = parentContainer.getAttributes().getAttribute( StyleConstants.NameAttribute );
                            // A new nested list keeps the type of its container and defaults to an
                            // unordered list otherwise.
                            if( name != HTML.Tag.UL && name != HTML.Tag.OL )
                            {
                                name = HTML.Tag.UL;
                            }
                            AbstractDocument.BranchElement listItemParent = (AbstractDocument.BranchElement)listItem.getParentElement();
                            newListContainer = createBranchElement( listItemParent, name );
                            checkDefaultStyle( newListContainer );

                            Element[] adds = new Element[]{ newListContainer };
                            Element[] removes = new Element[]{ listItem };

                            createCopy( listItemParent, newListContainer,
                                        listItem.getStartOffset(), listItem.getEndOffset(), 0 );
                            replaceElements( removes, adds, list );

                            fillAttributes( newListContainer );

                            currentP = newListContainer.getElement( 0 );
                        }
                        lastBaseContainer = currentListContainer;
                    }
                    else
                    {
                        Element parentContainer = ElementUtils.findNextHigherBlock( listItem );
                        Element superContainer = ElementUtils.findNextHigherBlock( parentContainer );

                        Object parentName = parentContainer.getAttributes().getAttribute( StyleConstants.NameAttribute );
                        Object superName = superContainer.getAttributes().getAttribute( StyleConstants.NameAttribute );

                        if( ( parentName == HTML.Tag.UL || parentName == HTML.Tag.OL )
                            && ( superName == HTML.Tag.UL || superName == HTML.Tag.OL ) )
                        {
                            int index = ElementUtils.getChildIndex( parentContainer, listItem );
                            int superIndex = ElementUtils.getChildIndex( superContainer, parentContainer );

                            // An item in the middle of its list is outdented by first splitting
                            // the list there, so it becomes the first item of the lower part.
                            if( index != -1 && index > 0 && index < ( parentContainer.getElementCount() - 1 ) )
                            {
                                splitElement( parentContainer, listItem.getStartOffset(), null, list, false, true );
                                listItem = ElementUtils.findListItemParent( ElementUtils.getLeafAt( superContainer,
                                                                                                    listItem.getStartOffset() ) );
                                parentContainer = ElementUtils.findNextHigherBlock( listItem );
                                index = ElementUtils.getChildIndex( parentContainer, listItem );
                                superIndex = ElementUtils.getChildIndex( superContainer, parentContainer );
                            }

                            // The first item is moved before its list, any other item after it.
                            boolean start = index == 0;

                            createCopy( parentContainer, superContainer,
                                        listItem.getStartOffset(), listItem.getEndOffset(), superIndex + ( start ? 0 : 1 ) );
                            Element[] adds = new Element[]{ superContainer.getElement( superIndex + ( start ? 0 : 1 ) ) };
                            Element[] removes = new Element[]{};

                            // When the list becomes empty it is removed from the outer list; the
                            // index is shifted by one because the copied item was inserted next to
                            // it.
                            if( parentContainer.getElementCount() <= 1 )
                            {
                                ( (AbstractDocument.BranchElement)superContainer ).replace( superIndex
                                                                                            + ( start ? 1 : -1 ), 1, removes );
                                removes = new Element[]{ parentContainer };
                            }
                            else
                            {
                                ( (AbstractDocument.BranchElement)parentContainer ).replace( index, 1, removes );
                                list.getEventFor( parentContainer, index, new Element[]{ listItem }, removes );
                            }
                            fireUpdate = true;

                            list.getEventFor( superContainer, superIndex + ( start ? 0 : 1 ), removes, adds );

                            fillAttributes( adds[0] );

                            currentP = adds[0];

                        }
                    }
                    position = currentP.getEndOffset();
                }
                else
                {
                    Element blockQuote = null;
                    newListContainer = null;
                    if( !increase )
                    {
                        // Outdenting outside a list removes the nearest enclosing blockquote
                        // before touching margins.
                        Element top = currentP;
                        while( top != null )
                        {
                            if( top.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BLOCKQUOTE )
                            {
                                break;
                            }
                            top = top.getParentElement();
                        }
                        if( top != null )
                        {
                            blockQuote = top;
                        }
                    }

                    if( blockQuote != null )
                    {
                        AbstractDocument.BranchElement parent = (AbstractDocument.BranchElement)blockQuote.getParentElement();

                        int index = ElementUtils.getChildIndex( parent, blockQuote );

                        if( index >= 0 )
                        {
                            // A blockquote that is its parent's only child is replaced by its
                            // children instead of being moved.
                            if( parent.getElementCount() == 1 )
                            {
                                int size = blockQuote.getElementCount();

                                createCopy( blockQuote, parent, blockQuote.getStartOffset(), blockQuote.getEndOffset(),
                                            index + 1 );
                                parent.replace( index, 1, new Element[]{} );
                                Element[] newElements = ElementUtils.getChildren( parent, index, size );
                                list.getEventFor( parent, index, new Element[]{ blockQuote }, newElements );
                            }
                            else
                            {

                                moveElementTo( blockQuote, configuration.getDefaultBlock(), parent, index, true, list, true );

                            }
                            position = getUpperContentBoundary( blockQuote.getEndOffset(), parent );
                            currentP = parent;
                            fireUpdate = true;
                            continue;
                        }

                    }

                    LengthUnit marginLeft = StyleResolver.getAttributeValue( currentP, AttributeFinder.MARGIN_LEFT );

                    // A margin with type -1 counts as no margin; an example: 10 less a step of 20
                    // becomes 0, never negative.
                    int mLeft = marginLeft != null && marginLeft.getType() != -1
                                    ? (int)marginLeft.getValue()
                                    : 0;

                    SimpleAttributeSet margin = new SimpleAttributeSet();

                    // A paragraph without left margin cannot be outdented further, so nothing is
                    // recorded.
                    if( mLeft > 0 || increase )
                    {
                        mLeft += ( increase ? step : -step );
                        mLeft = mLeft > 0 ? mLeft : 0;

                        CSS.setMarginLeft( margin, mLeft );

                        MutableAttributeSet attr = (MutableAttributeSet)currentP.getAttributes();

                        list.addEvent( new HtmlAttributeUndoableEdit( currentP, margin, false ) );

                        attr.addAttributes( margin );
                        ElementUtils.clearTemp( attr );
                        fillAttributes( currentP );
                        fireUpdate = true;
                    }

                    position = getUpperContentBoundary( position, currentP );
                }
            }
        }
        catch( BadLocationException e )
        {
            if( Logger.doesLog( 1 ) )
            {
                Logger.error( e );
            }
        }
        finally
        {
            writeUnlock();
        }

        if( list.size() > 0 )
        {
            // The event range is widened to include every element that the recorded sub-events
            // touched.
            int start = Math.min( offset, list.getStartOffset() );
            int endOrig = length + offset;
            int endList = list.getEndOffset();
            final int len = Math.max( endOrig, endList ) - start;

            ExtendedDocuementEvent changes = new ExtendedDocuementEvent( offset, length, start, len,
                                                                         DocumentEvent.EventType.CHANGE, this );
            list.fillEvent( changes );
            changes.end();
            if( fireUpdate )
            {
                fireChangedUpdate( changes );
                fireUndoableEditUpdate( new UndoableEditEvent( this, changes ) );
            }
            else
            {
                // Without a real change the recorded edits are undone silently, with events
                // locked, so no listener sees them.
                lockEvents();
                try
                {
                    writeLock();
                    changes.undo();
                }
                finally
                {
                    writeUnlock();
                }
                unlockEvents();
            }
        }
    }

}
