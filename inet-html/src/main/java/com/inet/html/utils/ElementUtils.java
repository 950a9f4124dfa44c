package com.inet.html.utils;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.finder.GenericFinder;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.views.RenderContext;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Static methods for Element handling
 */
public class ElementUtils {

  /**
   * Sizes the removal list in clearTemp so it never grows, since a set can hold at most one entry
   * per temporary attribute.
   */
  private static final int TEMP_ATTRIBUTES_COUNT = TemporaryStyle.Attribute.values().length;

  /**
   * Finds the index of a direct child of an {@code Element}
   * 
   * @param parent the possible parent element
   * @param child the possible child element
   * @return the index of the child inside the parent, or -1 if child is not a direct child of parent.
   */
  public static int getChildIndex( final Element parent, final Element child ) {
    // A quick reject through the parent link avoids scanning children of an unrelated element.
    if( child.getParentElement() != parent )
      return -1;
    int i = 0;
    while( i < parent.getElementCount() && parent.getElement( i ) != child )
      i++;
    // Reaching the count means the parent link pointed here but the child was not found among the
    // children.
    if( i == parent.getElementCount() )
      return -1;
    return i;
  }

  /**
   * Get all children of an {@code Element} with indices in a specific range.
   * 
   * @param parent the parent element
   * @param offset the index of the first child to return
   * @param len the number of children to return
   * @return an array of Elements represetning the desired children, or null if {@code offset} and {@code len} are
   *         outside the count of children.
   */
  public static Element[] getChildren( final Element parent, final int offset, final int len ) {
    // A negative offset or an offset + len past the child count is not caught here and fails in
    // getElement.
    if( offset >= parent.getElementCount() || len <= 0 )
      return null;
    Element[] removes = new Element[len];
    for( int i = 0; i < len; i++ )
      removes[i] = parent.getElement( i + offset );
    return removes;
  }

  /**
   * Get all children of an {@code Element}.
   * 
   * @param parent the element
   * @return an array of Elements representing all children
   */
  public static Element[] getAllChildren( final Element parent ) {
    int len = parent.getElementCount();
    Element[] removes = new Element[len];
    for( int i = 0; i < len; i++ )
      removes[i] = parent.getElement( i );
    return removes;

  }

  /**
   * Remove all children of an {@code Element} with indices in a specific range.
   * 
   * @param parent - the parent element.
   * @param offset - the index of the first child to remove
   * @param len - the number of children to remove
   * @return an ElementEdit packaging this removal, or null if offset and len are outside the count of Elements.
   */
  public static AbstractDocument.ElementEdit removeChildren( final Element parent, final int offset, final int len ) {
    Element[] removes = getChildren( parent, offset, len );
    if( removes != null ) {
      // An empty replacement array makes replace a pure removal; the same array is recorded in the
      // edit so undo can restore the removed children.
      Element[] newElements = new Element[0];
      ( (AbstractDocument.BranchElement)parent ).replace( offset, len, newElements );
      return new AbstractDocument.ElementEdit( parent, offset, removes, newElements );
    }
    return null;
  }

  /**
   * Checks if one has e as a parent (could be direct parent, or somewhere in the list of parent elements)
   * 
   * @param currentElem the element to find as offspring.
   * @param ancestor the element to find as ancestor
   * @return true if parent is a parent of e somewhere in the hierarchy; return false if it is not.
   */
  public static boolean isRelated( final Element currentElem, final Element ancestor ) {
    // An element counts as related to itself: if currentElem == ancestor the loop is skipped and
    // the check after it returns true.
    Element parent = currentElem;
    if( currentElem == null || ancestor == null )
      return false;
    while( parent != null && parent != ancestor ) {
      parent = parent.getParentElement();
      if( parent == ancestor )
        return true;
    }
    if( parent == ancestor )
      return true;
    return false;
  }

