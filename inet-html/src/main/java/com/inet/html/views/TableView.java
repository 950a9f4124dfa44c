/*
 * Builds and drives the Swing view for a table element. When the view gets a parent, it walks the
 * element tree and sorts each child into a small tree of Appendable nodes: a container, row
 * groups, rows, cells, column groups and columns. Each cell node creates the cell's view and
 * appends it to this view. A node either accepts an element and returns where the next one goes,
 * or returns null so the request climbs to its parent; elements that nothing accepts are forced
 * into the nearest body row as error cells. Sizing, model/view mapping and painting are delegated
 * to a TableLayout that holds the cell views with their positions, with the status and hardLayout
 * flags coordinating preLayout, layoutWidth and layout. Document events reach only the cells whose
 * offsets overlap the change, and the visible-DOM export adds row and cell heights measured from
 * the cell views.
 */
package com.inet.html.views;

import com.inet.html.CssDocument;
import com.inet.html.InetHtmlDocument;
import com.inet.html.ViewPainter;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.FloatValue;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.OverflowWrap;
import com.inet.html.parser.converter.VisibilityValue;
import com.inet.html.utils.ColorUtils;
import com.inet.html.utils.DOMUtils;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.html.utils.ViewUtils;
import com.inet.html.views.layouts.ILayouted;
import com.inet.html.views.layouts.Layout;
import com.inet.html.views.layouts.TableLayout;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * {@link View} for table elements.
 */
public class TableView extends BoxView implements ILayouted {

  /**
   * Node of the structure tree built while reading the table's child elements; each node decides
   * in appendHere whether it takes an element, and append passes refused elements up the parent
   * chain.
   */
  private abstract class Appendable {
    /**
     * Enclosing node; null only for the TableContainer at the root, which ends the climb in
     * append.
     */
    private Appendable parent;

    public Appendable( Appendable parent ) {
      this.parent = parent;
    }

    /**
     * Returns the node where following elements should go when this node takes elem, or null when
     * elem does not belong here.
     */
    abstract Appendable appendHere( Element elem );

    public Appendable getParent() {
      return parent;
    }

    /**
     * Tries this node first, then each ancestor in turn, and the first non-null answer becomes the
     * new insert position. It returns null when no node up to the root accepts elem. For example,
     * a block paragraph met at a row is refused by the row, its group and the container, so the
     * caller falls back to appendFallBack.
     */
    Appendable append( Element elem ) {
      Appendable app = appendHere( elem );
      if( app == null ) {
        if( getParent() != null ) {
          return getParent().append( elem );
        }
      } else {
        return app;
      }
      return null;
    }

  }

  /**
   * Root of the structure tree: holds at most one header, one footer and one body group plus the
   * list of column groups, and sets the table's caption view.
   */
  public class TableContainer extends Appendable {

    private TableRowGroup header;

    private TableRowGroup footer;

    private TableRowGroup body;

    private List<TableColumnGroupInfo> colDescriptions;

    /**
     * The element argument is not stored; the container is always created without a parent.
     */
    public TableContainer( Element elem ) {
      super( null );
    }

    @Override
    Appendable appendHere( Element elem ) {
      int display = getDisplayType( elem );
      switch( display ) {
        // A row outside any row group creates the implied body, with the row element as its
        // source, and is added to it; the returned row then becomes the insert position for its
        // cells.
        case DisplayValue.TABLE_ROW:
          // set implied body
          if( body == null ) {
            body = new TableRowGroup( elem, this, display );
          }
          return body.append( elem );
        // A loose cell goes into the last row of the body, which is created without a source
        // element if needed. The container itself stays the insert position, so a following loose
        // cell takes the same route and joins the same row.
        case DisplayValue.TABLE_CELL:
          // set implied body and check
          if( body == null ) {
            body = new TableRowGroup( null, this, display );
          }
          body.append( elem );
          return this;
        // Only the first row group creates the body; later tbody elements return that same group,
        // so all their rows merge into one body, and repeated thead or tfoot elements likewise
        // share the first header or footer.
        case DisplayValue.TABLE_ROW_GROUP:
          if( body == null ) {
            body = new TableRowGroup( elem, this, display );
          }
          return body;
        case DisplayValue.TABLE_HEADER_GROUP:
          if( header == null ) {
            header = new TableRowGroup( elem, this, display );
          }
          return header;
        case DisplayValue.TABLE_FOOTER_GROUP:
          if( footer == null ) {
            footer = new TableRowGroup( elem, this, display );
          }
          return footer;
        // Each column group gets its own info, which becomes the insert position for the col
        // elements inside it.
        case DisplayValue.TABLE_COLUMN_GROUP:
          if( colDescriptions == null ) {
            colDescriptions = new ArrayList<>();
          }
          colDescriptions.add( new TableColumnGroupInfo( elem, this ) );
          return colDescriptions.get( colDescriptions.size() - 1 );
        // A caption replaces any earlier caption view, and the container stays the insert position
        // for the elements after it.
        case DisplayValue.TABLE_CAPTION:
          caption = (BoxView)getViewFactory().create( elem );
          return this;
        // A col outside any colgroup is wrapped in a new group of its own that already holds this
        // column; returning the group lets following col elements join it.
        case DisplayValue.TABLE_COLUMN:
          // add new TableColumnGroup
          if( colDescriptions == null ) {
            colDescriptions = new ArrayList<>();
          }
          TableColumnGroupInfo info = new TableColumnGroupInfo( elem, this );
          colDescriptions.add( info );
          info.appendHere( elem );
          return info;
        // Anything else is refused so append can ask the parent; at the root this means the
        // element ends in appendFallBack.
        default:
          return null;
      }
    }

    public TableRowGroup getHeader() {
      return header;
    }

    public TableRowGroup getFooter() {
      return footer;
    }

