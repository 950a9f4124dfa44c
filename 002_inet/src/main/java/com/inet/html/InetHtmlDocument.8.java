package com.inet.html;

import com.inet.annotations.PublicApi;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.image.ImageCache;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.utils.DocumentImage;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.EmbeddedImage;
import com.inet.html.utils.Logger;
import java.awt.Image;
import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.management.StringValueExp;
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
public class InetHtmlDocument extends HTMLDocument implements CssDocument {

  private StyleResolver styleResolver;

  private boolean eventsLocked = false;

  private boolean allowTableEdit = false;

  private InetHtmlConfiguration configuration = InetHtmlConfiguration.getMailEditorConfig();

  private int revision = 0;

  public void changeListStatus( int offset, int length, boolean numberedList ) throws BadLocationException {
    if( offset + length > getLength() ) {
      length = getLength() - offset;
    }
    int position = offset;
    int endOffset = offset + length;

    HTML.Tag tag = numberedList ? HTML.Tag.OL : HTML.Tag.UL;

    if( !allowTableEdit && ElementUtils.crossesTable( offset, endOffset, getDefaultRootElement() ) ) {
      UIManager.getLookAndFeel().provideErrorFeedback( null );
      return;
    }

    boolean hasParagraphs = false;
    boolean hasULitems = false;
    boolean hasOLitems = false;

    EventList list = new EventList();
    EventList wrapList = new EventList();
    int insertIndex = -1;

    try {
      writeLock();
      do {

        Element currentP = getParagraphElement( position );

        // check current paragraph element
        Element currentLI = ElementUtils.findListItemParent( currentP );
        // Text directly under BODY has no paragraph of its own, so it is wrapped in an implied
        // element before being classified; a lone end marker is deleted instead of wrapped, except
        // at the document end where it must stay.
        if( currentP.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY ) {
          int start = getLowerContentBoundary( position, currentP );
          int end = getUpperContentBoundary( position, currentP );
          if( start != currentP.getStartOffset() || end != currentP.getEndOffset() ) {
            Element elem = currentP.getElement( currentP.getElementIndex( start ) );
            if( end - start == 1 && elem.isLeaf() && ElementUtils.isEndMarker( elem ) ) {
              // The last end marker of the document cannot be removed, so the range is shortened
              // instead.
              if( end > getLength() ) {
                end--;
              } else {
                removeCompleteImpl( elem, wrapList );
                wrapList.add( getContent().remove( start, 1 ) );
              }
            } else {
              try {
                currentP = wrapImpliedElement( position, wrapList );
              } catch( BadLocationException e ) {
                Logger.error( "Exception: " + e.getMessage() );
              }
            }
          }
        }
        if( currentLI != null ) {
          // if there is a LI parent, check which list type (UL or OL) it
          // belongs to
          Element listBlock = ElementUtils.findNextHigherBlock( currentLI );
          if( listBlock != null ) {
            Object blockName = listBlock.getAttributes().getAttribute( StyleConstants.NameAttribute );
            if( blockName == HTML.Tag.OL ) {
              hasOLitems = true;
            } else if( blockName == HTML.Tag.UL ) {
              hasULitems = true;
            }
          }
        } else {
          hasParagraphs = true;
        }
        // Advancing by content boundary visits each paragraph once; when the boundary equals the
        // current position the loop steps one character so it cannot spin forever.
        int newPosition = getUpperContentBoundary( position, currentP );
        if( newPosition == position ) {
          newPosition++;
        }
        position = newPosition;
      } while( position < endOffset );

      // The list is removed only when every paragraph is already a list item of the requested
      // kind, so pressing the same list button again toggles it off, while mixed or plain content
      // always becomes a new list.
      boolean removeList = !hasParagraphs && (hasOLitems && !hasULitems && numberedList || !hasOLitems && hasULitems && !numberedList);
      if( !removeList ) {
        createList( offset, length, tag, list, wrapList );
      } else {
        position = offset;
        Element currentP = getParagraphElement( position );
        BranchElement listContainer = (BranchElement)ElementUtils.findSharedParent( offset, length, getDefaultRootElement() );
        // Walk up to the outermost list so that nested lists are removed together with their
        // parent list.
        while( ElementUtils.findListContainer( listContainer ) != null ) {
          listContainer = (BranchElement)ElementUtils.findListContainer( listContainer );
        }
        Object name = listContainer.getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( (name != null) && (name == HTML.Tag.OL || name == HTML.Tag.UL) ) { // list
          int start = listContainer.getStartOffset();
          int end = listContainer.getEndOffset();
          // When the selection covers the whole list except its trailing newline, include that
          // newline so the list element can be removed completely.
          if( offset == start && endOffset == end - 1 && end > start ) {
            endOffset++;
            length++;
          }
          listContainer = (BranchElement)listContainer.getParentElement();
        }
        int startOffset = currentP.getStartOffset();
        Element startElem = listContainer.getElement( listContainer.getElementIndex( startOffset ) );
        // The first paragraph is split out of its surrounding element so items before the
        // selection stay in the list; a split that inserts a character shifts every offset right
        // by one.
        if( startElem.getStartOffset() != startOffset ) {
          int before = getLength();
          splitElement( startElem, startOffset, null, list, false, true );
          if( getLength() > before ) {
            position++;
            offset++;
            endOffset++;
            startOffset++;
          }
        }
        Element endParagraph = getParagraphElement( offset + length - 1, listContainer, true );
        int finalOffset = endParagraph.getEndOffset();
        Element endElem = listContainer.getElement( listContainer.getElementIndex( finalOffset ) );
        if( endElem != null && endElem.getStartOffset() != finalOffset && endElem.getEndOffset() != finalOffset ) {
          splitElement( endElem, finalOffset, null, list, false, true );
        }
        insertIndex = listContainer.getElementIndex( startOffset );
        do {
          currentP = getParagraphElement( position );
          DisplayValue disp = StyleResolver.getAttributeValue( currentP, AttributeFinder.DISPLAY );
          // Display value 4 is moved into the configured default block, other items keep their own
          // tag.
          if( disp != null && disp.getDisplay() == 4 ) {
            moveElementTo( currentP, configuration.getDefaultBlock(), listContainer, insertIndex++, true, list, true );
          } else {
            moveElementTo( currentP, null, listContainer, insertIndex++, true, list, true );
          }
          position = getUpperContentBoundary( position, currentP );
        } while( position < endOffset );
      }

      // Edits recorded while wrapping implied paragraphs are merged into the main list so one
      // event and one undo step cover the whole change.
      if( wrapList.size() > 0 ) {
        for( Object entry : wrapList ) {
          if( entry instanceof ElementEditBuffer ) {
            ElementEditBuffer event = (ElementEditBuffer)entry;
            Element[] removed = (event.removed == null || event.removed.size() <= 0) ? new Element[0] : event.removed.toArray( new Element[event.removed.size()] );
            Element[] added = (event.added == null || event.added.size() <= 0) ? new Element[0] : event.added.toArray( new Element[event.added.size()] );
            list.getEventFor( event.parent, event.index, removed, added );
          } else {
            list.addEvent( entry );
          }
        }
      }

    } finally {
      writeUnlock();
    }

    // The event range must cover both the requested selection and every element the edit list
    // touched, because wrapping or splitting can reach outside the selection.
    int start = Math.min( offset, list.getStartOffset() );
    int endOrig = length + offset;
    int endList = list.getEndOffset();
    int len = Math.max( endOrig, endList ) - start;

    ExtendedDocuementEvent changes = new ExtendedDocuementEvent( offset, length, start, len, DocumentEvent.EventType.CHANGE, this );
    list.fillEvent( changes );
    changes.end();
    fireChangedUpdate( changes );
    fireUndoableEditUpdate( new UndoableEditEvent( this, changes ) );
  }