  /**
   * Removes unused attributes, that would not produce any difference in the visual representation.
   * 
   * @param set the attributeset, from which the unused attributes should be removed
   * @param parent the parent element, to check which attribute is the same as in the parent
   * @return a new MutableAttributeSet or null if AttributSet is null;
   */
  public static MutableAttributeSet removeNonessentialAttributes( final AttributeSet set, final Element parent ) {
    if( set == null ) {
      return null;
    }
    Enumeration<?> names = set.getAttributeNames();
    SimpleAttributeSet newSet = new SimpleAttributeSet();
    while( names.hasMoreElements() ) {
      Object key = names.nextElement();
      // Temporary attributes are never copied, so the result holds only attributes that were set
      // in the style.
      if( key instanceof TemporaryStyle.Attribute ) {
        continue;
      }
      Object value = set.getAttribute( key );
      if( key instanceof CSS.Attribute ) {
        // what happens here is to check whether any of the attributes have a value that is either the
        // inherited value, or the default value.
        @SuppressWarnings( "rawtypes" )
        AttributeFinder finder = GenericFinder.getFinder( (CSS.Attribute)key );
        if( finder != null ) {
          // No need to put in an attribute which will inherit its value from the parent
          if( !finder.isInherited() && finder != AttributeFinder.TEXT_DECORATION ) {
            if( finder == AttributeFinder.FONT_SIZE ) {
              // The parent's temporary FONT_SIZE is used only as a signal that the parent font
              // size has been resolved; the size itself is read through RenderContext.
              Object parentValue = parent.getAttributes().getAttribute( TemporaryStyle.Attribute.FONT_SIZE );
              if( parentValue != null ) {
                if( value == AttributeValue.INHERIT )
                  continue;
                float parentFontSize = RenderContext.getFontSize( parent );
                // Relative sizes are resolved against the parent. For example, a value that
                // resolves to 12 under a parent of 12 is dropped as redundant.
                float thisSize = ( value instanceof Float ? (Float)value
                    : ( (FontSize)value ).getValue( parentFontSize ) );
                if( parentFontSize == thisSize ) {
                  continue;
                }
              }
            }
          } else {
            // Inherited attributes are dropped when they equal the parent's resolved value,
            // because inheritance produces the same result.
            Object parentValue = StyleResolver.getAttributeValue( parent, finder );
            if( ( value != null && value.equals( parentValue ) ) ) {
              continue;
            }
            // The attribute is added both here and after the if block. Adding the same key twice
            // leaves a single entry.
            newSet.addAttribute( key, value );
          }
        }
      }
      newSet.addAttribute( key, value );
    }
    return newSet;
  }

  /**
   * Finds the leaf element that contains a given offset
   * 
   * @param root the root Element from which to search downwards
   * @param offs the document offset
   * @return the leaf element containing offs, or null if offs is not inside the area covered by either root or any of
   *         its descendants.
   */
  public static Element getLeafAt( Element root, int offs ) {
    try {
      // Each step descends into the child whose range contains offs, stopping at the first leaf.
      while( root != null && !root.isLeaf() ) {
        root = root.getElement( root.getElementIndex( offs ) );
      }
      return root;
    } catch(NullPointerException e) {
      return null;
    }
  }

  /**
   * Returns the nearest enclosing Paragraph that is NOT inline.
   * 
   * @param e the leaf element
   * @return the Element representing the paragraph
   */
  public static Element getParagraphFor( Element e ) {
    // The root has no parent and is returned as its own paragraph.
    if( e.getParentElement() == null ) {
      return e;
    }
    DisplayValue disp = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
    // Climbs while the element is inline, but stops at an IMPLIED element or the root, so an
    // implied paragraph counts as the paragraph even if it is inline.
    while( disp != null && disp.getDisplay() == DisplayValue.INLINE &&
        e.getParentElement() != null &&
        e.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.IMPLIED ) {
      e = e.getParentElement();
      disp = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
    }
    return e;
  }