    public TableRowGroup getBody() {
      return body;
    }

    public List<TableColumnGroupInfo> getColDescription() {
      return colDescriptions;
    }

  }

  /**
   * Represents a single row of a table.
   */
  public class TableRowInfo extends Appendable {

    /**
     * Cells accepted through appendHere, in document order; only these are counted by
     * countValidCells and used for row heights.
     */
    private List<TableCellInfo> cells;

    /**
     * Elements forced into this row by appendFallBack; created lazily, so null means none were
     * forced here.
     */
    private List<TableCellInfo> errorCells;

    private Element elem;

    public TableRowInfo( Element elem, TableRowGroup parent ) {
      super( parent );
      this.elem = elem;
      cells = new ArrayList<>();
    }

    /**
     * Get the cell info for an element.
     *
     * @param cellElement the element
     * @return the cell info or null
     */
    public TableCellInfo getCell( Element cellElement ) {
      // Valid cells are searched first by element identity, and error cells only when no valid
      // cell matches.
      TableCellInfo info = cells.stream().filter( c -> c.content.getElement() == cellElement ).findFirst().orElse( null );
      if( info != null || errorCells == null ) {
        return info;
      }
      return errorCells.stream().filter( c -> c.content.getElement() == cellElement ).findFirst().orElse( null );
    }

    /**
     * Get a list of all cell infos.
     *
     * @return the list
     */
    public List<TableCellInfo> getCells() {
      // With error cells, a new combined list is built with valid cells first; without them, the
      // live cells list itself is returned rather than a copy.
      if( errorCells != null ) {
        List<TableCellInfo> allCells = new ArrayList<>( cells );
        allCells.addAll( errorCells );
        return allCells;
      }
      return cells;
    }

    /**
     * Count the valid cell infos.
     *
     * @return count of all valid cells
     */
    public int countValidCells() {
      return cells.size();
    }

    /**
     * Count the invalid cell infos.
     *
     * @return count of all invalid cells
     */
    public int countErrorCells() {
      return errorCells != null ? errorCells.size() : 0;
    }

    /**
     * Only table cells are taken. Each one creates its view at once, and the row stays the insert
     * position so its sibling cells land here too.
     */
    @Override
    Appendable appendHere( Element elem ) {
      int display = getDisplayType( elem );
      switch( display ) {
        case DisplayValue.TABLE_CELL:
          TableCellInfo cell = new TableCellInfo( elem, this );
          cells.add( cell );
          return this;
        default:
          return null;
      }
    }

    /**
     * Stores an element that did not fit the table structure as an error cell. A content leaf
     * whose text is exactly one space, such as whitespace between two tags, is dropped. If reading
     * the text fails, the element is kept.
     */
    void forcedAdd( Element elem ) {
      if( elem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.CONTENT ) {
        int startOffset = elem.getStartOffset();
        try {
          if( " ".equals( getDocument().getText( startOffset, elem.getEndOffset() - startOffset ) ) ) {
            return;
          }
        } catch( BadLocationException e ) {
          // check only
        }
      }
      if( errorCells == null ) {
        errorCells = new ArrayList<>();
      }
      // The cell info creates and attaches a view as a side effect; it is kept only when the
      // factory produced one, though the error list has already been created by then.
      TableCellInfo cellInfo = new TableCellInfo( elem, this );
      if( cellInfo.content != null ) {
        errorCells.add( cellInfo );
      }
    }

    @Override
    public String toString() {
      return "Table row with " + cells.size() + " cells: " + cells.toString();
    }

    public Element getSource() {
      return elem;
    }
  }

  /**
   * Column group node; it collects the col elements that follow it and refuses anything else,
   * which then climbs to the container.
   */
  public class TableColumnGroupInfo extends Appendable {

    private List<TableColumnInfo> columns;

    private Element source;

    public TableColumnGroupInfo( Element elem, TableContainer parent ) {
      super( parent );
      this.source = elem;
      columns = new ArrayList<>();
    }

    @Override
    Appendable appendHere( Element elem ) {
      int display = getDisplayType( elem );
      switch( display ) {
        case DisplayValue.TABLE_COLUMN:
          TableColumnInfo column = new TableColumnInfo( elem, this );
          columns.add( column );
          return this;
        default:
          return null;
      }
    }

    public Element getSource() {
      return source;
    }

    public List<TableColumnInfo> getColumns() {
      return columns;
    }

  }

  /**
   * Leaf node for one col element; appendHere never accepts, so append always hands elements on to
   * the column group.
   */
  public class TableColumnInfo extends Appendable {

    private Element source;

    public TableColumnInfo( Element elem, TableColumnGroupInfo parent ) {
      super( parent );
      this.source = elem;
    }

    @Override
    Appendable appendHere( Element elem ) {
      return null;
    }

    public Element getSource() {
      return source;
    }

  }

  /**
   * Data object for a table cell.
   */
  public class TableCellInfo extends Appendable {
    /**
     * Both spans stay 1 unless the element gives rowspan or colspan; values below 1 are raised to
     * 1, so 0 or -2 both become 1.
     */
    private int rowspan = 1;

    private int colspan = 1;

    /**
     * View for the cell element, added as a direct child of this TableView; null when the factory
     * makes no view.
     */
    private BoxView content;

