package com.inet.html;

import com.inet.annotations.PublicApi;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.ClassValue;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import java.util.ArrayList;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

@PublicApi
public class InetHtmlDocument extends HTMLDocument implements CssDocument {

  private StyleResolver styleResolver;
  private boolean allowTableEdit = false;
  /** Default style name if a new element is created */
  private String defaultStyleName = null;

  private InetHtmlConfiguration configuration = InetHtmlConfiguration.getMailEditorConfig();

  AbstractDocument.DefaultDocumentEvent splitElement( Element elem, int pos, AttributeSet rightBlockAttributes, EventList list, boolean autoWrap, boolean autoFill )
                                                                                                                                                                    throws BadLocationException {
    EventList internalList = new EventList(list);
    int origPos = pos;
    boolean insertBreak = isParagraph(elem);
    boolean isParagraph = insertBreak;
    AbstractDocument.BranchElement parent = (AbstractDocument.BranchElement)elem.getParentElement();
    Element blockLeft, blockRight;
    if( elem instanceof AbstractDocument.BranchElement ) {

      if( autoWrap ) {
        Element wrap = wrapImpliedElement(pos, internalList);
        if( wrap != null ) {
          elem = wrap;
          parent = (AbstractDocument.BranchElement)elem.getParentElement();
        }
      }

      // Create copies to hold the left and right branches of the split.
      blockLeft = createBranchElement( elem.getParentElement(), elem.getAttributes().copyAttributes() );
      blockRight = createBranchElement( elem.getParentElement(), rightBlockAttributes != null ? rightBlockAttributes : elem.getAttributes().copyAttributes() );

      // get min and max offset of this element as well as the split position
      int limitLeft = elem.getStartOffset();
      int limitRight = elem.getEndOffset();
      // When the split position is the element's start, the first character is moved one place
      // right behind a new newline, so the left part keeps one character and the right part is
      // never empty; pos and limitRight shift by one to follow it.
      if( limitLeft == pos ) {
        // at the start of an element we insert an extra CR to avoid empty elements
        AbstractDocument.Content content = getContent();
        String text = content.getString( limitLeft, 1 );
        internalList.addEvent( content.insertString( limitLeft + 1, '\n' + text ) );
        internalList.addEvent( content.remove( limitLeft, 1 ) );
        pos++;
        limitRight++;
        insertBreak = false;
      }
      // A split at the very end would leave the right block empty, so a newline is appended to
      // give it one character.
      if( limitRight == pos ) {
        internalList.addEvent( getContent().insertString( limitRight, "\n" ) );
        Logger.debug( "Split inconsistent in element : " + elem );
        limitRight++;
      }
      // split the child elements of the old element into the two new elements, elementLeft and elementRight
      createCopy( elem, blockLeft, limitLeft, pos );
      createCopy( elem, blockRight, pos, limitRight );
      // A left block of exactly one character after the start-of-element shift holds only the
      // inserted newline; in a paragraph it is turned into a CR content leaf so it acts as the
      // paragraph end marker instead of an icon.
      if( pos - limitLeft == 1 ) {
        if( !insertBreak && isParagraph ) {
          Element leaf = ElementUtils.getLeafAt( blockLeft, limitLeft );
          if( leaf!=null ) {
            MutableAttributeSet atts = (MutableAttributeSet)leaf.getAttributes();
            atts.removeAttribute( StyleConstants.IconAttribute );
            atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
            atts.addAttribute( "CR", Boolean.TRUE);
          }
        }
      }
    } else {
      blockLeft = createLeafElement( elem.getParentElement(), elem.getAttributes().copyAttributes(), elem.getStartOffset(), pos );
      blockRight = createLeafElement( elem.getParentElement(), elem.getAttributes().copyAttributes(), pos, elem.getEndOffset() );
      insertBreak = false;
    }

    // Replace the old element in the parent with the new left and right elements.
    int index = parent.getElementIndex( pos );
    Element [] newElems = new Element[]{blockLeft,blockRight};
    parent.replace( index, 1, newElems );
    // The leaf just before pos decides whether the left block already ends with a line break; if
    // it does, no extra newline is inserted.
    Element leaf = ElementUtils.getLeafAt( blockLeft, pos-1 );
    if( leaf != null ) {
      // At position 0 there is no preceding character, so the terminator stays empty and cannot
      // match a newline.
      String terminator = pos>0 ? getContent().getString(pos-1, 1) : "";
      boolean isMonolithic = !ElementUtils.isContent(leaf);
      boolean isCR = ElementUtils.isEndMarker(leaf);
      if( (isMonolithic && isCR) || (!isMonolithic && "\n".equals(terminator) ) ) {
        insertBreak = false;
      }
      if( insertBreak ) {
        internalList.addEvent(getContent().insertString( pos, "\n")); // at end of paragraph
        // A break inside a link must not extend the link: the right part is split off as a span
        // without href, name, title, alt or class.
        Element aElement = leaf.getParentElement(); // check, if content is inside a <a href> element
        if( aElement.getAttributes().getAttribute(StyleConstants.NameAttribute)==HTML.Tag.A ) {
          SimpleAttributeSet set = new SimpleAttributeSet(aElement.getAttributes());
          set.addAttribute( StyleConstants.NameAttribute, HTML.Tag.SPAN );
          set.removeAttribute( HTML.Attribute.HREF );
          set.removeAttribute( HTML.Attribute.NAME );
          set.removeAttribute( HTML.Attribute.TITLE );
          set.removeAttribute( HTML.Attribute.ALT );
          set.removeAttribute( HTML.Attribute.CLASS );
          ElementUtils.clearTemp(set);
          splitElement( aElement, pos, set, list, false, true );
          // With only the name attribute left, the span carries no style, so it is replaced by a
          // plain content leaf directly in the paragraph.
          if( set.getAttributeCount()<=1 ) { /// simple span element. no need for CSS styles or other attributes.
            Element content = ElementUtils.getLeafAt(parent, pos);
            Element span = content.getParentElement();
            Element paragraph = span.getParentElement();
            Element[] toRemove = new Element[] {span};
            Element[] toAdd = new Element[] {new ContentElement(paragraph, content.getAttributes(), content.getStartOffset(), content.getEndOffset())};
            replaceElements(toRemove, toAdd, list);
          }
        } else {
          splitContentElement( leaf, pos, list );
        }
        // After the newline insert, the leaf at pos is the new newline character and is marked as
        // the CR end marker of the left block.
        leaf = ElementUtils.getLeafAt( blockLeft, pos );
        MutableAttributeSet atts = (MutableAttributeSet)leaf.getAttributes();
        ElementUtils.clearTemp(atts );
        atts.removeAttribute( StyleConstants.IconAttribute );
        atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
        atts.addAttribute( "CR", Boolean.TRUE);
      }
    }

    // Refresh styles in the existing and the new element
    if( autoFill ) {
      fillAttributes( blockLeft );
      fillAttributes( blockRight );
    }

    // create the element change event
    internalList.getEventFor( parent, index, new Element[]{elem}, newElems );
    // The event reports the original position with length 1, matching the one inserted character,
    // even if pos was shifted.
    ExtendedDocuementEvent e = new ExtendedDocuementEvent( origPos, 1, DocumentEvent.EventType.INSERT, this );
    internalList.fillEvent( e );
    e.end();
    return e;
  }