  /**
   * Builds or extends a list of the given tag over the range. The selected content is copied into
   * a temporary BODY, removed from the document and then moved back item by item, nesting
   * sub-lists to keep the original list depth.
   */
  private void createList( int offset, int length, HTML.Tag tag, EventList list, EventList wrapList ) throws BadLocationException {
    int insertIndex;
    BranchElement listContainer;
    Element newListContainer = null;
    int position = offset;
    int endOffset = offset + length;
    Element currentP = getParagraphElement( position );
    Element container = ElementUtils.findListContainer( currentP );
    // A new list is created when there is no surrounding list or the surrounding list lies
    // entirely inside the selection.
    if( container == null || (container.getStartOffset() >= offset && container.getEndOffset() <= offset + length) ) {
      if( currentP.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY || ElementUtils.isTablePart( currentP ) ) {
        // this is an editor without a P element at this position -> create one,
        // otherwise it gets all wrapped in a div
        // and editing attributes fails
        try {
          currentP = wrapImpliedElement( position, wrapList );
        } catch( BadLocationException e ) {
          Logger.error( "Exception: " + e.getMessage() );
        }
      }
      // we are not in an existing list, create a new list element
      int startOffs = currentP.getStartOffset();
      // For a non-empty selection the last paragraph is the one holding the last selected
      // character, not the one starting at the end offset.
      Element endP = getParagraphElement( position + length - (length > 0 ? 1 : 0) );
      int endOffs = endP.getEndOffset() - 1;
      Element parent = ElementUtils.findSharedParent( startOffs, endOffs - startOffs, getRootElements()[0] );
      if( ElementUtils.isRelated( parent, currentP ) || ElementUtils.isRelated( parent, endP ) ) {
        parent = currentP.getParentElement();
      }
      Object parentName = parent.getAttributes().getAttribute( StyleConstants.NameAttribute );
      // expand parent to fit whole selection:
      while( parentName != HTML.Tag.BODY && parentName != HTML.Tag.HTML && parent.getStartOffset() >= startOffs && parent.getEndOffset() <= endOffs + 1 ) {
        parent = parent.getParentElement();
        parentName = parent.getAttributes().getAttribute( StyleConstants.NameAttribute );
      }
      listContainer = createBranchElement( parent, tag );
      checkDefaultStyle( listContainer );
      fillAttributes( listContainer );
      newListContainer = listContainer;
      insertIndex = parent.getElementIndex( offset );
    } else {
      Object name = container.getAttributes().getAttribute( StyleConstants.NameAttribute );
      // A list of the other type is split at the current paragraph and a new list of the requested
      // type is inserted beside it; a list of the same type is reused.
      if( name != tag ) {
        Element parent = ElementUtils.findListContainer( container );
        while( parent != null ) {
          container = parent;
          parent = ElementUtils.findListContainer( container );
        }
        parent = container.getParentElement();
        if( currentP.getStartOffset() > container.getStartOffset() ) {
          splitElement( container, currentP.getStartOffset(), null, list, false, true );
        }
        listContainer = createBranchElement( parent, tag );
        checkDefaultStyle( listContainer );
        fillAttributes( listContainer );
        newListContainer = listContainer;
        insertIndex = parent.getElementIndex( offset );
      } else {
        listContainer = (BranchElement)container;
        insertIndex = container.getElementIndex( offset );
      }
    }

    Element newRoot = createBranchElement( getDefaultRootElement(), HTML.Tag.BODY );
    // initialize the attributes of the temporary root
    fillAttributes( newRoot );

    Element startElem = getParagraphElement( offset );
    Element prevEndElem = endOffset > 0 ? getParagraphElement( endOffset - 1 ) : null;
    Element endElem = getParagraphElement( endOffset );
    // A selection ending exactly at a paragraph start, or inside a monolithic element, ends in the
    // previous paragraph so the next paragraph is not pulled in.
    if( (prevEndElem != null && InetHtmlParser.isMonolithic( prevEndElem ) && endOffset != endElem.getStartOffset()) ||
        endElem.getStartOffset() == endOffset && length > 0 ) {
      endElem = prevEndElem;
    }
    BranchElement subContainer = listContainer;
    int currentListLevel = 1;
    int start = startElem.getStartOffset();
    int end = endElem != null ? endElem.getEndOffset() : start;
    endOffset = end;
    if( ElementUtils.isRelated( startElem, listContainer ) ) {
      if( ElementUtils.findListItemParent( startElem ) != null || startElem.getEndOffset() == listContainer.getEndOffset() ) {
        // don't include a list container, it will be added anyway
        start = startElem.getEndOffset();
      }
    }
    position = start;
    Element body = ElementUtils.getBodyElement( this );
    createCopy( body, newRoot, start, end );
    removeRange( body, start, end, list );
    if( position >= endOffset ) {
      // be sure we get a broader range, otherwise the removal of elements fails
      // so eat the last character
      endOffset = position + 1;
    }

    do {
      currentP = getParagraphElement( position, newRoot, true );
      int sourceListLevel = 0;
      Element currentLI = ElementUtils.findListItemParent( currentP );
      if( currentLI != null ) {
        Element block = ElementUtils.findNextHigherBlock( currentLI );
        while( block != null && block != newRoot ) {
          Object blockName = block.getAttributes().getAttribute( StyleConstants.NameAttribute );
          if( blockName == HTML.Tag.OL || blockName == HTML.Tag.UL ) {
            sourceListLevel++;
          }
          block = ElementUtils.findNextHigherBlock( block );
        }
      }
      // Plain paragraphs count as level 1, so they land directly in the top list container.
      if( sourceListLevel < 1 ) {
        sourceListLevel = 1;
      }
      // Create sub-lists until the target container is as deep as the source item; for example a
      // source level of 3 at current level 1 creates two nested lists.
      while( sourceListLevel > currentListLevel ) {
        Element newSubContainer = createBranchElement( subContainer, tag );
        checkDefaultStyle( newSubContainer );
        int index = subContainer.getElementCount();
        Element[] adds = new Element[]{ newSubContainer };
        subContainer.replace( subContainer.getElementCount(), 0, adds );
        list.getEventFor( subContainer, index, new Element[0], adds );
        subContainer = (BranchElement)newSubContainer;
        currentListLevel++;
        fillAttributes( newSubContainer );
      }
      while( sourceListLevel < currentListLevel && currentListLevel > 1 ) {
        subContainer = (BranchElement)subContainer.getParentElement();
        currentListLevel--;
      }
      int index = subContainer.getElementCount();
      // Search backwards for the first child that starts before the current position so the item
      // keeps its document order.
      if( index > 0 ) {
        try {
          int refPos = subContainer.getElement( index - 1 ).getStartOffset();
          while( position <= refPos && index > 0 ) {
            // insert always after the previous LI, if it is located after our
            // new element, take this one
            index--;
            refPos = index > 0 ? subContainer.getElement( index - 1 ).getStartOffset() : 0;
          }
        } catch( NullPointerException e ) {
        }
      }
      if( currentLI != null ) {
        // put LI directly into the list container
        moveElementTo( currentLI, null, subContainer, index, false, list, true );
        position = currentLI.getEndOffset();
      } else {
        if( currentP.isLeaf() ) {
          BranchElement wrap = createBranchElement( subContainer, HTML.Tag.LI );
          checkDefaultStyle( wrap );
          moveElementTo( currentP, null, wrap, 0, false, list, false );
          listContainer.replace( index, 0, new Element[]{ wrap } );
          list.getEventFor( subContainer, index, new Element[0], new Element[]{ wrap } );
          fillAttributes( wrap );
        } else {
          int limitRight = getUpperContentBoundary( position, currentP );
          int limitLeft = getLowerContentBoundary( position, currentP );
          if( currentP.getStartOffset() >= limitLeft && currentP.getEndOffset() <= limitRight ) {
            moveElementTo( currentP, HTML.Tag.LI, subContainer, index, false, list, true );
          } else if( limitRight - position == 1 && ElementUtils.isEndMarker( ElementUtils.getLeafAt( currentP, position ) ) ) {
            removeCompleteImpl( ElementUtils.getLeafAt( currentP, position ), list );
            list.add( getContent().remove( position, 1 ) );
            endOffset--;
          } else {
            BranchElement wrap = createBranchElement( subContainer, HTML.Tag.LI );
            checkDefaultStyle( wrap );
            createCopy( currentP, wrap, limitLeft, limitRight, 0 );
            listContainer.replace( index, 0, new Element[]{ wrap } );
            list.getEventFor( subContainer, index, new Element[0], new Element[]{ wrap } );
            fillAttributes( wrap );
          }
        }
        position = getUpperContentBoundary( position, currentP );
      }
    } while( position < endOffset );

    // The new list is attached only after it is filled, so earlier offsets in the parent are not
    // disturbed while moving.
    if( newListContainer != null ) {
      Element[] newElem = new Element[]{ newListContainer };
      Element parent = newListContainer.getParentElement();
      ((BranchElement)parent).replace( insertIndex, 0, newElem );
      list.getEventFor( parent, insertIndex, new Element[0], newElem );
    }
    // clean unneeded ElementEditBuffers
    list.clean();
  }

