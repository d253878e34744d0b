/*
 * Lays out a table inside page columns and splits it across as many following columns as it needs.
 * layout first checks whether the header, every data row and the footer fit below the column's
 * current top. If they don't, it places the rows that fit, writes a "-- More --" marker, asks the
 * page producer for the next column and repeats there with a "Continued" header until the
 * remaining rows and the footer fit. The banner, extra headers and header rows are redrawn in
 * every column, but footer rows and extra footers appear only once, at the end. The fit checks and
 * the drawing share the column's current top, which each drawing step advances.
 */
package zeyt.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import zeyt.util.StringUtils;

public class ZLColumnElement_TableBox implements ZLColumnElement
{
    protected String header = null;
    protected double width;

    /**
     * Height of the title banner, followed by headerSep of space; both count only when header is
     * non-null.
     */
    protected double headerHeight = 17;
    protected double headerSep = 3;

    /**
     * The first numHeaderRows table rows and the last numFooterRows rows are treated as header and
     * footer rows, and all rows between them are data rows.
     */
    protected int numHeaderRows = 0;
    protected int numFooterRows = 0;

    protected ZLTable table;

    /**
     * Producers drawn below the banner in every column; extraHeaderHeight is their running height
     * total, used by the fit checks.
     */
    protected List extraHeaders; // ZLPageElementProducer
    protected double extraHeaderHeight;

    protected List extraFooters; // ZLPageElementProducer
    protected double extraFooterHeight;

    protected ZLFont nextColumnFont = new ZLFont(8, ZLColor.BLACK, ZLFont.FACE_TimesNewRoman, false, false);
    protected double addAfter = 11;

    protected String footNote = null;

    public String getFootNote()
    {
        return footNote;
    }

    public void setFootNote( String n )
    {
        footNote = n;
    }

    public void setTable( ZLTable t )
    {
        this.table = t;
    }

    public List getExtraHeaders()
    {
        // Returns null rather than an empty list when no extra header was ever added, otherwise a
        // read-only view.
        if ( extraHeaders == null )
            return null;

        return Collections.unmodifiableList( extraHeaders );
    }

    public void addExtraHeader( ZLPageElementProducer extraHeader )
    {
        if ( extraHeaders == null )
        {
            extraHeaders = new ArrayList();
        }
        extraHeaders.add( extraHeader );

        // Each producer adds its height plus the 0.5 gap that addHeader leaves after it, so the
        // estimate matches what is drawn. The height is read only once, here.
        extraHeaderHeight += extraHeader.getHeight() + 0.5;
    }

    public double getExtraHeaderHeight()
    {
        return extraHeaderHeight;
    }

    public List getExtraFooters()
    {
        if ( extraFooters == null )
            return null;

        return Collections.unmodifiableList( extraFooters );
    }

    public void addExtraFooter( ZLPageElementProducer extraFooter )
    {
        if ( extraFooters == null )
        {
            extraFooters = new ArrayList();
        }
        extraFooters.add( extraFooter );

        // Mirrors addExtraHeader: height plus the 0.5 gap that addFooter leaves, read once at add
        // time.
        extraFooterHeight += extraFooter.getHeight() + 0.5;
    }

    public double getExtraFooterHeight()
    {
        return extraFooterHeight;
    }

    public ZLFont getHeaderFont()
    {
        return headerFont;
    }

    public void setHeaderFont( ZLFont headerFont )
    {
        this.headerFont = headerFont;
    }

    public double getHeaderHeight()
    {
        return headerHeight;
    }

    public void setHeaderHeight( double headerHeight )
    {
        this.headerHeight = headerHeight;
    }

    public double getHeaderSep()
    {
        return headerSep;
    }

    public void setHeaderSep( double headerSep )
    {
        this.headerSep = headerSep;
    }

    public int getNumHeaderRows()
    {
        return numHeaderRows;
    }

    public void setNumHeaderRows( int numHeaderRows )
    {
        this.numHeaderRows = numHeaderRows;
    }

    public int getNumFooterRows()
    {
        return numFooterRows;
    }

    public void setNumFooterRows( int numFooterRows )
    {
        this.numFooterRows = numFooterRows;
    }

    public String getHeader()
    {
        return header;
    }

    public void setHeader( String header )
    {
        this.header = header;
    }

    public double getWidth()
    {
        return width;
    }