  /**
   * Clears all temporary styles from the AttributeSet.
   * 
   * @param attr MutableAttributeSet from which to remove the temporary styles
   */
  public static void clearTemp( MutableAttributeSet attr ) {
    Enumeration<?> names = attr.getAttributeNames();
    Object name = null;
    List<Object> toRemove = null;
    while( names.hasMoreElements() ) {
      name = names.nextElement();
      if( name instanceof TemporaryStyle.Attribute ) {
        if( toRemove == null ) {
          // The list is created lazily, so a set with no temporary attributes causes no
          // allocation.
          toRemove = new ArrayList<Object>( TEMP_ATTRIBUTES_COUNT );
        }
        toRemove.add( name );
      }
    }
    if( toRemove != null ) {
      // Names are collected first and removed afterwards, so the set is not changed while its name
      // enumeration is in use.
      for( int i = 0; i < toRemove.size(); i++ ) {
        attr.removeAttribute( toRemove.get( i ) );
      }
    }
    // FLAG_INIT is removed even when no temporary attributes were found.
    attr.removeAttribute( InetHtmlDocument.FLAG_INIT );
  }

  /**
   * Finds the nearest shared parent element of the given offset and the end point, which is the offset + length.
   * 
   * The lowest common ancestor between two nodes n1 and n2 is defined as the lowest node in the tree that has both
   * n1 and n2 as descendants, (where we allow a node to be a descendant of itself).
   * 
   * Worst case is that the root itself is the ancestor.
   * 
   * @param offs the starting location
   * @param len the length of the range
   * @param root the root HTML tree to be searched in
   * @return the nearest shared parent element of the offset and end, within the root tree.
   */
  public static Element findSharedParent( int offs, int len, Element root ) {
    Element parent = root;
    Element leftChild = parent.getElement( parent.getElementIndex( offs ) );
    // With len 0 both ends fall in the same leaf, so the result is that leaf's parent.
    int end = offs + len;
    Element rightChild = parent.getElement( parent.getElementIndex( end ) );

    // Descends while both ends lie in the same child; stops at the first branch where they split,
    // or just above a shared leaf.
    while( leftChild == rightChild && !leftChild.isLeaf() ) {
      parent = leftChild;
      leftChild = parent.getElement( parent.getElementIndex( offs ) );
      rightChild = parent.getElement( parent.getElementIndex( end ) );
    }
    return parent;

  }

  /**
   * Finds the nearest shared parent paragraph element of the given offset and the end point, which is the offset +
   * length.
   * 
   * The lowest common ancestor between two nodes n1 and n2 is defined as the lowest node in the tree that has both
   * n1 and n2 as descendants, (where we allow a node to be a descendant of itself).
   * 
   * Worst case is that the root itself is the ancestor.
   * 
   * @param offs the starting location
   * @param len the length of the range
   * @param root the root HTML tree to be searched in
   * @return the nearest shared parent paragraph of the offset and end, within the root tree.
   */
  public static Element findSharedParagraph( int offs, int len, Element root ) {
    Element parent = root;
    Element paragraph = root;
    int end = offs + len;
    Element leftChild = parent.getElement( parent.getElementIndex( offs ) );
    Element rightChild = parent.getElement( parent.getElementIndex( end ) );

    while( leftChild == rightChild && !leftChild.isLeaf() ) {
      parent = leftChild;
      leftChild = parent.getElement( parent.getElementIndex( offs ) );
      rightChild = parent.getElement( parent.getElementIndex( end ) );
      // display is checked on the element just descended into, and only non-inline, non-IMPLIED
      // ones replace the candidate, so the deepest qualifying block wins and the root is the
      // fallback.
      DisplayValue disp = StyleResolver.getAttributeValue( parent, AttributeFinder.DISPLAY );
      if( disp != null && disp.getDisplay() != DisplayValue.INLINE &&
          parent.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.IMPLIED ) {
        paragraph = parent;
      }
    }
    return paragraph;

  }

  /**
   * Find the nearest list_item parent to the current paragraph.
   * 
   * @param paragraph the leaf of which we need the parent list_item.
   * @return an Element which is the parent list_item.
   */
  public static Element findListItemParent( Element paragraph ) {
    DisplayValue disp = StyleResolver.getAttributeValue( paragraph, AttributeFinder.DISPLAY );
    Element node = paragraph;
    // Climbs until a list item is found. The result is null if there is none; paragraph
    // itself is checked first.
    while( ( disp == null || disp.getDisplay() != DisplayValue.LIST_ITEM ) && node != null ) {
      node = node.getParentElement();
      if( node != null ) {
        disp = StyleResolver.getAttributeValue( node, AttributeFinder.DISPLAY );
      }
    }
    return node;
  }

