package com.inet.html;

import com.inet.annotations.PublicApi;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import java.io.IOException;
import java.io.StringReader;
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

@PublicApi
public class InetHtmlDocument extends HTMLDocument implements CssDocument{

    private StyleResolver styleResolver;

    /** Flags that this is the first init attribute*/
    public static final Object FLAG_INIT = StyleConstants.ModelAttribute;

    private boolean allowTableEdit = false;

    private String defaultStyleName = null;

    private InetHtmlConfiguration configuration = InetHtmlConfiguration.getMailEditorConfig();

    /**
     * Appends an empty paragraph after the last block if the position is at the end of the document.
     * @param list the event list
     * @param position edit position
     * @return true if an edit line was added
     * @throws IOException if parsing the inserted HTML fails
     * @throws BadLocationException if the new position is invalid
     */
    private boolean appendEditLine( EventList list, int position ) throws IOException, BadLocationException {
        // Only the last leaf of the document qualifies: position + 1 must equal the document
        // length.
        Element leaf = ElementUtils.getLeafAt( getRootElements()[0], position );
        boolean isAtDocEnd = getLength() == position + 1;
        // if insert a paragraph at the end of text
        if( leaf != null && isAtDocEnd ) {
            Element block = ElementUtils.findNextHigherBlock( leaf );
            if (block == null) {
                return false;
            }
            Element parentBlock = ElementUtils.findNextHigherBlock( block );

            if( !shouldHaveEditLineAfter( block ) ) {
                return false;
            }
            Object tag = parentBlock != null ? parentBlock.getAttributes().getAttribute( StyleConstants.NameAttribute ) : null;
            // Climbs to the outermost block below body or html that still reaches the end, so the
            // new paragraph goes after it.
            while( tag != HTML.Tag.BODY && tag != HTML.Tag.HTML && block.getEndOffset() >= position + 1 ) {
                block = ElementUtils.findNextHigherBlock( block );
                parentBlock = ElementUtils.findNextHigherBlock( block );
                tag = parentBlock != null ? parentBlock.getAttributes().getAttribute( StyleConstants.NameAttribute ) : null;
            }
            Object blockTag = block != null ? block.getAttributes().getAttribute( StyleConstants.NameAttribute ) : null;
            // A trailing P already serves as the edit line, so nothing is added.
            if( blockTag != HTML.Tag.P ) {
                if( !shouldHaveEditLineAfter( block ) ) {
                    return false;
                }
                // insert paragraph after the block
                parseLight( new StringReader( "<p" + ((defaultStyleName != null) ? " class=\"" + defaultStyleName + "\"" : "") + "></p>" ), position + 1, parentBlock, block, false, true,
                            list, null );

                // remove old element
                // it is important to do this after add the new paragraph, because many elements are merged after this
                if( position + 2 == getLength() ) {
                    removeCompleteImpl( ElementUtils.getLeafAt( parentBlock, position + 2 ), list );
                    list.addEvent( getContent().remove( position + 2, 1 ) );
                }
                return true;
            }
        }
        return false;
    }

    private boolean shouldHaveEditLineAfter( Element e ) {
        if( e == null ) {
            return false;
        }
        Object tag = e.getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( tag == HTML.Tag.BODY || tag == HTML.Tag.HTML ) {
            return false;
        }

        FloatValue floatValue = StyleResolver.getAttributeValue( e, AttributeFinder.FLOAT );
        // Floated blocks get no trailing edit line.
        if( floatValue != null && floatValue.getFloat() != 0 ) {
            return false;
        }
        DisplayValue display = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
        if( display == null ) {
            return false;
        }
        // These display types never get an edit line after them; any other type does.
        switch( display.getDisplay() ) {
            case 2:
            case 4:
            case 5:
            case 9:
                return false;
            default:
                return true;
        }
    }