    /**
     * Creating a cell info has the side effect of appending its view to this table at the current
     * view count, so each construction adds one child view.
     */
    public TableCellInfo( Element elem, TableRowInfo parent ) {
      super( parent );
      content = (BoxView)getViewFactory().create( elem );

      if( content != null ) {
        // When the factory makes an inline view, the element is wrapped in an implied element
        // parented to the cell's parent element, and a view is created for that wrapper instead;
        // that view is cast to BoxView just like the first one.
        if( content instanceof InlineView && elem.getDocument() instanceof InetHtmlDocument ) {
          // wrap the inline view with an implied element
          InetHtmlDocument doc = (InetHtmlDocument)elem.getDocument();
          InetHtmlDocument.ImpliedElement impl = doc.new ImpliedElement( elem.getParentElement() );
          impl.replace( 0, 0, new Element[]{elem} );
          content = (BoxView)getViewFactory().create( impl );
        }
        // The cell's parent is the table view itself, not a row view; rows exist only as infos in
        // this tree.
        content.setParent( TableView.this );
      }
      if( content != null ) {
        TableView.this.replace( TableView.this.getViewCount(), 0, new View[]{content} );
      }
      IntegerValue rowSpanUnit = StyleResolver.getAttributeValue( elem, AttributeFinder.ROW_SPAN );
      if( rowSpanUnit != null ) {
        rowspan = Math.max( rowSpanUnit.getInt(), 1 );
      }
      IntegerValue colSpanUnit = StyleResolver.getAttributeValue( elem, AttributeFinder.COL_SPAN );
      if( colSpanUnit != null ) {
        colspan = Math.max( colSpanUnit.getInt(), 1 );
      }
    }

    @Override
    Appendable appendHere( Element elem ) {
      return null;
    }

    public int getColspan() {
      return colspan;
    }

    /**
     * Unlike the constructor, this setter stores the value as given without raising it to 1.
     */
    public void setColspan( int span ) {
      colspan = span;
    }

    public int getRowspan() {
      return rowspan;
    }

    /**
     * @return the Content
     */
    public BoxView getContent() {
      return content;
    }

    @Override
    public String toString() {
      return "CellInfo for " + content;
    }
  }

  /**
   * Node for a header, body or footer group. type keeps the display value the group was created
   * with and is read only by toString.
   */
  public class TableRowGroup extends Appendable {
    /**
     * Labels that toString compares type against.
     */
    public final static int TYPE_THEAD = 1;

    public final static int TYPE_TBODY = 2;

    public final static int TYPE_TFOOT = 3;

    private List<TableRowInfo> rows;

    private int type;

    private Element elem;

    public TableRowGroup( Element elem, TableContainer parent, int displayType ) {
      super( parent );
      this.elem = elem;
      rows = new ArrayList<>();
      type = displayType;
    }

    /**
     * Get the row info for an element.
     *
     * @param rowElement the element
     * @return the row info or null
     */
    public TableRowInfo getRow( Element rowElement ) {
      // Matches by element identity. A row created for a loose cell holds that cell's element as
      // its source, so it cannot be found by any row element.
      return rows.stream().filter( r -> r.elem == rowElement ).findFirst().orElse( null );
    }

    /**
     * Get all row infos.
     *
     * @return the List of infos for this group
     */
    public List<TableRowInfo> getRows() {
      return rows;
    }

    @Override
    Appendable appendHere( Element elem ) {
      int display = getDisplayType( elem );
      switch( display ) {
        // An element with display NONE counts as a row only when it is a TR, for example a TR
        // whose display was overridden. Any other such element is refused so a parent level or the
        // fallback can handle it.
        case DisplayValue.NONE:
          // NONE falls through to the row case only for TR, so a hidden TR still gets a row info
          // and keeps the row structure in order.
          Object name = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
          if( name != HTML.Tag.TR ) {
            return null;
          }
          //$FALL-THROUGH$
        case DisplayValue.TABLE_ROW:
          TableRowInfo row = new TableRowInfo( elem, this );
          rows.add( row );
          return row;
        // A cell with no open row joins the last row, or a new row whose source is the cell
        // element itself; the row returns itself as the next insert position.
        case DisplayValue.TABLE_CELL:
          TableRowInfo row2;
          if( rows.size() > 0 ) {
            row2 = rows.get( rows.size() - 1 );
          } else {
            row2 = new TableRowInfo( elem, this );
            rows.add( row2 );
          }
          return row2.append( elem );
        default:
          return null;
      }
    }

    @Override
    public String toString() {
      // A type that matches none of the three labels prints with an empty name.
      String result = "";
      switch( type ) {
        case TYPE_TBODY:
          result = "TBODY";
          break;
        case TYPE_THEAD:
          result = "THEAD";
          break;
        case TYPE_TFOOT:
          result = "TFOOT";
          break;
      }
      return result + " with " + rows.size() + " rows";
    }

  }

  /**
   * The HTML border value of the table, or -1 if none is given.
   */
  private int borderValue = -1;

  /**
   * Created in the constructor and never replaced; it holds the cell views with their positions
   * and does the sizing, model mapping and paint order.
   */
  private TableLayout layout;

  /**
   * Root of the structure tree. Detaching replaces it with an empty one, so the next attach builds
   * the structure again from the element.
   */
  private TableContainer container;

  /**
   * Set by performPreLayout, and by performLayoutWidth when the width changed; cleared by
   * performLayout, so the next layout run after either event is hard.
   */
  private boolean hardLayout;

  /**
   * Result of the last layout run, returned again while the status stays up to date.
   */
  private Rectangle layoutBounds;

  private BoxView caption;

  /**
   * Node that receives the next child element while appendChildElements walks the tree; reset to
   * the container on each attach.
   */
  private Appendable insertPosition;

  /**
   * Creates a new table view.
   *
   * @param elem the element
   */
  public TableView( final Element elem ) {
    this( elem, null );
  }

  /**
   * Creates a new table view.
   *
   * @param elem the element
   * @param viewPainter the support for views to associate a different painter.
   */
  public TableView( final Element elem, ViewPainter viewPainter ) {
    super( elem, viewPainter );
    layout = new TableLayout( this );
    container = new TableContainer( elem );
  }