  static boolean isParagraph( Element elem ) {
    DisplayValue disp = StyleResolver.getAttributeValue( elem, AttributeFinder.DISPLAY );
    // Display values 1 and 2 and implied elements do not count as paragraphs; any other known
    // display value does, and a missing display value never does.
    if( disp != null && disp.getDisplay() != 2 && disp.getDisplay() != 1 && elem.getAttributes().getAttribute( StyleConstants.NameAttribute )!=HTML.Tag.IMPLIED ) {
      return true;
    }
    return false;
  }

  /**
   * Walks children from the one at pos backwards and returns the end offset of the nearest
   * paragraph before pos, descending into non-paragraph branches with pos clamped to their end; -1
   * if none is found.
   */
  private int getLowerContentBoundary( int pos, Element topLevelParagraph, Element currentElem ) {
    int endIndex = currentElem.getElementIndex( pos );
    int paragraphBreak = -1;

    for( int i = endIndex; i>=0; i-- ) {
      Element subElement = currentElem.getElement( i );
      // Check for paragraph end
      if( !subElement.isLeaf() ) {
        if( isParagraph( subElement ) ) {
          return subElement.getEndOffset();
        }
        int endOffset = subElement.getEndOffset();
        endOffset = pos < endOffset ? pos : endOffset;
        paragraphBreak = getLowerContentBoundary( endOffset, topLevelParagraph, subElement );
        if( paragraphBreak >= 0 ) {
          return paragraphBreak;
        }
      }else if( isParagraph( subElement ) ) {
        return subElement.getEndOffset();
      }
    }
    return paragraphBreak;
  }