    public void setWidth( double width )
    {
        this.width = width;
    }

    public ZLFont getNextColumnFont()
    {
        return nextColumnFont;
    }

    public void setNextColumnFont( ZLFont nextColumnFont )
    {
        this.nextColumnFont = nextColumnFont;
    }

    protected ZLFont headerFont = new ZLFont( 9, ZLColor.WHITE, ZLFont.FACE_TimesNewRoman, true, false );

    protected ZLBox getHeaderBox( ZLPageColumn col, String text )
    {
        // The banner spans the element width at x 0 and the column's current top. This method does
        // not advance the top; addHeader does that afterwards.
        ZLBox headBox = new ZLBox( col.getPage(), col.getBox(), getWidth(), headerHeight );
        headBox.setRoundBorder( true );
        headBox.setBorder( ZLColor.BLACK, 2.0 );
        headBox.setBackGroundColor( ZLColor.BLACK );
        headBox.setPosition( 0, col.getCurrentTop() );

        ZLTextBox headerText = new ZLTextBox( col.getPage(), headBox, text, headerFont, getWidth(), headerHeight );
        // Insets the title text 5 right and 3 down inside the black banner.
        headerText.setPosition( 5, 3 );

        return headBox;
    }

    public void setAddAfter( double d )
    {
        addAfter = d;
    }

    public ZLPageColumn layout( ZLPageColumn curColumn )
    {
        // The extra addAfter space (11 by default) is added to whichever column the table ends in,
        // which may not be the column passed in.
        curColumn = _layout( curColumn );

        curColumn.addCurrentTop( addAfter );

        return curColumn;
    }

    private ZLPageColumn _layout( ZLPageColumn curColumn )
    {
        // Case 1: the whole table fits in this column, so it is drawn once with no marker and no
        // continuation.
        if ( canFitTableAll( curColumn ) )
        {
            addHeader( curColumn, false );

            if ( table != null )
                addRows( curColumn, numHeaderRows, table.getNumRows() - numFooterRows, curColumn.totalHeight );

            addFooter( curColumn );

            return curColumn;
        }

        // iRow tracks the next data row still to place, starting after the header rows.
        int iRow = numHeaderRows;
        boolean bContinue = false;

        // Case 2: the table won't fit whole, but its minimum start does, so it begins here. If
        // this fails, nothing is drawn here and the table starts in the next column with a plain
        // (not Continued) header.
        if ( canFitTableStart( curColumn ) )
        {
            addHeader( curColumn, bContinue );
            bContinue = true;

            int iRowTo = table.getNumRows() - numFooterRows;
            // Stopping one row early means the last data row never lands in this column, so at
            // least one data row always carries over to the next column.
            iRowTo--; // need to fit -- more --
            // Keeps 11 points below the last row for the marker.
            double maxHeight = curColumn.totalHeight - DATA_ROW_MORE_HEIGHT;
            iRow += addRows( curColumn, iRow, iRowTo, maxHeight );

            addRow_MORE( curColumn );
        }

        // Moves to the column numbered one higher, which the page producer supplies.
        curColumn = curColumn.getPage().getPageProducer().getColumn( curColumn.getColNum() + 1 );

        while ( true )
        {
            addHeader( curColumn, bContinue );
            bContinue = true;

            // The header was just drawn in this column, so only the remaining rows and the footer
            // need to fit.
            if ( canFitTableEnd( curColumn, iRow ) )
            {
                if ( table != null )
                    iRow += addRows( curColumn, iRow, table.getNumRows() - numFooterRows, curColumn.totalHeight );

                addFooter( curColumn );
                return curColumn;
            }
            else
            {
                int iRowTo = table.getNumRows() - numFooterRows;
                iRowTo--; // need to fit -- more --
                double maxHeight = curColumn.totalHeight - DATA_ROW_MORE_HEIGHT;
                int numRowsAdded = addRows( curColumn, iRow, iRowTo, maxHeight );
                // If not even one row fits in a fresh column, the loop would otherwise ask for new
                // columns forever, so it stops with an exception.
                if ( numRowsAdded == 0 )
                {
                    throw new RuntimeException();
                }
                iRow += numRowsAdded;

                addRow_MORE( curColumn );

                curColumn = curColumn.getPage().getPageProducer().getColumn( curColumn.getColNum() + 1 );
                continue;
            }
        }
    }

