package com.inet.html;

import com.inet.annotations.PublicApi;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.Styles;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import java.awt.Font;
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
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

@PublicApi
public class InetHtmlDocument extends HTMLDocument implements CssDocument {
  /**
   * Undoable edit that restores the style sheet which was active before the body was cleared.
   */
  public class StyleSheetClearEdit extends AbstractUndoableEdit {

    private Styles oldStyleSheet;

    public StyleSheetClearEdit( Styles oldStyleSheet ) {
      this.oldStyleSheet = oldStyleSheet;
    }

    @Override
    public void undo() throws CannotUndoException {
      super.undo();
      Styles backup = styleResolver.getStyles();
      styleResolver.setStyles( oldStyleSheet );
      oldStyleSheet = backup;
    }

    @Override
    public void redo() throws CannotRedoException {
      super.redo();
      Styles backup = styleResolver.getStyles();
      styleResolver.setStyles( oldStyleSheet );
      oldStyleSheet = backup;
    }

  }

  /**
   * A clone interface to produce a copy with default properties.
   */
  interface ElementClonable {

    /**
     * @param parent the parent for the cloned element
     * @return the clone
     */
    public abstract Element clone( Element parent );
  }
  private StyleResolver styleResolver;

  /**
   * Property key for the default font of the document. The value is either a {@link Font} or a
   * {@link MutableAttributeSet} whose attributes are used for the "body" rule.
   */
  public static final Object PROPERTY_DEFAULT_FONT;

  /**
   * Property key for a {@link Styles} instance that is used as base of the style sheet when the
   * body is cleared.
   */
  public static final Object PROPERTY_PERSISTENT_STYLES;

  private boolean allowTableEdit = false;

  private int siteCount = 0;