  private void moveElementTo( Element source, Object newName, Element newContainer, int index, boolean removeOld, EventList list, boolean fillAttributes ) {
    if( source == null ) {
      return;
    }
    // if a P is moved inside a P, separate them by copy
    if( newName == HTML.Tag.P ) {
      Element start = getParagraphElement( source.getStartOffset(), source, true );
      Element end = getParagraphElement( source.getEndOffset() - 1, source, true );
      if( start.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.P ||
          end.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.P ) {
        createCopy( source, newContainer, source.getStartOffset(), source.getEndOffset(), index );
        Element[] newElements = ElementUtils.getChildren( newContainer, index, source.getElementCount() );
        list.getEventFor( newContainer, index, new Element[0], newElements );
        removeCompleteImpl( source, list );
        return;
      }
    }
    Element wrap;
    if( source instanceof BranchElement ) {
      AttributeSet attr;
      Object tag = newName != null ? newName : source.getAttributes().getAttribute( StyleConstants.NameAttribute );
      MutableAttributeSet set = new SimpleAttributeSet( source.getAttributes() );
      set.addAttribute( StyleConstants.NameAttribute, tag );
      ElementUtils.clearTemp( set );
      attr = set;
      wrap = createBranchElement( newContainer, attr );
      createCopy( source, wrap, source.getStartOffset(), source.getEndOffset(), 0 );
    } else {
      wrap = createLeafElement( newContainer, source.getAttributes(), source.getStartOffset(), source.getEndOffset() );
    }
    Element oldContainer = source.getParentElement();
    int remIndex = ElementUtils.getChildIndex( oldContainer, source );
    Element[] newElements = new Element[]{ wrap };
    // When the target slot is the one the source already occupies, a single replace avoids
    // removing and re-adding at the same index.
    if( oldContainer == newContainer && index == remIndex ) {
      // simple replace
      replaceElements( new Element[]{ source }, newElements, list );
    } else {
      // add and remove
      Element[] empty = new Element[0];
      if( removeOld ) {
        removeCompleteImpl( source, list );
      }
      ((BranchElement)newContainer).replace( index, 0, newElements );
      list.getEventFor( newContainer, index, empty, newElements );
    }
    if( fillAttributes ) {
      fillAttributes( wrap );
    }
  }