  /**
   * Get the start offset for content.<br>
   * This is the end offset of the nearest paragraph before pos inside the given paragraph.
   * If no such paragraph is found, the start of the given paragraph is returned.
   */
  public int getLowerContentBoundary( int pos, Element topLevelParagraph ) {
    try {
      readLock();
      int paragraphBreak = getLowerContentBoundary( pos, topLevelParagraph, topLevelParagraph );
      if( paragraphBreak >= 0 ) {
        return paragraphBreak;
      }
      return topLevelParagraph.getStartOffset();
    } finally {
      readUnlock();
    }
  }

  /**
   * Mirror of the lower boundary: walks forward from pos and returns the start offset of the next
   * paragraph, or -1; a leaf passed as currentElem returns its own end offset.
   */
  private int getUpperContentBoundaryImpl( int pos, Element topLevelParagraph, Element currentElem ) {
    int startIndex = currentElem.getElementIndex( pos );
    int paragraphBreak = -1;

    if( currentElem.isLeaf() ) {
      return currentElem.getEndOffset();
    }

    for( int i = startIndex; i<currentElem.getElementCount(); i++ ) {
      Element subElement = currentElem.getElement( i );
      // Check for paragraph start
      if( !subElement.isLeaf() ) {
        if( isParagraph( subElement ) ) {
          return subElement.getStartOffset();
        }
        int startOffset = subElement.getStartOffset();
        // Clamping to pos keeps the search inside the child from starting before pos.
        startOffset = pos > startOffset ? pos : startOffset;
        paragraphBreak = getUpperContentBoundaryImpl( startOffset, topLevelParagraph, subElement );
        if( paragraphBreak >= 0 ) {
          return paragraphBreak;
        }
      }else if( isParagraph( subElement ) ) {
        return subElement.getStartOffset();
      }
    }
    return paragraphBreak;
  }

  /**
   * Get the end offset for content.<br>
   * This is the start offset of the nearest paragraph after pos inside the given paragraph.
   * If no such paragraph is found, the end of the given paragraph is returned, or -1 on error.
   */
  public int getUpperContentBoundary( int pos, Element topLevelParagraph ) {
    int endOffset;

    try {
      readLock();
      // At the paragraph end there is nothing after pos to search.
      if( pos == topLevelParagraph.getEndOffset() ) {
        return pos;
      }
      int paragraphBreak = getUpperContentBoundaryImpl( pos, topLevelParagraph, topLevelParagraph );
      if( paragraphBreak >= 0 ) {
        return paragraphBreak;
      }
      try {
        endOffset = topLevelParagraph.getEndOffset();
      } catch( Exception e ) {
        Logger.error( e.getMessage() );
        return -1;
      }
    } finally {
      readUnlock();
    }
    return endOffset;
  }