  /**
   * Replaces the whole content with an empty body and resets the style sheet. The changes are
   * added to the given event list.
   */
  private void clearBody( EventList event ) {
    int len = getModelLength();
    // siteCount is bumped on every clear, even when the clear later fails with a
    // BadLocationException.
    siteCount++;
    boolean locked = false;
    try {
      // allowTableEdit is raised for the whole clear so table parts may be removed, and it is
      // always reset in finally.
      allowTableEdit = true;

      // The write lock is taken only when this thread does not already hold it, and released in
      // finally only if taken here. That lets the method run inside an outer write-locked
      // operation without a second lock attempt.
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      AbstractDocument.BranchElement html = (AbstractDocument.BranchElement)getDefaultRootElement();
      // delete all content
      AbstractDocument.Content content = getContent();
      if( len > 0 ) {
        event.add( content.remove( 0, len ) );
        len = getModelLength();
      }

      // The content must never be left empty. The single "\n" gives the leaf created below its
      // range 0..1.
      if( len <= 0 ) {
        event.add( content.insertString( 0, "\n" ) );
      }
      // create body tag
      SimpleAttributeSet atts = new SimpleAttributeSet();
      atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.BODY );
      AbstractDocument.BranchElement body = createBranchElement( html, atts );
      // insert empty child
      atts = new SimpleAttributeSet();
      atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
      atts.addAttribute( "CR", Boolean.TRUE );
      // The new leaf covers offsets 0 to 1, so it spans exactly the newline inserted or kept
      // above.
      Element[] insert = { createLeafElement( body, atts, 0, 1 ) };
      body.replace( 0, 0, insert );
      insert = new Element[]{body};
      Element[] removes = ElementUtils.getChildren( html, 0, html.getElementCount() );
      // Every existing child of the root is replaced by the new body, so any head element is
      // dropped too.
      html.replace( 0, removes != null ? removes.length : 0, insert );
      // The edit captures the style sheet before it is replaced, so undo can swap it back. It must
      // be added before setStyles runs.
      event.add( new StyleSheetClearEdit( styleResolver.getStyles() ) );
      // restore persistent styles
      Styles newStyles = new Styles( "INLINE", (Styles)getProperty( PROPERTY_PERSISTENT_STYLES ) );
      styleResolver.setStyles( newStyles );
      // restore default font
      Object fontObj = getProperty( PROPERTY_DEFAULT_FONT );
      if( fontObj != null ) {
        // A Font is turned into CSS attributes for the "body" rule. For example, a 12pt bold Font
        // gives FONT_SIZE 12 and bold weight.
        if( fontObj instanceof Font ) {
          MutableAttributeSet defaultFontAttrs = new SimpleAttributeSet();
          Font defaultFont = (Font)fontObj;
          defaultFontAttrs.addAttribute( CSS.Attribute.FONT_SIZE, new FontSize( defaultFont.getSize(), true ) );
          CSS.setFontFamily( defaultFontAttrs, defaultFont.getName() );
          CSS.setFontStyle( defaultFontAttrs, defaultFont.isItalic() );
          CSS.setFontWeight( defaultFontAttrs, defaultFont.isBold() );
          newStyles.addInitialRule( "body", defaultFontAttrs, null );
        }
        // A MutableAttributeSet property is used directly as the "body" rule. If it is neither
        // type, no rule is added.
        if( fontObj instanceof MutableAttributeSet ) {
          newStyles.addInitialRule( "body", (MutableAttributeSet)fontObj, null );
        }
      }
      // clear temporary attributes
      ElementUtils.clearTemp( html );
      ElementUtils.clearTemp( body );
      // fill initial attributes
      fillAttributes( html );
      // fire event
      event.getEventFor( html, 0, removes != null ? removes : new Element[0], insert );
    } catch( BadLocationException e ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( e );
      }
      // On a bad location the method returns without firing a structure event, but the edits
      // already added to the list stay there.
      return;
    } finally {
      allowTableEdit = false;
      if( locked ) {
        writeUnlock();
      }
    }
  }

  /**
   * The structure change and the text removal happen under the write lock. The update event is
   * fired after the lock is released.
   */
  private void removeComplete( Element toRemove ) {
    boolean locked = false;
    int start = toRemove.getStartOffset(), end = toRemove.getEndOffset();
    EventList list = new EventList();
    try {
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      removeCompleteImpl( toRemove, list );
      // The text is removed after the element tree change, using offsets captured before the
      // change.
      list.addEvent( getContent().remove( start, end - start ) );
    } catch( BadLocationException e ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( e );
      }
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
    fireUpdateEvent( start, end - start, DocumentEvent.EventType.REMOVE, list );
  }

  void removeCompleteImpl( Element toRemove, EventList list ) {
    int start = toRemove.getStartOffset(), end = toRemove.getEndOffset();
    Element parent = toRemove.getParentElement();
    Element body = getDefaultRootElement().getElement( getDefaultRootElement().getElementCount() - 1 );
    // The loop climbs while the parent covers exactly the same range as the element, so a whole
    // chain of wrappers around the range is removed at once. It stops at the body, at the root, or
    // before a table part unless allowTableEdit is set.
    for_: for( ; parent.getParentElement() != null && parent != body; ) { // is
                                                                         // there
                                                                         // a
                                                                         // higher
                                                                         // parent
      if( parent.getStartOffset() == start && parent.getEndOffset() == end ) {
        if( !allowTableEdit && ElementUtils.isTablePart( parent.getParentElement() ) ) {
          break for_;
        }
        toRemove = parent;
        parent = parent.getParentElement();
      } else
        break for_;
    }
    // Only a single child is removed from the highest matching parent. An index of -1 from
    // getChildIndex is not checked here.
    int index = ElementUtils.getChildIndex( parent, toRemove );
    Element empty[] = new Element[0];
    ((AbstractDocument.BranchElement)parent).replace( index, 1, empty );
    if( list != null ) {
      list.getEventFor( parent, index, new Element[]{toRemove}, empty );
    }
  }

  /**
   * Remove a range from the structure only. we ignore invalid states here
   *
   * @param parent
   * @param start
   * @param end
   */
  private void removeRange( Element parent, int start, int end, InetHtmlDocument.EventList list ) {
    if( parent.isLeaf() ) {
      return;
    }
    // The end offset is looked up with getElementIndex(end), which may pick the child that starts
    // at end.
    int startIndex = parent.getElementIndex( start ), endIndex = parent.getElementIndex( end );
    Element startChild = parent.getElement( startIndex ), endChild = parent.getElement( endIndex );
    int startEndOffset = startChild.getEndOffset(), startStartOffset = startChild.getStartOffset(), endEndOffset = endChild.getEndOffset(), endStartOffset = endChild.getStartOffset();
    if( startChild == endChild ) {
      // If the only child exactly covers the range, it is removed whole by making the range one
      // index long.
      if( startStartOffset == start && startEndOffset == end ) {
        endIndex = startIndex + 1;
      } else {
        removeRange( startChild, start, end, list );
      }
    } else {
      // A first child that starts before the range keeps its front part; only its tail is removed
      // by recursion, and it is excluded from the whole-child removal.
      if( startStartOffset < start ) {
        removeRange( startChild, start, startEndOffset, list );
        startIndex += 1;
      }
      // A last child reaching past end keeps its tail part. Its head is trimmed only if it
      // actually starts before end; otherwise it is excluded from removal.
      if( endEndOffset > end ) {
        if( endStartOffset < end ) {
          removeRange( endChild, endStartOffset, end, list );
        }
      } else {
        endIndex += 1;
      }
    }
    int lenIndex = endIndex - startIndex;
    if( lenIndex > 0 ) {
      Element adds[] = new Element[0];
      Element removes[] = ElementUtils.getChildren( parent, startIndex, lenIndex );
      boolean doBlock = false;
      for( Element elem : removes ) {
        // Table parts are never removed whole unless allowTableEdit is set; they are emptied
        // recursively instead. When any table part is found, none of the selected children are
        // removed at this level.
        if( !allowTableEdit && ElementUtils.isTablePart( elem, true ) ) {
          removeRange( elem, elem.getStartOffset(), elem.getEndOffset(), list );
          doBlock = true;
        }
      }
      if( !doBlock ) {
        if( list != null ) {
          list.getEventFor( parent, startIndex, removes, adds );
        }
        ((AbstractDocument.BranchElement)parent).replace( startIndex, lenIndex, adds );
      }
    }
  }

  /*
   * Elements remover
   */
  /**
   * Remove selected elements in range.
   *
   * @param selector
   * @param start
   * @param end
   * @param keepStyles
   */
  public void removeElement( AttributeSet selector, int start, int end, boolean keepStyles ) {
    Element node, parent, nodeParentP;
    int endOffset, nodeIndex, startOffset;
    boolean locked = false;
    InetHtmlDocument.EventList list = new InetHtmlDocument.EventList();
    try {
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      int position = start;
      // position advances either to the end of the handled element or by one, so the loop always
      // moves forward.
      while( position < end ) {
        node = ElementUtils.getLeafAt( getDefaultRootElement(), position );
        // The leaf's ancestors are climbed to the nearest element that matches the selector.
        while( node != null && !StyleResolver.matchesAttributes( node, selector ) ) {
          node = node.getParentElement();
        }
        if( node == null ) {
          position++;
          continue;
        }
        endOffset = node.getEndOffset();
        // Matching leaves are kept as they are and only skipped.
        if( node.isLeaf() ) {
          position = endOffset;
        } else {
          parent = node.getParentElement();
          nodeIndex = ElementUtils.getChildIndex( parent, node );
          startOffset = node.getStartOffset();
          ((AbstractDocument.BranchElement)parent).replace( nodeIndex, 1, new Element[0] );
          createCopy( node, parent, startOffset, endOffset, nodeIndex );
          Element added[] = ElementUtils.getChildren( parent, nodeIndex, node.getElementCount() );
          Element remove[] = new Element[]{node};
          list.getEventFor( parent, nodeIndex, remove, added );
          // With keepStyles, the removed tag's remaining attributes are applied as character
          // attributes over its old range. Identity, link and name attributes are dropped first so
          // only styling carries over.
          if( keepStyles ) {
            SimpleAttributeSet set = new SimpleAttributeSet( node.getAttributes() );
            set.removeAttribute( HTML.Attribute.ALINK );
            set.removeAttribute( HTML.Attribute.ALT );
            set.removeAttribute( HTML.Attribute.CLASS );
            set.removeAttribute( HTML.Attribute.CLEAR );
            set.removeAttribute( HTML.Attribute.HREF );
            set.removeAttribute( HTML.Attribute.NAME );
            set.removeAttribute( HTML.Attribute.ID );
            set.removeAttribute( HTML.Attribute.SRC );
            set.removeAttribute( StyleConstants.NameAttribute );
            set.removeAttribute( StyleConstants.IconAttribute );
            ElementUtils.clearTemp( set );
            nodeParentP = ElementUtils.findNextHigherBlock( node );
            setCharacterAttributesSegment( startOffset, endOffset - startOffset, nodeParentP, set, false, false, list );
            parent = nodeParentP;
          }
          // After unwrapping, the edges at both old offsets are spliced so neighbours with equal
          // attributes can merge back together.
          splice( parent, startOffset, list, false );
          splice( parent, endOffset, list, false );
          position = endOffset;
        }
      }
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
    fireUpdateEvent( start, end - start, DocumentEvent.EventType.CHANGE, list );
  }

  /**
   * Merge all content can be merged together.
   *
   * @param offs
   *          : the startoffset for the merge
   * @param len
   *          : the length
   * @param allowSplice
   * @return true, if something was merged
   * @throws BadLocationException
   */
  private boolean mergeBlocks( int offs, int len, boolean allowSplice ) throws BadLocationException {
    Element parentP = ElementUtils.findSharedParagraph( offs, len, getDefaultRootElement() );
    Element parent = ElementUtils.findSharedParent( offs, len, parentP );
    // check end
    int endOffs = offs + len;
    Element leftParagraph = getParagraphElement( offs, parent, true );
    Element rightParagraph = getParagraphElement( endOffs, parent, true );
    Element leftChild = ElementUtils.getLeafAt( leftParagraph, offs );
    if( leftChild == null ) {
      return false;
    }
    // If the range lies within one paragraph's content, nothing merges. Only a lone one-character
    // leaf is removed.
    boolean isLeftChildInParent = leftParagraph == parentP;
    boolean isRightChildInParent = rightParagraph == parentP;
    if( isLeftChildInParent && isRightChildInParent && getUpperContentBoundary( offs, parentP ) >= offs + len ) {
      if( leftChild.isLeaf() && len == 1 && leftChild.getEndOffset() - leftChild.getStartOffset() == 1 ) {
        this.removeComplete( leftChild );
        return true;
      }
      return false;
    }
    // A one-character paragraph, which holds only its newline, is removed whole.
    if( len == 1 && leftParagraph.getEndOffset() - leftParagraph.getStartOffset() == 1 ) {
      this.removeComplete( leftParagraph );
      return true;
    }
    InetHtmlDocument.EventList eventList = new InetHtmlDocument.EventList();
    boolean locked = false;
    try {
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      // The join path runs when the delete does not start at a paragraph start and the left leaf
      // is not an HR. The right paragraph's content up to its boundary is copied, to be appended
      // to the left paragraph.
      if( (offs != leftParagraph.getStartOffset()) && (leftChild.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.HR) ) {
        int copyEnd = getUpperContentBoundary( endOffs, rightParagraph );
        Element copy = createCopy( rightParagraph, endOffs, copyEnd, leftParagraph );
        // An empty copy means the right paragraph has no content, so its trailing newline is
        // removed as well.
        if( copy.getElementCount() == 0 ) {
          copyEnd++;
          len++;
        }
        Element splitElement = leftParagraph.getElement( leftParagraph.getElementIndex( offs ) );
        if( !splitElement.isLeaf() && (splitElement.getEndOffset() - splitElement.getStartOffset() > 1) ) {
          int contentLength = getContent().length();
          // Splitting may insert text, so the growth in content length shifts copyEnd and len. The
          // shared parents are then looked up again.
          splitElement( splitElement, offs, null, eventList, false, true );
          int diff = getContent().length() - contentLength;
          copyEnd += diff;
          len += diff;
          parentP = ElementUtils.findSharedParagraph( offs, len, getDefaultRootElement() );
          parent = ElementUtils.findSharedParent( offs, len, parentP );
          leftParagraph = getParagraphElement( offs, parent, true );
        }
        removeRange( parentP, offs, copyEnd, eventList );
        // remove content
        eventList.addEvent( getContent().remove( offs, len ) );
        if( copy.getElementCount() > 0 ) {
          int insertIndex = leftParagraph.getElementIndex( offs );
          // When the child at offs ends exactly there, the copy goes after it rather than inside
          // it.
          if( leftParagraph.getElement( insertIndex ).getEndOffset() == offs ) {
            insertIndex++;
          }
          createCopy( copy, leftParagraph, copy.getStartOffset(), copy.getEndOffset(), insertIndex );
          Element[] adds = ElementUtils.getChildren( leftParagraph, insertIndex, copy.getElementCount() );
          eventList.getEventFor( leftParagraph, insertIndex, new Element[0], adds );
          if( allowSplice ) {
            splice( parentP, offs, eventList, false );
          }
        } else {
          // this will replace a empty content element
          eventList.addEvent( getContent().insertString( offs, "\n" ) );
        }
      } else {
        this.removeRange( parentP, offs, offs + len, eventList );
        // remove content
        eventList.addEvent( getContent().remove( offs, len ) );
      }
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
    // The structure change may reach beyond len; the event covers up to the furthest offset
    // recorded in the list.
    int structureChangeLen = eventList.getEndOffset() - offs;
    InetHtmlDocument.ExtendedDocuementEvent e = new InetHtmlDocument.ExtendedDocuementEvent( offs, len, structureChangeLen, DocumentEvent.EventType.REMOVE, this );
    eventList.fillEvent( e );
    e.end();

    fireRemoveUpdate( e );

    UndoableEditEvent undo = new UndoableEditEvent( this, e );
    fireUndoableEditUpdate( undo );
    return true;
  }

  private void cropElement( Element elementToCrop, int limitLeft, int limitRight, InetHtmlDocument.EventList docEvent ) {
    // An element already inside the limits is left untouched.
    if( elementToCrop.getStartOffset() >= limitLeft && elementToCrop.getEndOffset() <= limitRight ) {
      return;
    }
    if( !elementToCrop.isLeaf() ) {
      int removeLStart = -1;
      int removeLEnd = -1;
      int gapLeft = -1;
      int removeRStart = -1;
      int removeREnd = -1;
      int gapRight = -1;
      int n = elementToCrop.getElementCount();
      for( int i = 0; i < n; i++ ) {
        Element e = elementToCrop.getElement( i );
        if( e.getEndOffset() < limitLeft ) {
          // removeLStart is always 0 once set, so the left removal is a prefix of children.
          if( removeLStart <= 0 ) {
            removeLStart = 0;
          }
          removeLEnd = i + 1;
        }
        if( e.getStartOffset() > limitRight ) {
          // The test is <= 0, so a right run that starts at index 0 can be moved by a later match.
          if( removeRStart <= 0 ) {
            removeRStart = i;
          }
          removeREnd = i + 1;
        }
        if( e.getStartOffset() < limitLeft && e.getEndOffset() > limitLeft ) {
          gapLeft = i;
        }
        if( e.getStartOffset() < limitRight && e.getEndOffset() > limitRight ) {
          gapRight = i;
        }

      }
      // Children that straddle a limit are cropped recursively before any whole children are
      // removed, while their indices are still valid.
      if( gapLeft >= 0 ) {
        cropElement( elementToCrop.getElement( gapLeft ), limitLeft, limitRight, docEvent );
      }
      if( gapRight >= 0 && gapRight != gapLeft ) {
        cropElement( elementToCrop.getElement( gapRight ), limitLeft, limitRight, docEvent );
      }
      // The prefix is removed first. Because the right-hand indices were taken before that, they
      // refer to positions before the shift.
      if( removeLStart >= 0 ) {
        int len = removeLEnd - removeLStart;
        Element[] removes = new Element[len];
        for( int i = 0; i < len; i++ ) {
          removes[i] = elementToCrop.getElement( removeLStart + i );
        }
        ((AbstractDocument.BranchElement)elementToCrop).replace( removeLStart, len, new Element[0] );
        if( docEvent != null ) {
          docEvent.getEventFor( elementToCrop, removeLStart, removes, new Element[0] );
        }
      }
      if( removeRStart >= 0 ) {
        int len = removeREnd - removeRStart;
        Element[] removes = new Element[len];
        for( int i = 0; i < len; i++ ) {
          removes[i] = elementToCrop.getElement( removeRStart + i );
        }
        ((AbstractDocument.BranchElement)elementToCrop).replace( removeRStart, len, new Element[0] );
        if( docEvent != null ) {
          docEvent.getEventFor( elementToCrop, removeRStart, removes, new Element[0] );
        }
      }
    } else {
      Element parent = elementToCrop.getParentElement();
      AttributeSet atts = elementToCrop.getAttributes().copyAttributes();
      // A leaf is replaced by a new leaf whose range is clamped to the limits. The text itself is
      // unchanged.
      int start = elementToCrop.getStartOffset() > limitLeft ? elementToCrop.getStartOffset() : limitLeft;
      int end = elementToCrop.getEndOffset() < limitRight ? elementToCrop.getEndOffset() : limitRight;
      ContentElement content = createLeafElement( parent, atts, start, end );
      int index = ElementUtils.getChildIndex( parent, elementToCrop );
      Element remove[] = new Element[]{elementToCrop};
      Element add[] = new Element[]{content};
      ((AbstractDocument.BranchElement)parent).replace( index, 1, add );
      if( docEvent != null ) {
        docEvent.getEventFor( parent, index, remove, add );
      }
    }
  }

  private void splice( Element elem, int position, InetHtmlDocument.EventList docEvent, boolean autoBlockSplice ) {
    // No splice happens at position 0 or at or past the element end, since there is no pair of
    // neighbours there.
    if( position < 1 || position >= elem.getEndOffset() ) {
      return;
    }
    Element leftElem;
    Element rightElem;
    if( autoBlockSplice ) {
      leftElem = getParagraphElement( position - 1 );
      rightElem = getParagraphElement( position );
    } else {
      leftElem = elem.getElement( elem.getElementIndex( position - 1 ) );
      rightElem = elem.getElement( elem.getElementIndex( position ) );
    }
    // If both sides fall in the same child, the splice is pushed down into that child.
    if( leftElem == rightElem ) {
      if( leftElem != null && !leftElem.isLeaf() ) {
        splice( leftElem, position, docEvent, false );
      }
      return;
    }
    // if both values matches the attribute we allow to splice
    boolean doSplice = StyleResolver.matchesAttributes( leftElem, rightElem.getAttributes() ) && StyleResolver.matchesAttributes( rightElem, leftElem.getAttributes() );
    doSplice = doSplice && (!leftElem.isLeaf() || ElementUtils.isContent( leftElem ));
    doSplice = doSplice && (!rightElem.isLeaf() || ElementUtils.isContent( rightElem ));
    if( autoBlockSplice ) {
      DisplayValue lDisplay = StyleResolver.getAttributeValue( leftElem, AttributeFinder.DISPLAY );
      DisplayValue rDisplay = StyleResolver.getAttributeValue( rightElem, AttributeFinder.DISPLAY );
      // With autoBlockSplice, two block-display paragraphs are always joined, whatever their
      // attributes.
      if( lDisplay != null && lDisplay.isBlockElement() && rDisplay != null && rDisplay.isBlockElement() ) {
        doSplice = true;
      }
    }
    if( doSplice ) {
      if( leftElem.isLeaf() && rightElem.isLeaf() ) {
        // we have two leafs here
        Element[] remove = new Element[]{leftElem, rightElem};
        Element[] add = new Element[]{createLeafElement( elem, leftElem.getAttributes().copyAttributes(), leftElem.getStartOffset(), rightElem.getEndOffset() )};
        int index = ElementUtils.getChildIndex( elem, leftElem );
        ((AbstractDocument.BranchElement)elem).replace( index, 2, add );
        if( docEvent != null ) {
          docEvent.getEventFor( elem, index, remove, add );
        }
      } else {
        Element viewSplice = null;
        Element lastLeft = leftElem.getElement( leftElem.getElementCount() - 1 );
        int lastLeftOffs = 0;
        // An empty trailing child that holds styles only is skipped for joining, and is replaced
        // or removed with it.
        if( lastLeft != null && lastLeft.getStartOffset() == lastLeft.getEndOffset() ) {
          // it's an empty element for style only
          lastLeftOffs = 1;
        }

        if( docEvent != null ) {
          // try to join different childrens when the have the same attributes
          int index = leftElem.getElementCount() - 1 - lastLeftOffs;
          index = index >= 0 ? index : 0;
          viewSplice = spliceElements( leftElem.getElement( index ), rightElem.getElement( 0 ) );
        }
        Element remove[] = null;
        if( viewSplice != null ) {
          // the joined element replaces the last left children
          if( lastLeftOffs > 0 ) {
            // replace two elements
            remove = new Element[]{leftElem.getElement( leftElem.getElementCount() - 2 ), lastLeft};
          } else {
            // replace one element
            remove = new Element[]{leftElem.getElement( leftElem.getElementCount() - 1 )};
          }
        } else {
          if( lastLeftOffs > 0 ) {
            // remove invisible element
            remove = new Element[]{lastLeft};
          } else {
            remove = new Element[0];
          }
        }
        // get children list
        Element add[] = new Element[rightElem.getElementCount()];
        for( int i = 0; i < rightElem.getElementCount(); i++ ) {
          if( viewSplice != null && i == 0 ) {
            add[i] = viewSplice;
          } else {
            Element element = rightElem.getElement( i );
            // Right children are cloned under the left parent. A child that is not ElementClonable
            // leaves a null slot in add.
            if( element instanceof ElementClonable ) {
              add[i] = ((ElementClonable)element).clone( leftElem );
            } else {
              Logger.error( "The current document object is not a valid InetHtml document." );
            }
          }
        }
        // replace contents
        int index = leftElem.getElementCount() - remove.length;
        ((AbstractDocument.BranchElement)leftElem).replace( index, remove.length, add );
        if( docEvent != null ) {
          docEvent.getEventFor( leftElem, index, remove, add );
        }
        // remove the old right element
        this.removeCompleteImpl( rightElem, docEvent );
        this.splice( leftElem, position, docEvent, false );
      }
      int leftEndIndex = position - 1;
      try {
        // The left side's trailing "\n" at the seam is removed from the text only if it sits in a
        // content leaf, so the joined paragraphs become one line.
        if( docEvent != null && "\n".equals( getText( leftEndIndex, 1 ) ) ) {
          if( ElementUtils.isContent( ElementUtils.getLeafAt( leftElem, leftEndIndex ) ) ) {
            UndoableEdit undoEvent = getContent().remove( leftEndIndex, 1 );
            docEvent.addEvent( undoEvent );
          }
        }
      } catch( BadLocationException e ) {
        if( Logger.doesLog( 1 ) ) {
          Logger.error( e );
        }
      }
    }
  }

}
