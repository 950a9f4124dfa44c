/*
 * Lays out an HTML table. preLayout turns the header, body and footer row groups into a grid of
 * slots, marking the slots covered by colspan and rowspan. It also measures per-column minimum and
 * maximum widths, collects width constraints from col, colgroup and body cells, and derives the
 * table's minimum and preferred widths. layoutWidth gives each column a size by applying fixed
 * constraints, then single-column percentage constraints, then a scaling pass toward a preferred
 * width capped by the available width. layout measures row heights by laying out every cell at its
 * column width, stretches rows to an absolute CSS height and records a position for each cell,
 * which the hit-testing methods search. preLayout must run first, since it creates the grid,
 * column and row lists that the later passes read.
 */
package com.inet.html.views.layouts;

import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.BorderCollapseValue;
import com.inet.html.parser.converter.BorderStyleValue;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.IntegerValue;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.parser.converter.MultiIntegerValue;
import com.inet.html.parser.converter.UriValue;
import com.inet.html.parser.converter.VerticalAlign;
import com.inet.html.parser.converter.VisibilityValue;
import com.inet.html.views.BackgroundPainter;
import com.inet.html.views.BlockView;
import com.inet.html.views.BoxView;
import com.inet.html.views.IBackgroundPainter;
import com.inet.html.views.IBoxPainter;
import com.inet.html.views.TableBoxPainter;
import com.inet.html.views.TableView;
import com.inet.html.views.ViewPositionInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;

/**
 * Table layout is the layouter to handle a block of table rows. It also
 * resolves the widths of the cells and may interact with the cells to optimize
 * the column width.
 */
public class TableLayout extends Layout {

  /**
   * One slot of the table grid. reference points at the cell whose content occupies the slot.
   * filled marks a slot covered by a span rather than the slot where the cell starts. fillFinish
   * marks the first-column slot in the last row a span covers, where a spanning cell's height and
   * position are settled. rowPainter is the background painter of the slot's row, or of the row a
   * spanning cell started in.
   */
  private static class CellData {

    private boolean filled     = false;
    private boolean fillFinish = false;
    private TableView.TableCellInfo reference;
    private IBackgroundPainter rowPainter;

    @Override
    public String toString() {
      if( reference != null ) {
        if( filled ) {
          return "Spaned Cell";
        } else {
          return reference.getContent().toString();
        }
      }
      return "Empty Cell";
    }
  }

  /**
   * Width data for one column. min and max come only from cells that span this single column.
   * virtualMin and virtualMax also absorb shares of spanning cells that need more than their
   * columns give. size is the assigned width, type is one of the CELL_TYPE values, and painter is
   * the background of a col or colgroup element.
   */
  private static class ColumnData {

    private int min;
    private int virtualMin;
    private int max;
    private int virtualMax;
    private int type;
    private int size;
    private IBackgroundPainter painter = null;

    @Override
    public String toString() {
      return "Min:" + min + ',' + "Max:" + max + ',' + "Type:" + type + ',' + "Size:" + size;
    }
  }

  /**
   * Shared by all tables and only ever incremented, it gives every WidthConstraint a distinct
   * index, so compareTo never reports two different constraints as equal and the TreeSet keeps
   * them all.
   */
  private static int constraintIndexCounter = 0;

  /**
   * A requested width for the column range from start (inclusive) to end (exclusive). The natural
   * order puts relative constraints before fixed ones, wider ranges before narrower ones and
   * larger amounts before smaller ones; as a last resort, newer constraints come before older
   * ones.
   */
  private static class WidthConstraint implements Comparable<WidthConstraint> {

    private int index = constraintIndexCounter++;
    private int type;
    private LengthUnit amount;
    private int start;
    private int end;

    /**
     * The type is fixed only for absolute amounts; every other amount, such as a percentage,
     * counts as relative.
     */
    public WidthConstraint( LengthUnit amount, int start, int end ) {
      this.start = start;
      this.end = end;
      this.amount = amount;
      if( amount.isAbsolute() ) {
        type = CELL_TYPE_FIXED;
      } else {
        type = CELL_TYPE_RELATIVE;
      }
    }

    @Override
    public String toString() {
      return "[" + start + ':' + end + "] width:" + amount;
    }

    @Override
    public int compareTo( WidthConstraint o ) {
      if( type != o.type ) {
        return type < o.type ? 1 : -1;
      }
      if( end - start != o.end - o.start ) {
        return end - start < o.end - o.start ? 1 : -1;
      }
      // The difference is truncated to int, so percentage amounts, held as fractions, rarely
      // differ here: 0.5 against 0.3 gives (int)0.2 = 0, and the order falls through to the index,
      // newest first. Pixel amounts of 120 and 80 give 40, returned as -40, which puts the larger
      // one first.
      int diff = (int)( amount.getValue() - o.amount.getValue() );
      if( diff != 0 ) {
        return -diff;
      }
      return o.index - index;
    }

  }

  /**
   * Height of one grid row. selfHeight is what the row's cells need, height is the final height
   * after any stretching to a CSS table height, and baseline is the largest first-line baseline
   * among the row's cells.
   */
  private static class RowData {

    private int selfHeight;
    private int height;
    private int baseline;

    public RowData( int selfHeight, int baseline ) {
      this.selfHeight = selfHeight;
      height = selfHeight;
      this.baseline = baseline;
    }
  }

  /**
   * One side's border as seen while resolving collapsed borders. source is the box that owns the
   * border; comparing it with a cell's own view tells whether that cell keeps its border on that
   * side.
   */
  private static class BorderDescription {

    private int width;
    private int style;
    private BoxView source;
  }

  /**
   * PositionInfo to store additional row and column painting information.
   */
  public class CellPositionInfo extends PositionInfo {

    private static final long serialVersionUID = 6888370347647866367L;
    /**
     * Both painters are set by applyRowHeights from the column data and the grid slot; either one
     * stays null when no background applies.
     */
    private IBackgroundPainter columnPainter;
    private IBackgroundPainter rowPainter;

    /**
     * @param viewToPosition the bounding box of the view to layout
     */
    public CellPositionInfo( BoxView viewToPosition ) {
      super( viewToPosition );
    }

    /**
     * @return the painter of the cell column
     */
    public IBackgroundPainter getColumnPainter() {
      return columnPainter;
    }

    /**
     * @return the painter of the cell row
     */
    public IBackgroundPainter getRowPainter() {
      return rowPainter;
    }
  }

  /**
   * A grid row that also carries the background painter of its row source element, or null when
   * that element has no background color or image.
   */
  private static class ListRow<T> extends ArrayList<T> {

    private IBackgroundPainter painter;
  }

  /**
   * Indexed by grid column. preLayout starts it empty, fetchCell pads it with null entries up to
   * the widest row, and doATLpass1 fills those entries with ColumnData.
   */
  private List<ColumnData> columnData = new ArrayList<ColumnData>();
  /**
   * One entry per grid row across header, body and footer, in that order. fetchLine pads it with
   * nulls during preLayout; calculateRowHeights clears it and refills it with real values.
   */
  private List<RowData> rowHeight;
  private List<ListRow<CellData>> tableHeader;
  private List<ListRow<CellData>> tableContent;
  private List<ListRow<CellData>> tableFooter;
  private TableView table;
  /**
   * Sum of the column sizes without cell spacing, kept current by applyConstraintFixed and scale.
   */
  private int width;
  /**
   * widthPref is the column width the scaling aims for, and widthMax is the available inner width
   * that caps it; neither includes cell spacing.
   */
  private int widthPref;
  private int widthMax;
  private boolean borderCollapse = false;
  private int cellSpacingH       = 0;
  /**
   * cellSpacingH times the column count plus one, computed in preLayout.
   */
  private int cellSpacingHtotal  = 0;
  private int cellSpacingV       = 0;
  /**
   * Reused by every layout call and returned from getSpan, so all callers share one Rectangle that
   * the next layout overwrites.
   */
  private Rectangle span         = new Rectangle();

  /**
   * Width constraints in their natural order. preLayout rebuilds the set, and layoutWidth walks it
   * once per constraint type.
   */
  private TreeSet<WidthConstraint> constraints;

  private static final int CELL_TYPE_AUTO = 0;
  private static final int CELL_TYPE_FIXED = 1;
  private static final int CELL_TYPE_RELATIVE = 2;

  private static BorderDescription NOBORDER;