    /**
     * Inserts an HTML fragment relative to the given existing element. HTML tags are parsed to generate the
     * proper leafs.
     *
     * @param elem the existing element
     * @param htmlText the HTML tags to be added
     * @throws BadLocationException the given position is not a valid position within the document
     * @throws IOException probably never thrown because no external data is imported
     * @see #insertAfterEnd(Element,String)
     */
    @Override
    public void insertAfterStart( Element elem, String htmlText ) throws BadLocationException, IOException {
        if( Logger.doesLog( 4 ) ) {
            Logger.debug( "InetHtmlDocument:insertAfterEnd" );
        }

        boolean locked = false;
        Element parent = elem.getParentElement();

        AbstractDocument.DefaultDocumentEvent event = null;
        try {
            // The lock is taken only if this thread does not already hold it, so the method works
            // from within another write.
            if( getCurrentWriter() != Thread.currentThread() ) {
                writeLock();
                locked = true;
            }

            // The fragment is placed at elem's end offset, and parseLight gets elem's parent and
            // elem as reference.
            int startOffset = elem.getEndOffset();

            event = parseLight( new StringReader( htmlText ), startOffset, parent, elem, true, true, null, null );
        } catch( Exception e ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( e );
            }
        } finally {
            if( locked ) {
                writeUnlock();
            }
        }
        // Events fire after the lock is released so listeners can read the document.
        if( event != null ) {
            fireInsertUpdate( event );
            UndoableEditEvent undo = new UndoableEditEvent( this, event );
            fireUndoableEditUpdate( undo );
        }
    }

    /**
     * Inserts an HTML fragment at the end of the given existing element. HTML tags are parsed to generate the
     * proper leafs.
     *
     * @param elem the existing element that becomes the parent of the new content
     * @param htmlText the HTML tags to be added
     * @throws BadLocationException the given position is not a valid position within the document
     * @throws IOException probably never thrown because no external data is imported
     * @see #insertAfterStart(Element,String)
     */
    @Override
    public void insertBeforeEnd( Element elem, String htmlText ) throws BadLocationException, IOException {
        if( Logger.doesLog( 4 ) ) {
            Logger.debug( "InetHtmlDocument:insertAfterEnd" );
        }

        boolean locked = false;
        Element parent = elem;

        AbstractDocument.DefaultDocumentEvent event = null;
        try {
            if( getCurrentWriter() != Thread.currentThread() ) {
                writeLock();
                locked = true;
            }

            int startOffset = elem.getEndOffset();

            event = parseLight( new StringReader( htmlText ), startOffset, parent, elem, true, true, null, null );
        } catch( Exception e ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( e );
            }
        } finally {
            if( locked ) {
                writeUnlock();
            }
        }
        if( event != null ) {
            fireInsertUpdate( event );
            UndoableEditEvent undo = new UndoableEditEvent( this, event );
            fireUndoableEditUpdate( undo );
        }
    }

    /**
     * Inserts an HTML fragment before the start tag of the given existing element. HTML tags are parsed to generate the
     * proper leafs.
     *
     * @param elem the existing element to prepend before (i.e. as a new sibling)
     * @param htmlText the HTML tags to be added
     * @throws BadLocationException the given position is not a valid position within the document
     * @throws IOException probably never thrown because no external data is imported
     */
    @Override
    public void insertBeforeStart( Element elem, String htmlText ) throws BadLocationException, IOException {
        if( Logger.doesLog( 4 ) ) {
            Logger.debug( "InetHtmlDocument:insertBeforeStart" );
        }

        boolean locked = false;
        Element parent = elem.getParentElement();

        AbstractDocument.DefaultDocumentEvent event = null;
        try {
            if( getCurrentWriter() != Thread.currentThread() ) {
                writeLock();
                locked = true;
            }

            int startOffset = elem.getStartOffset();

            event = parseLight( new StringReader( htmlText ), startOffset, parent, elem, true, true, null, null );
        } catch( Exception e ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( e );
            }
        } finally {
            if( locked ) {
                writeUnlock();
            }
        }
        if( event != null ) {
            fireInsertUpdate( event );
            UndoableEditEvent undo = new UndoableEditEvent( this, event );
            fireUndoableEditUpdate( undo );
        }
    }

    /**
     * See {@link javax.swing.text.StyledDocument#insertString(int,String, javax.swing.text.AttributeSet)}.
     * @param offs the starting offset >= 0
     * @param str the string to insert; does nothing with null/empty string
     * @param a the attributes for the inserted content
     * @throws BadLocationException the given insert position is not a valid position within the document
     */
    @Override
    public void insertString( int offs, String str, AttributeSet a ) throws BadLocationException {

        if( Logger.doesLog( 4 ) ) {
            Logger.debug( "InetHtmlDocument:insertString(" + offs + ", \"" + str + "\")" );
        }

        if( str == null || str.length() == 0 ) {
            return;
        }


        Element paragraph = getParagraphElement( offs );
        Element elemAtOffs = ElementUtils.getLeafAt( paragraph, offs );
        Element elemPrevOffs = ElementUtils.getLeafAt( paragraph, offs - 1 );

        // It is important to look at ElementUtils.isContent( e ) and not only "CONTENT"
        // because if e is <img> then attribute NameAttribute is null
        if( elemAtOffs != null ) {
            // The anchor is looked up from the previous character, since typing directly after a
            // link's end decides whether the text joins it.
            Element aElement = ElementUtils.findParentByTag( elemPrevOffs, HTML.Tag.A );
            if( aElement != null && !ElementUtils.isRelated( paragraph, aElement ) ) {
                // If this is just after the end of the a element
                if( aElement.getEndOffset() == offs ) {
                    // Text typed right after the anchor must not extend the link, so it goes in
                    // front of the following leaf.
                    insertStringBeforeStart( elemAtOffs, str, elemAtOffs.getAttributes() );
                    return;
                } else if( aElement.getStartOffset() == offs ) {
                    // if at the beginning
                    insertStringBeforeStart( aElement, str, elemAtOffs.getAttributes() );
                    return;
                } else if( aElement.getEndOffset() == offs + 1 && ElementUtils.isEndMarker( elemAtOffs ) ) {
                    Content content = getContent();
                    EventList list = new EventList();
                    writeLock();
                    try {
                        Element parentElement = aElement.getParentElement();
                        splitElement( aElement, offs, null, list, false, true );
                        int len = str.length();
                        // Text plus a newline goes in after offs and the character at offs is
                        // removed, so the typed text and a fresh end marker sit after the split
                        // point instead of extending the anchor.
                        list.addEvent( content.insertString( offs + 1, str + "\n" ) );
                        list.addEvent( content.remove( offs, 1 ) );
                        Element oldcontent = ElementUtils.getLeafAt( parentElement, offs );
                        aElement = ElementUtils.findParentByTag( oldcontent, HTML.Tag.A );
                        MutableAttributeSet aAttributes = (MutableAttributeSet) aElement.getAttributes();
                        aAttributes.addAttribute( StyleConstants.NameAttribute, HTML.Tag.SPAN );
                        aAttributes.removeAttribute( HTML.Attribute.HREF );
                        aAttributes.removeAttribute( HTML.Attribute.NAME );
                        aAttributes.removeAttribute( HTML.Attribute.ALT );
                        aAttributes.removeAttribute( HTML.Attribute.CLASS );
                        aAttributes = ElementUtils.removeNonessentialAttributes( aAttributes, aElement.getParentElement() );
                        ElementUtils.clearTemp( aAttributes );
                        // A count of 1 means only the name attribute is left, so the converted
                        // span adds nothing and its children are lifted into the parent in its
                        // place.
                        if( aAttributes.getAttributeCount() == 1 ) {
                            Element parent = aElement.getParentElement();
                            int index = ElementUtils.getChildIndex( parent, aElement );
                            createCopy( aElement, parent, aElement.getStartOffset(), aElement.getEndOffset(), index );
                            int count = aElement.getElementCount();
                            Element[] adds = ElementUtils.getChildren( parent, index, count );
                            ((AbstractDocument.BranchElement) parent).replace( index + count, 1, new Element[0] );
                            list.getEventFor( parent, index, new Element[]{aElement}, adds );
                            oldcontent = ElementUtils.getLeafAt( parent, offs );
                        }
                        parentElement = oldcontent.getParentElement();
                        Element contentElem = createLeafElement( parentElement, HTML.Tag.CONTENT, offs, offs + len );
                        SimpleAttributeSet set = new SimpleAttributeSet();
                        set.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
                        // The CR flag marks this leaf as the line's end marker holding the newline
                        // added above.
                        set.addAttribute( "CR", Boolean.TRUE );
                        Element crElem = createLeafElement( parentElement, set, offs + len, offs + len + 1 );
                        replaceElements( new Element[]{oldcontent}, new Element[]{contentElem, crElem}, list );
                        // Attributes are resolved only after the tree is final, because the tag
                        // change and the new leaves alter what the resolver sees.
                        styleResolver.fillAttributesNonLocked( aElement, null );
                        styleResolver.fillAttributesNonLocked( contentElem, null );
                        styleResolver.fillAttributesNonLocked( crElem, null );
                    } finally {
                        writeUnlock();
                    }
                    fireUpdateEvent( offs, str.length(), DocumentEvent.EventType.INSERT, list );
                    return;
                }
            } else if( !ElementUtils.isContent( elemAtOffs ) ) {
                insertStringBeforeStart( elemAtOffs, str, a );
                return;
            }
        }

        Content content = getContent();
        EventList list = new EventList();
        // Newlines would break the paragraph structure, so they are turned into spaces; paragraph
        // breaks go through performParagraphBreak.
        str = str.replaceAll( "\\n", " " );
        // Plain content insertion is only possible inside the paragraph after content; elsewhere
        // the neighbouring element would grow over the new text.
        if( offs != paragraph.getStartOffset() && (elemPrevOffs == null || ElementUtils.isContent( elemPrevOffs )) ) {
            list.add( content.insertString( offs, str ) );
        } else {
            //Content does not provide feed back information. We must treat this as a pessimistic document change and
            //split the element on its original boundaries.
            String firstChar = content.getString( offs, 1 );
            // The paragraph start or a non-content leaf before offs would otherwise absorb the
            // text; inserting after the first character and then removing it moves the text into
            // new content at the start, e.g. "ab" at 10 writes "ab"+c at 11 and removes 10.
            list.add( content.insertString( offs + 1, str + firstChar ) );
            list.add( content.remove( offs, 1 ) );
        }

        Element refElement = ElementUtils.getLeafAt( paragraph, offs );
        AttributeSet textAttributes = ElementUtils.removeNonessentialAttributes( a, refElement.getParentElement() );
        // Splicing is only needed when the requested attributes differ from the leaf, which keeps
        // plain typing cheap.
        if( !StyleResolver.matchesAttributes( refElement, textAttributes ) ) {
            writeLock();
            try {
                setCharacterAttributesSegment( offs, str.length(), paragraph, textAttributes, false, false, list );
                // Both ends of the inserted range are spliced so its leaf boundaries match the
                // offs to offs + length range.
                splice( paragraph, offs, list, false );
                splice( paragraph, offs + str.length(), list, false );
            } finally {
                writeUnlock();
            }
        }
        fireUpdateEvent( offs, str.length(), DocumentEvent.EventType.INSERT, list );
    }

    /**
     * Inserts the text before the start of the elemAtOffs element.
     *
     * @param elemAtOffs the element at the given offs
     * @param str the inserted text
     * @param a the attributes for the inserted content
     */
    private void insertStringBeforeStart( Element elemAtOffs, String str, AttributeSet a ) throws BadLocationException {
        Element parent = elemAtOffs.getParentElement();

        int index = ElementUtils.getChildIndex( parent, elemAtOffs );
        int offs = elemAtOffs.getStartOffset();
        int origLen = elemAtOffs.getEndOffset() - offs;
        boolean isHR = (elemAtOffs.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.HR);
        EventList list = new EventList();
        Content content = getContent();
        String prevChar = (offs > 0) ? content.getString( offs - 1, 1 ) : "";
        boolean locked = false;
        try {
            if( getCurrentWriter() != Thread.currentThread() ) {
                writeLock();
                locked = true;
            }

            // Direct insertion only extends the previous content leaf when it is content on the
            // same line; at index 0 or after a newline the pessimistic split below runs instead.
            if( index != 0 && ElementUtils.isContent( parent.getElement( parent.getElementIndex( (offs > 0) ? offs - 1 : 0 ) ) ) && !"\n".equals( prevChar ) ) {
                list.addEvent( content.insertString( offs, str ) );
            } else {
                //Content does not provide feed back information. We must treat this as a pessimistic document change and
                //split the element on its original boundaries.
                String firstChar = content.getString( offs, 1 );
                list.addEvent( content.insertString( offs + 1, str + firstChar ) );
                list.addEvent( content.remove( offs, 1 ) );
                SimpleAttributeSet atts = new SimpleAttributeSet();
                atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );

                Element left = createLeafElement( parent, atts, offs, offs + str.length() );
                fillAttributes( left );
                // The original element is copied to its shifted range, offs + length up to offs +
                // length + origLen, because the remove moved its content right.
                Element right = createCopy( elemAtOffs, offs + str.length(), offs + str.length() + origLen, parent );
                fillAttributes( right );
                Element[] remove = {elemAtOffs};
                Element[] add = {left, right};
                ((BranchElement) parent).replace( index, 1, add );
                list.getEventFor( parent, index, remove, add );
                if( isHR ) {
                    // An HR cannot hold text, so the new leaf is wrapped in an implied block and
                    // that block becomes the parent.
                    parent = wrapImpliedElement( offs, list );
                }

            }

            int len = str.length();

            // if the previous element was exactly over the end mark, this mark is now covered
            // that why we also need to modify its attributes
            int markerPos = parent.getElementIndex( (offs + len) );
            Element marker = (markerPos >= 0) ? parent.getElement( markerPos ) : null;
            if( marker != null && ElementUtils.isEndMarker( marker ) ) {
                len++;
            }
            Element refElement = ElementUtils.getLeafAt( parent, offs );
            // a content leaf is compared by its parent element
            if( refElement != null && refElement.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.CONTENT ) {
                // Content leaves carry no own style, so the comparison uses the parent element.
                refElement = refElement.getParentElement();
            }

            MutableAttributeSet textAttributes = ElementUtils.removeNonessentialAttributes( a, parent );
            if( textAttributes != null ) {
                if( textAttributes.containsAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT ) ) {
                    textAttributes.removeAttribute( StyleConstants.NameAttribute );
                }
                // CR and FLAG_INIT describe a particular leaf and must not be copied onto the new
                // text.
                textAttributes.removeAttribute( "CR" );
                textAttributes.removeAttribute( FLAG_INIT );
            }

            if( refElement != null && !StyleResolver.matchesAttributes( refElement, textAttributes ) ) {
                // Character attributes are applied per paragraph, so a non-paragraph parent is
                // replaced by its parent.
                if( !isParagraph( parent ) ) {
                    parent = parent.getParentElement();
                }
                setCharacterAttributesSegment( offs, len, parent, textAttributes, false, false, list );
            }
        } finally {
            if( locked ) {
                writeUnlock();
            }
        }
        fireUpdateEvent( offs, str.length(), DocumentEvent.EventType.INSERT, list );
    }

    /**
     * Inserts a paragraph break at the given position.
     * @param pos position
     */
    public void performParagraphBreak( int pos ) {
        if( Logger.doesLog( 4 ) ) {
            Logger.debug( "InetHtmlDocument:performParagraphBreak( " + pos + " )" );
        }
        Element paragraph = getParagraphElement( pos );
        // Table structure may only change when allowTableEdit is set; otherwise the break is
        // refused with error feedback.
        if( !allowTableEdit && ElementUtils.isTablePart( paragraph ) ) {
            UIManager.getLookAndFeel().provideErrorFeedback( null );
            return;
        }
        Element elemAtOffs = ElementUtils.getLeafAt( paragraph, pos );
        // When the leaf at pos is itself a block, a new empty paragraph is inserted in front of it
        // instead of splitting.
        if( elemAtOffs != null && !ElementUtils.isContent( elemAtOffs ) && isParagraph( elemAtOffs ) ) {
            try {
                insertBeforeStart( elemAtOffs, "<p> </p>" );
            } catch( IOException e ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( e );
                }
            } catch( BadLocationException e ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( e );
                }
            }
            return;
        }
        Element listItem = ElementUtils.findListItemParent( paragraph );
        EventList list = new EventList();
        boolean locked = false;
        try {
            if( getCurrentWriter() != Thread.currentThread() ) {
                writeLock();
                locked = true;
            }
            if( listItem != null ) {
                int endOffset = paragraph.getEndOffset();
                int startOffset = paragraph.getStartOffset();

                // An empty list item (only its newline) ends the list: nested lists are outdented
                // one level, a top-level list is turned off.
                if( (endOffset - startOffset) <= 1 ) {
                    Element container = ElementUtils.findListContainer( listItem );
                    if( container != null ) {
                        Element parentContainer = ElementUtils.findListContainer( container );
                        if( parentContainer != null ) {
                            changeIndent( -1, startOffset, 1, false );
                            return;
                        }
                        Object name = container.getAttributes().getAttribute( StyleConstants.NameAttribute );
                        changeListStatus( startOffset, 1, name == HTML.Tag.OL );
                        return;
                    }
                    // Without a list container, the empty item is replaced by a default block
                    // holding one CR leaf over the same range.
                    Element newBlock = createBranchElement( listItem.getParentElement(), configuration.getDefaultBlock() );
                    checkDefaultStyle( newBlock );

                    SimpleAttributeSet set = new SimpleAttributeSet();
                    set.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
                    set.addAttribute( "CR", Boolean.TRUE );

                    Element content = createLeafElement( newBlock, set, listItem.getStartOffset(), listItem.getEndOffset() );
                    ((BranchElement) newBlock).replace( 0, 0, new Element[]{content} );
                    replaceElements( new Element[]{listItem}, new Element[]{newBlock}, list );
                    return;
                }
                splitElement( listItem, pos, null, list, false, true );
            } else {
                splitElement( paragraph, pos, null, list, true, true );
            }
        } catch( BadLocationException e ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( e );
            }
        } finally {
            if( locked ) {
                writeUnlock();
            }
        }
        // Length 1 covers the newline that the split inserts.
        fireUpdateEvent( pos, 1, DocumentEvent.EventType.INSERT, list );
    }

    /**
     * Insert a horizontal rule at position.
     *
     * @param pos the position where to add the horizontal rule
     */
    public void insertHRule( int pos ) {
        Element paragraph = getParagraphElement( pos );
        if( paragraph.isLeaf() ) {
            paragraph = ElementUtils.findNextHigherBlock( paragraph );
        }
        Object tag = paragraph.getAttributes().getAttribute( StyleConstants.NameAttribute );
        Element leaf = ElementUtils.getLeafAt( paragraph, pos );
        Object leafTag = leaf != null ? leaf.getAttributes().getAttribute( StyleConstants.NameAttribute ) : null;
        DisplayValue disp = StyleResolver.getAttributeValue( paragraph, AttributeFinder.DISPLAY );

        EventList list = new EventList();
        boolean locked = false;
        boolean splitted = false;
        int splittDiff = 0;
        try {
            if( getCurrentWriter() != Thread.currentThread() ) {
                writeLock();
                locked = true;
            }
            if( leafTag != HTML.Tag.HR ) {
                // Body or a display type 4 block cannot take the HR split directly, so an implied
                // block is wrapped around pos first.
                if( tag == HTML.Tag.BODY || (disp != null && disp.getDisplay() == 4) ) {
                    paragraph = wrapImpliedElement( pos, list );
                }
                // only if at middle; do not split at start
                if( pos > paragraph.getStartOffset() ) {
                    splitElement( paragraph, pos, null, list, false, true );
                    splitted = true;
                    pos++;
                }
                // The HR becomes a sibling of the block, so the insertion level is the block's
                // parent.
                paragraph = paragraph.getParentElement();
            }
            splittDiff = splitted ? 1 : 0;
            SimpleAttributeSet atts = new SimpleAttributeSet();
            atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.HR );

            //Content does not provide feed back information. We must treat this as a pessimistic document change and
            //split the element on its original boundaries.
            int insertOffset = pos;
            Content docContent = getContent();
            String firstChar = docContent.getString( insertOffset, 1 );
            // A newline for the HR is inserted after the current character, which is then removed,
            // so the HR owns the character at pos.
            list.addEvent( docContent.insertString( insertOffset + 1, "\n" + firstChar ) );
            list.addEvent( docContent.remove( insertOffset, 1 ) );
            Element right = ElementUtils.getLeafAt( paragraph, insertOffset );
            // The leaf right of the insertion is cut back to start after the HR character.
            cropElement( right, insertOffset + 1, right.getEndOffset(), list );

            // pos already accounts for a preceding split
            Element hr = createLeafElement( paragraph, atts, pos, pos + 1 );
            int index = paragraph.getElementIndex( insertOffset );
            Element[] adds = {hr};
            ((BranchElement) paragraph).replace( index, 0, adds );
            list.getEventFor( paragraph, index, new Element[0], adds );
        } catch( BadLocationException e ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( e );
            }
        } finally {
            if( locked ) {
                writeUnlock();
            }
        }
        // A split adds one more character before the HR, so the event starts one earlier and
        // covers 2 characters instead of 1.
        fireUpdateEvent( pos - splittDiff, (1 + splittDiff), DocumentEvent.EventType.INSERT, list );
    }

}