    /**
     * must fit from [fromRow..last row-numFooterRows], exclusive, + extra footers
     */
    private boolean canFitTableEnd( ZLPageColumn curColumn, int iFrom )
    {
        // Header height is left out because the caller has already drawn the header in this
        // column.
        double d = getTotalFooterHeight();

        if ( table != null )
        {
            int iTo = table.getNumRows() - numFooterRows;
            // Data rows from iFrom up to but not including the first footer row.
            d += getRowsHeight( iFrom, iTo );
        }

        if ( curColumn.getCurrentTop() + d <= curColumn.getTotalHeight() )
        {
            // it fit, great!
            return true;
        }

        return false;
    }

    /**
     * Sums the row heights for the half-open range [iFrom, iTo); an empty or reversed range gives
     * 0.
     */
    private double getRowsHeight( int iFrom, int iTo )
    {
        double d = 0;

        for ( int i = iFrom; i < iTo; i++ )
        {
            d += table.getRowHeight( i );
        }

        return d;
    }

    protected boolean bAddMoreRow = true;
    /**
     * Height of the "-- More --" line. The fit checks reserve it even when bAddMoreRow is false.
     */
    private static final double DATA_ROW_MORE_HEIGHT = 11;

    public void setAddMoreRow( boolean b )
    {
        bAddMoreRow  = b;
    }


    private void addRow_MORE( ZLPageColumn curColumn )
    {
        // When the marker is turned off, nothing is drawn and the top is not advanced, although
        // callers have still reserved its 11 points.
        if ( !bAddMoreRow )
        {
            return;
        }

        ZLTextBox box = new ZLTextBox( curColumn.getPage(), curColumn.getBox(), "-- More --", nextColumnFont, getWidth(), DATA_ROW_MORE_HEIGHT );
        box.setTop( curColumn.getCurrentTop() );

        curColumn.addCurrentTop( DATA_ROW_MORE_HEIGHT );
    }

    private void addFooter( ZLPageColumn curColumn )
    {
        if ( table != null )
        {
            // Footer rows are the last numFooterRows indices; for example, 10 rows with 2 footer
            // rows draws rows 8 and 9.
            for ( int i = table.getNumRows() - numFooterRows; i < table.getNumRows(); i++ )
            {
                addRow( curColumn, i );
            }
        }

        if ( extraFooters != null )
        {
            Iterator itr = extraFooters.iterator();
            while ( itr.hasNext() )
            {
                ZLPageElementProducer extraFooter = ( ZLPageElementProducer ) itr.next();

                extraFooter.getPageElements( curColumn.getPage(), curColumn.getBox(), 0, curColumn.getCurrentTop() );

                curColumn.addCurrentTop( extraFooter.getHeight() );
                curColumn.addCurrentTop( 0.5 );
            }
            return;
        }
    }

    private void addRow( ZLPageColumn curColumn, int row )
    {
        // The height is read before displayRow, and the top advances by exactly that amount, so
        // the fit checks and the drawing agree.
        double rowHeight = table.getRowHeight( row );

        // Passes the column's footnote side to the table before each row is drawn.
        table.setDispFootnoteOnLeft( curColumn.isDispFootnoteOnLeft() );
        table.displayRow( curColumn.getPage(), curColumn.getBox(), row, 0, curColumn.getCurrentTop() );

        curColumn.addCurrentTop( rowHeight );
    }