  /**
   * Wraps the content around pos into a new default block element, if it is not already inside its own paragraph.
   *
   * @param pos the position in the document
   * @param list the list that collects the edit events
   * @return the block element that holds the content at pos
   */
  private Element wrapImpliedElement( int pos, EventList list ) throws BadLocationException {
    boolean locked = false;
    try {
      // The write lock is not reentrant, so it is taken only if this thread does not already hold
      // it; calls from splitElement run under the caller's lock.
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      // compute start and end
      Element parentP = getParagraphElement( pos );
      int start = getLowerContentBoundary( pos, parentP );
      int end = getUpperContentBoundary( pos, parentP );
      Object name = parentP.getAttributes().getAttribute( StyleConstants.NameAttribute );
      DisplayValue disp = StyleResolver.getAttributeValue( parentP, AttributeFinder.DISPLAY );
      // If the content already fills the whole paragraph, that paragraph is reused, except for
      // body, display value 4 and table parts, which always get a new inner block.
      if( start == parentP.getStartOffset() && end == parentP.getEndOffset() && name != HTML.Tag.BODY && ( disp == null || disp.getDisplay() != 4 ) && !ElementUtils.isTablePart( parentP ) ) {
        return parentP;
      }

      Element block = createBranchElement( parentP, configuration.getDefaultBlock() );

      // Apply default style to this element if it is unformatted.
      checkDefaultStyle( block );

      createCopy( parentP, block, start, end );
      int indexStart = parentP.getElementIndex( start );
      int indexEnd = parentP.getElementIndex( end - 1 );

      // compute start and end wrapper
      AbstractDocument.BranchElement startElement = null;
      AbstractDocument.BranchElement endElement = null;
      // When start falls inside a child, that child is cut at start: its left part is kept in a
      // copy before the new block.
      if( start > parentP.getStartOffset() && indexStart == parentP.getElementIndex( start - 1 ) ) {
        Element oldStartElement = parentP.getElement( parentP.getElementIndex( start - 1 ) );
        startElement = createBranchElement( parentP, oldStartElement.getAttributes().copyAttributes() );
        createCopy( oldStartElement, startElement, oldStartElement.getStartOffset(), start );
      }
      // Likewise a child cut by end keeps its right part in a copy after the new block.
      if( end < parentP.getEndOffset() && indexEnd == parentP.getElementIndex( end ) ) {
        Element oldEndElement = parentP.getElement( parentP.getElementIndex( end + 1 ) );
        endElement = createBranchElement( parentP, oldEndElement.getAttributes().copyAttributes() );
        createCopy( oldEndElement, endElement, end, oldEndElement.getEndOffset() );
      }

      // create the new Elements and replace the old.
      indexEnd++;
      ArrayList<Element> newElementsList = new ArrayList<Element>( 3 );
      if( startElement != null ) {
        newElementsList.add( startElement );
      }
      newElementsList.add( block );
      if( endElement != null ) {
        newElementsList.add( endElement );
      }
      int length = indexEnd - indexStart;
      Element[] newElements = newElementsList.toArray( new Element[newElementsList.size()] );
      Element[] removes = ElementUtils.getChildren( parentP, indexStart, length );
      list.getEventFor( parentP, indexStart, removes, newElements );
      ( (AbstractDocument.BranchElement) parentP ).replace( indexStart, length, newElements );

      // check that the last child element is an end marker
      int offset = block.getEndOffset();
      Element marker = ElementUtils.getLeafAt( block, offset - 1 );
      if( marker != null && !ElementUtils.isEndMarker( marker ) ) {
        list.addEvent( getContent().insertString( offset, "\n" ) );
        Element node = ElementUtils.getLeafAt( block, offset );
        Element parent = node.getParentElement();
        splitElement( node, offset, null, list, false, false );
        MutableAttributeSet atts = new SimpleAttributeSet();
        atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
        atts.addAttribute( "CR", Boolean.TRUE );
        Element leaf = createLeafElement( parent, atts, offset, offset + 1 );
        newElements = new Element[] { leaf };
        removes = new Element[] { parent.getElement( parent.getElementCount() - 1 ) };
        replaceElements( removes, newElements, list );
      }

      styleResolver.fillAttributesNonLocked( block, null );
      return block;
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
  }

  /**
   * Add the default style name to the specific element e
   * @param e element
   */
  private void checkDefaultStyle( Element e ) {
    // The default class is applied only below body, or below a parent that has no class or whose
    // class already contains the default style.
    if( defaultStyleName != null ) {
      Element parent = e.getParentElement();
      if( HTML.Tag.BODY != parent.getAttributes().getAttribute( StyleConstants.NameAttribute ) ) {
        if( parent.getAttributes().isDefined( HTML.Attribute.CLASS ) ) {
          ClassValue classNames = (ClassValue)parent.getAttributes().getAttribute( HTML.Attribute.CLASS );
          if( classNames == null || !classNames.getClassNames().contains( defaultStyleName ) ) {
            return;
          }
        }
      }
      MutableAttributeSet atts = (MutableAttributeSet)e.getAttributes();
      if( !atts.isDefined( HTML.Attribute.CLASS ) ) {
        ClassValue classNames = new ClassValue();
        classNames.addClass( defaultStyleName );
        atts.addAttribute( HTML.Attribute.CLASS, classNames );
      } else {
        ClassValue classNames = (ClassValue)atts.getAttribute( HTML.Attribute.CLASS );
        if( !classNames.getClassNames().contains( defaultStyleName ) ) {
          classNames.addClass( defaultStyleName );
        }
      }
      styleResolver.fillAttributesNonLocked( e, null );
    }
  }

  /**
   * Creates a copy of the element for the given range below the new parent.
   * @param from the element to copy
   * @param limitLeft the start of the range
   * @param limitRight the end of the range
   * @param newParent the parent of the copy
   * @return the copy
   */
  protected Element createCopy( Element from, int limitLeft, int limitRight, Element newParent ) {
    MutableAttributeSet atts = new SimpleAttributeSet( from.getAttributes() );
    ElementUtils.clearTemp(atts);
    if( from.isLeaf() ) {
      return createLeafElement( newParent, atts, limitLeft, limitRight );
    }
    Element branch = createBranchElement( newParent, atts );
    createCopy( from, branch, limitLeft, limitRight );
    return branch;
  }

  /**
   * Appends the copies after the existing children of to.
   */
  protected Element createCopy( final Element from, final Element to, final int limitLeft, final int limitRight ) {
    return createCopy( from, to, limitLeft, limitRight, to.getElementCount() );
  }

  /**
   * Copies the children of from that lie in the given range into to, starting at insertIndex.
   * @param from the element whose children are copied
   * @param to the element that receives the copies
   * @param limitLeft the start of the range
   * @param limitRight the end of the range
   * @param insertIndex the index in to for the first copy
   * @return to, or null if the range is empty
   */
  protected Element createCopy( Element from, Element to, int limitLeft, int limitRight, int insertIndex ) {
    int n = from.getElementCount();
    int insertOffs = 0;
    if( limitLeft < limitRight ) {
      for( int i = 0; i < n; i++ ) {
        Element child = from.getElement( i );
        int startOffset = child.getStartOffset();
        int endOffset = child.getEndOffset();

        // A child is copied if it overlaps the range, or if it is an empty element sitting exactly
        // on either range boundary, so zero-length elements are not lost.
        if( ( startOffset < limitRight && endOffset > limitLeft ) || ( startOffset == limitRight && endOffset == limitRight ) || ( startOffset == limitLeft && endOffset == limitLeft ) ) {
          if( child instanceof AbstractDocument.BranchElement ) {
            Element newBlock = createBranchElement( to, child.getAttributes() );
            createCopy( child, newBlock, limitLeft, limitRight, 0 );
            // Branches left without children after clamping are dropped rather than inserted
            // empty.
            if( newBlock.getElementCount() > 0 ) {
              ( (AbstractDocument.BranchElement) to ).replace( insertIndex + insertOffs, 0, new Element[] { newBlock } );
            }
          } else {
            // Leaf offsets are clamped to the range, e.g. a leaf 5..12 copied for range 8..20
            // becomes 8..12.
            int start = startOffset >= limitLeft ? startOffset : limitLeft;
            int end = endOffset <= limitRight ? endOffset : limitRight;
            Element newBlock = createLeafElement( to, child.getAttributes().copyAttributes(), start, end );
            ( (AbstractDocument.BranchElement) to ).replace( insertIndex + insertOffs, 0, new Element[] { newBlock } );
          }
          insertOffs++;
        }
      }
      return to;
    }
    return null;
  }

  @Override
  public void remove( int offs, int len ) throws BadLocationException {
    EventList list = new EventList();
    boolean locked = false;
    try {
      // Takes the write lock only if not already held by this thread; the update event is fired
      // after unlocking.
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      removeImpl( offs, len, list );
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
    fireUpdateEvent( offs, len, DocumentEvent.EventType.REMOVE, list );
  }

  public void removeImpl( int offs, int len, EventList list ) throws BadLocationException {
    if(Logger.doesLog(4))
      Logger.debug( "InetHtmlDocument:remove("+offs+", "+len+")" );
    int length = getLength();
    // Removing everything from offset 0 clears the body instead of deleting element by element.
    if( len >= length && offs == 0 ) {
      clearBody( list );
      return;
    }
    //if we're pasting or deleting over a selection that crosses a table boundary
    //   then return w/o making change.
    if( !allowTableEdit && ElementUtils.crossesTable( offs, offs + len, getDefaultRootElement() ) ) {
      UIManager.getLookAndFeel().provideErrorFeedback( null );
      return;
    }

    // fit the range to the end of the document to remove beyond and avoid index out of bounds and other problems
    if( offs+len > length ) {
      // The range is cut so the final document newline is never removed; the extra -1 keeps one
      // more character.
      len = length-offs-1;
      if( len <=0 ) {
        return;
      }
    }

    if( !mergeBlocks( offs, len, true ) ) {
      Element root = ElementUtils.findSharedParent( offs, len, getDefaultRootElement() );
      removeRange( root, offs, offs+len, list );
      list.addEvent( getContent().remove( offs, len ) );
      // After removal inside the shared parent, a paragraph end marker left in a different parent
      // than the text before it is moved into the left parent, so the joined paragraph ends
      // properly.
      if( offs>root.getStartOffset() && offs<root.getEndOffset() ) {
        // content was removed but wasn't removed across tables or leafs (a:href, etc). Check if there are any inconsistent block-elements
        Element leafLeft = ElementUtils.getLeafAt( root, offs - 1 );
        Element leafRight = ElementUtils.getLeafAt( root, offs );

        // Both leaves must exist around offs; a missing one means the element tree does not cover
        // that position.
        if( leafLeft == null || leafRight == null ) {
          throw new BadLocationException( "Cannot remove content from " + offs + " to " + ( offs + len ) + " due to a malformed DOM element at position " + ( leafLeft == null ? offs - 1 : offs ), leafLeft == null ? offs - 1 : offs );
        }

        Element leftParent = leafLeft.getParentElement();
        Element rightParent = leafRight.getParentElement();
        // end marker of a paragraph. If its parent is different from the left parent, move it into the left parent
        if( ElementUtils.isEndMarker(leafRight) && leftParent!=rightParent )  {
          Element newRightLeaf = createLeafElement( leftParent, leafRight.getAttributes(), leafRight.getStartOffset(), leafRight.getEndOffset() );
          removeCompleteImpl(leafRight, list);
          int index = leftParent.getElementCount();
          Element[] adds = new Element[] {newRightLeaf};
          ( (AbstractDocument.BranchElement) leftParent ).replace( index, 0, adds );
          list.getEventFor( leftParent, index, new Element[0], adds );
        }

      }
    }
    // For a document emptied by removal the styles are reset as well.
    if( getLength()==0 ) { // for empty documents (like a new created document) clear also the styles
      styleResolver.clearStyles();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getCharacterElement( int pos ) {
    try {
      readLock();
      return ElementUtils.getLeafAt( getDefaultRootElement(), pos );
    } finally {
      readUnlock();
    }
  }

  /**
   * Returns the Document length without the last CR in the document.
   * @return length of the document
   */
  @Override
  public int getLength() {
    // The model always ends with one newline that is hidden from callers; use getModelLength for
    // the full length.
    return super.getLength() - 1;
  }

  /**
   * Returns the real Document length, including the last CR in the document.
   * @return length of the document
   */
  public int getModelLength() {
    return super.getLength();
  }

}
