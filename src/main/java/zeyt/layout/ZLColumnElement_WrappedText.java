/*
 * Lays out a list of plain-text paragraphs as wrapped lines inside page columns, by building a
 * one-column ZLTable and handing it to an internal ZLColumnElement_TableBox. The header, footnote,
 * width and extra header/footer accessors all pass straight through to that table box, which does
 * the column splitting. layout runs each paragraph through wrapText, a greedy word wrapper that
 * counts characters rather than measuring glyphs, and puts each resulting line in its own table
 * row.
 */
package zeyt.layout;

import java.util.ArrayList;
import java.util.List;

import zeyt.util.StringUtils;

public class ZLColumnElement_WrappedText implements ZLColumnElement
{
    /**
     * Owns all the header and footer settings; its table is replaced with a new one on each layout
     * call.
     */
    protected ZLColumnElement_TableBox tableBox = new ZLColumnElement_TableBox();

    public String getFootNote()
    {
        return tableBox.getFootNote();
    }

    public void setFootNote( String n )
    {
        tableBox.setFootNote( n );
    }

    public List getExtraHeaders()
    {
        return tableBox.getExtraHeaders();
    }

    public void addExtraHeader( ZLPageElementProducer extraHeader )
    {
        tableBox.addExtraHeader( extraHeader );
    }

    public double getExtraHeaderHeight()
    {
        return tableBox.getExtraHeaderHeight();
    }

    public List getExtraFooters()
    {
        return tableBox.getExtraFooters();
    }

    public void addExtraFooter( ZLPageElementProducer extraFooter )
    {
        tableBox.addExtraFooter( extraFooter );
    }

    public double getExtraFooterHeight()
    {
        return tableBox.getExtraFooterHeight();
    }

    public ZLFont getHeaderFont()
    {
        return tableBox.getHeaderFont();
    }

    public void setHeaderFont( ZLFont headerFont )
    {
        tableBox.setHeaderFont( headerFont );
    }

    public double getHeaderHeight()
    {
        return tableBox.getHeaderHeight();
    }

    public void setHeaderHeight( double headerHeight )
    {
        tableBox.setHeaderHeight( headerHeight );
    }

    public double getHeaderSep()
    {
        return tableBox.getHeaderSep();
    }

    public void setHeaderSep( double headerSep )
    {
        tableBox.setHeaderSep( headerSep );
    }

    public String getHeader()
    {
        return tableBox.getHeader();
    }

    public void setHeader( String header )
    {
        tableBox.setHeader( header );
    }

    public double getWidth()
    {
        return tableBox.getWidth();
    }

    public void setWidth( double width )
    {
        tableBox.setWidth( width );
    }

    public ZLFont getNextColumnFont()
    {
        return tableBox.getNextColumnFont();
    }

    public void setNextColumnFont( ZLFont nextColumnFont )
    {
        tableBox.setNextColumnFont( nextColumnFont );
    }

    protected List text = new ArrayList();

    public void addParagraphs( List l )
    {
        text.addAll( l );
    }

    public void addParagraph( String s )
    {
        text.add( s );
    }

    /**
     * The line-length limit is a character count, not a rendered width, so the font and column
     * width must suit it.
     */
    protected int numCharsToWrap = 100;

    public int getNumCharsToWrap()
    {
        return numCharsToWrap;
    }

    public void setNumCharsToWrap( int numCharsToWrap )
    {
        this.numCharsToWrap = numCharsToWrap;
    }

    protected ZLFont font = new ZLFont( 9.0, ZLColor.BLACK, ZLFont.FACE_TimesNewRoman, false, false );

    public ZLFont getFont()
    {
        return font;
    }

    public void setFont( ZLFont font )
    {
        this.font = font;
    }

    protected String wrapText( String s, int maxChars )
    {
        StringBuffer sb = new StringBuffer();
        int currentNumChars = 0;
        StringBuffer sbLastWord = new StringBuffer();

        // The trailing space makes the last word reach the whitespace branch and get flushed like
        // any other word.
        s += ' ';

        for ( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );

            // A newline appends the pending word with no width check and resets the line count.
            if ( c == '\n' )
            {
                // hard return
                sb.append( sbLastWord.toString() );
                sb.append( '\n' );

                sbLastWord.setLength( 0 );
                currentNumChars = 0;
            }
            else if ( Character.isWhitespace( c ) )
            {
                // beginning of next word
                if ( currentNumChars + sbLastWord.length() + 1 > maxChars )
                {
                    // no more room
                    if ( currentNumChars > 0 )
                        sb.append( '\n' );
                    sb.append( sbLastWord.toString() );
                    sb.append( ' ' );
                    currentNumChars = sbLastWord.length() + 1;
                    sbLastWord.setLength( 0 );

                    // A word longer than the limit sits alone on its own line. For example, with
                    // maxChars 5, "abcdefgh" gives "abcdefgh \n".
                    if ( currentNumChars > maxChars )
                    {
                        // word is too long, so keep it just like that
                        sb.append( '\n' );
                        currentNumChars = 0;
                    }
                }
                else
                {
                    currentNumChars += sbLastWord.length() + 1;
                    sb.append( sbLastWord.toString() );
                    // Appends the actual whitespace character found, so a tab stays a tab but
                    // counts as one character.
                    sb.append( c );
                    sbLastWord.setLength( 0 );
                }
            }
            else
            {
                sbLastWord.append( c );
            }
        }

        // should not happen
        if ( sbLastWord.length() > 0 )
        {
            sb.append( sbLastWord.toString() );
        }

        return sb.toString();
    }

    public ZLPageColumn layout( ZLPageColumn curColumn )
    {
        ZLTable table = new ZLTable( 0, 1, 59, 11 );
        table.setDefaultFont( font );
        table.setColWidth( 0, getWidth() );

        int row = 0;
        for ( int i = 0; i < text.size(); i++ )
        {
            // Skips one row index before each paragraph after the first, so no cell is added at
            // that index.
            if ( i > 0 )
            {
                row++;
            }

            String newText = wrapText( ( String ) text.get( i ), getNumCharsToWrap() );

            String[] s = StringUtils.splitStringWithEmpty( newText, "\r\n" );

            for ( int j = 0; j < s.length; j++ )
            {
                // Blank pieces still take a row, with an empty cell, so blank lines keep their
                // vertical space.
                if ( StringUtils.isBlank( s[ j ] ) )
                {
                    table.addCell( row, 0, "" );
                }
                else
                {
                    table.addCell( row, 0, s[ j ] );
                }

                row++;
            }
        }

        // The table is built again on every layout call from all paragraphs added so far.
        tableBox.setTable( table );
        return tableBox.layout( curColumn );
    }
}