  @Override
  public void setParent( View parent ) {
    // Setting the same parent again returns early, so the children are not appended a second time.
    if( getParent() != null && getParent() == parent ) {
      return;
    }
    // Detaching clears the parent of every cell view, empties the layout's children and starts a
    // fresh container, so a later attach rebuilds both the structure and the views.
    if( parent == null ) {
      //cleanup
      if( layout != null && layout.getChildren() != null ) {
        List<Layout.PositionInfo> list = layout.getChildren();
        for( Layout.PositionInfo pos : list ) {
          if( pos.view != null ) {
            pos.view.setParent( null );
          }
        }
        layout.getChildren().clear();
      }
      container = new TableContainer( getElement() );
      super.setParent( null );
      return;
    }
    // The parent is set before the children are appended, because the cell infos create their
    // views through getViewFactory of this view.
    super.setParent( parent );
    // The walk must start at the root, since an earlier walk may have ended at a deeper node.
    insertPosition = container;
    if( layout.isBorderCollapse() ) {
      // no padding in collapse mode
      getBox().setPadding( new Insets( 0, 0, 0, 0 ) );
    }
    // add the childs
    appendChildElements( getElement() );
  }

  /**
   * Sets the properties of the View. This is done by mapping the attributes of the element to known
   * CSS styles and apply them to the 'this' view.
   *
   * @param inline passed to the super class
   */
  @Override
  protected void setPropertiesFromAttributes( final boolean inline ) {
    super.setPropertiesFromAttributes( inline );

    // might be given ALIGN property
    FloatValue floatValue = StyleResolver.getAttributeValue( getElement(), AttributeFinder.FLOAT_ALIGN );
    // Only a center value is handled here, and it only centers the table box through its
    // justification.
    if( floatValue != null && floatValue.getFloat() == FloatValue.CENTER ) {
      // we set justification properties of the box
      setJustification( (byte)StyleConstants.ALIGN_CENTER );
    }

    // might be given BORDER property
    IntegerValue border = StyleResolver.getAttributeValue( getElement(), AttributeFinder.BORDER );
    // A BORDER attribute that the finder yields no number for still counts as 1, so a bare border
    // attribute gives a one-pixel border.
    if( border == null && getElement().getAttributes().isDefined( HTML.Attribute.BORDER ) ) {
      border = new IntegerValue( 1 );
    }
    if( border != null ) {
      borderValue = border.getInt();
      Insets borderInsets = getBox().getBorderInsets();
      // borderValue has just been set, so getHTMLBorderValue sees the new value. singleLine marks
      // a collapsed table with border 1, whose top and left edges then take the dark shade like
      // bottom and right, giving a flat line instead of a raised look. collapseOffset removes one
      // pixel per side in collapse mode: border 3 gives 2, border 1 gives 0.
      boolean singleLine = getLayout().isBorderCollapse() && getHTMLBorderValue() == 1;
      int collapseOffset = getLayout().isBorderCollapse() ? 1 : 0;
      // Only sides with no border width yet are filled from the attribute, so a width already set
      // on the box is kept.
      if( borderInsets.left == 0 ) {
        getBox().setBorderStyles().left = BorderStyleValue.SOLID;
        getBox().setBorderInsets().left = Math.max( 0, borderValue - collapseOffset );
      }
      if( borderInsets.right == 0 ) {
        getBox().setBorderStyles().right = BorderStyleValue.SOLID;
        getBox().setBorderInsets().right = Math.max( 0, borderValue - collapseOffset );
      }
      if( borderInsets.top == 0 ) {
        getBox().setBorderStyles().top = BorderStyleValue.SOLID;
        getBox().setBorderInsets().top = Math.max( 0, borderValue - collapseOffset );
      }
      if( borderInsets.bottom == 0 ) {
        getBox().setBorderStyles().bottom = BorderStyleValue.SOLID;
        getBox().setBorderInsets().bottom = Math.max( 0, borderValue - collapseOffset );
      }
      // Colors equal to the TABLE defaults count as unset. A set color is brightened for top and
      // left and darkened for bottom and right, and unset ones use the 3D light and dark shades.
      ColorValue topColor = getAttributeNonDefault( AttributeFinder.BORDER_TOP_COLOR );
      ColorValue bottomColor = getAttributeNonDefault( AttributeFinder.BORDER_BOTTOM_COLOR );
      ColorValue leftColor = getAttributeNonDefault( AttributeFinder.BORDER_LEFT_COLOR );
      ColorValue rightColor = getAttributeNonDefault( AttributeFinder.BORDER_RIGHT_COLOR );
      if( topColor == null ) {
        setBorderTopColor( new ColorValue( singleLine ? ColorUtils.get3DDark() : ColorUtils.get3DLight() ) );
      } else {
        setBorderTopColor( new ColorValue( singleLine ? topColor.getValue().darker() : topColor.getValue().brighter() ) );
      }
      if( leftColor == null ) {
        setBorderLeftColor( new ColorValue( singleLine ? ColorUtils.get3DDark() : ColorUtils.get3DLight() ) );
      } else {
        setBorderLeftColor( new ColorValue( singleLine ? leftColor.getValue().darker() : leftColor.getValue().brighter() ) );
      }
      if( bottomColor == null ) {
        setBorderBottomColor( new ColorValue( ColorUtils.get3DDark() ) );
      } else {
        setBorderBottomColor( new ColorValue( bottomColor.getValue().darker() ) );
      }
      if( rightColor == null ) {
        setBorderRightColor( new ColorValue( ColorUtils.get3DDark() ) );
      } else {
        setBorderRightColor( new ColorValue( rightColor.getValue().darker() ) );
      }
      getBox().updateRelevance();
    }
  }

