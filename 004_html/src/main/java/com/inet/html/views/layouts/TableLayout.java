/*
 * Computes the box layout of an HTML table in three stages that run in order, since preLayout
 * creates the lists the other two read. preLayout turns the header, body and footer row groups
 * into grids of CellData slots and marks the slots covered by row and column spans. It also
 * measures each cell's minimum and preferred width into ColumnData, resolves collapsed borders,
 * and collects width constraints from column groups, columns and body cells into a sorted set.
 * layoutWidth fixes the column sizes from those measures and constraints and scales them to the
 * available width. layout lays out each cell at its column width, derives row heights, and writes
 * CellPositionInfo entries into childPositions, which the hit-testing methods walk.
 */
package com.inet.html.views.layouts;

import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.BorderCollapseValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.MultiIntegerValue;
import com.inet.html.parser.converter.UriValue;
import com.inet.html.views.BackgroundPainter;
import com.inet.html.views.BlockView;
import com.inet.html.views.BoxView;
import com.inet.html.views.IBackgroundPainter;
import com.inet.html.views.IBoxPainter;
import com.inet.html.views.TableBoxPainter;
import com.inet.html.views.TableView;
import com.inet.html.views.ViewPositionInfo;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;

/**
 * The layout manager for a table. This layout manager makes a distributed
 * layout of all table cells.
 */
public class TableLayout extends Layout {

  /**
   * One slot of the cell grid. Every slot a span covers, the origin slot included, references the
   * same cell info. The origin has filled reset to false, the other covered slots keep filled
   * true, and fillFinish marks the first column of the span's last row. Layout code therefore
   * handles a slot only when it is the origin or that fillFinish slot.
   */
  private static class CellData {
    /** Flag to describe that a cell is filled due to a colspann or rowspan */
    private boolean filled = false;

    /**
     * description if a rowspan is finished
     */
    private boolean fillFinish = false;

    /**
     * The cell content or null if it is not the first cell of a colspan or
     * rowspan
     */
    private TableView.TableCellInfo reference;