    private void addHeader( ZLPageColumn curColumn, boolean bContinue )
    {
        // With no header text, no banner is drawn, but extra headers and header rows below are
        // still drawn.
        if ( header != null )
        {
            String head = getHeader();
            if ( bContinue )
            {
                head += " - Continued";
            }

            ZLBox headBox = getHeaderBox( curColumn, head );

            // The footnote appears only beside the first banner, never on a continued one.
            if ( !bContinue && !StringUtils.isBlank( footNote ) )
            {
                double l = 0;
                double t = 0;

                if ( curColumn.isDispFootnoteOnLeft() )
                {
                    // The footnote is placed in page coordinates, 8 left of the banner or at its
                    // right edge, and 3 above its top.
                    l = headBox.getPageX() - 8.0;
                    t = headBox.getPageY() - 3.0;
                }
                else
                {
                    l = headBox.getPageX() + headBox.getWidth();
                    t = headBox.getPageY() - 3.0;
                }

                ZLTextBox footNoteBox = new ZLTextBox( curColumn.getPage(),
                        curColumn.getPage().getPageBox(),
                        footNote,
                        curColumn.getPage().getFootNoteFont(),
                        9,
                        9 );
                footNoteBox.setPosition( l, t );
                footNoteBox.setAlign( 3 );
            }

            // The banner and its gap, 17 + 3 = 20 by default, are what getTotalHeaderHeight
            // counts.
            curColumn.addCurrentTop( getHeaderHeight() + getHeaderSep() );
        }

        if ( extraHeaders != null )
        {
            Iterator itr = extraHeaders.iterator();
            while ( itr.hasNext() )
            {
                ZLPageElementProducer extraHeader = ( ZLPageElementProducer ) itr.next();

                extraHeader.getPageElements( curColumn.getPage(), curColumn.getBox(), 0, curColumn.getCurrentTop() );

                curColumn.addCurrentTop( extraHeader.getHeight() );
                curColumn.addCurrentTop( 0.5 );
            }
        }

        // Header rows are table rows 0 to numHeaderRows-1, repeated at the top of every column.
        for ( int i = 0; i < numHeaderRows; i++ )
        {
            addRow( curColumn, i );
        }
    }

    private boolean canFitTableStart( ZLPageColumn curColumn )
    {
        // For example: banner 20, first data row 11 and marker 11 give 42, which must fit between
        // the current top and the column's total height.
        double d = getStartMinHeight();

        if ( curColumn.getCurrentTop() + d <= curColumn.getTotalHeight() )
        {
            // it fit, great!
            return true;
        }

        return false;
    }

    // return number of rows added
    private int addRows( ZLPageColumn curColumn, int iFrom, int iTo, double maxHeight )
    {
        int cn = 0;

        for ( int i = iFrom; i < iTo; i++ )
        {
            double d = table.getRowHeight( i );

            if ( curColumn.getCurrentTop() + d > maxHeight )
            {
                break;
            }

            addRow( curColumn, i );

            cn++;
        }

        return cn;
    }

    private boolean canFitTableAll( ZLPageColumn curColumn )
    {
        // For example: current top 100, banner 20, five 11-point data rows (55) and no footers
        // give 175, which fits a column of total height 700.
        double d = getTotalHeaderHeight();

        if ( table != null )
        {
            int iFrom = numHeaderRows;
            int iTo = table.getNumRows() - numFooterRows;

            d += getRowsHeight( iFrom, iTo );
        }

        d += getTotalFooterHeight();

        if ( curColumn.getCurrentTop() + d <= curColumn.getTotalHeight() )
        {
            // it fit, great!
            return true;
        }

        return false;
    }

    private double getStartMinHeight()
    {
        double d = getTotalHeaderHeight();

        if ( table != null )
        {
            // A table of exactly one data row needs that row and the footers; with more rows, the
            // start needs one row plus the "More" marker.
            int numDataRows = table.getNumRows() - numFooterRows - numHeaderRows;

            int iDataRowStart = numHeaderRows;
            // With no data rows at all, index numHeaderRows may be past the end, so no row height
            // is added.
            if ( iDataRowStart < table.getNumRows() )
                d += table.getRowHeight( iDataRowStart ); // need at least 1 row

            if ( numDataRows == 1 )
            {
                // only 1 row + footers
                d += getTotalFooterHeight();
            }
            else
            {
                d += DATA_ROW_MORE_HEIGHT;
            }
        }
        else
        {
            // With no table there are no rows, so header and extra footers are the whole height.
            d += getTotalFooterHeight();
        }

        return d;
    }

    private double getTotalHeaderHeight()
    {
        double d = extraHeaderHeight;

        if ( header != null )
            d += headerHeight + headerSep;

        if ( numHeaderRows > 0 )
        {
            for ( int i = 0; i < numHeaderRows; i++ )
            {
                d += table.getRowHeight( i );
            }

            return d;
        }

        return d;
    }

    private double getTotalFooterHeight()
    {
        double d = extraFooterHeight;

        if ( numFooterRows > 0 )
        {
            for ( int i = 0; i < numFooterRows; i++ )
            {
                // Counts back from the last row: with 10 rows and 2 footer rows it sums rows 9 and
                // 8.
                d += table.getRowHeight( table.getNumRows() - 1 - i );
            }
            return d;
        }

        return d;
    }

}