  public EmbeddedImage[] getEmbeddedImages() {
    ArrayList<EmbeddedImage> imgList = new ArrayList<EmbeddedImage>();
    findImages( getDefaultRootElement(), imgList );
    return imgList.toArray( new EmbeddedImage[imgList.size()] );
  }

  /**
   * Images with an icon attribute are reused and linked to their element; IMG tags with only a SRC
   * get a new image object with that URL.
   */
  private void findImages( Element elem, List<EmbeddedImage> imgList ) {
    for( int i = 0; i < elem.getElementCount(); i++ ) {
      Element child = elem.getElement( i );
      AttributeSet childAttributes = child.getAttributes();
      if( childAttributes.isDefined( StyleConstants.IconAttribute ) ) {
        DocumentImage img = (DocumentImage)childAttributes.getAttribute( StyleConstants.IconAttribute );
        img.setRefElement( child );
        imgList.add( img );
      } else if( childAttributes.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMG && childAttributes.isDefined( HTML.Attribute.SRC ) ) {
        DocumentImage img = new DocumentImage( null, child );
        img.setURL( childAttributes.getAttribute( HTML.Attribute.SRC ).toString() );
        imgList.add( img );
      }
      if( !child.isLeaf() ) {
        findImages( child, imgList );
      }
    }
  }

