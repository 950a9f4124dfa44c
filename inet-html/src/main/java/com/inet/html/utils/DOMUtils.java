package com.inet.html.utils;

import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.LineHeight;
import com.inet.html.parser.converter.VerticalAlign;
import com.inet.html.views.BoxView;
import com.inet.html.views.ContentView;

import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Utility methods to handle DOM elements.
 */
public class DOMUtils
{
  /**
   * Properties of clippings.
   */
  public enum ClippingProperty
  {
    /**
     * Marking no or all elements of a block is visible.
     */
    WholeContentOnly,
    /**
     * Only a single line (a row of) content elements are visible by exactly one clip area.
     */
    FirstLineRendered
  }

  /**
   * Create a new copy modifying the start and end offset of the given element.
   *
   * @param e element to be copied
   * @param startOffs new start offset
   * @param endOffs new end offset
   * @param addtionalAttributes new set of attributes (overwrites the original ones)
   * @return a leaf element, not branch
   */
  public static DOMElement createCopy( Element e, int startOffs, int endOffs, MutableAttributeSet addtionalAttributes )
  {
    Document document = e.getDocument();
    if( e instanceof AbstractDocument.BranchElement )
    {
      // Programming error: BranchElements can only be created with a list of children
      throw new IllegalArgumentException( "Cannot create a branch element with start and end offset" );
    }
    try
    {
      // Positions are created for the new offsets; an offset outside the document raises
      // BadLocationException, rethrown as IllegalArgumentException.
      LeafElement copy = new LeafElement( e.getParentElement(), e.getAttributes(), document, startOffs, endOffs );
      if( addtionalAttributes != null )
      {
        // Additional attributes are applied after the originals, so they win; a null value in them
        // removes that key.
        copy.setAttributes( addtionalAttributes );
      }
      return copy;
    }
    catch( BadLocationException e1 )
    {
      throw new IllegalArgumentException( e1 );
    }
  }

  /**
   * Create a new copy of the given element using the given sequence of children.
   *
   * @param e element to be copied
   * @param children Navigational tree trimmed children
   * @param addtionalAttributes new set of attributes (overwrites the original ones)
   * @return a branch element, not leaf
   * @throws IllegalArgumentException e is no branch element an therefore children must be null
   */
  public static DOMElement createCopy( Element e, List<DOMElement> children, MutableAttributeSet addtionalAttributes )
  {
    Document document = e.getDocument();
    // IMPLIED wrappers are flattened: their children take the wrapper's place in order, so the
    // copy holds no IMPLIED level. An IMPLIED child is cast to BranchElement, so it must be one.
    if( children.stream().filter( c -> c.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMPLIED ).findAny().isPresent() )
    {
      List<DOMElement> unwrapped = new ArrayList<>( children.size() );
      for( DOMElement c : children )
      {
        if( c.getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.IMPLIED )
        {
          unwrapped.addAll( ( (BranchElement)c ).getChildren() );
        }
        else
        {
          unwrapped.add( c );
        }
      }
      children = unwrapped;
    }
    if( e instanceof AbstractDocument.BranchElement )
    {
      // The BranchElement constructor re-parents every child to the copy, including unwrapped
      // grandchildren.
      BranchElement copy = new BranchElement( e.getParentElement(), e.getAttributes(), document, children );
      if( addtionalAttributes != null )
      {
        copy.setAttributes( addtionalAttributes );
      }
      return copy;
    }
    else
    {
      // Programming error: LeafElement can only be handle by other createCopy() method
      throw new IllegalArgumentException( "Cannot create a leaf element with children" );
    }
  }