  /**
   * Find the nearest parent with the given tag
   * 
   * @param node the node whose parents will be explored
   * @param tag the Tag to search for
   * @return the parent with the tag, or null if there was no such parent.
   */
  public static Element findParentByTag( Element node, HTML.Tag tag ) {
    while( node != null && node.getAttributes().getAttribute( StyleConstants.NameAttribute ) != tag ) {
      node = node.getParentElement();
    }
    return node;
  }

  /**
   * Find the nearest parent that represents a list, either an ordered list or an unordered list.
   * 
   * @param elem the element from which to start searching
   * @return the nearest parent that is part of a list, or null if there were no list containers among the parents.
   */
  public static Element findListContainer( Element elem ) {
    if( elem == null ) {
      return null;
    }
    Element node = elem.getParentElement();
    // Throws NullPointerException if elem has no parent.
    Object name = node.getAttributes().getAttribute( StyleConstants.NameAttribute );

    // An ancestor without a name attribute also ends the search and is returned as if it were a
    // list.
    while( node != null && name != null && name != HTML.Tag.OL && name != HTML.Tag.UL ) {
      node = node.getParentElement();
      if( node != null ) {
        name = node.getAttributes().getAttribute( StyleConstants.NameAttribute );
      }
    }
    return node;

  }

  /**
   * Find the nearest block element among the parent elements.
   * 
   * @param elem
   * @return the nearest block element.
   */
  public static Element findNextHigherBlock( Element elem ) {
    if( elem == null ) {
      return null;
    }
    Element node = elem.getParentElement();
    // Starts at the parent, so elem itself is never returned. The result is null if every ancestor
    // is inline or has no display value.
    DisplayValue disp = StyleResolver.getAttributeValue( node, AttributeFinder.DISPLAY );
    while( ( disp == null || disp.getDisplay() == DisplayValue.INLINE ) && node != null ) {
      node = node.getParentElement();
      if( node != null ) {
        disp = StyleResolver.getAttributeValue( node, AttributeFinder.DISPLAY );
      }
    }
    return node;

  }

  public static boolean isTablePart( Element elem ) {
    return isTablePart( elem, false );
  }

  /**
   * Is the element part of a table.
   * 
   * @param elem the parent element, which will need to have its display value checked for the type of table value
   *          (table-row, table-cell, etc)
   * @param excludeTableContainer whether or not to regard a table as a "part" of a table; use case specific.
   * @return true if elem is one of the possible values describing a table-related behavior.
   */
  public static boolean isTablePart( Element elem, boolean excludeTableContainer ) {
    if( elem == null ) {
      return false;
    }
    DisplayValue disp = StyleResolver.getAttributeValue( elem, AttributeFinder.DISPLAY );
    if( disp != null ) {
      switch( disp.getDisplay() ) {
        case DisplayValue.TABLE:
        case DisplayValue.INLINE_TABLE:
          // With excludeTableContainer set, TABLE and INLINE_TABLE return false; otherwise they
          // fall through to the true case.
          if( excludeTableContainer ) {
            return false;
          }
        case DisplayValue.TABLE_ROW:
        case DisplayValue.TABLE_COLUMN:
        case DisplayValue.TABLE_CELL:
        case DisplayValue.TABLE_ROW_GROUP:
        case DisplayValue.TABLE_HEADER_GROUP:
        case DisplayValue.TABLE_FOOTER_GROUP:
        case DisplayValue.TABLE_COLUMN_GROUP:
        case DisplayValue.TABLE_CAPTION:
          return true;
        default:
          return false;
      }
    }
    return false;
  }