  /**
   * Returns the resolved value unless it is the very object stored for the same CSS attribute in
   * the default style set of TABLE, in which case it returns null. The comparison is by identity,
   * not equals.
   */
  private <T> T getAttributeNonDefault( AttributeFinder<T> finder ) {
    MutableAttributeSet defaultSet = ((CssDocument)getDocument()).getStyleResolver().getDefaultSet( HTML.Tag.TABLE );
    TemporaryStyle.Attribute att = TemporaryStyle.getAttribute( finder.getCSSAttribute() );
    T value = StyleResolver.getAttributeValue( getElement(), finder );
    if( defaultSet.getAttribute( att ) == value ) {
      return null;
    }
    return value;
  }

  @Override
  protected IBoxPainter createBoxPainter() {
    return BoxPainter.createRootPainter( this );
  }

  /**
   * Fetch the children of the element and construct tablecells for them.
   *
   * @param root the element
   */
  private void appendChildElements( Element root ) {
    // Recursive walk over root's children. FORM elements are transparent: their children are read
    // as if they sat directly in the table. Every other element goes to insertPosition; if no node
    // takes it, appendFallBack stores it and usually leaves the position unchanged. Container
    // elements such as TBODY or TR are then descended into, so their children start at the
    // position just returned.
    final int n = root.getElementCount();
    for( int i = 0; i < n; i++ ) {
      Element elem = root.getElement( i );
      if( getName( elem ) == HTML.Tag.FORM ) {
        // descend into form elements
        appendChildElements( elem );
      } else {
        Appendable newPosition = insertPosition.append( elem );
        if( newPosition == null ) {
          newPosition = appendFallBack( insertPosition, elem );
          if( newPosition != null ) {
            insertPosition = newPosition;
          }
        } else {
          insertPosition = newPosition;
        }
        if( isTableContainerElement( elem ) ) {
          appendChildElements( elem );
        }
      }
    }
    // Each finished level climbs one node. For a TR, its cells keep the row as the position, and
    // when the row's children end the position moves back to the row group.
    if( insertPosition.getParent() != null ) {
      insertPosition = insertPosition.getParent();
    }
  }

  /**
   * Handles malformed content that does not fit at the current position by adding it as an error
   * cell to the nearest row.
   *
   * @param position the current insert position
   * @param elem the element to add
   * @return the new insert position or null
   */
  private Appendable appendFallBack( Appendable position, Element elem ) {
    // appendFallBack returns a new position only for a nested TABLE met at a column group; every
    // other path returns null so the caller keeps its position.
    if( ElementUtils.isEndMarker( elem ) ) {
      return null;
    }
    Object name = getName( elem );
    if( name != null && !(name instanceof HTML.Tag) && name.toString().startsWith( "![" ) ) {
      return null; // ignore e.g. comments
    }
    if( name == HTML.Tag.CONTENT && elem.getEndOffset() == elem.getStartOffset() ) {
      //No Content to be found
      return null;
    }
    TableRowInfo row = null;
    // A column position is lifted to its group first. Inside a group, text is dropped, a nested
    // TABLE moves the position to the container, and any other element continues from the
    // container.
    if( position instanceof TableColumnInfo ) {
      position = position.getParent();
    }
    if( position instanceof TableColumnGroupInfo ) {
      if( name == HTML.Tag.CONTENT ) {
        // its not allowed to have content inside a column group
        return null;
      }
      if( name == HTML.Tag.TABLE ) {
        // inner table: continue at the parent
        return position.getParent();
      }
      position = position.getParent();
    }
    if( position instanceof TableRowInfo ) {
      row = (TableRowInfo)position;
    }
    if( position instanceof TableContainer ) {
      // put it into the last row of the body
      TableContainer tableContainer = (TableContainer)position;
      // An element arriving before any row group creates the body, with that element as its
      // source.
      if( tableContainer.body == null ) {
        tableContainer.body = new TableRowGroup( elem, tableContainer, 13 );
      }
      position = tableContainer.body;
    }
    if( position instanceof TableRowGroup ) {
      // use the last row or add one if the group is empty
      List<TableRowInfo> rows = ((TableRowGroup)position).getRows();
      if( rows.size() > 0 ) {
        row = rows.get( rows.size() - 1 );
      } else {
        row = new TableRowInfo( elem, (TableRowGroup)position );
        rows.add( row );
      }
    }
    // Everything that reached a row becomes an error cell there.
    if( row != null ) {
      row.forcedAdd( elem );
    } else {
      // No row could be found for this position kind, so the element's text is only logged.
      int startOffset = elem.getStartOffset();
      try {
        String content = getDocument().getText( startOffset, elem.getEndOffset() - startOffset );
        Logger.warning( "Table malformed, content may be hidden: '" + content + "'" );
      } catch( BadLocationException e ) {
        Logger.warning( "Table malformed, content may be hidden: '" + elem.toString() + "'" );
      }
    }
    return null;
  }

  /**
   * Appends an element to the table structure.
   *
   * @param elem the element to add
   */
  public void appendElement( Element elem ) {
    // Goes through the container without updating insertPosition and without the fallback, so an
    // element that no node accepts is not stored.
    container.append( elem );
  }

  public static boolean isTableContainerElement( Element elem ) {
    // Leaf elements never count, even with a table display, since there are no children to walk.
    if( elem.isLeaf() ) {
      return false;
    }
    int display = getDisplayType( elem );
    switch( display ) {
      case DisplayValue.TABLE:
      case DisplayValue.TABLE_ROW:
      case DisplayValue.TABLE_ROW_GROUP:
      case DisplayValue.TABLE_HEADER_GROUP:
      case DisplayValue.TABLE_FOOTER_GROUP:
      case DisplayValue.TABLE_COLUMN_GROUP:
        return true;
      default:
        return false;
    }
  }