    /**
     * Background painter of the row the slot belongs to; covered slots of a span carry the painter
     * of the row where the span starts. applyRowHeights copies it into
     * CellPositionInfo.rowPainter.
     */
    private IBackgroundPainter rowPainter;

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      // A slot with a reference and filled set is covered by a span rather than being its origin.
      if( reference != null ) {
        if( filled ) {
          return "Spaned Cell";
        }
        return reference.getContent().toString();
      }
      return "Empty Cell";
    }
  }

  /**
   * Width measures of one grid column. min and max come only from cells with colspan 1, while
   * virtualMin and virtualMax also absorb the share of spanning cells and feed the table's minimum
   * and preferred width. type holds one of the CELL_TYPE constants and is used directly as an
   * index into the three-element arrays in scale, so it must stay within 0 to 2.
   */
  private static class ColumnData {

    /**
     * Auto minimum width for cells
     */
    private int min;

    /**
     * Virtual auto minimum width for cells
     */
    private int virtualMin;

    /**
     * Auto maximum width for cells
     */
    private int max;

    /**
     * Virtual maximum width for cells
     */
    private int virtualMax;

    /**
     * Type of the final column width
     */
    private int type;

    /**
     * Final column width
     */
    private int size;

    /**
     * Background painter taken from a col or colgroup element; a col's painter is assigned after
     * its group's and so replaces it.
     */
    private IBackgroundPainter painter = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      return "Min:" + min + ",Max:" + max + ",Type:" + type + ",Size:" + size;
    }

  }

  /**
   * Height and baseline of one grid row, kept in one list for header, body and footer in that
   * order.
   */
  private static class RowData {
    /** Aktual height of the row */
    private int height;

    /** height if the row contains no row span cells */
    private int selfHeight;

    /** baseline of the row */
    private int baseline;

    /**
     * height starts equal to selfHeight. layout may later add a share of a fixed table height to
     * height, while selfHeight keeps the measured value that the row-span arithmetic in
     * calculateRowHeights subtracts.
     */
    public RowData( int height, int baseline ) {
      this.selfHeight = height;
      this.height = height;
      this.baseline = baseline;
    }
  }

  /**
   * Row of grid slots that also carries the background painter of its source row, set in
   * prepareTablePart.
   */
  private static class ListRow<T> extends ArrayList<T> {
    private IBackgroundPainter painter;
  }

  /**
   * Child position entry that also records the column and row background painters of the cell;
   * both are filled in applyRowHeights.
   */
  public class CellPositionInfo extends PositionInfo {

    private static final long serialVersionUID = 6888370347647866367L;

    private IBackgroundPainter columnPainter;

    private IBackgroundPainter rowPainter;

    /**
     * Create a new instance of this class and store the source of the position
     * info.
     * 
     * @param source the source of this position info.
     */
    public CellPositionInfo( BoxView source ) {
      super( source );
    }

    /**
     * Returns null when neither the column nor its group yielded a painter from createPainter.
     */
    public IBackgroundPainter getColumnPainter() {
      return columnPainter;
    }

    public IBackgroundPainter getRowPainter() {
      return rowPainter;
    }
  }

  /**
   * One side of a border as seen during collapsed-border resolution. source is compared by
   * identity with a cell view to decide whether that cell keeps its own border on that side.
   */
  private static class BorderDescription {
    private int width;

    private int style;

    private BoxView source;
  }

  /**
   * Width requirement on the columns from start up to but not including end: fixed for absolute
   * lengths, relative otherwise. The sort order puts relative constraints before fixed ones, wider
   * spans before narrower ones and larger amounts first, and layoutWidth applies them in that
   * order.
   */
  private static class WidthConstraint implements Comparable<WidthConstraint> {

    /** Counter used in #constraintIndexCounter */
    private int index;

    private int type;

    private LengthUnit amount;

    private int start;

    private int end;

    /**
     * The index from the static counter makes each instance distinct in compareTo, so the TreeSet
     * keeps every added constraint even when two share type, range and amount.
     */
    public WidthConstraint( LengthUnit amount, int start, int end ) {
      this.index = constraintIndexCounter++;
      this.start = start;
      this.end = end;
      this.amount = amount;
      if( amount.isAbsolute() ) {
        type = CELL_TYPE_FIXED;
      } else {
        type = CELL_TYPE_RELATIVE;
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      return "[" + start + ":" + end + "] width:" + amount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( WidthConstraint other ) {
      // Ordering used by the TreeSet: a lower type sorts after a higher one, a narrower span sorts
      // after a wider one, then a larger amount comes first, and a later instance comes first.
      if( type != other.type ) {
        return type < other.type ? 1 : -1;
      }
      if( (end - start) != (other.end - other.start) ) {
        return (end - start) < (other.end - other.start) ? 1 : -1;
      }
      // The amount difference is truncated to int, so fractional amounts closer than one unit,
      // such as 0.3 and 0.5, compare as equal here and are ordered by index instead.
      int comp = (int)(amount.getValue() - other.amount.getValue());
      if( comp != 0 ) {
        return -comp;
      }
      return other.index - index;
    }

  }

  /** Counter used for the fields #index */
  private static int constraintIndexCounter = 0;

  /** Dummy-description to fill null-positions */
  private static BorderDescription NOBORDER;

  /** List of all column */
  private List<ColumnData> columnData = new ArrayList<ColumnData>();

  /**
   * One RowData per grid row of all three parts in sequence. fetchLine pads it with nulls during
   * preLayout, and calculateRowHeights clears and refills it on each layout.
   */
  private List<RowData> rowHeight;

  /** All table header rows */
  private List<ListRow<CellData>> tableHeader;

  /** all table content rows */
  private List<ListRow<CellData>> tableContent;

  /** all table footer rows */
  private List<ListRow<CellData>> tableFooter;

  /** Link to the tableview */
  private TableView table;

  /**
   * Sum of the column sizes without cell spacing. applyConstraintFixed and scale keep it current,
   * predictWidth may overwrite it, and layout passes it to setSizeContent.
   */
  private int width;

  /** Preferred width of the table */
  private int widthPref;

  /** Maximum width for the table */
  private int widthMax;

  /** True if the table use the "collapsing borders model" */
  private boolean borderCollapse = false;

  /** Horizontal spacing between cells */
  private int cellSpacingH = 0;

  /**
   * Horizontal spacing summed over every gap, both outer edges included: 3 columns with a spacing
   * of 2 give 2 * 4 = 8.
   */
  private int cellSpacingHtotal = 0;

  /** Vertical spacing between cells */
  private int cellSpacingV = 0;

  /**
   * The same rectangle instance is reused by every layout call and handed out by getSpan.
   */
  private Rectangle span = new Rectangle();

  /** Set with all width constraints */
  private TreeSet<WidthConstraint> constraints;

  /** Constant for a column with no width restrictions */
  private static final int CELL_TYPE_AUTO = 0;

  /** Constant for a column with absolute width restrictions */
  private static final int CELL_TYPE_FIXED = 1;

  /** Constant for a column with a percentage width restriction */
  private static final int CELL_TYPE_RELATIVE = 2;

  /**
   * Create a new instance of the layout for this view.
   * 
   * @param view the view to layout.
   */
  public TableLayout( BoxView view ) {
    super( view );

    // The shared description has zero width and zero style; every new layout re-creates it.
    NOBORDER = new BorderDescription();
    NOBORDER.style = 0;
    NOBORDER.width = 0;

    // The cast throws ClassCastException for any other kind of BoxView.
    table = (TableView)view; // TODO: make an isInstanceOf() check
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle layout( boolean force ) {
    // Row heights are measured first, because each cell is laid out at its column width there; the
    // returned sum excludes cell spacing.
    int accountHeight = calculateRowHeights( force );
    // Only an absolute table height is applied, and only when it exceeds the measured rows; a
    // smaller fixed height leaves every row at its content height.
    if( (getView().getHeightUnit() != null) && getView().getHeightUnit().isAbsolute() ) {
      int fixedHeight = (int)getView().getHeightUnit().calculateValue( accountHeight, getView() );
      if( fixedHeight > accountHeight ) {
        // The extra height is shared evenly over all rows on top of their own height. Each row
        // takes its rounded share of what is left, so the shares add up to the extra height.
        float calcHeight = fixedHeight - accountHeight;
        int size = rowHeight.size();
        for( RowData rowData : rowHeight ) {
          // Worked example: 10 extra pixels over 3 rows give round(10/3) = 3, then round(7/2) = 4,
          // then round(3/1) = 3, for a total of 10.
          int rowAdd = Math.round( calcHeight / size );
          rowData.height = rowData.selfHeight + rowAdd;
          calcHeight -= rowAdd;
          size--;
        }
      }
    }
    // applyRowHeights returns the full height, including the spacing above the first row and below
    // every row.
    int height = applyRowHeights();
    setCurrentHeight( height );
    view.setSizeContent( width, height );
    IBoxPainter painter = view.getBox();
    // The span starts at the box's left and top border plus padding and has the outer size of the
    // view.
    span.setBounds( painter.getLeftBorderPadding(), painter.getTopBorderPadding(), view.getOuterWidth(), view
        .getOuterHeight() );
    return span;
  }

  /**
   * Walks the header, body and footer rows in order and lays out each handled cell at the width of
   * its columns. A row's height is the tallest contribution among its cells, and its baseline the
   * largest first-line baseline. The returned sum leaves out spacing. A row-spanning cell
   * contributes only from the slot in its last row, and only the part of its height that the
   * earlier rows do not already cover.
   */
  private int calculateRowHeights( boolean force ) {
    int min = 0;
    int row = 0;
    int rowMax = 0;
    int yPosition = 0;
    int z = 0;
    int currentRow = 0;
    rowHeight.clear();
    // loop over all three table-parts
    for( int i = 0; i < 3; i++ ) {
      List list = null;
      // select current part
      if( i == 0 ) {
        list = tableHeader;
      }
      if( i == 1 ) {
        list = tableContent;
      }
      if( i == 2 ) {
        list = tableFooter;
      }
      // loop over all rows
      for( int y = 0; (list != null) && (y < list.size()); y++ ) {
        List rowValue = (List)list.get( y );
        rowMax = 0;
        row = 0;
        // loop over all cells of the row
        for( int x = 0; x < rowValue.size(); x++ ) {
          CellData cellValue = (CellData)rowValue.get( x );
          // no data or the span-end block?
          if( cellValue.filled && !cellValue.fillFinish || cellValue.reference == null ) {
            // Covered slots are skipped except the fillFinish slot in the last row of a span, and
            // slots without a cell are skipped too.
            continue;
          }
          BoxView blockValue = null;
          blockValue = cellValue.reference.getContent();
          // Example: colspan 2 over columns of 50 and 70 with spacing 2 gives 50 + 70 + 2 = 122.
          // The x + k bound stops the sum at the last column.
          float cellWidth = columnData.get( x ).size;
          if( cellValue.reference.getColspan() > 1 ) {
            for( int k = 1; (k < cellValue.reference.getColspan()) && (x + k < columnData.size()); k++ ) {
              cellWidth += columnData.get( x + k ).size + cellSpacingH;
            }
          }
          if( blockValue != null ) {
            blockValue.setContentWidth( cellWidth - blockValue.getBox().getTotalWidthGain() );
            blockValue.performLayout( force );
            // row holds the largest first-line baseline seen in this grid row, not a row index.
            row = Math.max( blockValue.getFirstLineBaseLine(), row );
            z = blockValue.getOuterHeight();
            LengthUnit unit = blockValue.getHeightUnit();
            if( unit != null && unit.isAbsolute() ) {
              int blockHeight = (int)unit.getValue();
              if( blockHeight > z || blockValue.getEndOffset() - blockValue.getStartOffset() <= 1 ) {
                // Top level blocks with a content of more then one character
                // use the height of their content. The absolute height is used
                // as lower limit.
                z = blockHeight;
              }
            }
          }
          // The origin slot of a row span is laid out above but adds no height. At the fillFinish
          // slot the earlier spanned rows and their spacing are subtracted: a 100 pixel cell over
          // 3 rows whose first two rows measure 30 and 25, with spacing 2, leaves 100 - 32 - 27 =
          // 41 for this row. A negative remainder has no effect because rowMax starts at 0.
          int rowSpan = cellValue.reference.getRowspan();
          if( rowSpan > 1 ) {
            int delta = z;
            // Dealing with row span
            if( !cellValue.fillFinish ) {
              continue;
            }
            for( int k = 0; k < rowSpan - 1; k++ ) {
              // Rows currentRow - rowSpan + 1 through currentRow - 1 are already in rowHeight, so
              // these indices hold as long as the span fits within the rows seen so far.
              delta -= rowHeight.get( currentRow - rowSpan + k + 1 ).selfHeight + cellSpacingV;
            }
            z = delta;
          }
          rowMax = Math.max( rowMax, z );
        }
        yPosition += rowMax;
        rowHeight.add( new RowData( rowMax, row ) );
        currentRow++;
      }
    }
    return yPosition;
  }

  /**
   * Turns the measured rows into child positions. horizontalPosition advances by one column width
   * plus spacing for every slot, including covered and skipped ones, so each cell lands at the x
   * of its first column. verticalPosition advances by row height plus spacing and is returned as
   * the total height. A row-spanning cell is emitted at its last row, with a negative y offset
   * that moves it up to the top of its first row.
   */
  private int applyRowHeights() {
    int verticalPosition = cellSpacingV;
    int horizontalPosition = cellSpacingH;
    int currentRow = 0;
    int z;
    childPositions.clear();
    // loop over all three table-parts
    for( int i = 0; i < 3; i++ ) {
      List list = null;
      // select current part
      if( i == 0 ) {
        list = tableHeader;
      }
      if( i == 1 ) {
        list = tableContent;
      }
      if( i == 2 ) {
        list = tableFooter;
      }
      // loop over all rows
      for( int y = 0; (list != null) && (y < list.size()); y++ ) {
        List rowValue = (List)list.get( y );
        RowData rowData = rowHeight.get( currentRow );
        horizontalPosition = cellSpacingH;
        z = childPositions.size();
        // loop over all cells of the row
        for( int x = 0; x < rowValue.size(); x++ ) {
          CellData cellValue = (CellData)rowValue.get( x );
          ColumnData columnValue = columnData.get( x );
          float cellWidth = columnValue.size;
          // no data or the span-end block?
          if( cellValue.filled && !cellValue.fillFinish || cellValue.reference == null ) {
            horizontalPosition += cellWidth + cellSpacingH;
            continue;
          }
          BoxView blockValue = null;
          blockValue = cellValue.reference.getContent();
          CellPositionInfo pos = new CellPositionInfo( blockValue );
          float spanWidth = cellWidth;
          if( cellValue.reference.getColspan() > 1 ) {
            for( int k = 1; (k < cellValue.reference.getColspan()) && (x + k < columnData.size()); k++ ) {
              spanWidth += columnData.get( x + k ).size + cellSpacingH;
            }
          }
          int cellHeight = rowData.height;
          int rowSpan = cellValue.reference.getRowspan();
          // Dealing with row span
          if( rowSpan > 1 ) {
            // row-spanning down
            if( cellValue.fillFinish ) {
              // Example: rows of 30, 25 and 41 with spacing 2 give cellHeight 41 + 32 + 27 = 100
              // and pos.y = 41 - 100 = -59. Adding the third row's verticalPosition of 2 + 32 + 27
              // = 61 yields 2, the top of the first row.
              for( int k = 0; k < rowSpan - 1; k++ ) {
                cellHeight += rowHeight.get( currentRow - rowSpan + k + 1 ).height + cellSpacingV;
              }
              pos.y = rowData.height - cellHeight;
            } else {
              // The origin slot of a row span emits nothing; its cell is placed from the
              // fillFinish slot below it.
              horizontalPosition += cellWidth + cellSpacingH;
              continue;
            }
          }
          if( blockValue != null ) {
            blockValue.setSize( spanWidth, cellHeight );
            // The cell is aligned against the row's shared baseline unless its alignment on axis 1
            // is 7f.
            if( blockValue.getAlignment( 1 ) != 7f ) {
              blockValue.performLayoutVAlign( rowData.baseline );
            }
          }
          pos.x += horizontalPosition;
          pos.y += verticalPosition;
          pos.width = (int)spanWidth;
          // The painter comes from the slot, so a spanning cell uses the painter of the row where
          // it starts.
          pos.rowPainter = cellValue.rowPainter;
          pos.columnPainter = columnValue.painter;
          childPositions.add( pos );
          horizontalPosition += cellWidth + cellSpacingH;
        }
        verticalPosition += rowData.height + cellSpacingV;
        currentRow++;
        // z and count bracket the positions added for this row. In right-to-left views, a row with
        // at least two emitted cells is mirrored between the first cell's left edge and the last
        // cell's right edge.
        int count = childPositions.size() - 1;

        if( !view.isLTR() && count > z ) {
          int start = childPositions.get( z ).x;
          PositionInfo stopCell = childPositions.get( count );
          int end = stopCell.x + stopCell.width;
          reverseOrder( z, count, start, end );
        }
      }
    }
    return verticalPosition;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void preLayout() {
    // Rebuilds all per-layout state from the element tree; layoutWidth and layout read the grids,
    // column data and constraints created here.
    columnData = new ArrayList<ColumnData>();
    rowHeight = new ArrayList<>();

    tableHeader = new ArrayList<ListRow<CellData>>();
    tableContent = new ArrayList<ListRow<CellData>>();
    tableFooter = new ArrayList<ListRow<CellData>>();

    // Determine if the border-model is used
    BorderCollapseValue borderValue = (BorderCollapseValue)StyleResolver.getAttributeValue( table.getElement(),
                                                                                            AttributeFinder.BORDER_COLLAPSE );
    // A collapse type of 1 selects the collapsing border model; any other value, or none, selects
    // the separated model.
    if( borderValue != null && borderValue.getCollapseType() == 1 ) {
      borderCollapse = true;
    } else {
      borderCollapse = false;
    }

    // set the default cellspacing if border is present
    if( !borderCollapse ) {
      // Spacing is set only in the separated model. A border attribute above -1 gives a default of
      // 2 in both directions. A cell spacing value with one entry sets both directions, and two or
      // more entries set horizontal then vertical. Without it, a border-spacing length is used for
      // both.
      if( table.getHTMLBorderValue() > -1 ) {
        cellSpacingV = 2;
        cellSpacingH = 2;
      }

      MultiIntegerValue iValue = (MultiIntegerValue)StyleResolver.getAttributeValue( table.getElement(),
                                                                                     AttributeFinder.CELL_SPACING );
      if( iValue != null ) {
        if( iValue.getValues().size() == 1 ) {
          cellSpacingH = cellSpacingV = ((IntegerValue)iValue.getValues().get( 0 )).getInt();
        }
        if( iValue.getValues().size() >= 2 ) {
          cellSpacingH = ((IntegerValue)iValue.getValues().get( 0 )).getInt();
          cellSpacingV = ((IntegerValue)iValue.getValues().get( 1 )).getInt();
        }
      } else {
        LengthUnit boderSpacingUnit = (LengthUnit)StyleResolver.getAttributeValue( table.getElement(),
                                                                                   AttributeFinder.BORDER_SPACING );
        if( boderSpacingUnit != null ) {
          cellSpacingH = cellSpacingV = (int)boderSpacingUnit.calculateValue( 1, table );
        }
      }
    }
    // Each part gets its own grid, whose row indices start at 0.
    TableView.TableContainer container = table.getTableContainer();
    if( container.getHeader() != null ) {
      prepareTablePart( container.getHeader(), tableHeader );
    }
    if( container.getBody() != null ) {
      prepareTablePart( container.getBody(), tableContent );
    }
    if( container.getFooter() != null ) {
      prepareTablePart( container.getFooter(), tableFooter );
    }
    constraints = new TreeSet<WidthConstraint>();

    // Measuring starts only after all grids exist, because getNextRow looks into the following
    // part for the bottom border of a part's last row.
    if( tableHeader.size() > 0 ) {
      doATLpass1( tableHeader );
    }
    if( tableContent.size() > 0 ) {
      doATLpass1( tableContent );
    }
    if( tableFooter.size() > 0 ) {
      doATLpass1( tableFooter );
    }

    // Column groups are placed left to right, and toCol is the first column after the previous
    // group. A group with a span attribute applies its width to each of its columns as
    // single-column constraints, and an absolute width also fixes those columns.
    List cols = table.getTableContainer().getColDescription();
    if( cols != null ) {
      int toCol = 0;
      for( TableView.TableColumnGroupInfo group : (List<TableView.TableColumnGroupInfo>)cols ) {
        int fromCol = toCol;
        toCol = fromCol;
        IntegerValue colSpanCol = (IntegerValue)StyleResolver.getAttributeValue( group.getSource(),
                                                                                 AttributeFinder.COL_SPAN_COL );
        if( colSpanCol != null ) {
          LengthUnit fixedWidth = (LengthUnit)StyleResolver.getAttributeValue( group.getSource(), AttributeFinder.WIDTH );
          IBackgroundPainter groupPainter = createPainter( group.getSource() );
          toCol = fromCol + colSpanCol.getInt();
          if( fixedWidth != null && !fixedWidth.isAuto() ) {
            for( int i = fromCol; i < toCol; i++ ) {
              WidthConstraint constraint = new WidthConstraint( fixedWidth, i, i + 1 );
              addConstraintUnique( constraint );
              if( fixedWidth.isAbsolute() ) {
                fixWidthOfColumn( i, fixedWidth );
              }
              if( groupPainter != null && i < columnData.size() ) {
                columnData.get( i ).painter = groupPainter;
              }
            }
          }

        }

        // Child columns start at the group's first column and each takes span columns. A span-1
        // column with an absolute width is fixed outright.
        int startCol = fromCol;
        for( TableView.TableColumnInfo tableColumnInfo : group.getColumns() ) {
          Element e = tableColumnInfo.getSource();
          IntegerValue colSpanCol2 = (IntegerValue)StyleResolver.getAttributeValue( e, AttributeFinder.COL_SPAN_COL );
          int span = 1;
          if( colSpanCol2 != null ) {
            span = colSpanCol2.getInt();
          }
          LengthUnit width = (LengthUnit)StyleResolver.getAttributeValue( tableColumnInfo.getSource(), AttributeFinder.WIDTH );
          if( width != null && !width.isAuto() ) {
            WidthConstraint constraint = new WidthConstraint( width, startCol, startCol + span );
            addConstraintUnique( constraint );
            if( (span == 1) && width.isAbsolute() ) {
              fixWidthOfColumn( startCol, width );
            }
          }
          IBackgroundPainter painter = createPainter( e );
          if( painter != null ) {
            for( int i = startCol; i < startCol + span && i < columnData.size(); i++ ) {
              columnData.get( i ).painter = painter;
            }
          }
          startCol += span;
        }
        // The next group starts after whichever reaches further right, the group's own span or its
        // child columns. A group of span 3 with no children advances 3; a group holding two cols
        // of span 2 advances 4.
        toCol = Math.max( startCol, toCol );
      }
    }

    // Only body cells add cell width constraints. Each cell adds once, from its origin slot, since
    // covered slots have filled set.
    for( int y = 0; y < tableContent.size(); y++ ) {
      List rowValue = tableContent.get( y );
      for( int x = 0; x < rowValue.size(); x++ ) {
        CellData cellData = fetchCell( rowValue, x );
        if( cellData.filled ) {
          continue;
        }
        TableView.TableCellInfo reference = cellData.reference;
        BoxView content = reference == null ? null : reference.getContent();
        if( content != null && content instanceof BlockView ) {
          LengthUnit width = ((BlockView)content).getWidthUnit();
          int endIndex = x + reference.getColspan();
          if( (width == null) || width.isAsterisk() || width.isAuto() || ((width.getType() == 1) && (width.getValue() == 1)) ) {
            // ignore width == '*' and this relative value, they can not be
            // handled by a relative constraint.

            // But use the minimum width of the cell as constraint for the
            // spanned columns if the cell is col spanned
            if( (reference.getContent() != null) && (reference.getColspan() > 1) ) {
              // For a spanning cell without a usable width, its minimum span plus box gain becomes
              // the constraint over the spanned columns: a minimum of 150 with a gain of 6
              // requires 156 across them.
              int wMin = (int)reference.getContent().getMinimumSpan( 0 );
              wMin += reference.getContent().getBox().getTotalWidthGain();
              width = new LengthUnit( wMin );
              addConstraintUnique( new WidthConstraint( width, x, endIndex ) );
            }
          } else {
            // Any other width constrains the columns from x up to x + colspan; addConstraintUnique
            // clamps the end to the column count.
            WidthConstraint cons = new WidthConstraint( width, x, endIndex );
            addConstraintUnique( cons );
          }
        }
      }
    }

    // here because the min width of the tabel needs to be determined
    minimumWidth = 0;
    // The table's minimum and preferred widths are the virtual column measures plus all spacing
    // plus the left and right border insets. Example: virtualMin 40 and 60, 2 columns with spacing
    // 2, and insets of 1 and 1 give 100 + 6 + 2 = 108.
    preferredWidth = 0;
    for( ColumnData item : columnData ) {
      minimumWidth += item.virtualMin;
      preferredWidth += item.virtualMax;
    }
    cellSpacingHtotal = cellSpacingH * (columnData.size() + 1);
    Insets insets = getView().getBox().getBorderInsets();
    int deltaGain = insets.left + insets.right;
    minimumWidth += cellSpacingHtotal + deltaGain;
    preferredWidth += cellSpacingHtotal + deltaGain;

    // An absolute table width raises both values to at least that width but does not lower them.
    if( (view.getWidthUnit() != null) && (view.getWidthUnit().isAbsolute()) ) {
      int width = (int)view.getWidthUnit().calculateValue( 0, view );
      if( minimumWidth < width ) {
        minimumWidth = width;
      }
      
      if( preferredWidth < width ) {
        preferredWidth = width;
      }
    }
  }

  /**
   * Sets all five measures to the rounded length, so measurement and scaling treat the column as
   * exactly that wide. Columns beyond the grid are ignored. The type is left alone; the matching
   * constraint sets it in applyConstraintFixed.
   */
  private void fixWidthOfColumn( int startCol, LengthUnit fixedWidth ) {
    if( startCol >= columnData.size() ) {
      return;
    }
    int size = Math.round( fixedWidth.calculateValue( 1, table ) );
    columnData.get( startCol ).min = size;
    columnData.get( startCol ).size = size;
    columnData.get( startCol ).max = size;
    columnData.get( startCol ).virtualMin = size;
    columnData.get( startCol ).virtualMax = size;
  }

  /**
   * Returns a painter only when the element has a non-transparent background color or a background
   * image other than none. Otherwise it returns null, so callers keep any painter they already
   * assigned.
   */
  private IBackgroundPainter createPainter( Element e ) {
    if( e == null ) {
      return null;
    }
    // Create the background painter
    ColorValue bgColor = (ColorValue)StyleResolver.getAttributeValue( e, AttributeFinder.BACKGROUND_COLOR );
    UriValue bgImage = (UriValue)StyleResolver.getAttributeValue( e, AttributeFinder.BACKGROUND_IMAGE );
    if( (bgColor != null && !bgColor.isTransparent()) || (bgImage != null && !bgImage.isNone()) ) {
      return new BackgroundPainter( e, getView().getRenderContext() );
    }
    return null;
  }

  /**
   * Drops constraints that start past the last column and clamps the end to the column count
   * before insertion, so the span width the set sorts by is final. An existing constraint with the
   * same range and type and an amount no larger is replaced. If the existing amount is larger,
   * both stay in the set.
   */
  private void addConstraintUnique( WidthConstraint con ) {
    if( con.start >= columnData.size() ) {
      return;
    }
    if( con.end > columnData.size() ) {
      con.end = columnData.size();
    }
    for( WidthConstraint cons : constraints ) {
      if( (cons.start == con.start) && (cons.end == con.end) && (cons.type == con.type)
          && (cons.amount.getValue() <= con.amount.getValue()) ) {
        // The loop breaks right after the removal, so the set is not iterated again after it
        // changed.
        constraints.remove( cons );
        break;
      }
    }
    constraints.add( con );
  }

  /**
   * Resolves the collapsed border on a vertical edge between left and right. ignoreLeft means left
   * is the table and its own left edge is compared; ignoreRight means right is the table and its
   * right edge is compared. Otherwise the right side of left meets the left side of right. A style
   * of 9 wins outright, then the wider border, then the higher style value, then the left one. At
   * equal width against a table edge, the cell's border wins.
   */
  private BorderDescription getWinningBorder( BoxView left, BoxView right, boolean ignoreLeft, boolean ignoreRight ) {
    BorderDescription winning;
    BorderDescription looser;

    if( ignoreLeft ) {
      winning = getBorder( left, true );
    } else {
      winning = getBorder( left, false );
    }
    if( ignoreRight ) {
      looser = getBorder( right, false );
    } else {
      looser = getBorder( right, true );
    }

    // this border style always wins
    if( winning.style == 9 ) {
      return winning;
    } else if( looser.style == 9 ) {
      return looser;
    }

    if( (looser.width > winning.width) || (ignoreLeft && (looser.width == winning.width)) ) {
      // bigger width always win
      return looser;
    } else if( (looser.width < winning.width) || (ignoreRight && (looser.width == winning.width)) ) {
      // bigger width always win
      return winning;
    }

    // ToDo: 1. fall: (different color)
    // 2. fall: (border-style collide)
    if( looser.style != winning.style ) {
      return (looser.style > winning.style) ? looser : winning;
    }

    // Select always the left border if both equals
    return winning;
  }

  /**
   * Same resolution as getWinningBorder for a horizontal edge: left is the upper view and right
   * the lower one, and the ignore flags select the table's top or bottom edge.
   */
  private BorderDescription getWinningBorderH( BoxView left, BoxView right, boolean ignoreLeft, boolean ignoreRight ) {
    BorderDescription winning;
    BorderDescription looser;

    if( ignoreLeft ) {
      winning = getBorderH( left, true );
    } else {
      winning = getBorderH( left, false );
    }
    if( ignoreRight ) {
      looser = getBorderH( right, false );
    } else {
      looser = getBorderH( right, true );
    }

    // this border style always wins
    if( winning.style == 9 ) {
      return winning;
    } else if( looser.style == 9 ) {
      return looser;
    }

    if( (looser.width > winning.width) || (ignoreLeft && (looser.width == winning.width)) ) {
      // bigger width always win
      return looser;
    } else if( (looser.width < winning.width) || (ignoreRight && (looser.width == winning.width)) ) {
      // bigger width always win
      return winning;
    }

    // ToDo: 1. fall: (different color)
    // 2. fall: (border-style collide)
    if( looser.style != winning.style ) {
      return (looser.style > winning.style) ? looser : winning;
    }

    // Select always the left border if both equals
    return winning;
  }

  /**
   * vertical selects the left side, otherwise the right side. The width comes from the paint
   * insets for TableBoxPainter boxes and from the insets object returned by setBorderInsets for
   * other boxes. The style comes from the object returned by setBorderStyles.
   */
  private BorderDescription getBorder( BoxView view, boolean vertical ) {
    BorderDescription bd = new BorderDescription();
    IBoxPainter box = view.getBox();
    if( vertical ) {
      bd.style = box.setBorderStyles().left;
      if( box instanceof TableBoxPainter ) {
        bd.width = ((TableBoxPainter)box).getPaintInsets().left;
      } else {
        bd.width = box.setBorderInsets().left;
      }
    } else {
      bd.style = box.setBorderStyles().right;
      if( box instanceof TableBoxPainter ) {
        bd.width = ((TableBoxPainter)box).getPaintInsets().right;
      } else {
        bd.width = box.setBorderInsets().right;
      }
    }
    bd.source = view;
    return bd;
  }

  /**
   * top selects the top side, otherwise the bottom side, read the same way as in getBorder.
   */
  private BorderDescription getBorderH( BoxView view, boolean top ) {
    BorderDescription bd = new BorderDescription();
    IBoxPainter box = view.getBox();
    if( top ) {
      bd.style = box.setBorderStyles().top;
      if( box instanceof TableBoxPainter ) {
        bd.width = ((TableBoxPainter)box).getPaintInsets().top;
      } else {
        bd.width = box.setBorderInsets().top;
      }
    } else {
      bd.style = box.setBorderStyles().bottom;
      if( box instanceof TableBoxPainter ) {
        bd.width = ((TableBoxPainter)box).getPaintInsets().bottom;
      } else {
        bd.width = box.setBorderInsets().bottom;
      }
    }
    bd.source = view;
    return bd;
  }

  /**
   * First pass over one part. For every cell it runs the width layout. In the collapsing model it
   * also resolves all four borders against neighbours or the table and rewrites the cell's border
   * insets and styles. It then folds the cell's minimum and preferred widths into ColumnData. zr
   * counts rows within the part, so the first row of every part is resolved against the table's
   * top edge, while the bottom of a part's last row looks into the next part through getNextRow.
   */
  private void doATLpass1( List<ListRow<CellData>> content ) {
    int zr = 0;
    for( ListRow<CellData> row : content ) {
      ListRow<CellData> nextRow = getNextRow( content, zr );
      boolean isLast = nextRow == null;
      for( int r = 0; r < row.size(); r++ ) {
        CellData cellData = row.get( r );

        if( (cellData != null) && (cellData.reference != null) ) {
          BoxView blockView = cellData.reference.getContent();

          // Check if a block have a width
          if( blockView != null ) {
            blockView.performLayoutWidth();
          }

          // border model or default model?
          if( borderCollapse ) {
            BorderDescription top, left, right, bottom;
            // left border
            if( (r == 0) || (row.get( r - 1 ).reference == null) ) {
              // Covered slots carry the spanning cell's reference, so a neighbour slot covered by
              // a span resolves against the spanning cell's view.
              left = getWinningBorder( table, blockView, true, false );
            } else {
              left = getWinningBorder( row.get( r - 1 ).reference.getContent(), blockView, false, false );
            }
            // right border
            if( (r == row.size() - 1) || (row.get( r + 1 ).reference == null) ) {
              right = getWinningBorder( blockView, table, false, true );
            } else {
              right = getWinningBorder( blockView, row.get( r + 1 ).reference.getContent(), false, false );
            }
            // top border
            if( zr == 0 ) {
              top = getWinningBorderH( table, blockView, true, false );
            } else {
              List<CellData> preRow = content.get( zr - 1 );
              if( preRow.size() > r && preRow.get( r ).reference != null ) {
                top = getWinningBorderH( preRow.get( r ).reference.getContent(), blockView, false, false );
              } else {
                top = getBorderH( blockView, true );
              }
            }
            // bottom border
            if( isLast ) {
              bottom = getWinningBorderH( blockView, table, false, true );
            } else if( nextRow != null && nextRow.size() > r && nextRow.get( r ).reference != null ) {
              bottom = getWinningBorderH( blockView, nextRow.get( r ).reference.getContent(), false, false );
            } else {
              bottom = getBorderH( blockView, false );
            }
            if( blockView != null ) {
              IBoxPainter box = blockView.getBox();
              TableBoxPainter stylePainter = box instanceof TableBoxPainter ? (TableBoxPainter)box : null;

              // Interior edges are split between the two cells. A 3 pixel winning border gives the
              // cell to its right a left inset of ceil(1.5) = 2 and the cell to its left a right
              // inset of floor(1.5) = 1, 3 in all. On an outer edge the inset becomes 0 when the
              // table's border won; when the cell's own border won, a TableBoxPainter is told that
              // side is the table border.
              if( r > 0 ) {
                box.setBorderInsets().left = (int)Math.ceil( left.width / 2f );
              } else if( left.source != blockView ) {
                box.setBorderInsets().left = 0;
              } else if( stylePainter != null ) {
                stylePainter.setLeftIsTableBorder( true );
              }

              if( r < columnData.size() - 1 ) {
                box.setBorderInsets().right = (int)Math.floor( right.width / 2f );
              } else if( right.source != blockView ) {
                box.setBorderInsets().right = 0;
              } else if( stylePainter != null ) {
                stylePainter.setRightIsTableBorder( true );
              }
              // top
              if( zr > 0 ) {
                box.setBorderInsets().top = (int)Math.ceil( top.width / 2f );
              } else if( top.source != blockView ) {
                box.setBorderInsets().top = 0;
              } else if( stylePainter != null ) {
                stylePainter.setTopIsTableBorder( true );
              }
              // bottom
              if( !isLast ) {
                box.setBorderInsets().bottom = (int)Math.floor( bottom.width / 2f );
              } else if( bottom.source != blockView ) {
                box.setBorderInsets().bottom = 0;
              } else if( stylePainter != null ) {
                stylePainter.setBottomIsTableBorder( true );
              }
              // Clearing the style on each side this cell lost leaves only the winning view to
              // paint the shared border.
              if( left.source != blockView ) {
                box.setBorderStyles().left = 0;
              }
              if( right.source != blockView ) {
                box.setBorderStyles().right = 0;

              }
              if( top.source != blockView ) {
                box.setBorderStyles().top = 0;
              }
              if( bottom.source != blockView ) {
                box.setBorderStyles().bottom = 0;
              }
            }
          }

          // no row span and not already calculated and not used for a row-span?
          if( !cellData.filled ) {
            // Only origin slots are measured, so each cell counts once. A single-column cell adds
            // its box gain to its minimum and preferred span. An absolute width raises the minimum
            // to that width and sets virtualMax to it, replacing what earlier rows left. Example:
            // min 30, preferred 120, gain 4 and width 80 give min 80, max 124 and virtualMax 80.
            int colSpan = cellData.reference.getColspan();
            if( colSpan == 1 ) {
              if( blockView != null ) {
                int min = (int)blockView.getMinimumSpan( 0 );
                min += blockView.getBox().getTotalWidthGain();
                int max = (int)blockView.getPreferredSpan( 0 );
                max += blockView.getBox().getTotalWidthGain();
                LengthUnit maxLength = blockView.getWidthUnit();
                ColumnData columnData = this.columnData.get( r );
                if( columnData == null ) {
                  columnData = new ColumnData();
                  this.columnData.set( r, columnData );
                }
                if( columnData.virtualMax < max ) {
                  columnData.virtualMax = max;
                }
                if( (maxLength != null) && maxLength.isAbsolute() ) {
                  int size = (int)maxLength.getValue();
                  min = (size > min) ? size : min;
                  columnData.virtualMax = min;
                }
                if( columnData.min < min ) {
                  columnData.min = min;
                }
                if( columnData.max < max ) {
                  columnData.max = max;
                }
                if( columnData.virtualMin < min ) {
                  columnData.virtualMin = min;
                }
              } else {
                ColumnData data = columnData.get( r );
                if( data == null ) {
                  data = new ColumnData();
                  columnData.set( r, data );
                }
              }
            } else {
              if( blockView != null ) {
                int min = (int)blockView.getMinimumSpan( 0 );
                min += blockView.getBox().getTotalWidthGain();
                int max = (int)blockView.getPreferredSpan( 0 );
                max += blockView.getBox().getTotalWidthGain();
                int minSum = 0;
                int maxSum = 0;
                for( int z = 0; z < colSpan; z++ ) {
                  ColumnData columnData = this.columnData.get( r + z );
                  if( columnData == null ) {
                    columnData = new ColumnData();
                    this.columnData.set( r + z, columnData );
                  }
                  minSum += columnData.virtualMin;
                  maxSum += columnData.virtualMax;
                }
                // A spanning cell changes only the virtual measures: its excess over the spanned
                // columns and their inner spacing is shared evenly by integer division. Example:
                // min 130 over columns with virtualMin 40 and 50 and spacing 2 gives minSum 92 and
                // adds 38 / 2 = 19 to each; an excess of 37 would add 18 each and drop 1.
                minSum += (colSpan - 1) * cellSpacingH;
                maxSum += (colSpan - 1) * cellSpacingH;
                if( min > minSum ) {
                  min -= minSum;
                  for( int z = 0; z < colSpan; z++ ) {
                    ColumnData columnData = this.columnData.get( r + z );
                    columnData.virtualMin += min / colSpan;
                  }
                }
                if( max > maxSum ) {
                  max -= maxSum;
                  for( int z = 0; z < colSpan; z++ ) {
                    ColumnData columnData = this.columnData.get( r + z );
                    columnData.virtualMax += max / colSpan;
                  }
                }
              } else {
                for( int z = 0; z < colSpan; z++ ) {
                  ColumnData data = columnData.get( r );
                  if( data == null ) {
                    data = new ColumnData();
                    columnData.set( r, data );
                  }
                }
              }
            }
          }
        }
      }
      zr++;
    }
  }

  /**
   * Returns the row below row r of this part, else the first row of the next non-empty part (body
   * then footer after the header, footer after the body), else null after the table's last row.
   */
  private ListRow<CellData> getNextRow( List<ListRow<CellData>> content, int r ) {
    if( r < content.size() - 1 ) {
      return content.get( r + 1 );
    }
    if( content == tableHeader ) {
      if( tableContent.size() > 0 ) {
        return tableContent.get( 0 );
      } else if( tableFooter.size() > 0 ) {
        return tableFooter.get( 0 );
      }
    }
    if( (content == tableContent) && (tableFooter.size() > 0) ) {
      return tableFooter.get( 0 );
    }
    return null;
  }

  /**
   * Places the cells of one row group into the grid. Each cell goes to the first slot of its row
   * that is neither an origin nor covered by a span from above, then marks every slot of its span
   * rectangle as covered. fetchLine and fetchCell grow the grid and the column list on demand.
   */
  private void prepareTablePart( TableView.TableRowGroup tRowGroup, List<ListRow<CellData>> content ) {
    int yPos = 0;
    int maxX = 0;
    int maxWidth = 0;

    for( TableView.TableRowInfo row : tRowGroup.getRows() ) {
      // maxWidth is the largest number of valid cells in any row of the group.
      maxWidth = Math.max( maxWidth, row.countValidCells() );
    }

    for( TableView.TableRowInfo row : tRowGroup.getRows() ) {
      int xPos = 0;
      ListRow<CellData> rowData = fetchLine( content, yPos );
      rowData.painter = createPainter( row.getSource() );
      List cells = row.getCells();

      // A short row that reports error cells has its last cell stretched to match the widest row:
      // with maxWidth 5 and 3 cells, the last cell gets colspan 3 and the row covers 5 slots.
      if( (cells.size() < maxWidth) && (cells.size() > 0) && row.countErrorCells() > 0 ) {
        ((TableView.TableCellInfo)cells.get( cells.size() - 1 )).setColspan( maxWidth - cells.size() + 1 );
      }

      for( TableView.TableCellInfo cellInfo : (List<TableView.TableCellInfo>)cells ) {
        CellData cellData;
        // fetchCell does not return null, so this loop stops at the first slot that has no
        // reference and is not filled. Slots passed over still get this row's painter if they have
        // none.
        while( (cellData = fetchCell( rowData, xPos )) == null || cellData.filled || cellData.reference != null ) {
          // fill until a free position is found
          if( cellData != null ) {
            if( cellData.rowPainter == null ) {
              cellData.rowPainter = rowData.painter;
            }
          }
          xPos++;
        }
        if( cellData.rowPainter == null ) {
          cellData.rowPainter = rowData.painter;
        }
        cellData.filled = false;
        cellData.reference = cellInfo;
        if( cellInfo.getContent() instanceof BlockView ) {
          ((BlockView)cellInfo.getContent()).performPreLayout();
        }
        // if rowspan or colspan mark the span rectangle
        if( (cellInfo.getRowspan() > 1) || (cellInfo.getColspan() > 1) ) {
          // The whole rectangle, origin included, gets filled and the reference; the origin's
          // filled is reset below, so only the other slots count as covered. fillFinish goes to
          // the first column of the last spanned row, which for a colspan-only cell is the origin
          // itself.
          for( int y = 0; y < cellInfo.getRowspan(); y++ ) {
            ListRow<CellData> spanRow = fetchLine( content, yPos + y );
            for( int z = 0; z < cellInfo.getColspan(); z++ ) {
              CellData spanCell = fetchCell( spanRow, xPos + z );
              spanCell.filled = true;
              spanCell.reference = cellInfo;
              spanCell.rowPainter = rowData.painter;
              if( (z == 0) && (y == cellInfo.getRowspan() - 1) ) {
                spanCell.fillFinish = true;
              }
            }
          }
        }
        cellData.filled = false;
        xPos++;
      }
      yPos++;
    }
  }

  /**
   * Pads the row with empty slots up to xPos and pads columnData with nulls, so there is an entry
   * for every column any row reaches; doATLpass1 replaces those nulls with ColumnData.
   */
  private CellData fetchCell( List<CellData> rowData, int xPos ) {
    while( rowData.size() <= xPos ) {
      rowData.add( new CellData() );
      if( columnData.size() < rowData.size() ) {
        columnData.add( null );
      }
    }
    return rowData.get( xPos );
  }

  /**
   * Pads the part with empty rows up to yPos, adds matching nulls to rowHeight, and returns the
   * row at yPos.
   */
  private ListRow<CellData> fetchLine( List<ListRow<CellData>> content, int yPos ) {
    while( content.size() <= yPos ) {
      content.add( new ListRow<CellData>() );
      if( rowHeight.size() < content.size() ) {
        rowHeight.add( null );
      }
    }
    return content.get( yPos );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int adjustWidth() {
    // Computes widthMax, the width available to the columns after spacing and box gain. An
    // explicit width is used directly when absolute, or against the parent's current width when
    // relative, and it also becomes widthPref. Without one, the parent block's current width or
    // the view's content width is used. Both values are raised to the table minimum minus spacing
    // and left and right border padding. Example: an absolute 500 with total spacing 8 and a gain
    // of 10 gives 482.
    LengthUnit width = view.getWidthUnit();
    int wNull;
    int min;
    if( (width != null) && !width.isAuto() ) {
      if( width.isAbsolute() ) {
        wNull = Math.round( width.getValue() );
      } else {
        // This branch casts the parent view to ILayouted, so any other parent throws
        // ClassCastException.
        int parentW = ((ILayouted)view.getParent()).getLayout().getCurrentWidth();
        wNull = Math.round( width.calculateValue( parentW, view ) );
      }
      wNull = (wNull - cellSpacingHtotal) - view.getBox().getTotalWidthGain();
      widthPref = wNull;
    } else {
      if( (view.getParent() != null) && (view.getParent() instanceof BlockView) ) {
        wNull = ((BlockView)view.getParent()).getLayout().getCurrentWidth();
      } else {
        wNull = view.getContentWidth();
      }
      wNull = (wNull - cellSpacingHtotal) - view.getBox().getTotalWidthGain();
    }

    min = minimumWidth - cellSpacingHtotal - view.getBox().getLeftBorderPadding() - view.getBox().getRightBorderPadding();
    if( wNull < min ) {
      wNull = min;
    }
    if( widthPref < min ) {
      widthPref = min;
    }
    widthMax = wNull;
    return widthMax;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void layoutWidth() {
    // Column sizes are built in this order: start each column at its min, apply fixed constraints,
    // scale toward the preferred width, size single-column relative constraints, then scale to
    // widthPref. widthPref starts from the table's preferred width minus spacing and border
    // padding, and adjustWidth may replace it.
    widthPref = preferredWidth - cellSpacingHtotal - view.getBox().getLeftBorderPadding() - view.getBox().getRightBorderPadding();
    adjustWidth();
    width = 0;
    for( ColumnData columnData : columnData ) {
      columnData.size = columnData.min;
    }
    for( WidthConstraint constraint : constraints ) {
      if( constraint.type != CELL_TYPE_FIXED ) {
        continue;
      }
      applyConstraintFixed( constraint );
    }
    scale( 0 );
    float ar = 0f;

    // r marks columns that have a relative single-column constraint, and ar sums their amounts;
    // only the first such constraint per column in set order counts.
    boolean[] r = new boolean[columnData.size()];
    for( WidthConstraint c : constraints ) {
      if( (c.type == CELL_TYPE_RELATIVE) && (c.end - c.start <= 1) && !r[c.start] ) {
        r[c.start] = true;
        ar += c.amount.getValue();
      }
    }

    // calc stays true only when every column has such a constraint; sum is the current width of
    // the other columns.
    boolean calc = true;
    float sum = 0f;
    for( int i = 0; i < r.length; i++ ) {
      if( !r[i] ) {
        calc = false;
        sum += columnData.get( i ).size;
      }
    }
    if( !calc ) {
      float arLimit = ar;
      if( ar >= 1 ) {
        arLimit = .99f;
      }
      // The table must be wide enough for the other columns to keep their width as the remaining
      // share: sum 200 with ar 0.5 gives 200 + 400 * 0.5 = 400. arLimit is held below 1 so the
      // divisor stays positive.
      int c = (int)(sum + (sum / (1 - arLimit)) * arLimit);
      if( c > widthPref ) {
        widthPref = c;
        if( widthPref > widthMax ) {
          widthPref = widthMax;
        }
      }
    }
    // Raise the preferred width so that the relative columns can hold their
    // maximum width
    for( WidthConstraint constraint : constraints ) {
      if( (constraint.type == CELL_TYPE_RELATIVE) && (constraint.end - constraint.start <= 1) ) {
        int min = getConstraintUpscaleValue( constraint, ar, sum, calc );
        if( min > widthPref ) {
          widthPref = min;
          if( widthPref > widthMax ) {
            widthPref = widthMax;
            // Once widthPref is capped at widthMax, no later constraint can raise it further.
            break;
          }
        }
      }
    }

    for( WidthConstraint constraint : constraints ) {
      if( (constraint.type == CELL_TYPE_RELATIVE) && (constraint.end - constraint.start <= 1) ) {
        applyConstraintSingleRelative( constraint, ar, sum, calc );
      }
    }
    // The final scale forces the column sum to widthPref, limited by widthMax; the current and
    // content widths add the spacing back.
    scale( widthPref );
    setCurrentWidth( width + cellSpacingHtotal );
    view.setContentWidth( width + cellSpacingHtotal );
  }

  /**
   * Table width at which this column's max fits its share: max 150 at a share of 0.25 needs 600.
   * When every column is relative, the share is first divided by the total ar. Returns -1 for
   * other constraint kinds and for an amount of exactly 1.
   */
  private int getConstraintUpscaleValue( WidthConstraint constraint, float arAdd, float sum, boolean calc ) {
    if( constraint.type != CELL_TYPE_RELATIVE ) {
      return -1;
    }
    if( constraint.end - constraint.start > 1 ) {
      return -1;
    }
    float ar = constraint.amount.getValue();
    if( ar == 1 ) {
      return -1;
    }
    if( !calc ) {
      if( arAdd >= 1 ) {
        ar /= arAdd;
        arAdd = .99f;
      }
    } else {
      ar /= arAdd;
    }
    return Math.round( columnData.get( constraint.start ).max / ar );
  }

  /**
   * Sets the column to its share of the smaller of widthPref and widthMax, but not below its min,
   * and marks it relative so scale adjusts it in its own group. Example: widthPref 400 and a share
   * of 0.3 give 120. When every column is relative, the share is divided by the total ar first.
   */
  private void applyConstraintSingleRelative( WidthConstraint constraint, float arAdd, float sum, boolean calc ) {
    if( constraint.type != CELL_TYPE_RELATIVE ) {
      return;
    }
    if( constraint.end - constraint.start > 1 ) {
      return;
    }
    float ar = constraint.amount.getValue();
    if( ar == 1 ) {
      return;
    }
    float max = Math.min( widthPref, widthMax );
    if( !calc ) {
      if( arAdd >= 1 ) {
        arAdd = .99f;
      }
    } else {
      ar /= arAdd;
    }
    ColumnData cd = columnData.get( constraint.start );
    int value = Math.round( max * ar );
    cd.size = Math.max( cd.min, value );
    cd.type = CELL_TYPE_RELATIVE;
  }

  /**
   * A single-column constraint sets the column type to fixed and widens the column to the amount
   * if narrower, adjusting width by the difference. A wider constraint subtracts the current sizes
   * of its columns from the amount and, if the rest is positive, splits it by integer division
   * among the auto columns in the range: 300 over sizes 80, 80 and 100 with two auto columns adds
   * 20 to each. width is then recomputed as the plain column sum.
   */
  private void applyConstraintFixed( WidthConstraint constraint ) {
    if( constraint.type != CELL_TYPE_FIXED ) {
      return;
    }
    if( columnData == null || columnData.size() == 0 ) {
      return;
    }
    int constrainedWidth = (int)constraint.amount.getValue();

    if( (constraint.end - constraint.start) == 1 ) {
      ColumnData column = (ColumnData)columnData.get( constraint.start );
      int columnWidth = column.size;
      int type = constraint.type;

      column.type = type;
      if( columnWidth < constrainedWidth ) {
        width += constrainedWidth - columnWidth;
        column.size = constrainedWidth;
      }
      return;
    }

    int emptyCells = 0;
    for( int i = constraint.start; i < constraint.end; i++ ) {
      ColumnData column = (ColumnData)columnData.get( i );
      if( column.type == CELL_TYPE_AUTO ) {
        emptyCells++;
      }
      constrainedWidth -= column.size;
    }
    if( constrainedWidth > 0 ) {
      width += constrainedWidth;
      for( int i = constraint.start; i < constraint.end; i++ ) {
        if( columnData.get( i ).type == CELL_TYPE_AUTO ) {
          int columnWidth = columnData.get( i ).size;
          columnData.get( i ).size = columnWidth + (constrainedWidth / emptyCells);
        }
      }
    }
    width = 0;
    for( ColumnData columnValue : columnData ) {
      width += columnValue.size;
    }
  }

  /**
   * Correct the columns size based on width corrections.
   * 
   * @param forceValue the width to scale to, or 0 to use the preferred width
   */
  private void scale( int forceValue ) {
    width = 0;
    for( ColumnData columnData : columnData ) {
      width += columnData.size;
    }

    // Returns early when the sum already lies between widthPref and widthMax and no other forced
    // value is given. Otherwise the target is forceValue if set, else widthPref, capped at
    // widthMax, and correction is the signed distance to it.
    int max = widthPref;
    if( (width >= widthPref) && (width < widthMax) ) {
      if( (forceValue == 0) || forceValue == width ) {
        // the current width is already within the preferred range
        return;
      }
    }
    if( width < widthPref ) {
      max = widthPref;
    }
    if( forceValue > 0 ) {
      max = forceValue;
    }
    if( max > widthMax ) {
      max = widthMax;
    }
    int correction = max - width;
    if( correction == 0 ) {
      return;
    }

    // Totals per column type, indexed by type: current size, max (size when max is 0), min and
    // count. Columns below their min are first raised to it.
    int[] min = new int[3];
    int[] maxCells = new int[3];
    int[] types = new int[3];
    int[] cellWidth = new int[3];
    for( ColumnData columnData : columnData ) {
      if( columnData.size < columnData.min ) {
        columnData.size = columnData.min;
      }
      cellWidth[columnData.type] += columnData.size;
      maxCells[columnData.type] += columnData.max > 0 ? columnData.max : columnData.size;
      min[columnData.type] += columnData.min;
      types[columnData.type]++;
    }
    // A table made only of fixed columns that is narrower than widthMax keeps its sizes.
    if( (width < widthMax) && (maxCells[CELL_TYPE_AUTO] == 0) && (maxCells[CELL_TYPE_RELATIVE] == 0) && (maxCells[CELL_TYPE_FIXED] > 0)
        && (types[CELL_TYPE_FIXED] == columnData.size()) ) {
      return;
    }
    // Groups are adjusted in type order auto, fixed, relative until correction is used up. When
    // growing, each group is offered all that remains. When shrinking, a group gives up at most
    // the distance from its current total down to its mins.
    for( int i = 0; i <= 2; i++ ) {
      if( types[i] > 0 ) {
        int fairness;
        int minSum;
        if( correction > 0 ) {
          minSum = correction;
        } else {
          minSum = min[i] - cellWidth[i];
          if( minSum <= correction ) {
            minSum = correction;
          }
        }
        correction -= minSum;

        width += minSum;
        int diff = maxCells[i] - cellWidth[i];
        // First, columns below their max grow by the same fraction of their room: a group at 200
        // with a max total of 300, offered 50, uses percent 0.5, so a column with 60 of room gets
        // 30.
        if( (minSum > 0) && (diff > 0) && (maxCells[i] > 0) ) {
          float percent;
          if( diff < minSum ) {
            percent = 1f;
          } else {
            percent = (float)minSum / (float)diff;
          }
          for( ColumnData columnValue : columnData ) {
            if( columnValue.type == i ) {
              int available = columnValue.max - columnValue.size;
              if( available > 0 ) {
                int addon = Math.round( available * percent );
                minSum -= addon;
                columnValue.size += addon;
              }
            }
          }
        }
        /*
         * Divide the remaining space. This is done after the first use of those
         * space to give the columns, where already space was added and have a
         * max > preferred some more space if it is left after all max was
         * reached.
         */
        diff = minSum;
        if( (diff != 0) && (maxCells[i] > 0) ) {
          fairness = 0;
          for( ColumnData column : columnData ) {
            if( column.type == i ) {
              // Growth is shared in proportion to each column's max (or size when max is 0),
              // shrinking in proportion to its slack above min; delta is clamped so no column goes
              // below its min.
              fairness += diff >= 0 ? (column.max > 0 ? column.max : column.size) : column.size - column.min;
            }
          }
          if( fairness != 0 ) {
            for( ColumnData column : columnData ) {
              if( column.type == i ) {
                int delta = Math.round( diff
                                        * ((float)(minSum >= 0 ? (column.max > 0 ? column.max : column.size) : column.size - column.min) / (float)fairness) );
                if( delta < column.min - column.size ) {
                  delta = column.min - column.size;
                }
                minSum -= delta;
                column.size += delta;
              }
            }
            if( minSum > 0 ) {
              // Add the rest to the last column, due to roundoffs
              columnData.get( columnData.size() - 1 ).size += minSum;
            }
          }
        }
        // Whatever the group could not use goes back into correction for the next group.
        correction += minSum;
        width -= minSum;
      }
      if( correction == 0 ) {
        break;
      }
    }
    // Leftover beyond 2 pixels is spread over every column in steps of correction divided by the
    // count of type i, again clamped at each column's min.
    for( int i = 0; i <= 2; i++ ) {
      if( (types[i] > 0) && (Math.abs( correction ) > 2) ) {
        for( ColumnData column : columnData ) {
          int delta = correction / types[i];
          if( delta < column.min - column.size ) {
            delta = column.min - column.size;
          }
          correction -= delta;
          column.size += delta;
        }
      }
    }
    // A positive remainder is split evenly by integer division and then counted as used, so width
    // ends as the target minus any shrink that could not be applied.
    if( correction > 0 ) {
      for( ColumnData columnData : columnData ) {
        columnData.size += correction / this.columnData.size();
      }
      correction = 0;
    }
    width = max - correction;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Shape modelToView( int pos, Shape shape, Position.Bias b ) throws BadLocationException {
    // Finds the first child whose offset range contains pos and delegates to it with the child's
    // bounds in this view's coordinates; returns null when no child matches. A view whose
    // visibility is not 0 rejects every position.
    Rectangle alloc = shape.getBounds();
    if( view.getVisibility() != 0 ) {
      throw new BadLocationException( "Location is within a unvisible Element", pos );
    }
    int viewY = alloc.y + view.getTopInset() + view.getContentVerticalOffset();
    int viewX = alloc.x + view.getLeftInset();
    Shape useShape = null;
    for( PositionInfo view : getChildren() ) {
      BoxView child = view.view;
      if( child == null ) {
        continue;
      }
      int start = child.getStartOffset();
      int end = child.getEndOffset();
      // The bias excludes one end of each range, so a boundary position picks one cell: with A at
      // offsets 10 to 20 and B at 20 to 30, pos 20 goes to B with Forward and to A with Backward.
      if( b == Position.Bias.Forward ) {
        end--;
      } else {
        start++;
      }
      if( (start <= pos) && (end >= pos) ) {
        alloc.x = view.x + viewX;
        alloc.y = view.y + viewY;
        alloc.width = child.getOuterWidth();
        alloc.height = child.getOuterHeight();
        useShape = child.modelToView( pos, alloc, b );
        break;
      }
    }
    return useShape;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int viewToModel( float x, float y, Shape shape, Position.Bias[] biasReturn ) {
    // Returns the model position from the first child whose outer bounds contain the point, or -1
    // when none does or the view is not visible; the allocation rectangle is reused for each
    // candidate.
    Rectangle allocation = shape.getBounds();
    if( view.getVisibility() != 0 ) {
      return -1;
    }
    int viewY = allocation.y + view.getTopInset() + view.getContentVerticalOffset();
    int viewX = allocation.x + view.getLeftInset();

    int pos = -1;
    for( PositionInfo view : getChildren() ) {
      BoxView child = view.view;
      if( child == null ) {
        continue;
      }
      allocation.x = view.x + viewX;
      allocation.y = view.y + viewY;
      allocation.width = child.getOuterWidth();
      allocation.height = child.getOuterHeight();
      if( allocation.contains( new Point2D.Float( x, y ) ) ) {
        pos = child.viewToModel( x, y, allocation, biasReturn );
        break;
      }
    }
    return pos;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void predictWidth( int width ) {
    // Stores the width directly without touching the column sizes; layout later passes it to
    // setSizeContent.
    this.width = width;
  }

  /**
   * Reflects the border model chosen by the last preLayout call.
   */
  public boolean isBorderCollapse() {
    return borderCollapse;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void layoutVerticalAlign( int refBaseLine, int height ) {
    // Ignore vertical align.
    // Table are on top always.
    // Vertical alignment is done in the cells.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ViewPositionInfo getViewForPosition( Point location, Rectangle bounds ) {
    // Returns the deepest view the containing child reports for the point, the child itself when
    // it reports none, or null when no child contains it. Entries without a view are tested with
    // their own stored size.
    Rectangle allocation = bounds.getBounds();
    if( view.getVisibility() != 0 ) {
      return null;
    }
    int viewY = allocation.y + view.getTopInset() + view.getContentVerticalOffset();
    int viewX = allocation.x + view.getLeftInset();

    for( PositionInfo view : getChildren() ) {
      BoxView child = view.view;
      if( child == null ) {
        allocation.setBounds( view.x + viewX, view.y + viewY, view.width, view.height );
      } else {
        allocation.setBounds( view.x + viewX, view.y + viewY, child.getOuterWidth(), child.getOuterHeight() );
      }
      if( allocation.contains( location ) ) {
        ViewPositionInfo viewPositionInfo = view.view.getViewForPosition( location, allocation );
        if( viewPositionInfo == null ) {
          return new ViewPositionInfo( allocation, view.view );
        }
        return viewPositionInfo;
      }
    }
    return null;
  }

  @Override
  public Rectangle getSpan() {
    // Returns the same rectangle instance that each layout call overwrites.
    return span;
  }
}