  /**
   * Can be either defined by a block tag, or a block attribute to the element.
   * 
   * @param elem the element which will be used to run a check for block-ness. NB - the attribute collection of this
   *          element is used first as the most direct and immediate information (its display; whether it's a block),
   *          and then analyzed to see if it represents a block tag.
   * @return true if the element is a block element of any sort.
   */
  public static boolean isBlockElement( Element elem ) {

    // CONTENT leaves are never blocks, whatever display value resolves for them.
    if( elem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.CONTENT ) {
      return false;
    }
    DisplayValue display = StyleResolver.getAttributeValue( elem, AttributeFinder.DISPLAY );
    if( display == null ) {
      return false;
    }
    int disp = display.getDisplay();
    switch( disp ) {
      case DisplayValue.NONE:
      case DisplayValue.BLOCK:
      case DisplayValue.LIST_ITEM:
      case DisplayValue.RUN_IN:
      case DisplayValue.COMPACT:
      case DisplayValue.TABLE:
      case DisplayValue.TABLE_CELL:
        return true;
    }
    return false;
  }

  /**
   * Is an HTML.Tag part of the tags that should never have contents, or are monolithic.
   * 
   * @param tag the type of Tag contained in this element.
   * @return true if the tag is one of the monolithic tags.
   */
  public static boolean isMonolithic( HTML.Tag tag ) {

    // Throws NullPointerException on a null tag, as a switch on an enum does.
    switch( tag ) {
      case IMG:
      case HR:
      case INPUT:
      case BR:
      case META:
      case PARAM:
      case COL:
        return true;
    }

    return false;

  }

  /**
   * Whether the range from start to end crosses a table cell boundary.
   * 
   * @param start the offset of the document to begin searching from
   * @param end the offset of the document to check if it crosses a table
   * @param root the Element to search for the leaf Element
   * @return whether the range crosses a boundary between table cells.
   */
  public static boolean crossesTable( int start, int end, Element root ) {
    Element startElement = getLeafAt( root, start );
    // An offset that resolves to no leaf is treated as crossing a table, so callers take the
    // conservative path.
    if( startElement == null ) {
      return true;
    }
    // Both ends in the same leaf cannot cross a cell. end equal to the leaf end offset already
    // belongs to the next leaf.
    if( ( end >= startElement.getStartOffset() && end < startElement.getEndOffset() ) ) {
      return false;
    }
    startElement = startElement.getParentElement();
    Element startTable = null;
    Element startCell = null;
    // Records the innermost cell and stops at the first table above it.
    while( startElement != null ) {
      DisplayValue disp = StyleResolver.getAttributeValue( startElement, AttributeFinder.DISPLAY );
      if( disp != null ) {
        if( disp.getDisplay() == DisplayValue.TABLE_CELL && startCell == null ) {
          startCell = startElement;
        } else if( disp.getDisplay() == DisplayValue.TABLE ) {
          startTable = startElement;
          break;
        }
      }
      startElement = startElement.getParentElement();
    }
    if( startCell != null && ( end >= startCell.getStartOffset() && end < startCell.getEndOffset() ) ) {
      return false;
    }
    // end lies outside the start cell and the range does not start at the table start inside the table
    if( startCell != null
        && startTable != null
        && ( end < startCell.getStartOffset() || end >= startCell.getEndOffset() )
        && !( start == startTable.getStartOffset() && end < startTable.getEndOffset() ) ) {
      return true;
    }
    // Throws NullPointerException if end resolves to no leaf.
    Element endElem = getLeafAt( root, end ).getParentElement();
    while( endElem != null ) {
      DisplayValue disp = StyleResolver.getAttributeValue( endElem, AttributeFinder.DISPLAY );
      if( disp != null && disp.getDisplay() == DisplayValue.TABLE_CELL ) {
        break;
      }
      endElem = endElem.getParentElement();
    }
    // The end lies in a cell that does not contain start. If end is in no cell, the range is
    // reported as not crossing.
    if( endElem != null && ( start < endElem.getStartOffset() || start >= endElem.getEndOffset() ) ) {
      return true;
    }
    return false;
  }

  /**
   * Returns whether a particular element is a content leaf. End markers are rejected.
   * 
   * @param elem the Element
   * @return whether it is a content leaf.
   */
  public static boolean isContent( Element elem ) {
    if( elem == null ) {
      return false;
    }
    if( !elem.isLeaf() ) {
      return false;
    }
    AttributeSet atts = elem.getAttributes();
    // End markers carry "CR" = TRUE and are excluded even when named CONTENT.
    if( atts.containsAttribute( "CR", Boolean.TRUE ) ) {
      return false;
    }
    Object name = atts.getAttribute( StyleConstants.NameAttribute );
    if( name == HTML.Tag.CONTENT ) {
      return true;
    }
    return false;
  }