  private static int getDisplayType( Element elem ) {
    DisplayValue display = StyleResolver.getAttributeValue( elem, AttributeFinder.DISPLAY );
    if( display != null ) {
      return display.getDisplay();
    }
    // Elements with no display value count as BLOCK.
    return DisplayValue.BLOCK;
  }

  /**
   * Lays out the table if needed and returns the resulting bounds.
   */
  @Override
  public Rectangle performLayout( boolean hard ) {
    // A layout run happens when forced or when the status is not up to date. hardLayout left by an
    // earlier width change or pre-layout makes the run hard even when hard is false. The status is
    // marked up to date afterwards either way.
    if( layout != null ) {
      if( hard || getStatus() != STATUS_UPTODATE ) {
        layoutBounds = layout.layout( hardLayout || hard );
      }
      hardLayout = false;
      setStatusLocal( STATUS_UPTODATE );
    }
    // Before any run, an empty rectangle is returned rather than null.
    return layoutBounds != null ? layoutBounds : new Rectangle();
  }

  @Override
  public void performLayoutWidth() {
    // Compares the layout width before and after layoutWidth. Any change marks the view for layout
    // and forces the next run to be hard: 300 to 280 triggers it, 300 to 300 does not.
    int before = layout.getCurrentWidth();
    if( layout != null ) {
      layout.layoutWidth();
    }
    if( before != layout.getCurrentWidth() ) {
      setStatus( STATUS_REQ_LAYOUT );
      hardLayout = true;
    }
  }

  /**
   * Returns the preferred span of the layout on the given axis, or 0 if there is no layout.
   *
   * @param axis the axis
   * @return the spanned width as a float.
   */
  @Override
  public float getPreferredSpan( final int axis ) {
    if( layout != null ) {
      return layout.getPreferredSpan( axis );
    }
    return 0;
  }

  @Override
  public float getMinimumSpan( int axis ) {
    if( layout != null ) {
      return layout.getMinimumSpan( axis );
    }
    return 0;
  }