  public void insertImage( Image image, int pos, File location ) {
    insertImage( image, pos, null, location );
  }

  public void insertImage( Image image, int pos, String alt, File location ) {

    // Without a file location the image can be stored only if internal images are allowed;
    // otherwise nothing is inserted.
    if( !configuration.isAllowInternalImages() && location == null ) {
      return;
    }

    Element paragraph = getParagraphElement( pos );
    Element leaf = ElementUtils.getLeafAt( paragraph, pos );
    Element link = ElementUtils.findParentByTag( leaf, HTML.Tag.A );
    boolean addRigth = true;
    // At the start of a link the image goes to the right of the link, except when the link also
    // starts the paragraph.
    if( link != null && link.getStartOffset() == pos && ElementUtils.isRelated( link, paragraph ) ) {
      // is image at the beginning of link, add image on right side and not in the link
      if( link.getStartOffset() != paragraph.getStartOffset() ) {
        // allow images at the start of a paragraph in a link
        addRigth = false;
      }
    }

    EventList list = new EventList();
    // The write lock is taken only when this thread does not hold it yet, and released only when
    // taken here, so nested calls do not unlock the caller's lock.
    boolean lockedBefore = getCurrentWriter() == Thread.currentThread();
    boolean locked = false;
    try {
      if( !lockedBefore ) {
        writeLock();
        locked = true;
      }

      if( ElementUtils.isContent( leaf ) && pos > leaf.getStartOffset() ) {
        splitContentElement( leaf, pos, list );
      }

      SimpleAttributeSet atts = new SimpleAttributeSet();
      atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.IMG );
      if( image != null ) {
        atts.addAttribute( HTML.Attribute.WIDTH, new LengthUnit( "" + image.getWidth( null ) ) );
        atts.addAttribute( HTML.Attribute.HEIGHT, new LengthUnit( "" + image.getHeight( null ) ) );
      }
      if( alt != null ) {
        atts.addAttribute( HTML.Attribute.ALT, new StringValueExp( alt ) );
      }

      Element img;
      int insertOffset = pos;
      AbstractDocument.Content docContent = getContent();
      Element parent;
      if( addRigth ) {
        // Inserting a newline after the first character and then removing that character leaves a
        // newline at the position for the image while the existing character moves right by one.
        String firstChar = docContent.getString( insertOffset, 1 );
        list.addEvent( docContent.insertString( insertOffset + 1, "\n" + firstChar ) );
        list.addEvent( docContent.remove( insertOffset, 1 ) );
        Element right = ElementUtils.getLeafAt( paragraph, insertOffset );
        cropElement( right, insertOffset + 1, right.getEndOffset(), list );
        parent = right.getParentElement();
      } else {
        list.addEvent( docContent.insertString( insertOffset, "\n" ) );
        Element left = ElementUtils.getLeafAt( paragraph, insertOffset );
        cropElement( left, left.getStartOffset(), left.getEndOffset() - 1, list );
        parent = left.getParentElement();
      }
      img = createLeafElement( parent, atts, pos, pos + 1 );

      DocumentImage documentImage;
      if( image != null ) {
        documentImage = new DocumentImage( image, img );
      } else {
        documentImage = new DocumentImage( null, img );
      }
      if( location != null ) {
        String path = location.getAbsolutePath();
        try {
          path = location.toURI().toURL().toString();
        } catch( MalformedURLException e ) {
          if( Logger.doesLog( 1 ) ) {
            Logger.error( e );
          }
          Logger.error( e );
        }
        documentImage.setURL( path );
        // The cache entry for this path is dropped so an updated file at the same path is read
        // again.
        ImageCache.getStaticInstance().removeKey( path, getBase() );
      }
      ((MutableAttributeSet)img.getAttributes()).addAttribute( StyleConstants.IconAttribute, documentImage );
      styleResolver.fillAttributesNonLocked( img, null );

      int index = parent.getElementIndex( insertOffset );
      Element[] adds = new Element[]{ img };
      ((BranchElement)parent).replace( index, 0, adds );
      list.getEventFor( parent, index, new Element[0], adds );
    } catch( BadLocationException e ) {
      if( Logger.doesLog( 1 ) ) {
        Logger.error( e );
      }
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
    fireUpdateEvent( pos, 1, DocumentEvent.EventType.INSERT, list );
  }

  private void lockEvents() {
    eventsLocked = true;
  }

  private void unlockEvents() {
    eventsLocked = false;
  }

  /**
   * While events are locked no change event is fired and the revision counter is not increased.
   */
  @Override
  protected void fireChangedUpdate( DocumentEvent e ) {
    if( !eventsLocked ) {
      revision++;
      fireDocumentEvent( e );
    }
  }

}