  /**
   * Checks whether the element is an end marker.
   * 
   * @param elem
   * @return true if the Element is an end marker.
   */
  public static boolean isEndMarker( Element elem ) {
    AttributeSet atts = elem.getAttributes();
    return atts.isDefined( "CR" );
  }

  /**
   * Finds the previous text element, if it is not inside another text element
   * 
   * @param elem - the leaf for which we are trying to find the previous sibling or the deepest child of the previous
   *          parent.
   * @return an Element which is a leaf, and the deepest leaf of the common parent.
   */
  public static Element getPreviousContent( Element elem ) {
    Element parent = elem.getParentElement();
    Element child = elem;
    int index = 0;
    // Climbs while child is the first child of its parent, since only a left sibling of some
    // ancestor can hold the previous leaf.
    while( ( index = getChildIndex( parent, child ) ) == 0 ) {
      child = parent;
      parent = parent.getParentElement();
      if( parent == null ) {
        return null;
      }
    }
    // Negative means child is not listed under its own parent.
    if( index < 0 ) {
      return null;
    }
    Element leaf;
    // Descends through last children to reach the deepest last leaf of that left sibling. It can
    // end at null if a branch has no children.
    for( leaf = parent.getElement( index - 1 ); leaf != null && !leaf.isLeaf(); leaf = leaf.getElement( leaf
        .getElementCount() - 1 ) ) {

    }
    return leaf;

  }

  /**
   * Finds the Html Body of the document.
   * 
   * @param doc the document to search for a body element
   * @return the Element representing the Html body.
   */
  public static Element getBodyElement( InetHtmlDocument doc ) {
    // Only root elements named HTML are checked. BODY must be a direct child of the first one
    // found.
    Element[] elements = doc.getRootElements();
    Element html = null;
    for( Element elem : elements ) {
      if( elem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.HTML ) {
        html = elem;
        break;
      }
    }
    if( html == null ) {
      return null;
    }
    for( Element elem : ElementUtils.getAllChildren( html ) ) {
      if( elem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY ) {
        return elem;
      }
    }
    return null;
  }

  /**
   * Find the first leaf element and return its start offset.
   * 
   * @param e
   * @return
   */
  public static int getStartOffset( Element e ) {
    if( e == null ) {
      return -1;
    }
    while( !e.isLeaf() ) {
      // A branch with no children yields -1, the same as a null element.
      if( e.getElementCount() == 0 )
        return -1;
      e = e.getElement( 0 );
    }
    return e.getStartOffset();
  }

  /**
   * Checks whether the position is valid in the context of the Document model;
   * 
   * @param position the position of document to check
   * @return whether the element at that position is valid.
   */
  public static boolean isValidEditPosition( int position, Document doc ) {
    // position == length passes this check; getText then throws for it when it runs past the
    // document content, and the method returns false.
    if( position < 0 || position > doc.getLength() ) {
      return false;
    }
    char charAtCursor;
    try {
      charAtCursor = doc.getText( position, 1 ).charAt( 0 );
    } catch( BadLocationException e ) {
      return false;
    }
    // A position on a low surrogate would split a surrogate pair.
    if( Character.isLowSurrogate( charAtCursor ) ) {
      return false;
    }
    if( position == 0 ) {
      return true;
    }
    Element leaf = ElementUtils.getLeafAt( doc.getDefaultRootElement(), position - 1 );
    if( leaf != null && leaf.getAttributes().containsAttribute( StyleConstants.NameAttribute, HTML.Tag.BR ) ) {
      // not a valid position at end of the element
      Element block = ElementUtils.findNextHigherBlock( leaf );
      // Just after a BR, the last offset of the enclosing block is rejected. Throws
      // NullPointerException if no block ancestor exists.
      if( position == block.getEndOffset() - 1 ) {
        return false;
      }
    }
    return true;

  }

}