  /**
   * Fill the given view box attributes of all visible elements and copy the DOM to a new fragment.
   *
   * @param root the root view
   * @param clip the visible rectangle that should be marked.
   * @param properties the properties
   * @return the rebuild visible DOM and marks the first clipped and the lastContent
   */
  public static VisibleDOMResult copyVisibleDOM( BoxView root, Rectangle clip, ClippingProperty... properties )
  {
    ResultMap viewMap = new ResultMap( clip );
    if( properties != null )
    {
      for( ClippingProperty property : properties )
      {
        viewMap.setProperty( property, Boolean.TRUE );
      }
    }
    List<DOMElement> result = null;
    // Only when the view reports visible content is the DOM copied; otherwise the result DOM stays
    // null while the clip positions are still returned.
    if( root.getVisibleDOM( clip, viewMap ) )
    {
      result = recurseCopy( root.getElement(), viewMap );
      // recurseCopy yields at most one element for a branch root, so index 0 is the copied root.
      if( result != null && result.get( 0 ) != null )
      {
        //the results root (get(0)) may be detached and was not in the original styleresolving tree, so we resolve it here.
        DOMElement rootElement = result.get( 0 );
        Document doc = rootElement.getDocument();
        if( doc instanceof InetHtmlDocument )
        {
          ( (InetHtmlDocument)doc ).getStyleResolver().fillAttributesNonLocked( rootElement, null );
        }
      }
    }
    double firstClipped = viewMap.getFirstClippedContentLocation();
    // The map stores positions relative to the clip; the MAX_VALUE sentinel for "nothing clipped"
    // is kept unshifted. Example: a relative 40 with clip.y 100 becomes 140.
    if( firstClipped < Integer.MAX_VALUE )
    {
      firstClipped += clip.y;
    }
    double lastContent = viewMap.getLastVisibleContentLocation();
    // The MIN_VALUE sentinel is only equal, never less, so this test keeps it unshifted only when
    // no content was recorded; any recorded value is shifted by clip.y.
    if( lastContent > Integer.MIN_VALUE )
    {
      lastContent += clip.y;
    }
    // A null DOM here means nothing was visible; callers must check getVisibleDOM for null.
    return new VisibleDOMResult( result != null ? result.get( 0 ) : null, firstClipped, lastContent );
  }

  //region VisibleDOMResult
  /**
   * Retrieved from {@link DOMUtils}.
   */
  public static class VisibleDOMResult
  {
    private DOMElement dom;

    private double firstClippedPosition;

    private double lastContent;

    private VisibleDOMResult( DOMElement dom, double firstClippedPosition, double lastContent )
    {
      this.dom = dom;
      this.firstClippedPosition = firstClippedPosition;
      this.lastContent = lastContent;
    }

    /**
     * Retrieves the visible DOM only.
     *
     * @return the visibleDOM.
     *         Note this may be 'null' if nothing was visible.
     */
    public DOMElement getVisibleDOM()
    {
      return dom;
    }

    /**
     * Retrieves the position of the first clipped (temporarily hidden) block level element in the given {@code clip}.
     *
     * @return the y position of the first clipped element,
     *         or {@link Integer#MAX_VALUE} if no element was clipped.
     */
    public double getFirstClippedPosition()
    {
      return firstClippedPosition;
    }

    /**
     * Retrieves the position of the last content element visible in the given {@code clip}.
     *
     * @return the y position of last content element,
     *         or {@link Integer#MIN_VALUE} no element was visible. If a last element was found, its y position is
     *         returned.
     */
    public double getLastContentPosition()
    {
      return lastContent;
    }
  }
  //endregion

