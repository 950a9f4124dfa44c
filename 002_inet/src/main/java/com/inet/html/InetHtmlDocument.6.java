package com.inet.html;

import com.inet.annotations.PublicApi;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.DocType;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.Position;
import com.inet.html.parser.converter.TransformValue;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.html.utils.URLUtils;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

@PublicApi
public class InetHtmlDocument extends HTMLDocument implements CssDocument {

  private StyleResolver styleResolver;

  /**
   * This Object can be used to check if some Attributes are already resolved.
   */
  public static final Object FLAG_INIT = StyleConstants.ModelAttribute;

  private DocType docType = new DocType();

  /**
   * True if a replace may cross table boundaries.
   */
  private boolean allowTableEdit = false;

  private InetHtmlConfiguration configuration = InetHtmlConfiguration.getMailEditorConfig();

  interface ElementClonable {

    /**
     * Create a clone of this element. Generally no further actions will be done.
     * The returned element must be of the same class as the original element.
     *
     * @param parent the parent element of the cloned element
     * @return the clone
     */
    Element clone( Element parent );

  }

  /**
   * Merges two neighbouring elements with equal attributes into one new element and returns it, or
   * returns null when they cannot be merged. Neither input is modified. Children of branch
   * elements are cloned, so every child must implement ElementClonable or a ClassCastException is
   * thrown.
   */
  private Element spliceElements( Element leftElem, Element rightElem ) {

    // - identical elements do not have to be spliced
    // - elements is null can not be spliced
    if( leftElem == rightElem || leftElem == null || rightElem == null ) {
      return null;
    }

    // - elements with different attributes can not be spliced
    // - leafs with no content can not be spliced
    if( !leftElem.getAttributes().isEqual( rightElem.getAttributes() ) || ( leftElem.isLeaf()
        && !ElementUtils.isContent( leftElem ) ) || ( rightElem.isLeaf()
            && !ElementUtils.isContent( rightElem ) ) ) {
      return null;
    }

    // - leafs can be spliced
    if( leftElem.isLeaf() && rightElem.isLeaf() ) {
      // The merged leaf covers the range from the left start to the right end. This assumes the
      // two leaves are adjacent in the content.
      return createLeafElement( leftElem.getParentElement(), leftElem.getAttributes().copyAttributes(),
          leftElem.getStartOffset(), rightElem.getEndOffset() );
    } else {
      // - nodes can be spliced

      Element[] add = new Element[leftElem.getElementCount() + rightElem.getElementCount()];
      BoxElement newElement = createBranchElement( leftElem.getParentElement(),
          leftElem.getAttributes().copyAttributes() );
      for( int i = 0; i < leftElem.getElementCount(); i++ ) {
        add[i] = ( (ElementClonable)leftElem.getElement( i ) ).clone( newElement );
      }
      int offset = leftElem.getElementCount();
      for( int i = 0; i < rightElem.getElementCount(); i++ ) {
        add[i + offset] = ( (ElementClonable)rightElem.getElement( i ) ).clone( newElement );
      }
      newElement.replace( 0, 0, add );
      return newElement;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void replace( int offset, int length, String text, AttributeSet attrs ) throws BadLocationException {

    if( Logger.doesLog( 4 ) ) {
      Logger.debug( "InetHtmlDocument:replace(" + offset + ", " + length + ", '" + text + "', "
          + ( attrs != null ? attrs.getAttribute( StyleConstants.NameAttribute ) : "no attributes" ) + ")" );
    }

    // Unless allowTableEdit is set, an edit whose range crosses a table boundary is rejected with
    // error feedback and leaves the document unchanged.
    if( !allowTableEdit && ElementUtils.crossesTable( offset, offset + length, getDefaultRootElement() ) ) {
      UIManager.getLookAndFeel().provideErrorFeedback( null );
      return;
    }

    super.replace( offset, length, text, attrs );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AbstractElement createDefaultRoot() {

    // the element hierarchy is html -- body -- content
    try {
      writeLock();

      MutableAttributeSet a = new SimpleAttributeSet();

      // make sure the content holds only a single newline
      try {
        // The content is reset to a single newline so that it matches the one content leaf at
        // offset 0 to 1 created below.
        AbstractDocument.Content content = getContent();
        int len = getModelLength();
        if( len > 0 ) {
          content.remove( 0, len );
          len = getModelLength();
        }
        if( len <= 0 ) {
          content.insertString( 0, "\n" );
        }
      } catch( BadLocationException e ) {
        if( Logger.doesLog( 1 ) ) {
          Logger.error( e );
        }
      }

      // -- html --
      a.addAttribute( StyleConstants.NameAttribute, HTML.Tag.HTML );
      BoxElement html = createBranchElement( null, a.copyAttributes() );

      // -- body --
      a.removeAttributes( a );
      a.addAttribute( StyleConstants.NameAttribute, HTML.Tag.BODY );
      BoxElement body = createBranchElement( html, a.copyAttributes() );

      // -- content --
      a.removeAttributes( a );
      a.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
      // This leaf covers exactly the single newline left in the content by the step above.
      ContentElement brk = createLeafElement( body, a, 0, 1 );

      Element[] buff = new Element[1];
      buff[0] = brk;
      body.replace( 0, 0, buff );

      buff[0] = body;
      html.replace( 0, 0, buff );

      // Attributes can only be resolved once a style resolver exists. During construction it is
      // still null, so resolution is skipped.
      if( styleResolver != null ) {
        fillAttributes( html );
      }
      return html;
    } finally {
      writeUnlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBase( URL base ) {
    base = URLUtils.safeEncode( base );
    putProperty( Document.StreamDescriptionProperty, base );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getBase() {
    Object desc = getProperty( Document.StreamDescriptionProperty );
    if( desc instanceof URL ) {
      return (URL)desc;
    }
    return null;
  }

  /**
   * Takes the write lock only when the current thread does not already hold it, so this works both
   * inside and outside a locked section without locking twice.
   */
  protected void fillAttributes( Element root ) {

    boolean locked = false;
    try {
      if( getCurrentWriter() != Thread.currentThread() ) {
        writeLock();
        locked = true;
      }
      styleResolver.fillAttributesNonLocked( root, null );
    } finally {
      if( locked ) {
        writeUnlock();
      }
    }
  }

  /**
   * Resolves attributes lazily, and only when the current thread holds the write lock and the
   * element is not yet marked with FLAG_INIT. In every other case the call does nothing.
   */
  public void checkInit( Element elem ) {

    if( getCurrentWriter() == null || getCurrentWriter() != Thread.currentThread()
        || elem.getAttributes().isDefined( FLAG_INIT ) ) {
      return;
    }
    fillAttributes( elem );
  }

  /**
   * Adds the attribute to the given set under the write lock if the set is mutable and no argument is null.
   *
   * @param attrs the attribute set
   * @param name the attribute name
   * @param value the attribute value
   */
  public void addAttribute( AttributeSet attrs, Object name, Object value ) {
    try {
      writeLock();
      // A null argument or an immutable set is silently ignored, but the write lock is still taken
      // and released.
      if( value != null && attrs != null && name != null && attrs instanceof MutableAttributeSet ) {
        ( (MutableAttributeSet)attrs ).addAttribute( name, value );
      }
    } finally {
      writeUnlock();
    }
  }

  /**
   * Specifies the document type
   *
   * @param docType document type, passed to {@link #setDocVariant(int)}
   */
  @Deprecated
  public void setDocType( int docType ) {
    setDocVariant( docType );
  }

  /**
   * @param docVersion a float specifying the version of this document. For example , 5.2.
   */
  @Deprecated
  public void setDocVersion( float docVersion ) {
    getDocType().setVersion( docVersion );
  }

  /**
   * @param docVariant int
   */
  @Deprecated
  public void setDocVariant( int docVariant ) {
    DocType dt = getDocType();
    // Values 0 to 2 set the type, and values 3 to 5 set the variant. Any other value is ignored.
    switch( docVariant ) {
      case 0:
        dt.setType( DocType.Type.quirks );
        break;
      case 1:
        dt.setType( DocType.Type.HTML );
        break;
      case 2:
        dt.setType( DocType.Type.XHTML );
        break;
      case 3:
        dt.setVariant( DocType.Variant.Strict );
        break;
      case 4:
        dt.setVariant( DocType.Variant.Transitional );
        break;
      case 5:
        dt.setVariant( DocType.Variant.Frameset );
        break;
      default:
        break;
    }
  }

  /**
   * Return the HTML version corresponding to given DocType.
   *
   * @return HTML version
   */
  @Deprecated
  public float getHtmlVersion() {
    switch( docType.getType() ) {
      case HTML:
        return docType.getVersion();
      case XHTML:
        // XHTML versions below 2 are shifted by 3 to give the matching HTML version, for example
        // 1.0 becomes 4.0.
        if( docType.getVersion() < 2 ) {
          return docType.getVersion() + 3;
        }
        return docType.getVersion();
      default:
        return 3.2f;
    }
  }

  /**
   * Gets document type for document
   *
   * @return the document type
   */
  public DocType getDocType() {
    return docType;
  }

  class BoxElement extends BranchElement implements ElementClonable {

    /**
     * Creates a new AbstractElement.
     *
     * @param parent the parent element
     * @param a the attributes for the element
     */
    public BoxElement( Element parent, AttributeSet a ) {
      super( parent, a );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
      Object obj = getAttribute( NameAttribute );
      if( obj != null ) {
        return obj.toString();
      }
      return super.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element clone( Element parent ) {

      // take the whole part of the tree structure
      BoxElement elem = createBranchElement( parent, getAttributes().copyAttributes() );

      // replace the children
      Element[] children = ElementUtils.getChildren( this, 0, getElementCount() );
      for( int i = 0; i < children.length; i++ ) {
        children[i] = ( (ElementClonable)children[i] ).clone( elem );
      }
      elem.replace( 0, 0, children );

      return elem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStartOffset() {
      // The start offset is taken from the first child that is a leaf or has children. Empty
      // branch children are skipped because they carry no valid offset.
      int count = getElementCount();
      for( int i = 0; i < count; i++ ) {
        try {
          Element child = getElement( i );
          if( child.getElementCount() > 0 || child.isLeaf() ) {
            return getElement( i ).getStartOffset();
          }
        } catch( Exception ex ) {
          Logger.error( ex );
        }
      }
      return super.getStartOffset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEndOffset() {
      int count = getElementCount();
      // Searching from the last child, a child whose end offset throws NullPointerException is
      // skipped and the previous child is tried.
      for( int i = count - 1; i >= 0; i-- ) {
        try {
          return getElement( i ).getEndOffset();
        } catch( NullPointerException ex ) {
          Logger.debug( "Element " + getElement( i ).getName() + " has no leafs" );
        }
      }
      return super.getEndOffset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      String idString = "";
      Object id = getAttributes().isDefined( HTML.Attribute.ID ) ? getAttribute( HTML.Attribute.ID ) : null;
      if( id != null ) {
        idString = " '" + id.toString() + "'";
      }
      if( getElementCount() == 0 ) {
        return "BoxElement(" + getName() + idString + ", empty)\n";
      }
      try {
        int startOffset = getStartOffset();
        int endOffset = getEndOffset();
        try {
          String text = getText( startOffset, endOffset - startOffset );
          return "BoxElement(" + getName() + idString + " " + startOffset + ":" + endOffset + "):"
              + ( text.length() > 100 ? text.substring( 0, 100 ) + "..." : text ) + "\n";
        } catch( BadLocationException e ) {
          return "BoxElement(" + getName() + idString + " " + startOffset + ":" + endOffset + ")\n";
        }
      } catch( NullPointerException e ) {
        // Empty branch children can make the offset lookup throw NullPointerException, so a
        // fallback description is returned instead.
        return "BoxElement(" + getName() + idString + ", " + getElementCount() + " children, unfinished )\n";
      }
    }

  }

  class ContentElement extends LeafElement implements ElementClonable {

    /**
     * Creates a new AbstractElement.
     *
     * @param parent the parent element
     * @param a the attributes for the element
     * @param offs0 the start offset >= 0
     * @param offs1 the end offset >= offs0
     */
    public ContentElement( Element parent, AttributeSet a, int offs0, int offs1 ) {
      super( parent, a, offs0, offs1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
      Object obj = getAttribute( NameAttribute );
      if( obj != null ) {
        return obj.toString();
      }
      return super.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element clone( Element parent ) {
      return createLeafElement( parent, getAttributes().copyAttributes(), getStartOffset(), getEndOffset() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      int startOffset = getStartOffset();
      int endOffset = getEndOffset();
      String type = "ContentElement";
      if( getAttribute( NameAttribute ) != HTML.Tag.CONTENT ) {
        type = getName();
      } else {
        if( getAttribute( "CR" ) != null ) {
          type = "CR Marker";
        }
      }
      try {
        String text = getText( startOffset, endOffset - startOffset );
        return type + "(" + startOffset + ":" + endOffset + "):"
            + ( text.length() > 100 ? text.substring( 0, 100 ) + "..." : text ) + "\n";
      } catch( BadLocationException e ) {
        return type + "(" + startOffset + ":" + endOffset + ")\n";
      }
    }
  }

  /**
   * A branch element that acts as its own attribute set. Its attributes are fixed neutral box
   * styles: zero padding and margins, auto sizes, no border and no background image. FLAG_INIT is
   * already set, so the style resolver never fills it.
   */
  public class ImpliedElement extends BranchElement implements ElementClonable, AttributeSet {

    private ArrayList<Element> children;

    private MutableAttributeSet attributes;

    private Element parent;

    public ImpliedElement( Element parent ) {
      // The superclass gets null attributes. All attribute access goes through the local
      // attributes set, and all child access through the local children list.
      super( parent, null );

      children = new ArrayList<Element>();
      attributes = new SimpleAttributeSet();

      LengthUnit length0 = new LengthUnit( "0px" );
      attributes.addAttribute( TemporaryStyle.Attribute.PADDING_BOTTOM, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.PADDING_TOP, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.PADDING_LEFT, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.PADDING_RIGHT, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.MARGIN_BOTTOM, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.MARGIN_TOP, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.MARGIN_LEFT, length0 );
      attributes.addAttribute( TemporaryStyle.Attribute.MARGIN_RIGHT, length0 );
      LengthUnit lengthAuto = new LengthUnit( "auto" );
      attributes.addAttribute( TemporaryStyle.Attribute.WIDTH, lengthAuto );
      attributes.addAttribute( TemporaryStyle.Attribute.HEIGHT, lengthAuto );
      attributes.addAttribute( TemporaryStyle.Attribute.MIN_WIDTH, lengthAuto );
      attributes.addAttribute( TemporaryStyle.Attribute.MIN_HEIGHT, lengthAuto );
      attributes.addAttribute( TemporaryStyle.Attribute.MAX_WIDTH, lengthAuto );
      attributes.addAttribute( TemporaryStyle.Attribute.MAX_HEIGHT, lengthAuto );
      BorderStyleValue none = new BorderStyleValue( "none", 0 );
      attributes.addAttribute( TemporaryStyle.Attribute.BORDER_LEFT_STYLE, none );
      attributes.addAttribute( TemporaryStyle.Attribute.BORDER_RIGHT_STYLE, none );
      attributes.addAttribute( TemporaryStyle.Attribute.BORDER_BOTTOM_STYLE, none );
      attributes.addAttribute( TemporaryStyle.Attribute.BORDER_TOP_STYLE, none );
      attributes.addAttribute( TemporaryStyle.Attribute.POSITION, new Position() );
      attributes.addAttribute( TemporaryStyle.Attribute.FLOAT, new FloatValue() );
      attributes.addAttribute( TemporaryStyle.Attribute.DISPLAY, new DisplayValue( (byte)3 ) );
      attributes.addAttribute( StyleConstants.NameAttribute, HTML.Tag.IMPLIED );
      AttributeValue.addCssAtrributes( attributes, CSS.Attribute.BACKGROUND_IMAGE, "none", false );
      attributes.addAttribute( TemporaryStyle.Attribute.BACKGROUND_IMAGE,
          attributes.getAttribute( CSS.Attribute.BACKGROUND_IMAGE ) );
      attributes.addAttribute( TemporaryStyle.Attribute.TRANSFORM, new TransformValue() );
      attributes.addAttribute( FLAG_INIT, true );

      this.parent = parent;
    }

    public AttributeSet getAttributes() {
      return this;
    }

    public boolean isDefined( Object attrName ) {
      return attributes.isDefined( attrName );
    }

    public Object getAttribute( Object attrName ) {
      return attributes.getAttribute( attrName );
    }

    public int getAttributeCount() {
      return attributes.getAttributeCount();
    }

    public Enumeration<?> getAttributeNames() {
      return attributes.getAttributeNames();
    }

    public boolean isEqual( AttributeSet attr ) {
      return attributes.isEqual( attr );
    }

    public boolean containsAttribute( Object name, Object value ) {
      return attributes.containsAttribute( name, value );
    }

    public AttributeSet copyAttributes() {
      return attributes.copyAttributes();
    }

    public Document getDocument() {
      return InetHtmlDocument.this;
    }

    /**
     * An index out of range returns null instead of throwing. getParagraphElement relies on this
     * when getElementIndex returns -1.
     */
    public Element getElement( int index ) {
      if( index >= 0 && index < children.size() ) {
        return children.get( index );
      } else {
        return null;
      }
    }

    public int getElementCount() {
      return children.size();
    }

    public int getElementIndex( int offset ) {
      for( int i = 0; i < children.size(); i++ ) {
        if( children.get( i ).getStartOffset() <= offset && children.get( i ).getEndOffset() > offset ) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Returns -1 when there are no children, and getStartOffset does the same.
     */
    public int getEndOffset() {
      if( children.size() > 0 ) {
        return children.get( children.size() - 1 ).getEndOffset();
      } else {
        return -1;
      }
    }

    public String getName() {
      Object name = attributes.getAttribute( NameAttribute );
      if( name != null ) {
        return name.toString();
      } else {
        return "IMPLIED";
      }
    }

    public Element getParentElement() {
      return parent;
    }

    public int getStartOffset() {
      if( children.size() > 0 ) {
        return children.get( 0 ).getStartOffset();
      } else {
        return -1;
      }
    }

    public boolean isLeaf() {
      return false;
    }

    /**
     * Turns this implied element into a real block of the configured default tag. The existing
     * children are passed over as they are, not cloned.
     */
    public Element clone( Element parent ) {
      try {
        writeLock();

        SimpleAttributeSet atts = new SimpleAttributeSet();
        atts.addAttribute( StyleConstants.NameAttribute, configuration.getDefaultBlock() );
        BoxElement clone = createBranchElement( parent, atts );
        clone.replace( 0, 0, children.toArray( new Element[children.size()] ) );
        fillAttributes( clone );
        return clone;
      } finally {
        writeUnlock();
      }
    }

    /**
     * A start beyond the end of the list appends. A length reaching past the end is clipped to the
     * remaining children.
     */
    public void replace( int start, int len, Element[] newElements ) {
      if( start < children.size() ) {
        if( len > 0 ) {
          if( start + len > children.size() ) {
            len = children.size() - start;
          }
          for( int i = 0; i < len; i++ ) {
            children.remove( start );
          }
        }
        if( newElements != null ) {
          for( int i = 0; i < newElements.length; i++ ) {
            children.add( start + i, newElements[i] );
          }
        }
      } else if( newElements != null ) {
        for( Element e : newElements ) {
          children.add( e );
        }
      }
    }

  }

  public Element getParagraphElement( int pos, Element root, boolean deepSearch ) {

    Element e = root;

    // an element without children is returned as is
    if( e.getElementCount() == 0 ) {
      return e;
    }
    Element last = null;
    e = root;
    // Descends by position. getElementIndex may return -1, which leaves e null. In that case the
    // last branch visited is used instead.
    while( e != null && !e.isLeaf() ) {
      int index = e.getElementIndex( pos );
      last = e;
      e = e.getElement( index );
      // without deep search the first block element is returned
      if( !deepSearch && e != null ) {
        DisplayValue disp = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
        if( disp != null && disp.isBlockElement() ) {
          return e;
        }
      }
    }
    if( e == null ) {
      if( last == null ) {
        // a body without element must have the body as p
        return root;
      }
      e = last;
    }
    // walk up to the nearest block or implied element
    DisplayValue disp = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
    // Walks upward until it reaches a block element, the root, or an implied element.
    while( disp != null && !disp.isBlockElement() && e.getParentElement() != null
        && e.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.IMPLIED ) {
      e = e.getParentElement();
      disp = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
    }
    return e;
  }

  public Element getNextParagraphElement( int pos, Element root ) {

    Element e = root;

    // an element without children is returned as is
    if( e.getElementCount() == 0 ) {
      return e;
    }
    e = root;
    DisplayValue disp = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
    // Descends only while the display value equals 2. It stops at the root level or at an implied
    // element. If e becomes null inside the loop, the next display lookup is made with null.
    while( e != null && disp.getDisplay() == 2 && e.getParentElement() != null
        && e.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.IMPLIED ) {
      int index = e.getElementIndex( pos );
      e = e.getElement( index );
      disp = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
    }
    return e;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getParagraphElement( int pos ) {

    // Without a style resolver no display values exist, so no paragraph can be found and null is
    // returned.
    if( styleResolver == null ) {
      return null;
    }

    try {
      readLock();

      return getParagraphElement( pos, getDefaultRootElement(), true );

    } finally {
      readUnlock();
    }

  }

  /**
   * Gets the start offset of the block (surrounding paragraph) in content for the given position.
   *
   * @param pos the position to convert >= 0
   * @return the start offset of the block
   */
  public int getBlockStart( int pos ) {

    return getLowerContentBoundary( pos, getParagraphElement( pos, getDefaultRootElement(), true ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setCharacterAttributes( int offset, int length, AttributeSet s, boolean replace ) {
    setCharacterAttributes( offset, length, s, replace, false );
  }

  /**
   * Sets the character attributes for the given range paragraph by paragraph and fires one change event.
   *
   * @param offset the start offset
   * @param length the length of the range
   * @param s the attributes
   * @param replace true to replace the existing attributes
   * @param forceStacking passed on to each segment
   */
  public void setCharacterAttributes( int offset, int length, AttributeSet s, boolean replace, boolean forceStacking ) {

    EventList list = new EventList();

    Element paragraph = getParagraphElement( offset );
    int position = offset;
    int endOffset = offset + length;
    Element pEnd = getParagraphElement( endOffset );
    // When the range ends on the last character of a paragraph, that character is its trailing
    // newline. The range is widened by one so the newline takes the new attributes as well.
    if( endOffset == pEnd.getEndOffset() - 1 ) {
      length++;
      endOffset++;
    }
    int upperBound = 0;

    try {
      writeLock();

      while( position < endOffset ) {

        Element currentP = getParagraphElement( position );
        upperBound = getUpperContentBoundary( position, currentP );

        // An upper boundary at or before the position means the element here holds no content.
        // Stepping one character forward keeps the loop from spinning on the same position.
        if( upperBound <= position ) {
          // empty ContentElement
          position++;
          continue;
        }

        if( currentP.isLeaf() ) {
          // nothing to do here, the structure seams to be fine
          position = upperBound;
          continue;
        }

        // Each segment is clipped to the end of the current paragraph and to the end of the
        // requested range, so no call reaches past either boundary.
        setCharacterAttributesSegment( position, ( upperBound < endOffset ? upperBound : endOffset ) - position, currentP, s,
            replace, forceStacking, list );

        position = upperBound;
      }
      // update the elements at the selection boundary
      splice( paragraph, offset, list, false );
      splice( getParagraphElement( endOffset ), endOffset, list, false );

    } finally {
      writeUnlock();
    }

    // The event is fired after the write lock is released.
    fireUpdateEvent( offset, length, DocumentEvent.EventType.CHANGE, list );
  }

  public int findNextBlank( int startOffset, boolean directionForward ) {

    // Only a window of at most 3000 characters on the searched side of startOffset is read,
    // clamped to the document bounds. If no blank lies inside the window, the window edge is
    // returned instead of the true next blank.
    int lowerbound = Math.max( 0, startOffset - ( directionForward ? 0 : 3000 ) );
    int upperbound = Math.min( getLength(), startOffset + ( directionForward ? 3000 : 0 ) );
    Segment s = new Segment();

    try {
      getContent().getChars( lowerbound, upperbound - lowerbound, s );
    } catch( BadLocationException e ) {
      return startOffset;
    }

    // Maps a segment index back to a document offset. Segment indices start at getBeginIndex(),
    // not at zero, so that index is subtracted and lowerbound is added.
    int offset = lowerbound - s.getBeginIndex();

    char c;

    if( directionForward ) {
      c = s.first();

      while( s.getIndex() < s.getEndIndex() ) {
        if( c == ' ' || c == '\u00A0' || c == '\n' ) {
          return s.getIndex() + offset;
        }
        c = s.next();
      }
      return s.getEndIndex() + offset;
    } else {
      c = s.last();

      // The loop stops before testing the character at getBeginIndex(), so a blank in the first
      // character of the window is never matched backwards.
      while( s.getIndex() > s.getBeginIndex() ) {
        if( c == ' ' || c == '\u00A0' || c == '\n' ) {
          // The + 1 makes the backward search return the position just after the blank, which is
          // the start of the word. The forward search returns the blank itself.
          return s.getIndex() + offset + 1;
        }
        c = s.previous();
      }
      return s.getBeginIndex() + offset;
    }
  }

}