  /**
   * Maps position in the model to position in the view.
   *
   * @param pos the position to convert >= 0
   * @param a the allocated region to render into
   * @return the bounding box of the given position is returned
   * @exception BadLocationException if the given position does not represent a valid location in
   *                the associated document
   * @see View#modelToView
   */
  @Override
  public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
    return layout.modelToView( pos, a, b );
  }

  /**
   * Maps coordinates from the <code>View</code> coordinate space to a location in the model.
   * <p>
   * Delegates to the layout.
   *
   * @param x the X coordinate &gt;= 0
   * @param y the Y coordinate &gt;= 0
   * @param a the allocated region in which to render
   * @return the location within the model that best represents the given point of view &gt;= 0
   * @see View#viewToModel
   */
  @Override
  public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn ) {
    return layout.viewToModel( x, y, a, biasReturn );
  }

  @Override
  protected boolean isCanceledByPainter( Graphics g, Shape allocation ) {
    // The table never lets the painter cancel its own painting.
    return false;
  }

  /**
   * Paints the table background, the cell backgrounds and borders and then the cells with their
   * individual allocations.
   *
   * @param g the rendering surface
   * @param allocation the allocation rect
   */
  @Override
  public void paint( Graphics g, final Shape allocation ) {
    // Paints in three passes over the layout children: all backgrounds (column, row, then cell),
    // then all cell borders, then the cell contents. This way a later cell's background cannot
    // cover an earlier cell's border. The table's own border is drawn last, and only when borders
    // are separate.
    if( layout == null ) {
      return;
    }
    if( getVisibility() != VisibilityValue.VISIBLE ) {
      return;
    }
    Rectangle rect = allocation.getBounds();
    getBox().paintBackground( g, rect.x, rect.y, rect.width, rect.height, this );
    // Cell positions are relative to the content area, so the insets and the vertical content
    // offset are added: a table at x=10 with a left inset of 3 paints a cell with pos.x 20 at
    // x=33.
    int x = rect.x + getLeftInset();
    int y = rect.y + getTopInset() + getContentVerticalOffset();
    // Cell backgrounds and borders outside the clip are skipped; column and row backgrounds are
    // painted without that check.
    Rectangle clip = g.getClipBounds();
    for( Layout.PositionInfo pos : layout.getChildren() ) {
      if( pos.view == null ) {
        continue;
      }
      // The cast relies on every child position of the table layout being a CellPositionInfo
      // carrying its column and row painters.
      TableLayout.CellPositionInfo cellPos = (TableLayout.CellPositionInfo)pos;
      rect.setBounds( pos.x + x, pos.y + y, pos.view.getOuterWidth(), pos.view.getOuterHeight() );
      if( cellPos.getColumnPainter() != null ) {
        cellPos.getColumnPainter().paintBackground( g, rect.x, rect.y, rect.width, rect.height, pos.view );
      }
      if( cellPos.getRowPainter() != null ) {
        cellPos.getRowPainter().paintBackground( g, rect.x, rect.y, rect.width, rect.height, pos.view );
      }

      // cell specific background
      IBoxPainter cellBox = pos.view.getBox();
      if( cellBox instanceof TableBoxPainter && (clip == null || rect.intersects( clip )) ) {
        ((TableBoxPainter)cellBox).paintBackground( g, rect.x, rect.y, rect.width, rect.height, pos.view );
      }
    }
    for( Layout.PositionInfo pos : layout.getChildren() ) {
      if( pos.view == null ) {
        continue;
      }
      rect.setBounds( pos.x + x, pos.y + y, pos.view.getOuterWidth(), pos.view.getOuterHeight() );
      // cell specific borders
      IBoxPainter cellBox = pos.view.getBox();
      if( cellBox instanceof TableBoxPainter && (clip == null || rect.intersects( clip )) ) {
        TableBoxPainter tableBoxPainter = (TableBoxPainter)cellBox;
        // The collapse mode is pushed to each cell painter on every paint, so a changed layout
        // setting is picked up.
        tableBoxPainter.setCollapseMode( layout.isBorderCollapse() );
        tableBoxPainter.paintBorders( g, rect.x, rect.y, rect.width, rect.height );
      }
    }

    // Each child is painted into its allocation.
    for( Layout.PositionInfo pos : layout.getChildren() ) {
      if( pos.view == null ) {
        continue;
      }
      rect.setBounds( pos.x + x, pos.y + y, pos.view.getOuterWidth(), pos.view.getOuterHeight() );
      pos.view.paint( g, rect );
    }
    // In collapse mode the table's own border is not drawn here.
    if( !getLayout().isBorderCollapse() ) {
      getBox().paint( g, allocation.getBounds(), IBoxPainter.PAINT_MODE_BORDER_ONLY, this );
    }
  }

  public TableContainer getTableContainer() {
    return container;
  }

  @Override
  public void performPreLayout() {
    // Runs only when not up to date: it prepares the layout, makes the next run hard, and marks
    // the view as needing layout both locally and through setStatus.
    if( layout != null && getStatus() != STATUS_UPTODATE ) {
      hardLayout = true;
      layout.preLayout();
      setStatusLocal( STATUS_REQ_LAYOUT );
      setStatus( STATUS_REQ_LAYOUT );
    }
  }

  @Override
  public TableLayout getLayout() {
    return layout;
  }

  @Override
  public void predictWidth( int width ) {
    if( layout != null ) {
      layout.predictWidth( width );
    }
  }

  @Override
  public String toString() {
    return "Table " + getElement();
  }

  @Override
  public void performLayoutVAlign( int baseline ) {
    layout.layoutVerticalAlign( (int)getAlignment( Y_AXIS ), baseline );
  }

  @Override
  public void insertUpdate( DocumentEvent e, Shape a, ViewFactory f ) {
    // Changes wholly before or after this table are ignored; a change starting exactly at the
    // table's end offset still passes this test.
    int start = ViewUtils.getOffset( e );
    int end = start + ViewUtils.getLength( e );

    if( Logger.doesLog( 4 ) ) {
      Logger.debug( "TableView:insertUpdate" );
    }
    if( start > getEndOffset() || end < getStartOffset() ) {
      return;
    }
    // A cell gets the event when start is before its end and end is at or after its start. For a
    // cell spanning 10 to 20, an insert at 7 of length 3 (end 10) is forwarded, while an insert at
    // 20 is not. The layout children are not rebuilt here.
    for( Layout.PositionInfo pos : layout.getChildren() ) {
      int contentStart = pos.view.getStartOffset();
      int contentEnd = pos.view.getEndOffset();
      if( start < contentEnd && end >= contentStart ) {
        pos.view.insertUpdate( e, a, f );
      }
    }
    // we don't change the positioning of anything
  }

  @Override
  public void removeUpdate( DocumentEvent e, Shape a, ViewFactory f ) {
    // Same range test and forwarding as insertUpdate, applied to removals.
    int start = ViewUtils.getOffset( e );
    int end = start + ViewUtils.getLength( e );
    if( Logger.doesLog( 4 ) ) {
      Logger.debug( "TableView:insertUpdate" );
    }
    if( start > getEndOffset() || end < getStartOffset() ) {
      return;
    }
    for( Layout.PositionInfo pos : layout.getChildren() ) {
      int contentStart = pos.view.getStartOffset();
      int contentEnd = pos.view.getEndOffset();
      if( start < contentEnd && end >= contentStart ) {
        pos.view.removeUpdate( e, a, f );
      }
    }
    // we don't change the positioning of anything
  }

  @Override
  public void changedUpdate( DocumentEvent e, Shape a, ViewFactory f ) {
    // Same range test and forwarding as insertUpdate, applied to attribute changes.
    int start = ViewUtils.getOffset( e );
    int end = start + ViewUtils.getLength( e );
    if( Logger.doesLog( 4 ) ) {
      Logger.debug( "TableView:insertUpdate" );
    }
    if( start > getEndOffset() || end < getStartOffset() ) {
      return;
    }
    for( Layout.PositionInfo pos : layout.getChildren() ) {
      int contentStart = pos.view.getStartOffset();
      int contentEnd = pos.view.getEndOffset();
      if( start < contentEnd && end >= contentStart ) {
        pos.view.changedUpdate( e, a, f );
      }
    }
    // we don't change the positioning of anything
  }

  public int getHTMLBorderValue() {
    return borderValue;
  }

  @Override
  public int getViewCount() {
    // The child count and the views come from the layout's children, so getView indices follow the
    // layout's order.
    if( layout != null ) {
      return layout.getViewCount();
    }
    return super.getViewCount();
  }

  @Override
  public View getView( int n ) {
    if( layout != null ) {
      return layout.getChildren().get( n ).view;
    }
    return super.getView( n );
  }

  @Override
  public Rectangle getSpan() {
    return layout.getSpan();
  }

  @Override
  public boolean getVisibleDOM( Rectangle2D clip, DOMUtils.ResultMap result ) {
    // Cell visibility is first collected into a separate map. The table entry can then be marked
    // visible or dummy by whether any cell was visible, before the cell results are merged in.
    DOMUtils.ResultMap checkMap = new DOMUtils.ResultMap( result.getBaseClip() );
    boolean hasViews = getLayout().getVisibleElements( clip, checkMap );
    DOMUtils.DOMVisibilityResult entry = result.get( getElement() );
    if( entry == null ) {
      entry = new DOMUtils.DOMVisibilityResult( this, hasViews ? DOMUtils.Visibility.visible : DOMUtils.Visibility.dummy );
      result.put( getElement(), entry );
    }
    // The width is set to the laid-out content width and the HTML width attribute is cleared, so
    // the result carries the rendered width instead of the original attribute.
    entry.setAttribute( CSS.Attribute.WIDTH, new LengthUnit( getContentWidth() ) );
    entry.setAttribute( HTML.Attribute.WIDTH, null );
    // When the table's minimum width exceeds the clip width, an overflow-wrap value is set on the
    // table entry.
    if( getMinimumSpan( X_AXIS ) > clip.getWidth() ) {
      entry.setAttribute( CSS.Attribute.OVERFLOW_WRAP, OverflowWrap.getOverflow( (byte)1 ) );
    }

    if( hasViews ) {
      findRowHeights( getElement(), result );
      result.merge( checkMap );
    } else {
      entry.setAttribute( HTML.Attribute.HEIGHT, new LengthUnit( getOuterHeight() ) );
    }
    return hasViews;
  }

  /**
   * Set row and cell heights.
   *
   * @param root the element to search for rows
   * @param cellMap the visibility results of the cells
   */
  public void findRowHeights( Element root, DOMUtils.ResultMap cellMap ) {
    // Recursive walk that finds each row element's row info. For every matched cell with a result,
    // it sets the CSS height to auto, and the width to auto for column-spanning cells. It also
    // tracks the tallest outer height among cells spanning one row, starting from -1 so a row
    // without such cells measures nothing.
    if( root.isLeaf() ) {
      return;
    }
    int lineHeight = -1;
    TableRowInfo rowInfo = null;
    byte rootDisplay = StyleResolver.getAttributeValue( root, AttributeFinder.DISPLAY ).getDisplay();
    if( rootDisplay == DisplayValue.TABLE_ROW ) {
      rowInfo = findRow( root );
    }
    boolean rowVisible = false;
    for( int i = 0; i < root.getElementCount(); i++ ) {
      Element e = root.getElement( i );
      DisplayValue displayValue = StyleResolver.getAttributeValue( e, AttributeFinder.DISPLAY );
      byte display = displayValue != null ? displayValue.getDisplay() : DisplayValue.BLOCK;
      if( rowInfo != null && display == DisplayValue.TABLE_CELL ) {
        TableCellInfo cellInfo = rowInfo.getCell( e );
        if( cellInfo != null ) {
          DOMUtils.DOMVisibilityResult cellResult = cellMap.get( e );
          if( cellResult != null ) {
            rowVisible |= cellResult.getVisibility() == DOMUtils.Visibility.visible;

            cellResult.setAttribute( CSS.Attribute.HEIGHT, new LengthUnit( "auto" ) );
            if( cellInfo.getColspan() > 1 ) {
              cellResult.setAttribute( CSS.Attribute.WIDTH, new LengthUnit( "auto" ) );
            }
          }
          // Cells spanning several rows are left out of the row height so they do not stretch a
          // single row.
          if( cellInfo.getRowspan() == 1 ) {
            int cellHeight = cellInfo.getContent().getOuterHeight();
            lineHeight = Math.max( lineHeight, cellHeight );
          }
        }
        continue;
      }
      // Columns and column groups are handed to markAllVisible and not searched for rows.
      if( display == DisplayValue.TABLE_COLUMN || display == DisplayValue.TABLE_COLUMN_GROUP ) {
        DOMUtils.markAllVisible( e, cellMap );
        continue;
      }
      if( display != DisplayValue.TABLE_CELL ) {
        // might be a row group
        findRowHeights( e, cellMap );
      }
    }
    if( rowInfo != null ) {
      // Once any cell of the row is visible, cells without an entry get a dummy one, so the row
      // keeps all its cells.
      if( rowVisible ) {
        for( TableCellInfo cell : rowInfo.cells ) {
          Element e = cell.getContent().getElement();
          DOMUtils.DOMVisibilityResult cellResult = cellMap.get( e );
          if( cellResult == null ) {
            cellMap.put( e, new DOMUtils.DOMVisibilityResult( cell.getContent(), DOMUtils.Visibility.dummy ) );
          }
        }
      }
      // A row with a measured height gets a visible entry. Each single-row cell gets the row
      // height minus its padding, border and vertical content offset: a 40 pixel row with a gain
      // of 6 and an offset of 2 gives 32.
      if( lineHeight > 0 ) {
        // there is a row, add the row
        DOMUtils.DOMVisibilityResult rowResult = new DOMUtils.DOMVisibilityResult( rowInfo.elem, DOMUtils.Visibility.visible );
        cellMap.put( root, rowResult );
        for( TableCellInfo cell : rowInfo.cells ) {
          Element e = cell.getContent().getElement();
          DOMUtils.DOMVisibilityResult cellResult = cellMap.get( e );
          if( cellResult != null && cell.getRowspan() == 1 ) {
            IBoxPainter cellBox = cell.content.getBox();
            int padBorder = cellBox.getTotalHeightGain() + cell.content.getContentVerticalOffset();
            cellResult.setAttribute( CSS.Attribute.HEIGHT, new LengthUnit( lineHeight - padBorder ) );
          }
        }
      }
    }
  }

  /**
   * Searches the body, then the header, then the footer. A row element found in none returns null,
   * and findRowHeights then skips that row's cells.
   */
  private TableRowInfo findRow( Element rowElement ) {
    TableRowInfo row = container.body != null ? container.body.getRow( rowElement ) : null;
    if( row != null ) {
      return row;
    }
    row = container.header != null ? container.header.getRow( rowElement ) : null;
    if( row != null ) {
      return row;
    }
    return container.footer != null ? container.footer.getRow( rowElement ) : null;
  }

  private Object getName( Element e ) {
    return e.getAttributes().getAttribute( StyleConstants.NameAttribute );
  }
}
