/*
 * Walks the element tree of an InetHtmlDocument in depth-first pre-order, starting after its first
 * root element. It stops at each element whose NameAttribute is either the requested Swing tag or
 * its counterpart in the library's own HTML.Tag enum. The constructor resolves that counterpart
 * and advances to the first match, so the root itself is never reported. next() repeats the
 * search, and the other methods read the current pointer, which is null once the tree is
 * exhausted.
 */
package com.inet.html;

import com.inet.html.css.HTML;
import com.inet.html.utils.ElementUtils;

import java.util.Enumeration;
import java.util.Locale;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

/**
 * A Iterator for a HTMLDocument.
 */
public class InetHtmlDocumentIterator extends HTMLDocument.Iterator {

  private Element pointer;

  private HTML.Tag tag;

  private javax.swing.text.html.HTML.Tag secondary;

  protected InetHtmlDocumentIterator( InetHtmlDocument doc, javax.swing.text.html.HTML.Tag tag ) {
    this.secondary = tag;
    this.pointer = doc.getRootElements()[0];

    if( tag != null ) {
      try {
        // The counterpart is looked up by upper-cased name, so a tag printing as "p" maps to the
        // constant P. If no constant has that name, valueOf throws and tag stays null, so only the
        // Swing tag can match.
        this.tag = HTML.Tag.valueOf( tag.toString().toUpperCase( Locale.US ) );
      } catch( Exception e ) {
        this.tag = null;
      }
    } else {
      this.tag = null;
    }

    search();
  }

  /**
   * Returns the pre-order successor: the first child if there is one. Otherwise it climbs while
   * the current node is the last child of its parent, then takes the next sibling. It returns null
   * when the climb passes the root.
   */
  private Element getNextElement( Element elem ) {
    Element nextElement;
    int nextIndex;
    if( elem.getElementCount() > 0 ) {
      nextElement = elem.getElement( 0 );
    } else {
      Element currentElement = elem.getParentElement();
      Element previousElement;
      nextIndex = ElementUtils.getChildIndex( currentElement, elem );
      while( currentElement != null && nextIndex == currentElement.getElementCount() - 1 ) {
        previousElement = currentElement;
        currentElement = currentElement.getParentElement();
        if( currentElement == null ) {
          return null;
        }
        nextIndex = ElementUtils.getChildIndex( currentElement, previousElement );
      }

      if( currentElement != null ) {
        nextElement = currentElement.getElement( nextIndex + 1 );
      } else {
        nextElement = null;
      }
    }
    return nextElement;
  }

  private Element search() {
    if( pointer == null ) {
      return null;
    }
    pointer = getNextElement( pointer );

    while( pointer != null ) {
      Object nameAtt = pointer.getAttributes().getAttribute( StyleConstants.NameAttribute );

      // An element matches when its name is the identical enum constant or the identical Swing tag
      // object.
      if( tag == null || nameAtt != tag ) {
        if( nameAtt == secondary ) {
          break;
        }
      } else {
        break;
      }
      pointer = getNextElement( pointer );
    }
    if( pointer == null ) {
      return null;
    }
    return pointer;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AttributeSet getAttributes() {
    if( pointer == null ) {
      return null;
    }
    AttributeSet attset = pointer.getAttributes();
    SimpleAttributeSet newset = new SimpleAttributeSet();
    for( Enumeration<?> enu = attset.getAttributeNames(); enu.hasMoreElements(); ) {
      Object innerkey = enu.nextElement();
      // Entries keyed by the library's HTML.Attribute are also copied under the Swing
      // HTML.Attribute of the same name, so callers using Swing keys find them.
      if( innerkey instanceof HTML.Attribute ) {
        javax.swing.text.html.HTML.Attribute htmlAtt =
            javax.swing.text.html.HTML.getAttributeKey( innerkey.toString() );
        if( htmlAtt != null ) {
          newset.addAttribute( htmlAtt, attset.getAttribute( innerkey ) );
        }
      }
    }
    newset.addAttributes( attset );
    return newset;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getEndOffset() {
    return pointer != null ? pointer.getEndOffset() : 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getStartOffset() {
    return pointer != null ? pointer.getStartOffset() : 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public javax.swing.text.html.HTML.Tag getTag() {
    // Reports the tag given to the constructor, even for elements matched through the converted
    // enum tag.
    return secondary;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isValid() {
    return pointer != null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void next() {
    search();
  }
}