  /**
   * @param view the view to layout
   */
  public TableLayout( BoxView view ) {
    super( view );
    NOBORDER = new BorderDescription();
    NOBORDER.style = BorderStyleValue.NONE;
    NOBORDER.width = 0;
    // The cast means this layout works only for TableView views. border-collapse is read once
    // here; preLayout does not read it again.
    table = (TableView)view;
    BorderCollapseValue borderCollapseValue = StyleResolver.getAttributeValue( table.getElement(), AttributeFinder.BORDER_COLLAPSE );
    if( borderCollapseValue != null && borderCollapseValue.getCollapseType() == BorderCollapseValue.COLLAPSE ) {
      borderCollapse = true;
    } else {
      borderCollapse = false;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle layout( boolean hard ) {

    // Row heights are measured first; this lays out each cell at the column sizes left by
    // layoutWidth.
    int height = calculateRowHeights( hard );

    // apply the CSS height attribute to handle consequences
    if( getView().getHeightUnit() != null && getView().getHeightUnit().isAbsolute() ) {
      // The sum from calculateRowHeights excludes cell spacing. When the CSS height is larger, the
      // surplus is spread over the rows with distribute: 10 extra pixels over 3 rows become 3, 4
      // and 3, each added to that row's selfHeight.
      int targetHeight = (int)getView().getHeightUnit().calculateValue( height, getView() );
      if( targetHeight > height ) {
        int[] dist = distribute( targetHeight - height, rowHeight.size() );
        int i = 0;
        for( RowData row : rowHeight ) {
          row.height = row.selfHeight + dist[i++];
        }
      }
    }
    // applyRowHeights positions every cell and returns a height that includes the vertical spacing
    // above the first row and below each row.
    height = applyRowHeights();

    setCurrentHeight( height );
    view.setSizeContent( width, height );
    IBoxPainter box = view.getBox();
    // The returned span starts at the left and top border-padding offsets and covers the view's
    // outer size.
    span.setBounds( box.getLeftBorderPadding(), box.getTopBorderPadding(), view.getOuterWidth(), view.getOuterHeight() );
    for( PositionInfo child : childPositions ) {
      if( child.view != null ) {
        // The table's baseline comes from the first recorded cell: its y plus its own first-line
        // baseline, top inset and top margin, narrowed to short.
        view.setFirstLineBaseLine( (short)( child.y + child.view.getFirstLineBaseLine() + child.view.getTopInset() + child.view.getMargins().top ) );
        break;
      }
    }
    return span;
  }

  /**
   * Calculate the height of each row together with the row baseline.
   * 
   * @param hard
   *          true for a hard layout
   * @return the hight of the complete table
   */
  private int calculateRowHeights( boolean hard ) {

    int currentRowHeight = 0;
    int currentRowBaseLine = 0;
    int height = 0;
    int rowID = 0;
    int totalHeight = 0;
    // Rows are appended in header, body, footer order, so rowID equals the current row's index in
    // rowHeight, and earlier rows are already present when a rowspan looks back.
    rowHeight.clear();

    // The three parts are walked in the same fixed order as in applyRowHeights, which depends on
    // rowHeight indexes matching this pass.
    for( int i = 0; i < 3; i++ ) {
      List<ListRow<CellData>> block = null;
      if( i == 0 ) {
        block = tableHeader;
      }
      if( i == 1 ) {
        block = tableContent;
      }
      if( i == 2 ) {
        block = tableFooter;
      }
      for( int indexY = 0; block != null && indexY < block.size(); indexY++ ) {
        List<CellData> row = block.get( indexY );
        currentRowHeight = 0;
        currentRowBaseLine = 0;
        for( int indexX = 0; indexX < row.size(); indexX++ ) {
          CellData cell = row.get( indexX );
          // Covered slots are skipped, except the one marked fillFinish, which stands for a
          // rowspan cell in its last row.
          if( cell.filled && !cell.fillFinish ) {
            continue;
          }
          if( cell.reference != null ) {
            BoxView content = cell.reference.getContent();
            // A cell's width is its own column plus each further spanned column and the spacing
            // between them: columns of 50 and 60 with spacing 2 give 112 for colspan 2. The count
            // is limited to existing columns.
            float cellTotalWidth = columnData.get( indexX ).size;
            if( cell.reference.getColspan() > 1 ) {
              for( int offsetX = 1; offsetX < cell.reference.getColspan() && indexX + offsetX < columnData.size(); offsetX++ ) {
                cellTotalWidth += columnData.get( indexX + offsetX ).size + cellSpacingH;
              }
            }
            if( content != null ) {
              // The content width excludes the cell box's total width gain.
              content.setContentWidth( cellTotalWidth - content.getBox().getTotalWidthGain() );
              content.performLayout( hard );
              currentRowBaseLine = Math.max( content.getFirstLineBaseLine(), currentRowBaseLine );
              // The cell needs its outer height plus its top and bottom margins.
              height = content.getOuterHeight() + content.getMargins().top + content.getMargins().bottom;
              LengthUnit heightUnit = content.getHeightUnit();
              if( heightUnit != null && heightUnit.isAbsolute() ) {
                // An absolute CSS cell height, resolved against 1, replaces the measured height
                // when it is larger, or when the content covers at most one offset.
                int newheight = (int)heightUnit.calculateValue( 1, view );
                // accept the new height if it is large then the current calculated height or if the item is a simple empty tag with exactly 1 character
                // ` <p></p> `
                if( newheight > height || content.getEndOffset() - content.getStartOffset() <= 1 ) {
                  height = newheight;
                }
              }
            }
            int rowspan = cell.reference.getRowspan();
            // A rowspan cell is measured twice. In its first row it is skipped here; at its
            // fillFinish slot, the heights of the earlier spanned rows and the spacing below each
            // are subtracted, so only the rest counts toward the last row. A height of 100 over 3
            // rows whose earlier rows need 30 and 40, with spacing 2, leaves at least 26 for the
            // last row.
            if( rowspan > 1 ) {
              int rowSpanHeight = height;
              if( !cell.fillFinish ) {
                continue;
              }
              for( int offsetY = 0; offsetY < rowspan - 1; offsetY++ ) {
                // rowID is the last spanned row, so offsets 0 to rowspan-2 address rows
                // rowID-rowspan+1 up to rowID-1.
                rowSpanHeight -= rowHeight.get( rowID - rowspan + offsetY + 1 ).selfHeight + cellSpacingV;
              }
              height = rowSpanHeight;
            }
            currentRowHeight = Math.max( currentRowHeight, height );
          }
        }
        // totalHeight adds only row heights; applyRowHeights adds the spacing later.
        totalHeight += currentRowHeight;
        rowHeight.add( new RowData( currentRowHeight, currentRowBaseLine ) );
        rowID++;
      }
    }

    return totalHeight;
  }

  /**
   * Align the rows based on the layout informations.
   * 
   * @return the hight of all rows
   */
  private int applyRowHeights() {
    // Positions start one spacing in from the top and left of the content box.
    int currentRowTop = cellSpacingV;
    int currentRowLeft = cellSpacingH;
    int rowID = 0;
    childPositions.clear();

    for( int i = 0; i < 3; i++ ) {
      List<ListRow<CellData>> block = null;
      if( i == 0 ) {
        block = tableHeader;
      }
      if( i == 1 ) {
        block = tableContent;
      }
      if( i == 2 ) {
        block = tableFooter;
      }
      for( int indexY = 0; block != null && indexY < block.size(); indexY++ ) {
        List<CellData> row = block.get( indexY );
        RowData currentRowData = rowHeight.get( rowID );
        currentRowLeft = cellSpacingH;
        // idxStart marks where this row's entries begin in childPositions, for the right-to-left
        // reordering below.
        int idxStart = childPositions.size();
        for( int indexX = 0; indexX < row.size(); indexX++ ) {
          CellData cell = row.get( indexX );
          ColumnData currentColData = columnData.get( indexX );
          float cellWidth = currentColData.size;
          // Every slot, covered or not, advances x by its column size plus spacing, so cells line
          // up with their columns whatever the spans.
          if( cell.filled && !cell.fillFinish ) {
            currentRowLeft += ( cellWidth + cellSpacingH );
            continue;
          }
          if( cell.reference != null ) {
            BoxView content = cell.reference.getContent();
            CellPositionInfo pos = new CellPositionInfo( content );
            float cellTotalWidth = cellWidth;
            if( cell.reference.getColspan() > 1 ) {
              for( int offsetX = 1; offsetX < cell.reference.getColspan() && indexX + offsetX < columnData.size(); offsetX++ ) {
                cellTotalWidth += columnData.get( indexX + offsetX ).size + cellSpacingH;
              }
            }

            int cellHeight = currentRowData.height;
            int rowspan = cell.reference.getRowspan();
            if( rowspan > 1 ) {

              // A rowspan cell is positioned only at its fillFinish slot in the last spanned row,
              // so its entry is recorded with that row.
              if( !cell.fillFinish ) {
                currentRowLeft += ( cellWidth + cellSpacingH );
                continue;
              }
              // The cell height adds the final heights of the earlier spanned rows plus spacing,
              // and a negative y offset lifts the top back to the first spanned row. Rows of 30
              // and 40 with spacing 2 give a height of 72 and y = 40 - 72 = -32, which cancels the
              // 30 + 2 the top has moved since the first row.
              for( int offsetY = 0; offsetY < rowspan - 1; offsetY++ ) {
                cellHeight += rowHeight.get( rowID - rowspan + offsetY + 1 ).height + cellSpacingV;
              }
              pos.y = currentRowData.height - cellHeight;
            }
            if( content != null ) {
              // Each cell gets the full row or span height; where its content sits inside that
              // height is left to performLayoutVAlign.
              content.setSize( cellTotalWidth, cellHeight );
              // Top vertical alignment skips baseline alignment. Every other value aligns the
              // cell content to the row baseline.
              if( content.getAlignment( 1 ) != VerticalAlign.TOP ) {
                content.performLayoutVAlign( currentRowData.baseline );
              }
            }
            // pos.y may already hold the rowspan offset, so both coordinates are added to rather
            // than assigned.
            pos.x += currentRowLeft;
            pos.y += currentRowTop;
            pos.width = (int)cellTotalWidth;
            pos.rowPainter = cell.rowPainter;
            pos.columnPainter = currentColData.painter;
            childPositions.add( pos );
          }
          currentRowLeft += ( cellWidth + cellSpacingH );
        }
        // currentRowTop advances by the final, possibly stretched, row height plus spacing; its
        // value after the last row is the returned total.
        currentRowTop += currentRowData.height + cellSpacingV;
        int idxEnd = childPositions.size() - 1;
        // For right-to-left views, a row with at least two entries goes to reverseOrder along with
        // the left edge of its first entry and the right edge of its last.
        if( !view.isLTR() && idxEnd > idxStart ) {
          int leftBound = childPositions.get( idxStart ).x;
          PositionInfo rightBox = childPositions.get( idxEnd );
          int rightBound = rightBox.x + rightBox.width;
          reverseOrder( idxStart, idxEnd, leftBound, rightBound );
        }
        rowID++;
      }
    }
    return currentRowTop;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void preLayout() {
    // Every list is rebuilt, so a repeated preLayout starts from an empty grid.
    columnData = new ArrayList<ColumnData>();
    rowHeight = new ArrayList<RowData>();
    tableHeader = new ArrayList<ListRow<CellData>>();
    tableContent = new ArrayList<ListRow<CellData>>();
    tableFooter = new ArrayList<ListRow<CellData>>();

    // In collapse mode the spacing is not touched and stays at its initial 0. Otherwise, an HTML
    // border value above -1 implies 2 pixels. A cellspacing attribute with one value sets both
    // directions, and with two values sets horizontal then vertical. CSS border-spacing applies
    // only when there is no cellspacing.
    if( !borderCollapse ) {
      if( table.getHTMLBorderValue() > -1 ) {
        cellSpacingV = 2;
        cellSpacingH = 2;
      }

      MultiIntegerValue cellSpacing = StyleResolver.getAttributeValue( table.getElement(), AttributeFinder.CELL_SPACING );
      if( cellSpacing != null ) {
        if( cellSpacing.getValues().size() == 1 ) {
          cellSpacingH = cellSpacingV = cellSpacing.getValues().get( 0 ).getInt();
        }
        if( cellSpacing.getValues().size() >= 2 ) {
          cellSpacingH = cellSpacing.getValues().get( 0 ).getInt();
          cellSpacingV = cellSpacing.getValues().get( 1 ).getInt();
        }
      } else {
        LengthUnit borderSpace = StyleResolver.getAttributeValue( table.getElement(), AttributeFinder.BORDER_SPACING );
        if( borderSpace != null ) {
          cellSpacingH = cellSpacingV = (int)borderSpace.calculateValue( 1, table );
        }
      }

    }

    // Each part becomes its own grid list; columnData and rowHeight grow through fetchCell and
    // fetchLine as a side effect.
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

    // Width measurement and border resolution run over all parts as one list, so the previous and
    // next rows are looked up across the boundaries between header, body and footer.
    List<ListRow<CellData>> combined = new ArrayList<ListRow<CellData>>();
    combined.addAll( tableHeader );
    combined.addAll( tableContent );
    combined.addAll( tableFooter );

    if( combined.size() > 0 ) {
      doATLpass1( combined );
    }

    // Column groups take consecutive column ranges. A group with a span attribute covers that many
    // columns, its col children are placed from the group's first column, and the next group
    // starts after whichever reaches further. A group with span 3 and no cols moves the next group
    // to column 3; a group with two cols of span 2 moves it to 4.
    List<TableView.TableColumnGroupInfo> groups = table.getTableContainer().getColDescription();
    if( groups != null ) {
      int groupIndex = 0;
      for( TableView.TableColumnGroupInfo group : groups ) {
        int index;
        int groupStart = groupIndex;
        int groupEnd = groupIndex;
        IntegerValue colSpanUnit = StyleResolver.getAttributeValue( group.getSource(), AttributeFinder.COL_SPAN_COL );
        if( colSpanUnit != null ) {
          LengthUnit width = StyleResolver.getAttributeValue( group.getSource(), AttributeFinder.WIDTH );
          IBackgroundPainter painter = createPainter( group.getSource() );
          // The group width applies to each column of its span separately; absolute widths also
          // fix those columns directly.
          groupEnd = groupStart + colSpanUnit.getInt();
          if( width != null && !width.isAuto() ) {
            for( int i = groupStart; i < groupEnd; i++ ) {
              addConstraintUnique( new WidthConstraint( width, i, i + 1 ) );
              if( width.isAbsolute() ) {
                fixWidthOfColumn( i, width );  
              }
              if( painter != null && i < columnData.size() ) {
                columnData.get( i ).painter = painter;
              }
            }
          }
        }
        index = groupStart;
        for( TableView.TableColumnInfo column : group.getColumns() ) {
          Element source = column.getSource();
          colSpanUnit = StyleResolver.getAttributeValue( source, AttributeFinder.COL_SPAN_COL );
          int colspan = 1;
          if( colSpanUnit != null ) {
            colspan = colSpanUnit.getInt();
          }
          LengthUnit width = StyleResolver.getAttributeValue( column.getSource(), AttributeFinder.WIDTH );
          if( width != null && !width.isAuto() ) {
            // A col width becomes one constraint over the col's whole span, but fixes a column
            // directly only when the span is 1.
            addConstraintUnique( new WidthConstraint( width, index, index + colspan ) );
            if( colspan == 1 && width.isAbsolute() ) {
              fixWidthOfColumn( index, width );
            }
          }
          IBackgroundPainter painter = createPainter( source );
          if( painter != null ) {
            for( int i = index; i < index + colspan && i < columnData.size(); i++ ) {
              columnData.get( i ).painter = painter;
            }
          }
          index += colspan;
        }
        groupIndex = Math.max( index, groupEnd );
      }
    }

    // Width constraints from body cells only, keyed by their starting column. Header and footer
    // cells add none here. A percentage width of exactly 100% is not turned into a constraint.
    // Spanning cells without a usable width add a fixed constraint of their minimum outer width.
    for( int indexY = 0; indexY < tableContent.size(); indexY++ ) {
      List<CellData> row = tableContent.get( indexY );
      for( int indexX = 0; indexX < row.size(); indexX++ ) {
        CellData cell = fetchCell( row, indexX );
        if( !!cell.filled ) {
          continue;
        }
        TableView.TableCellInfo content = cell.reference;
        if( content != null && content.getContent() != null && content.getContent() instanceof BlockView ) {
          LengthUnit widthUnit = ( (BlockView)content.getContent() ).getWidthUnit();
          // endIndex may run past the last column; addConstraintUnique clips it.
          int endIndex = indexX + content.getColspan();
          if( widthUnit != null && !widthUnit.isAsterisk() && !widthUnit.isAuto() && ( widthUnit.getType() != LengthUnit.REALTIVE || widthUnit.getValue() != 1 ) ) {
            addConstraintUnique( new WidthConstraint( widthUnit, indexX, endIndex ) );
          } else if( content.getContent() != null && content.getColspan() > 1 ) {
            int cellWidth = (int)content.getContent().getMinimumSpan( 0 );
            cellWidth += content.getContent().getBox().getTotalWidthGain();
            LengthUnit prefWidth = new LengthUnit( cellWidth );
            addConstraintUnique( new WidthConstraint( prefWidth, indexX, endIndex ) );
          }
        }
      }
    }

    // The table's minimum and preferred widths are the sums of the virtual column widths, plus
    // spacing.
    minimumWidth = 0;
    preferredWidth = 0;
    for( ColumnData width : columnData ) {
      minimumWidth += width.virtualMin;
      preferredWidth += width.virtualMax;
    }

    // n columns leave n+1 horizontal gaps, one before each column and one after the last: 3
    // columns with spacing 2 reserve 8 pixels.
    cellSpacingHtotal = cellSpacingH * ( columnData.size() + 1 );
    minimumWidth += cellSpacingHtotal;
    preferredWidth += cellSpacingHtotal;

    // An absolute table width raises both the minimum and the preferred width to it. A percentage
    // other than 100% enlarges the preferred width through a unit that holds the inverse fraction,
    // so at 50% the preferred width is resolved through a 200% unit.
    LengthUnit wu = view.getWidthUnit();
    if( wu != null ) {
      if( wu.isAbsolute() ) {
        int setWidth = (int)wu.calculateValue( 0, view );
        if( minimumWidth < setWidth ) {
          minimumWidth = setWidth;
        }
        if( preferredWidth < setWidth ) {
          preferredWidth = setWidth;
        }
      } else if( wu.getType() == LengthUnit.REALTIVE && wu.getValue() != 1 ) {
        LengthUnit reverse = new LengthUnit( "100%", 1f / wu.getValue(), LengthUnit.REALTIVE );
        preferredWidth = (int)Math.ceil( reverse.calculateValue( preferredWidth, getView() ) );
      }
    }

    setPreLayouted();
  }

  /**
   * Sets size, max and virtualMax of one column to the resolved width and leaves min alone.
   * Indexes beyond the grid are ignored, because col elements may describe more columns than any
   * row has.
   */
  private void fixWidthOfColumn( int index, LengthUnit width ) {
    if( index >= columnData.size() ) {
      return;
    }
    int value = Math.round( width.calculateValue( 1, table ) );
    ColumnData col = columnData.get( index );
    col.size = value;
    col.max = value;
    col.virtualMax = value;
  }

  /**
   * Returns a BackgroundPainter only when the element has a non-transparent background color or a
   * background image other than none. Otherwise, and for a null element, it returns null.
   */
  private IBackgroundPainter createPainter( Element element ) {
    if( element == null ) {
      return null;
    }
    ColorValue color = StyleResolver.getAttributeValue( element, AttributeFinder.BACKGROUND_COLOR );
    UriValue image = StyleResolver.getAttributeValue( element, AttributeFinder.BACKGROUND_IMAGE );
    if( color != null && !color.isTransparent() || image != null && !image.isNone() ) {
      return new BackgroundPainter( element, getView().getRenderContext() );
    }
    return null;
  }

  /**
   * Add a constraint, but avoid adding of an constraint where a better one is
   * already added.
   * 
   * @param constraint
   */
  private void addConstraintUnique( WidthConstraint constraint ) {
    // Constraints that start past the last column are dropped, and those that run past it are
    // clipped to it, so later code can index columnData directly.
    if( constraint.start >= columnData.size() ) {
      return;
    }
    if( constraint.end > columnData.size() ) {
      constraint.end = columnData.size();
    }
    // Only the first existing constraint with the same range and type and an amount no larger than
    // the new one is replaced; a larger existing one stays, and the new one is added beside it.
    // The loop breaks right after remove because continuing a TreeSet iteration after a direct
    // removal could throw ConcurrentModificationException.
    for( WidthConstraint oldConst : constraints ) {
      if( oldConst.start == constraint.start && oldConst.end == constraint.end && oldConst.type == constraint.type && oldConst.amount.getValue() <= constraint.amount.getValue() ) {
        constraints.remove( oldConst );
        break;
      }
    }
    constraints.add( constraint );
  }

  /**
   * Resolves the collapsed border between two horizontally adjacent boxes. Each box contributes
   * the side facing the other; at a table edge, the table's own outer side is used instead. A
   * hidden border wins outright. Otherwise the wider border wins; at equal widths the higher style
   * constant wins, and the left box wins ties. At a table edge, an equal width goes to the cell
   * and not the table: a 1 pixel table border against a 1 pixel cell border at the left edge
   * yields the cell's.
   */
  private BorderDescription getWinningBorder( BoxView boxLeft, BoxView boxRight, boolean isTableLeftEdge, boolean isTableRightEdge ) {
    BorderDescription left;
    BorderDescription right;
    if( isTableLeftEdge ) {
      left = getBorder( boxLeft, true );
    } else {
      left = getBorder( boxLeft, false );
    }
    if( isTableRightEdge ) {
      right = getBorder( boxRight, false );
    } else {
      right = getBorder( boxRight, true );
    }
    // a hidden border takes precedence over any other border
    if( left.style == BorderStyleValue.HIDDEN ) {
      return left;
    }
    if( right.style == BorderStyleValue.HIDDEN ) {
      return right;
    }

    // compare the border widths, then the styles
    if( right.width <= left.width && ( !isTableLeftEdge || right.width != left.width ) ) {
      if( right.width >= left.width && ( !isTableRightEdge || right.width != left.width ) ) {
        if( right.style != left.style ) {
          return ( right.style > left.style ) ? right : left;
        }
        return left;
      }
      return left;
    }
    return right;
  }

  /**
   * The same resolution vertically: the boxes above and below compete, the table's top or bottom
   * side is used at table edges, the upper box wins ties, and the cell wins equal widths at a
   * table edge.
   */
  private BorderDescription getWinningBorderH( BoxView boxTop, BoxView boxBottom, boolean isTableTopEdge, boolean isTableBottomEdge ) {
    BorderDescription top;
    BorderDescription bottom;
    if( isTableTopEdge ) {
      top = getBorderH( boxTop, true );
    } else {
      top = getBorderH( boxTop, false );
    }
    if( isTableBottomEdge ) {
      bottom = getBorderH( boxBottom, false );
    } else {
      bottom = getBorderH( boxBottom, true );
    }
    // a hidden border takes precedence over any other border
    if( top.style == BorderStyleValue.HIDDEN ) {
      return top;
    }
    if( bottom.style == BorderStyleValue.HIDDEN ) {
      return bottom;
    }

    // compare the border widths, then the styles
    if( bottom.width <= top.width && ( !isTableTopEdge || bottom.width != top.width ) ) {
      if( bottom.width >= top.width && ( !isTableBottomEdge || bottom.width != top.width ) ) {
        if( bottom.style != top.style ) {
          return ( bottom.style > top.style ) ? bottom : top;
        }
        return top;
      }
      return top;
    }
    return bottom;
  }

  /**
   * Calculate the border style and size for a box.
   * 
   * @param box
   *          The box to check.
   * @param left
   * @return the {@link BorderDescription} of the box
   */
  private BorderDescription getBorder( BoxView box, boolean left ) {
    // The width comes from the paint insets for TableBoxPainter boxes and from the border insets
    // for any other box; left selects the left side, otherwise the right side.
    BorderDescription border = new BorderDescription();
    IBoxPainter boxPainter = box.getBox();
    if( left ) {
      border.style = boxPainter.setBorderStyles().left;
      if( boxPainter instanceof TableBoxPainter ) {
        // Some special handling for table elements. These Array can be wrapped at a shared box, so we get the internal ones.
        border.width = ( (TableBoxPainter)boxPainter ).getPaintInsets().left;
      } else {
        // here are the original resolved Values. do not change
        border.width = boxPainter.setBorderInsets().left;
      }
    } else {
      border.style = boxPainter.setBorderStyles().right;
      if( boxPainter instanceof TableBoxPainter ) {
        // Some special handling for table elements. These Array can be wrapped at a shared box, so we get the internal ones.
        border.width = ( (TableBoxPainter)boxPainter ).getPaintInsets().right;
      } else {
        // here are the original resolved Values. do not change
        border.width = boxPainter.setBorderInsets().right;
      }
    }
    border.source = box;
    return border;
  }

  /**
   * Calculate the border style and size for a box.
   * 
   * @param box
   *          The box to check.
   * @param top
   * @return the {@link BorderDescription} of the box
   */
  private BorderDescription getBorderH( BoxView box, boolean top ) {
    BorderDescription border = new BorderDescription();
    IBoxPainter boxPainter = box.getBox();
    if( top ) {
      border.style = boxPainter.setBorderStyles().top;
      if( boxPainter instanceof TableBoxPainter ) {
        // Some special handling for table elements. These Array can be wrapped at a shared box, so we get the internal ones.
        border.width = ( (TableBoxPainter)boxPainter ).getPaintInsets().top;
      } else {
        // here are the original resolved Values. do not change
        border.width = boxPainter.setBorderInsets().top;
      }
    } else {
      border.style = boxPainter.setBorderStyles().bottom;
      if( boxPainter instanceof TableBoxPainter ) {
        // Some special handling for table elements. These Array can be wrapped at a shared box, so we get the internal ones.
        border.width = ( (TableBoxPainter)boxPainter ).getPaintInsets().bottom;
      } else {
        // here are the original resolved Values. do not change
        border.width = boxPainter.setBorderInsets().bottom;
      }
    }
    border.source = box;
    return border;
  }

  /**
   * Handle the first pass of the ATL layout algorithm.
   * 
   * @param cells
   *          the cell to get the data from.
   */
  private void doATLpass1( List<ListRow<CellData>> cells ) {
    int rowNum = 0;
    for( List<CellData> row : cells ) {
      // isLastRow is true only for the final row of the combined list, whose bottom border then
      // competes with the table's.
      ListRow<CellData> nextRow = getNextRow( cells, rowNum );
      boolean isLastRow = nextRow == null;
      for( int i = 0; i < row.size(); i++ ) {
        CellData cell = row.get( i );
        if( cell == null || cell.reference == null ) {
          continue;
        }
        // Every slot with a reference, including slots covered by a span, gets a width layout of
        // its content and border resolution; only the width measurement further down skips covered
        // slots.
        BoxView content = cell.reference.getContent();
        if( content != null ) {
          content.performLayoutWidth();
        }

        if( borderCollapse ) {
          BorderDescription leftBorder;
          // A left neighbour counts only when its slot holds a reference; in the first column or
          // next to an empty slot, the table's left side is the competitor.
          if( i == 0 || row.get( i - 1 ).reference == null ) {
            leftBorder = getWinningBorder( table, content, true, false );
          } else {
            leftBorder = getWinningBorder( row.get( i - 1 ).reference.getContent(), content, false, false );
          }

          BorderDescription rightBorder;
          if( i == row.size() - 1 || row.get( i + 1 ).reference == null ) {
            rightBorder = getWinningBorder( content, table, false, true );
          } else {
            rightBorder = getWinningBorder( content, row.get( i + 1 ).reference.getContent(), false, false );
          }

          BorderDescription topBorder;
          if( rowNum == 0 ) {
            topBorder = getWinningBorderH( table, content, true, false );
          } else {
            List<CellData> rowAbove = cells.get( rowNum - 1 );
            // A row above or below that is shorter, or empty at this column, leaves the cell with
            // its own border on that side, with no competition.
            if( rowAbove.size() > i && rowAbove.get( i ).reference != null ) {
              BoxView cellAbove = rowAbove.get( i ).reference.getContent();
              topBorder = getWinningBorderH( cellAbove, content, false, false );
            } else {
              topBorder = getBorderH( content, true );
            }
          }
          BorderDescription bottomBorder;
          if( isLastRow ) {
            bottomBorder = getWinningBorderH( content, table, false, true );
          } else if( nextRow == null || nextRow.size() <= i || nextRow.get( i ).reference == null ) {
            bottomBorder = getBorderH( content, false );
          } else {
            BoxView cellBelow = nextRow.get( i ).reference.getContent();
            bottomBorder = getWinningBorderH( content, cellBelow, false, false );
          }

          if( content != null ) {
            IBoxPainter contentBox = content.getBox();
            TableBoxPainter tablePainter = contentBox instanceof TableBoxPainter ? (TableBoxPainter)contentBox : null;

            // Interior edges first get half the winning width, rounded up on the left and top and
            // down on the right and bottom: a 3 pixel border gives 2 on a left side and 1 on a
            // right side.
            if( i > 0 ) {
              contentBox.setBorderInsets().left = (int)Math.ceil( leftBorder.width / 2f );
            } else if( leftBorder.source != content ) {
              contentBox.setBorderInsets().left = 0;
            } else if( tablePainter != null ) {
              tablePainter.setLeftIsTableBorder( true );
            }

            // The right-edge test uses the column count rather than the row length, so a cell that
            // ends a shorter row is handled as interior here.
            if( i < columnData.size() - 1 ) {
              contentBox.setBorderInsets().right = (int)Math.floor( rightBorder.width / 2f );
            } else if( rightBorder.source != content ) {
              contentBox.setBorderInsets().right = 0;
            } else if( tablePainter != null ) {
              tablePainter.setRightIsTableBorder( true );
            }

            if( rowNum > 0 ) {
              contentBox.setBorderInsets().top = (int)Math.ceil( topBorder.width / 2f );
            } else if( topBorder.source != content ) {
              contentBox.setBorderInsets().top = 0;
            } else if( tablePainter != null ) {
              tablePainter.setTopIsTableBorder( true );
            }

            if( !isLastRow ) {
              contentBox.setBorderInsets().bottom = (int)Math.floor( bottomBorder.width / 2f );
            } else if( bottomBorder.source != content ) {
              contentBox.setBorderInsets().bottom = 0;
            } else if( tablePainter != null ) {
              tablePainter.setBottomIsTableBorder( true );
            }

            // Each side this cell lost gets no style and no inset, so only the winning box draws
            // that border.
            if( leftBorder.source != content ) {
              contentBox.setBorderStyles().left = 0;
              contentBox.setBorderInsets().left = 0;
            }

            if( rightBorder.source != content ) {
              contentBox.setBorderStyles().right = 0;
              contentBox.setBorderInsets().right = 0;
            }

            if( topBorder.source != content ) {
              contentBox.setBorderStyles().top = 0;
              contentBox.setBorderInsets().top = 0;
            }

            if( bottomBorder.source != content ) {
              contentBox.setBorderStyles().bottom = 0;
              contentBox.setBorderInsets().bottom = 0;
            }
          }

        }
        // Covered slots take part only in border resolution; widths are measured once, at the slot
        // where the cell starts.
        if( cell.filled ) {
          continue;
        }
        int colspan = cell.reference.getColspan();
        if( colspan == 1 ) {
          if( content != null ) {
            // The minimum and preferred spans plus the box's total width gain give the outer
            // widths the column must hold.
            int minWidth = (int)content.getMinimumSpan( 0 ) + content.getBox().getTotalWidthGain();
            int maxWidth = (int)content.getPreferredSpan( 0 ) + content.getBox().getTotalWidthGain();
            LengthUnit widthUnit = content.getWidthUnit();

            ColumnData currentCol = columnData.get( i );
            if( currentCol == null ) {
              currentCol = new ColumnData();
              columnData.set( i, currentCol );
            }
            if( currentCol.virtualMax < maxWidth ) {
              currentCol.virtualMax = maxWidth;
            }
            if( widthUnit != null && widthUnit.isAbsolute() ) {
              int minByUnit = (int)widthUnit.getValue();
              currentCol.size = minByUnit;
            }
            if( currentCol.min < minWidth ) {
              currentCol.min = minWidth;
            }
            if( currentCol.max < maxWidth ) {
              currentCol.max = maxWidth;
            }
            if( currentCol.virtualMin < minWidth ) {
              currentCol.virtualMin = minWidth;
            }
          } else {
            // Cells without content still create their column entry, so later passes do not meet a
            // null entry for this column.
            ColumnData currentCol = columnData.get( i );
            if( currentCol == null ) {
              currentCol = new ColumnData();
              columnData.set( i, currentCol );
            }
          }
        } else {
          if( content != null ) {
            int minWidth = (int)content.getMinimumSpan( 0 ) + content.getBox().getTotalWidthGain();
            int maxWidth = (int)content.getPreferredSpan( 0 ) + content.getBox().getTotalWidthGain();

            // A spanning cell compares its need with the sum of the spanned virtual widths plus
            // the inner spacing and spreads any shortfall evenly. A colspan 2 cell needing 110
            // over columns of 40 and 50 with spacing 4 lacks 16, so each column's virtual minimum
            // grows by 8. Only the virtual values change; min and max keep reflecting
            // single-column cells.
            int subCellsMinWidth = 0;
            int subCellsMaxWidth = 0;
            for( int j = 0; j < colspan; j++ ) {
              ColumnData currentCol = columnData.get( i + j );
              if( currentCol == null ) {
                currentCol = new ColumnData();
                columnData.set( i + j, currentCol );
              }
              subCellsMinWidth += currentCol.virtualMin;
              subCellsMaxWidth += currentCol.virtualMax;
            }
            subCellsMinWidth += ( colspan - 1 ) * cellSpacingH;
            subCellsMaxWidth += ( colspan - 1 ) * cellSpacingH;

            if( minWidth > subCellsMinWidth ) {
              int diff = minWidth - subCellsMinWidth;
              int[] dist = distribute( diff, colspan );
              for( int j = 0; j < colspan; j++ ) {
                ColumnData currentCol = columnData.get( i + j );
                currentCol.virtualMin += dist[j];
              }
            }
            if( maxWidth > subCellsMaxWidth ) {
              int diff = maxWidth - subCellsMaxWidth;
              int[] dist = distribute( diff, colspan );
              for( int j = 0; j < colspan; j++ ) {
                ColumnData currentCol = columnData.get( i + j );
                currentCol.virtualMax += dist[j];
              }
            }
          } else {
            for( int j = 0; j < colspan; j++ ) {
              ColumnData currentCol = columnData.get( i + j );
              if( currentCol == null ) {
                currentCol = new ColumnData();
                columnData.set( i + j, currentCol );
              }
            }
          }
        }
      }
      rowNum++;
    }
  }

  /**
   * Distribute an integer to multiple parts.
   * 
   * @param amount
   * @param n
   * @return an Array of integer properly distributed.
   */
  private int[] distribute( int amount, int n ) {
    // Works from the last part to the first, giving each part round(remaining / parts left); the
    // first part takes whatever is left, so the parts add up to amount exactly. 10 over 3 gives 3,
    // 4, 3, and n = 0 yields an empty array.
    int[] result = new int[n];
    for( int i = n; i > 0; i-- ) {
      int share = (int)Math.round( (double)amount / i );
      result[i - 1] = share;
      amount -= share;
    }
    return result;
  }

  /**
   * Get the row following the row with the provided number.
   * 
   * @param cells
   *          the cells to verify
   * @param rowNum
   *          the row to skip
   * @return the only valid row or <b>null</b>
   */
  private ListRow<CellData> getNextRow( List<ListRow<CellData>> cells, int rowNum ) {
    // Within the given list this is simply the following entry; the header and body checks apply
    // only when one of those part lists is passed itself and its last row has been reached.
    if( rowNum < cells.size() - 1 ) {
      return cells.get( rowNum + 1 );
    }
    if( cells == tableHeader ) {
      if( tableContent.size() > 0 ) {
        return tableContent.get( 0 );
      }
      if( tableFooter.size() > 0 ) {
        return tableFooter.get( 0 );
      }
    }
    if( cells == tableContent ) {
      if( tableFooter.size() > 0 ) {
        return tableFooter.get( 0 );
      }
    }
    return null;
  }

  /**
   * Prepare the analyzation of the table part,
   * 
   * @param source
   * @param target
   */
  private void prepareTablePart( TableView.TableRowGroup source, List<ListRow<CellData>> target ) {
    // Each cell goes into the next slot of its row that is not already taken by an earlier cell or
    // by a rowspan from a row above.
    int x = 0;
    int y = 0;

    // columns is the widest row of this part, counted by countValidCells.
    int columns = 0;
    for( TableView.TableRowInfo row : source.getRows() ) {
      columns = Math.max( columns, row.countValidCells() );
    }

    for( TableView.TableRowInfo row : source.getRows() ) {
      x = 0;
      ListRow<CellData> thisRow = fetchLine( target, y );
      thisRow.painter = createPainter( row.getSource() );
      CellData thisCell;
      List<TableView.TableCellInfo> cells = row.getCells();

      // A row that is short and contains error cells has its last cell's colspan stretched to the
      // part's width: with 4 columns and 2 cells, the last cell gets colspan 3.
      if( cells.size() < columns && cells.size() > 0 && row.countErrorCells() > 0 ) {
        TableView.TableCellInfo lastCell = cells.get( cells.size() - 1 );
        lastCell.setColspan( columns - cells.size() + 1 );
      }

      for( TableView.TableCellInfo cell : cells ) {
        thisCell = fetchCell( thisRow, x );
        // Slots held by rowspans from rows above are skipped; each one picks up this row's painter
        // if it has none.
        while( thisCell == null || thisCell.filled || thisCell.reference != null ) {
          if( thisCell != null && thisCell.rowPainter == null ) {
            thisCell.rowPainter = thisRow.painter;
          }
          x++;
          thisCell = fetchCell( thisRow, x );
        }
        if( thisCell.rowPainter == null ) {
          thisCell.rowPainter = thisRow.painter;
        }
        thisCell.filled = false;
        thisCell.reference = cell;
        if( cell.getContent() != null ) {
          cell.getContent().performPreLayout();
        }

        // Every covered slot, the starting one included, is marked filled with this cell and the
        // starting row's painter, and the first-column slot of the last spanned row becomes
        // fillFinish. For a 2 by 2 cell at column 1 of row 0, slots (1,0), (2,0), (1,1) and (2,1)
        // are filled, and (1,1) is fillFinish.
        if( cell.getRowspan() > 1 || cell.getColspan() > 1 ) {

          for( int offsetY = 0; offsetY < cell.getRowspan(); offsetY++ ) {
            List<CellData> spanRow = fetchLine( target, y + offsetY );
            CellData spanCell;
            for( int offsetX = 0; offsetX < cell.getColspan(); offsetX++ ) {
              spanCell = fetchCell( spanRow, x + offsetX );
              spanCell.filled = true;
              spanCell.reference = cell;
              spanCell.rowPainter = thisRow.painter;
              if( offsetX == 0 && offsetY == cell.getRowspan() - 1 ) {
                spanCell.fillFinish = true;
              }
            }
          }
        }
        // The span loop also marked the starting slot as filled, so it is reset here to keep it
        // the cell's own slot.
        thisCell.filled = false;
        x++;
      }
      y++;
    }
  }

  /**
   * Fetch the cell assigned to this line. The line is created if it does not exists.
   * The columnData is also created.
   * 
   * @param line
   * @param cellNr
   * @return the cell
   */
  private CellData fetchCell( List<CellData> line, int cellNr ) {
    // Keeps columnData at least as long as the widest row by appending null placeholders, which
    // doATLpass1 fills with ColumnData.
    while( line.size() <= cellNr ) {
      line.add( new CellData() );
      if( columnData.size() < line.size() ) {
        columnData.add( null );
      }
    }
    return line.get( cellNr );
  }

  /**
   * Fetch the row assigned to this number. The row is created if it does not exists.
   * The rowHight is also created.
   * 
   * @param target
   * @param line
   * @return the row
   */
  private ListRow<CellData> fetchLine( List<ListRow<CellData>> target, int line ) {
    // Pads rowHeight with nulls as rows are created; calculateRowHeights clears it before adding
    // real values.
    while( target.size() <= line ) {
      target.add( new ListRow<CellData>() );
      if( rowHeight.size() < target.size() ) {
        rowHeight.add( null );
      }
    }
    return target.get( line );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int adjustWidth() {
    // Returns the inner width available to the columns, without cell spacing or the table box's
    // width gain. A set width is resolved either absolutely or against the parent layout's current
    // width, which requires the parent to be an ILayouted, and it also becomes widthPref.
    // Otherwise the parent block's current width, or the view's own content width, is used and
    // widthPref is left as it is. A parent of 500 with spacing 8 and a gain of 10 gives 482.
    int maxBoxSize = 0;
    LengthUnit l = view.getWidthUnit();
    if( l != null && !l.isAuto() ) {
      if( l.isAbsolute() ) {
        maxBoxSize = Math.round( l.calculateValue( 1, view ) );
      } else {
        ILayouted bv = (ILayouted)view.getParent();
        int refSize = bv.getLayout().getCurrentWidth();
        maxBoxSize = Math.round( l.calculateValue( refSize, view ) );
      }
      maxBoxSize -= cellSpacingHtotal;
      maxBoxSize -= view.getBox().getTotalWidthGain();
      widthPref = maxBoxSize;
    } else {
      if( view.getParent() != null && view.getParent() instanceof BlockView ) {
        maxBoxSize = ( (BlockView)view.getParent() ).getLayout().getCurrentWidth();
      } else {
        maxBoxSize = view.getContentWidth();
      }
      maxBoxSize -= cellSpacingHtotal;
      maxBoxSize -= view.getBox().getTotalWidthGain();
    }

    // Both results are raised to the table minimum less spacing and left and right border padding,
    // so the columns are offered at least their combined minimum.
    int minimumInnerBox = minimumWidth - cellSpacingHtotal - view.getBox().getLeftBorderPadding() - view.getBox().getRightBorderPadding();
    if( maxBoxSize < minimumInnerBox ) {
      maxBoxSize = minimumInnerBox;
    }
    if( widthPref < minimumInnerBox ) {
      widthPref = minimumInnerBox;
    }

    // widthMax caps every later scaling step in layoutWidth.
    widthMax = maxBoxSize;

    return maxBoxSize;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void layoutWidth() {
    // widthPref starts as the preferred width without spacing; adjustWidth replaces it when the
    // table sets a width, and raises it to the minimum.
    widthPref = preferredWidth - cellSpacingHtotal;
    adjustWidth();

    width = 0;
    for( ColumnData data : columnData ) {
      // Columns whose min, max and size are all still zero take their virtual widths; every column
      // then starts at its minimum.
      if( data.min == 0 && data.max == 0 && data.size == 0 ) {
        data.min = data.virtualMin;
        data.max = data.virtualMax;
      }
      data.size = data.min;
    }

    // step 1 : apply fixed constraints
    for( WidthConstraint constraint : constraints ) {
      // Fixed constraints come widest range first, then largest amount first, as the constraint
      // order dictates; scale(0) then moves the columns toward widthPref within widthMax.
      if( constraint.type != CELL_TYPE_FIXED ) {
        continue;
      }
      applyConstraintFixed( constraint );
    }
    scale( 0 );

    float total = 0;
    boolean[] affected = new boolean[columnData.size()];

    // step 2 : apply relative constraints width of the start position (we can apply this on the min size of this column without any side effects)
    for( WidthConstraint constraint : constraints ) {
      // Only the first relative constraint met for each single column counts, and total sums those
      // fractions: 30% and 20% on two columns give 0.5.
      if( constraint.type != CELL_TYPE_RELATIVE ) {
        continue;
      }
      if( constraint.end - constraint.start > 1 ) {
        continue;
      }
      if( affected[constraint.start] ) {
        continue;
      }
      affected[constraint.start] = true;
      total += constraint.amount.getValue();
    }

    // step 3 : no we have to scale the table width so all fixed and percent sized columns fits. At first we check the side effects of the percent
    // constraints with an relative target size to all other columns
    boolean all = true;
    // When some columns have no percentage, the table must be wide enough for those columns to
    // fill the rest: unaffected widths of 300 with a total of 0.4 need 300 + 300 / 0.6 * 0.4 =
    // 500. A total of 100% or more is treated as 0.99 to keep the divisor positive. widthPref
    // grows to the result, but not past widthMax.
    float widhtNotAffected = 0;
    for( int i = 0; i < affected.length; i++ ) {
      if( !affected[i] ) {
        all = false;
        widhtNotAffected += columnData.get( i ).size;
      }
    }
    if( !all ) {
      float totalTMP = total;
      if( total >= 1 ) {
        totalTMP = 0.99f;
      }
      int newSize = (int)( widhtNotAffected + widhtNotAffected / ( 1f - totalTMP ) * totalTMP );
      if( newSize > widthPref ) {
        widthPref = newSize;
        if( widthPref > widthMax ) {
          widthPref = widthMax;
        }
      }

    }

    // step 4 : let us check if the given width will fulfill the target width, if not we have to upscale. Limit is the max width
    for( WidthConstraint constraint : constraints ) {
      // Each percentage column also asks for a width at which its maximum content fits its share:
      // a max of 120 at 30% asks for 400. Once widthPref reaches widthMax, the loop stops.
      if( constraint.type != CELL_TYPE_RELATIVE ) {
        continue;
      }
      if( constraint.end - constraint.start > 1 ) {
        continue;
      }
      int newSize = getConstraintUpscaleValue( constraint, total, widhtNotAffected, all );
      if( newSize <= widthPref ) {
        continue;
      }
      widthPref = newSize;
      if( widthPref > widthMax ) {
        widthPref = widthMax;
        break;
      }
    }

    // step 5 : now apply all single relative columns.
    for( WidthConstraint constraint : constraints ) {
      // Column sizes are set only now, once widthPref is final; scale(widthPref) then fits all
      // columns to it.
      if( constraint.type != CELL_TYPE_RELATIVE ) {
        continue;
      }
      if( constraint.end - constraint.start > 1 ) {
        continue;
      }
      applyConstraintSingleRelative( constraint, total, widhtNotAffected, all );
    }

    scale( widthPref );

    // The current width and the content width both include the cell spacing.
    setCurrentWidth( width + cellSpacingHtotal );
    view.setContentWidth( width + cellSpacingHtotal );
  }

  /**
   * Gives the table width at which a single column's max width equals its share; -1 marks
   * constraints that do not apply, including 100%. When every column has a percentage, the share
   * is normalized by the total, so 20% of a 50% total counts as 40%; otherwise it is normalized
   * only once the total reaches 100%.
   */
  private int getConstraintUpscaleValue( WidthConstraint constraint, float totalAmout, float notRelativeWidth, boolean all ) {
    if( constraint.type != CELL_TYPE_RELATIVE ) {
      return -1;
    }
    if( constraint.end - constraint.start > 1 ) {
      return -1;
    }
    float amount = constraint.amount.getValue();
    if( amount == 1 ) {
      return -1;
    }
    if( !all ) {
      if( totalAmout >= 1 ) {
        amount /= totalAmout;
        totalAmout = 0.99f;
      }
    } else {
      amount /= totalAmout;
    }
    ColumnData col = columnData.get( constraint.start );
    return Math.round( col.max / amount );
  }

  /**
   * Sets one column to its share of min(widthPref, widthMax), normalized by the total when every
   * column has a percentage, but never below its min. At 500 pixels a 30% column gets 150, or 180
   * if its min is 180. The column is then marked relative.
   */
  private void applyConstraintSingleRelative( WidthConstraint constraint, float totalAmout, float notRelativeWidth, boolean all ) {
    if( constraint.type != CELL_TYPE_RELATIVE ) {
      return;
    }
    if( constraint.end - constraint.start > 1 ) {
      return;
    }
    float amount = constraint.amount.getValue();
    if( amount == 1 ) {
      return;
    }
    float completeWidth = Math.min( widthPref, widthMax );
    if( !all ) {
      if( totalAmout >= 1 ) {
        totalAmout = 0.99f;
      }
    } else {
      amount /= totalAmout;
    }
    ColumnData col = columnData.get( constraint.start );
    int newColWidth = Math.round( completeWidth * amount );
    col.size = Math.max( col.min, newColWidth );
    col.type = CELL_TYPE_RELATIVE;
  }

  /**
   * A single-column fixed constraint marks the column fixed and only ever enlarges it, adding the
   * growth to width. A wider constraint subtracts the spanned columns' sizes and gives each auto
   * column in the range an equal integer share of any surplus. 300 over columns of 80, 90 and 100
   * adds 10 to each; with a surplus of 31, the remainder of 1 is dropped. The division happens
   * only for auto columns, so spreadTo is then above zero, and width is summed afresh afterwards.
   */
  private void applyConstraintFixed( WidthConstraint constraint ) {
    if( constraint.type != CELL_TYPE_FIXED ) {
      return;
    }
    if( columnData == null || columnData.size() == 0 ) {
      return;
    }
    int amount = (int)constraint.amount.getValue();
    if( constraint.end - constraint.start == 1 ) {
      ColumnData currentCol = columnData.get( constraint.start );
      int oldColWidth = currentCol.size;
      currentCol.type = constraint.type;
      if( oldColWidth < amount ) {
        width += amount - oldColWidth;
        currentCol.size = amount;
      }
    } else {
      int spreadTo = 0;
      for( int i = constraint.start; i < constraint.end; i++ ) {
        ColumnData data = columnData.get( i );
        if( data.type == CELL_TYPE_AUTO ) {
          spreadTo++;
        }
        amount -= data.size;
      }
      if( amount > 0 ) {
        width += amount;
        for( int i = constraint.start; i < constraint.end; i++ ) {
          ColumnData data = columnData.get( i );
          if( data.type == CELL_TYPE_AUTO ) {
            int oldColWidth = columnData.get( i ).size;
            columnData.get( i ).size = oldColWidth + amount / spreadTo;
          }
        }
      }
      width = 0;
      for( ColumnData cellWidth : columnData ) {
        width += cellWidth.size;
      }
    }
  }

  /**
   * Moves the column sum toward a target: fixedTarget when it is positive, otherwise widthPref,
   * capped at widthMax either way. With fixedTarget 0, the sum is left alone when it already lies
   * between widthPref and just below widthMax.
   */
  private void scale( int fixedTarget ) {
    width = 0;
    for( ColumnData cellWidth : columnData ) {
      width += cellWidth.size;
    }
    int targetWidth = widthPref;

    if( width >= widthPref && width < widthMax ) {
      if( fixedTarget == 0 || fixedTarget == width ) {
        return;
      }
    }
    if( width < widthPref ) {
      targetWidth = widthPref;
    }
    if( fixedTarget > 0 ) {
      targetWidth = fixedTarget;
    }
    if( targetWidth > widthMax ) {
      targetWidth = widthMax;
    }

    int diff = targetWidth - width;
    if( diff == 0 ) {
      return;
    }

    // scale up
    int[] scaleMin = new int[3];
    // Per-type totals of size, of max (or of size when no max is known), of min, and of the column
    // count, indexed by the CELL_TYPE constants; sizes below min are raised first.
    int[] scaleMax = new int[3];
    int[] scaleShare = new int[3];
    int[] scaleSize = new int[3];
    for( ColumnData data : columnData ) {
      if( data.size < data.min ) {
        data.size = data.min;
      }
      scaleSize[data.type] += data.size;
      scaleMax[data.type] += data.max > 0 ? data.max : data.size;
      scaleMin[data.type] += data.min;
      scaleShare[data.type]++;
    }

    // correct the scaling factor for the case we have only empty content
    if( width < widthMax && scaleMax[CELL_TYPE_AUTO] == 0 && scaleMax[CELL_TYPE_RELATIVE] == 0 && scaleMax[CELL_TYPE_FIXED] > 0 && scaleShare[CELL_TYPE_FIXED] == columnData.size() ) {
      // A table whose columns are all fixed is not stretched unless the table itself has an
      // absolute width that differs from the current sum.
      int fixedWidth;
      if( view.getWidthUnit() == null || !view.getWidthUnit().isAbsolute() ) {
        return;
      }
      fixedWidth = (int)view.getWidthUnit().calculateValue( 0, view );
      if( fixedWidth == width ) {
        return;
      }
    }

    // Types are served in the order auto, fixed, relative; each takes what it can of the
    // difference, and the rest passes to the next type. Growth offers a type the whole difference.
    // Shrinking is limited to bringing its columns down to their minimums: a difference of -50
    // against auto columns 30 above their minimums takes only -30.
    for( int type = CELL_TYPE_AUTO; type <= CELL_TYPE_RELATIVE; type++ ) {
      int numberOfElementsOfThisType = scaleShare[type];
      if( numberOfElementsOfThisType <= 0 ) {
        continue;
      }
      int part;
      if( diff > 0 ) {
        part = diff;
      } else {
        int bestScale = ( scaleMin[type] - scaleSize[type] );
        if( bestScale > diff ) {
          part = bestScale;
        } else {
          part = diff;
        }
      }
      diff -= part;
      width += part;

      int currentShare;
      currentShare = part;

      int total = scaleMax[type] - scaleSize[type];
      if( part > 0 && total > 0 && scaleMax[type] > 0 ) {
        // up scaling
        float scaleFactor = 0f;
        // Growth first moves columns toward their max in proportion to their remaining room, with
        // the factor capped at 1: 60 pixels over rooms of 100 and 50 give a factor of 0.4, so the
        // columns gain 40 and 20.
        if( total < part ) {
          scaleFactor = 1;
        } else {
          scaleFactor = (float)part / (float)total;
        }
        for( ColumnData data : columnData ) {
          if( data.type != type ) {
            continue;
          }
          int amount = data.max - data.size;
          if( amount <= 0 ) {
            continue;
          }
          int appliableDifference = Math.round( amount * scaleFactor );
          part -= appliableDifference;
          data.size += appliableDifference;
        }
      }
      currentShare = part;
      if( part != 0 && scaleMax[type] > 0 ) {
        // distribute the rest weighted by the column sizes
        int potential = 0;
        // What is left is weighted by each column's max (or size) when growing, or by its distance
        // above min when shrinking, and no column is pushed below its min. A positive remainder
        // after rounding goes to the last column of the table.
        for( ColumnData data : columnData ) {
          if( data.type != type ) {
            continue;
          }
          potential += part >= 0 ? data.max > 0 ? data.max : data.size : data.size - data.min;
        }
        if( potential != 0 ) {
          for( ColumnData data : columnData ) {
            if( data.type != type ) {
              continue;
            }
            float weight = (float)( part >= 0 ? data.max > 0 ? data.max : data.size : data.size - data.min ) / (float)potential;
            int appliableDifference = Math.round( currentShare * weight );
            if( appliableDifference < data.min - data.size ) {
              appliableDifference = data.min - data.size;
            }
            part -= appliableDifference;
            data.size += appliableDifference;
          }
          if( part > 0 ) {
            ColumnData data = columnData.get( columnData.size() - 1 );
            data.size += part;
          }
        }
      }

      // The unused part goes back into diff and out of width, so the next type can take it.
      diff += part;
      width -= part;
      if( diff == 0 ) {
        break;
      }
    }

    // spread a remaining difference over all columns
    for( int type = CELL_TYPE_AUTO; type <= CELL_TYPE_RELATIVE; type++ ) {
      // When more than 2 pixels remain, each column gets diff divided by the current type's column
      // count, again never going below its min.
      int remaining = scaleShare[type];
      if( remaining <= 0 ) {
        continue;
      }
      if( Math.abs( diff ) > 2 ) {
        for( ColumnData data : columnData ) {
          int appliableDifference = diff / remaining;
          if( appliableDifference < data.min - data.size ) {
            appliableDifference = data.min - data.size;
          }
          diff -= appliableDifference;
          data.size += appliableDifference;
        }
      }
    }

    // A remaining positive difference is spread over all columns. A negative one stays, and width
    // is recorded as the target minus it, that is, wider than the target.
    if( diff > 0 ) {
      int[] dist = distribute( diff, columnData.size() );
      int i = 0;
      for( ColumnData data : columnData ) {
        data.size += dist[i++];
      }
      diff = 0;
    }
    width = targetWidth - diff;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Shape modelToView( int pos, Shape shape, Position.Bias bias ) throws BadLocationException {
    Rectangle rect = shape.getBounds();
    // Positions inside an invisible table cannot be mapped, so the call throws.
    if( view.getVisibility() != VisibilityValue.VISIBLE ) {
      throw new BadLocationException( "Location is within a unvisible Element", pos );
    }

    int boxX = rect.x + view.getLeftInset();
    int boxY = rect.y + view.getTopInset() + view.getContentVerticalOffset();
    Shape returnValue = null;
    for( PositionInfo child : getChildren() ) {
      if( child.view == null ) {
        continue;
      }
      int startOffset = child.view.getStartOffset();
      int endOffset = child.view.getEndOffset();
      // The bias decides which cell owns a boundary. For a cell with offsets 10 to 20, forward
      // bias matches 10 to 19 and backward bias 11 to 20. A position between two cells therefore
      // goes to the following cell for forward bias and to the preceding cell for backward bias.
      if( bias == Position.Bias.Forward ) {
        endOffset = endOffset - 1;
      } else {
        startOffset = startOffset + 1;
      }
      if( startOffset <= pos && endOffset >= pos ) {
        // The child gets a rectangle at its recorded position, offset by the table's insets and
        // vertical content offset; null is returned when no child covers pos.
        rect.x = child.x + boxX;
        rect.y = child.y + boxY;
        rect.width = child.view.getOuterWidth();
        rect.height = child.view.getOuterHeight();
        returnValue = child.view.modelToView( pos, rect, bias );
        break;
      }
    }
    return returnValue;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int viewToModel( float x, float y, Shape shape, Position.Bias[] biasReturn ) {
    Rectangle rect = shape.getBounds();
    if( view.getVisibility() != VisibilityValue.VISIBLE ) {
      return -1;
    }

    int boxX = rect.x + view.getLeftInset();
    int boxY = rect.y + view.getTopInset() + view.getContentVerticalOffset();
    int returnValue = -1;
    Point refPoint = new Point( (int)x, (int)y );

    for( PositionInfo pos : getChildren() ) {
      if( pos.view == null ) {
        continue;
      }
      rect.x = pos.x + boxX;
      rect.y = pos.y + boxY;
      rect.width = pos.view.getOuterWidth();
      rect.height = pos.view.getOuterHeight();
      // A child that contains the point answers first.
      if( rect.contains( refPoint ) ) {
        returnValue = pos.view.viewToModel( x, y, rect, biasReturn );
        break;
      }
    }
    if( returnValue < 0 ) {
      // Otherwise, the child with the corner closest to the point answers, measured to the four
      // corners rather than the edges; -1 remains when the table has no cell views.
      double minDistance = Integer.MAX_VALUE;
      PositionInfo minPos = null;
      Point checkPoint = new Point();
      double minDist = 0;
      for( PositionInfo pos : getChildren() ) {
        if( pos.view == null ) {
          continue;
        }
        rect.x = pos.x + boxX;
        rect.y = pos.y + boxY;
        rect.width = pos.view.getOuterWidth();
        rect.height = pos.view.getOuterHeight();
        checkPoint.x = rect.x;
        checkPoint.y = rect.y;
        minDist = checkPoint.distance( refPoint );
        checkPoint.x += rect.width;
        minDist = Math.min( minDist, checkPoint.distance( refPoint ) );
        checkPoint.y += rect.height;
        minDist = Math.min( minDist, checkPoint.distance( refPoint ) );
        checkPoint.x -= rect.width;
        minDist = Math.min( minDist, checkPoint.distance( refPoint ) );
        if( minDist < minDistance ) {
          minDistance = minDist;
          minPos = pos;
        }
      }
      if( minPos != null ) {
        rect.x = minPos.x + boxX;
        rect.y = minPos.y + boxY;
        rect.width = minPos.view.getOuterWidth();
        rect.height = minPos.view.getOuterHeight();
        returnValue = minPos.view.viewToModel( x, y, rect, biasReturn );
      }
    }
    return returnValue;
  }

  @Override
  public void layoutVerticalAlign( final int align, final int baselineOffset ) {
    // no action needed, implemented in the layout method to be performed before the verticalAlignment
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void predictWidth( int width ) {
    // Only records the width; no column sizes change.
    this.width = width;
  }

  /**
   * @return true for a table with border collaps
   */
  public boolean isBorderCollapse() {
    return borderCollapse;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ViewPositionInfo getViewForPosition( Point position, Rectangle shape ) {
    // Returns the view the containing child reports, or a ViewPositionInfo for the cell itself,
    // flagged by whether the cell has child views, when the child reports none. Returns null when
    // the table is invisible or no entry contains the point.
    Rectangle rect = shape.getBounds();
    if( view.getVisibility() != VisibilityValue.VISIBLE ) {
      return null;
    }
    int boxX = rect.x + view.getLeftInset();
    int boxY = rect.y + view.getTopInset() + view.getContentVerticalOffset();
    ViewPositionInfo returnValue = null;
    for( PositionInfo pos : getChildren() ) {
      if( pos.view != null ) {
        rect.setBounds( pos.x + boxX, pos.y + boxY, pos.view.getOuterWidth(), pos.view.getOuterHeight() );

      } else {
        rect.setBounds( pos.x + boxX, pos.y + boxY, pos.width, pos.height );
      }
      if( rect.contains( position ) ) {
        returnValue = pos.view.getViewForPosition( position, rect );
        if( returnValue == null ) {
          return new ViewPositionInfo( rect, pos.view, pos.view.getViewCount() != 0 );
        }
        return returnValue;
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle getSpan() {
    return span;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void calculateCollapsedMargins() {
    // do nothing because the border collapse problem is solved inside the ATL table
  }
}