  /**
   * Recursive method to create a copy of all elements, we using the visibiliy model
   * @param root the root element
   * @param viewMap the model that provides the information about visibility
   * @return the new element or children
   */
  private static List<DOMElement> recurseCopy( Element root, Map<Element, DOMVisibilityResult> viewMap )
  {
    // Returns null when the element contributes nothing, otherwise a list of copies; a leaf may
    // yield several pieces, one per visibility part.
    DOMVisibilityResult value = viewMap.get( root );
    if( root.isLeaf() )
    {
      if( value == null )
      {
        return null;
      }
      List<DOMElement> result = new ArrayList<>();
      for( DOMVisibilityResultPart part : value.getParts() )
      {
        switch( part.getVisibility() )
        {
          // Only fully visible parts mark their painters as painted; visible_paged parts are
          // copied but stay unmarked.
          case visible:
            part.markAsPainted();
            //$FALL-THROUGH$
          case visible_paged:
            result.add( createCopy( root, part.getStartOffset(), part.getEndOffset(), part.getAdditionalAttributes() ) );
            break;
          case dummy:
            // handled by parent element
            throw new IllegalStateException( "Visibilty 'dummy' is for block level elements only" );
          // A fill break becomes a BR leaf flagged CR. With a height it is wrapped in a SPAN
          // carrying that height so the blank line keeps its size.
          case fillbreak:
            DOMElement leaf = createCopy( root, part.getStartOffset(), part.getEndOffset(), part.getAdditionalAttributes() );
            leaf.setAttribute( StyleConstants.NameAttribute, HTML.Tag.BR );
            leaf.setAttribute( "CR", Boolean.TRUE );
            // Applied again after the BR name and CR flag, so a NameAttribute in the part's
            // attributes overrides BR.
            leaf.setAttributes( part.getAdditionalAttributes() );
            Object height = part.getAdditionalAttributes() != null ? part.getAdditionalAttributes().getAttribute( CSS.Attribute.HEIGHT ) : null;
            if( height == null )
            {
              result.add( leaf );
            }
            else
            {
              List<DOMElement> children = new ArrayList<>();
              children.add( leaf );
              DOMElement copy = new BranchElement( root.getParentElement(), root.getAttributes(), root.getDocument(), children );
              copy.setAttribute( StyleConstants.NameAttribute, HTML.Tag.SPAN );
              copy.setAttribute( CSS.Attribute.HEIGHT, height );
              copy.setAttribute( CSS.Attribute.DISPLAY, new DisplayValue( DisplayValue.BLOCK ) );
              result.add( copy );
            }
            break;
        }
      }
      return result;
    }
    List<DOMElement> children = new ArrayList<>();
    for( int i = 0; i < root.getElementCount(); i++ )
    {
      Element e = root.getElement( i );
      List<DOMElement> copy = recurseCopy( e, viewMap );
      if( copy != null )
      {
        children.addAll( copy );
      }
    }
    // A branch with no visible children still produces a placeholder when it is a dummy block or a
    // cell spanning several rows, so the surrounding layout keeps its space.
    boolean isFillBlock = children.size() == 0 && value != null && ( value.getVisibility() == Visibility.dummy || isRowSpanCell( root ) );
    if( isFillBlock )
    {
      // create a container that spans the complete content area of the parent view as the parent view is possibly not visible
      DisplayValue disp = StyleResolver.getAttributeValue( root, AttributeFinder.DISPLAY );
      // For a table the filler is wrapped in TR/TD so the table structure stays valid;
      // otherwise a bare CR content leaf is used.
      if( disp != null && disp.getDisplay() == DisplayValue.TABLE )
      {
        SimpleAttributeSet atts = new SimpleAttributeSet();
        atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.TR );
        BranchElement tr = new BranchElement( root, atts, root.getDocument(), new ArrayList<>() );
        atts = new SimpleAttributeSet();
        atts.addAttribute( StyleConstants.NameAttribute, HTML.Tag.TD );
        BranchElement td = new BranchElement( tr, atts, root.getDocument(), new ArrayList<>() );
        tr.add( td );
        SimpleAttributeSet a = new SimpleAttributeSet();
        a.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
        a.addAttribute( "CR", Boolean.TRUE ); // fill mark for the table structure
        try
        {
          td.add( new LeafElement( td, a, root.getDocument(), root.getStartOffset(), root.getEndOffset() ) );
        }
        catch( BadLocationException e )
        {
          // If the placeholder offsets cannot be turned into positions, the whole branch is
          // dropped.
          return null;
        }
        children.add( tr );
      }
      else
      {
        SimpleAttributeSet a = new SimpleAttributeSet();
        a.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
        a.addAttribute( "CR", Boolean.TRUE );
        try
        {
          children.add( new LeafElement( root, a, root.getDocument(), root.getStartOffset(), root.getEndOffset() ) );
        }
        catch( BadLocationException e )
        {
          return null;
        }
      }
    }
    // Branches with nothing to show are dropped, so BranchElement never has an empty child list,
    // which its start and end offset lookups depend on.
    if( children.size() == 0 )
    {
      return null;
    }
    // hasView and getView require a single part; a multi-part result here throws
    // IllegalStateException.
    if( value != null && value.hasView() && !isFillBlock )
    {
      BoxView view = value.getView();
      // adjust the vertical position of the content
      if( view.getContentVerticalOffset() != 0 )
      {
        Insets padding = value.getView().getBox().getPadding();
        // The view's vertical content offset is folded into the top padding so the copy puts
        // content at the same height without the view.
        value.setAttribute( CSS.Attribute.PADDING_TOP, new LengthUnit( padding.top + value.getView().getContentVerticalOffset() ) );
        value.setAttribute( CSS.Attribute.VERTICAL_ALIGN, VerticalAlign.getAlignValue( VerticalAlign.TOP ) );
      }
      else if( view.getDisplay() == DisplayValue.TABLE_CELL )
      {
        value.setAttribute( CSS.Attribute.VERTICAL_ALIGN, VerticalAlign.getAlignValue( VerticalAlign.TOP ) );
      }
      if( view.getPainter() != null )
      {
        view.getPainter().markAsPainted();
      }
    }
    return Arrays.asList( createCopy( root, children, value != null ? value.getAdditionalAttributes() : null ) );
  }

  /**
   * True only for a table cell with a row span above 1; null is false.
   */
  private static boolean isRowSpanCell( Element e )
  {
    if( e == null )
    {
      return false;
    }
    DisplayValue display = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
    if( display != null && display.getDisplay() == DisplayValue.TABLE_CELL )
    {
      IntegerValue span = StyleResolver.getAttributeValue( e, AttributeFinder.ROW_SPAN );
      return span != null && span.getInt() > 1;
    }
    return false;
  }

  /**
   * Recursively marks the given element and all its descendants as visible.
   * @param root the root element
   * @param result the model that receives the information about visibility
   */
  public static void markAllVisible( Element root, Map<Element, DOMVisibilityResult> result )
  {
    // Leaves and branches alike get a single visible part covering their full element offsets.
    result.put( root, new DOMVisibilityResult( root, Visibility.visible ) );
    for( int i = 0; i < root.getElementCount(); i++ )
    {
      Element child = root.getElement( i );
      if( child.isLeaf() )
      {
        result.put( child, new DOMVisibilityResult( child, Visibility.visible ) );
      }
      else
      {
        markAllVisible( child, result );
      }
    }
  }

  //region DOMVisibilityResult
  /**
   * Abstract description of visibility of an element.
   */
  public static class DOMVisibilityResult
  {
    private List<DOMVisibilityResultPart> parts = new ArrayList<>();

    /**
     * Creates a visibility result.
     *
     * @param view the web page view
     * @param visibility the visibility of this view
     */
    public DOMVisibilityResult( BoxView view, Visibility visibility )
    {
      // Visible content views go through addVisibleArea so adjacent areas can be merged into one
      // part.
      if( view instanceof ContentView && (visibility == Visibility.visible || visibility == Visibility.visible_paged) )
      {
        addVisibleArea( (ContentView)view, visibility == Visibility.visible_paged );
      }
      else
      {
        parts.add( new DOMVisibilityResultPart( view, visibility ) );
      }
    }

    /**
     * Creates a visibility result.
     *
     * @param element the web page element
     * @param visibility the visibility of this view
     */
    public DOMVisibilityResult( Element element, Visibility visibility )
    {
      parts.add( new DOMVisibilityResultPart( element, visibility ) );
    }

    /**
     * Create an empty result ready to be filled by {@link #addVisibleArea(com.inet.html.views.ContentView, boolean)}.
     */
    public DOMVisibilityResult()
    {
    }

    /**
     * Add a visible content area. According to the visibility model the start and end
     * offset of the leaf elements must be ascending and distinct.
     *
     * @param view the visible content view
     * @param partial visibility partial instead of full
     * @return this result
     */
    public DOMVisibilityResult addVisibleArea( ContentView view, boolean partial )
    {
      int start = view.getStartOffset();
      // Merging only happens with the last part, so areas must be added in ascending offset order
      // for adjacent ones to join.
      if( parts.size() > 0 )
      {
        DOMVisibilityResultPart recent = parts.get( parts.size() - 1 );
        Visibility newVisibility = partial ? Visibility.visible_paged : Visibility.visible;
        // Example: an existing visible part ending at 20 and a new visible view starting at 20
        // merge into one part; a gap or a different visibility starts a new part.
        if( recent.visibility == newVisibility && recent.getEndOffset() == start )
        {
          // directly adjacent with the same visibility: extend the recent part
          recent.addVisibleArea( view );
          return this;
        }
      }
      parts.add( new DOMVisibilityResultPart( view, view.getStartOffset(), view.getEndOffset(), partial ) );
      return this;
    }

    /**
     * Fill the given amount of pixel of this line by an empty line separator.
     *
     * @param view the parent view
     * @param lineHeight the line height or negative if the height depends on the view height
     * @return this result
     */
    public DOMVisibilityResult addFillLine( BoxView view, int lineHeight )
    {
      DOMVisibilityResultPart part = new DOMVisibilityResultPart( view, Visibility.fillbreak );
      // Zero or a negative height sets no HEIGHT, so the break takes its height from the view.
      if( lineHeight > 0 )
      {
        part.setAttribute( CSS.Attribute.HEIGHT, new LineHeight( lineHeight ) );
      }
      parts.add( part );
      return this;
    }

    /**
     * @return {@code true} if this result contains more than one part.
     */
    public boolean isMultiPart()
    {
      return parts.size() > 1;
    }

    /**
     * Single-part accessors throw once more than one part exists, because they read only
     * parts.get(0); with no parts they throw IndexOutOfBoundsException instead.
     */
    private void checkMultiPart()
    {
      if( isMultiPart() )
      {
        throw new IllegalStateException( "Single-Part methods must not be used on Multi-Part results." );
      }
    }

    /**
     * @return the list of parts
     */
    public List<DOMVisibilityResultPart> getParts()
    {
      return parts;
    }

    /**
     * @return the view
     */
    public BoxView getView()
    {
      checkMultiPart();
      // A part built from an Element has no view, so this throws IndexOutOfBoundsException; check
      // hasView first.
      return parts.get( 0 ).views.get( 0 );
    }

    /**
     * @return the true of a view is assigned
     */
    public boolean hasView()
    {
      checkMultiPart();
      return parts.get( 0 ).views.size() > 0 && parts.get( 0 ).views.get( 0 ) != null;
    }

    /**
     * @return the visibility
     */
    public Visibility getVisibility()
    {
      checkMultiPart();
      return parts.get( 0 ).getVisibility();
    }

    /**
     * Set a attribute related to this view.
     *
     * @param key the attribute key
     * @param value the attribute value, null to remove
     */
    public void setAttribute( Object key, Object value )
    {
      checkMultiPart();
      parts.get( 0 ).setAttribute( key, value );
    }

    /**
     * @return the list of additional attributes
     */
    public MutableAttributeSet getAdditionalAttributes()
    {
      checkMultiPart();
      return parts.get( 0 ).getAdditionalAttributes();
    }

    /**
     * Merges the visibility of a child.
     * @param result a child element - see {@link #parts} for details
     */
    public void add( DOMVisibilityResult result )
    {
      // Parts are sorted by offset only when both sides had parts; appending to an empty list or
      // adding nothing needs no sort.
      boolean sort = parts.size() > 0 && result.getParts().size() > 0;
      parts.addAll( result.getParts() );
      if( sort )
      {
        Collections.sort( parts );
      }
    }
  }
  //endregion

  //region DOMVisibilityResultPart
  /**
   * Abstract description of visibility of an element.
   */
  public static class DOMVisibilityResultPart implements Comparable<DOMVisibilityResultPart>
  {
    private List<BoxView> views = new ArrayList<>();

    private Visibility visibility;

    private MutableAttributeSet additionalAtts = null;

    private int startOffset = -1;

    private int endOffset = -1;

    /**
     * Creates a visibility result.
     *
     * @param view the web page view
     * @param visibility the visibility of this view
     */
    public DOMVisibilityResultPart( BoxView view, Visibility visibility )
    {
      views.add( view );
      this.visibility = visibility;
      startOffset = view.getStartOffset();
      endOffset = view.getEndOffset();
    }

    /**
     * Creates a visibility result.
     *
     * @param element the web page view
     * @param visibility the visibility of this view
     */
    public DOMVisibilityResultPart( Element element, Visibility visibility )
    {
      this.visibility = visibility;
      startOffset = element.getStartOffset();
      endOffset = element.getEndOffset();
    }

    private DOMVisibilityResultPart( ContentView view, int startOffset, int endOffset, boolean partial )
    {
      this.views.add( view );
      visibility = partial ? Visibility.visible_paged : Visibility.visible;
      this.startOffset = startOffset;
      this.endOffset = endOffset;
    }

    public void addVisibleArea( ContentView view )
    {
      this.views.add( view );
      // Widens the range to cover both the old range and the new view, whichever comes first.
      this.startOffset = Math.min( view.getStartOffset(), startOffset );
      this.endOffset = Math.max( view.getEndOffset(), endOffset );
    }

    private void markAsPainted()
    {
      for( BoxView view : views )
      {
        if( view.getPainter() != null )
        {
          view.getPainter().markAsPainted();
        }
      }
    }

    /**
     * @return the visibility
     */
    public Visibility getVisibility()
    {
      return visibility;
    }

    /**
     * Set a attribute related to this view.
     *
     * @param key the attribute key
     * @param value the attribute value, null to remove
     */
    public void setAttribute( Object key, Object value )
    {
      if( additionalAtts == null )
      {
        additionalAtts = new SimpleAttributeSet();
      }
      // A null value removes a key that is defined; for an undefined key it is passed on to
      // addAttribute.
      if( value == null && additionalAtts.isDefined( key ) )
      {
        additionalAtts.removeAttribute( key );
      }
      else
      {
        additionalAtts.addAttribute( key, value );
      }
    }

    /**
     * @return the list of additional attributes
     */
    public MutableAttributeSet getAdditionalAttributes()
    {
      return additionalAtts;
    }

    public int getStartOffset()
    {
      return startOffset;
    }

    public int getEndOffset()
    {
      return endOffset;
    }

    @Override
    public int compareTo( DOMVisibilityResultPart o )
    {
      // Orders parts by start offset, then end offset; parts with equal ranges compare as equal.
      int diff = Integer.compare( startOffset, o.startOffset );
      if( diff != 0 )
      {
        return diff;
      }
      return Integer.compare( endOffset, o.endOffset );
    }
  }
  //endregion

  /**
   * Abstract description of visibility of an element.
   */
  public static enum Visibility
  {
    /**
     * Marking the element visible.
     */
    visible,
    /**
     * Marking the element as top level container with visible content, related children have an independent visibility
     * model depending on the offset.
     */
    visible_paged,
    /**
     * Marking this element not visible probably caused by incorrect HTML structure.
     */
    dummy,
    /**
     * Marking a line that is filled by an empty line separator.
     */
    fillbreak
  }

  /* support classes for reusing a simple document as DOM model */

  public abstract static class DOMElement extends SimpleAttributeSet implements Element
  {

    private Element parent;

    private Document doc;

    /**
     * Creates the DOM element and removes all temporary style attributes.
     * @param parent the document element needed as parent of the elements
     * @param a the attributes needed for getting / finding attributes
     * @param doc the document element needed to get access to the document content
     */
    protected DOMElement( Element parent, AttributeSet a, Document doc )
    {
      this.parent = parent;
      // Attributes are copied at construction, and temporary style attributes are then removed
      // from the copy.
      addAttributes( a );
      this.doc = doc;
      stripTempAttributes( this );
    }

    private void stripTempAttributes( MutableAttributeSet a )
    {
      // Names are collected first so that removing attributes does not change the enumeration
      // while it is being read.
      List<Object> nameList = new ArrayList<>( a.getAttributeCount() );
      Enumeration<?> names = a.getAttributeNames();
      while( names.hasMoreElements() )
      {
        nameList.add( names.nextElement() );
      }
      for( Object name : nameList )
      {
        if( name instanceof TemporaryStyle.Attribute )
        {
          a.removeAttribute( name );
        }
      }
    }

    @Override
    public Object getAttribute( Object attrName )
    {
      // search attributes own attributes first
      Object result = super.getAttribute( attrName );
      // if not found choose parent
      if( result == null && parent != null )
      {
        AttributeSet parentAtts = parent.getAttributes();
        return parentAtts != null ? parentAtts.getAttribute( attrName ) : null;
      }
      // found at own attributes
      return super.getAttribute( attrName );
    }

    public void setParent( Element parent )
    {
      this.parent = parent;
    }

    @Override
    public Document getDocument()
    {
      return doc;
    }

    @Override
    public Element getParentElement()
    {
      return parent;
    }

    @Override
    public String getName()
    {
      Object obj = getAttribute( StyleConstants.NameAttribute );
      if( obj != null )
      {
        return obj.toString();
      }
      return HTML.Tag.CONTENT.name();
    }

    /**
     * Add the given set of attributes to the current attributes for this element.
     *
     * @param set the attributes to add, a null value removes the attribute
     */
    public void setAttributes( AttributeSet set )
    {
      if( set == null )
      {
        return;
      }
      Enumeration<?> names = set.getAttributeNames();
      while( names.hasMoreElements() )
      {
        Object key = names.nextElement();
        Object value = set.getAttribute( key );
        if( value != null )
        {
          addAttribute( key, value );
        }
        else
        {
          removeAttribute( key );
        }
      }
    }

    /**
     * Replace the given attribute of this element.
     *
     * @param key the key of the attribute
     * @param value the new value of the attribute
     */
    public void setAttribute( Object key, Object value )
    {
      // Remove then add replaces the value.
      removeAttribute( key );
      addAttribute( key, value );
    }

    @Override
    public MutableAttributeSet getAttributes()
    {
      return this;
    }
  }

  /**
   * Support class to create DOM elements based on branch elements required to create a new document model.
   */
  public static class BranchElement extends DOMElement
  {

    private List<DOMElement> children;

    /**
     * Create a new branch element with the given list of children. While creating the new branch element the parent
     * of all children are set to the new branch element.
     *
     * @param parent the new parent element
     * @param a the attributes of the new branch element
     * @param doc the document containing the element
     * @param children the children
     */
    public BranchElement( Element parent, AttributeSet a, Document doc, List<DOMElement> children )
    {
      super( parent, a, doc );
      this.children = children;
      // Every child is re-parented to this branch, so one child can belong to only one copied
      // branch.
      children.forEach( c -> c.setParent( this ) );
    }

    @Override
    public int getStartOffset()
    {
      // An empty child list makes this throw; recurseCopy never builds an empty branch.
      return children.get( 0 ).getStartOffset();
    }

    @Override
    public int getEndOffset()
    {
      return children.get( children.size() - 1 ).getEndOffset();
    }

    @Override
    public int getElementIndex( int offset )
    {
      // Finds the first child whose half-open range [start, end) contains the offset; -1 if none
      // does.
      for( int i = 0; i < children.size(); i++ )
      {
        DOMElement c = children.get( i );
        if( c.getStartOffset() <= offset && c.getEndOffset() > offset )
        {
          return i;
        }
      }
      return -1;
    }

    @Override
    public int getElementCount()
    {
      return children.size();
    }

    @Override
    public Element getElement( int index )
    {
      return children.get( index );
    }

    @Override
    public boolean isLeaf()
    {
      return false;
    }

    @Override
    public String toString()
    {
      return getName() + ": " + children.stream().map( c -> c.getName() ).collect( Collectors.joining( ", " ) );
    }

    /**
     * Get the children of a branch element.
     *
     * @return the children
     */
    public List<DOMElement> getChildren()
    {
      return children;
    }

    /**
     * Add a child to this branch.
     *
     * @param child the child to be added
     */
    public void add( DOMElement child )
    {
      children.add( child );
      child.setParent( this );
    }
  }

  /**
   * Support class to create DOM elements based on leaf elements required to create a new document model.
   */
  public static class LeafElement extends DOMElement
  {
    private Position start;

    private Position end;

    /**
     * Set the the start and end offset of the DOM element.
     *
     * @param parent the document element needed as parent of the elements
     * @param a the attributes needed for getting / finding attributes
     * @param doc the document element needed to get access to the document content
     * @param startOffs the absolute document start offset
     * @param endOffs the absolute document end offset
     * @exception javax.swing.text.BadLocationException if the specified offset and length does not
     *                exist in the specified document
     */
    public LeafElement( Element parent, AttributeSet a, Document doc, int startOffs, int endOffs ) throws BadLocationException
    {
      super( parent, a, doc );
      // Positions follow later edits of the document, so offsets can move after creation.
      start = doc.createPosition( startOffs );
      end = doc.createPosition( endOffs );
    }

    @Override
    public int getStartOffset()
    {
      return start.getOffset();
    }

    @Override
    public int getEndOffset()
    {
      return end.getOffset();
    }

    @Override
    public int getElementIndex( int offset )
    {
      // A leaf has no children; index 0 and a null element are returned for any input.
      return 0;
    }

    @Override
    public int getElementCount()
    {
      return 0;
    }

    @Override
    public Element getElement( int index )
    {
      return null;
    }

    @Override
    public boolean isLeaf()
    {
      return true;
    }

    @Override
    public String toString()
    {
      try
      {
        return getDocument().getText( getStartOffset(), getEndOffset() - getStartOffset() );
      }
      catch( BadLocationException e )
      {
        return getName();
      }
    }

  }

  /**
   * Model of visibility of the full web page.
   */
  public static class ResultMap extends HashMap<Element, DOMVisibilityResult>
  {

    private Map<ClippingProperty, Object> properties = new HashMap<>();

    /**
     * Sentinel values: MAX_VALUE means nothing clipped yet, MIN_VALUE means no content seen yet.
     */
    private double firstClipped = Integer.MAX_VALUE;

    private double lastContent = Integer.MIN_VALUE;

    private Rectangle clip;

    /**
     * Create empty base result map containing clip base information.
     *
     * @param clip the clip
     */
    public ResultMap( Rectangle clip )
    {
      this.clip = clip;
    }

    public void setProperty( ClippingProperty property, Object value )
    {
      properties.put( property, value );
    }

    /**
     * Retrieves the base clip for basic visibility test.
     *
     * @return the clip area to be used for calls to {@link BoxView#getVisibleDOM(Rectangle, Map)} for all children
     */
    public Rectangle getBaseClip()
    {
      return clip;
    }

    public boolean isSet( ClippingProperty property )
    {
      return Boolean.TRUE.equals( properties.get( property ) );
    }

    public Object getProperty( ClippingProperty property )
    {
      return properties.get( property );
    }

    /**
     * Parts of the same element are combined and re-sorted; entries without parts are skipped so
     * they do not replace existing results.
     */
    public void merge( ResultMap lineElements )
    {
      for( Map.Entry<Element, DOMVisibilityResult> e : lineElements.entrySet() )
      {
        Element element = e.getKey();
        DOMVisibilityResult r = get( element );
        if( e.getValue().getParts().size() == 0 )
        {
          continue;
        }
        if( r != null )
        {
          r.add( e.getValue() );
        }
        else
        {
          put( element, e.getValue() );
        }
      }
      // Positions only move outward: the earliest clip and the latest content position win.
      if( lineElements.lastContent > Integer.MIN_VALUE )
      {
        setLastVisibleContentLocation( lineElements.lastContent );
      }
      if( lineElements.firstClipped < Integer.MAX_VALUE )
      {
        setFirstClippedContentLocation( lineElements.firstClipped );
      }
    }

    public void setFirstClippedContentLocation( double y )
    {
      // Keeps the smallest clipped y seen so far.
      firstClipped = Math.min( firstClipped, y );
    }

    public double getFirstClippedContentLocation()
    {
      return firstClipped;
    }

    public void setLastVisibleContentLocation( double lastContent )
    {
      // Keeps the largest content y seen so far.
      this.lastContent = Math.max( lastContent, this.lastContent );
    }

    public double getLastVisibleContentLocation()
    {
      return lastContent;
    }

  }
}
