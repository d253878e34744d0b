/*
 * Holds a document's pages in memory, keyed by page index, and spills finished pages to JSON files
 * in a randomly named export directory to limit memory use. Callers report finished pages with
 * doneWithPage. Once 20 are queued, the oldest are written out and dropped from memory until 10
 * remain. getPage reloads a spilled page from its file on demand. toJSON and the JSON constructor
 * serialize the name, the page-number adjustment and every page, loading spilled pages back as
 * needed.
 */
package zeyt.layout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import zeyt.util.BasicInOutUtil;
import zeyt.util.StringUtils;
import zeyt.util.Util;

/**
 * 
 * Holds the ZLPage objects of a document
 * 
 * 
 */
public class ZLDocument
{
    protected String documentName = "";

    public ZLDocument( String name )
    {
        this.documentName = name;
    }

    public String getName()
    {
        return documentName;
    }

    public void setName( String n )
    {
        this.documentName = n;
    }

    public int getNumPages()
    {
        return numPages;
    }

    public void addPage( ZLPage p )
    {
        // Pages are keyed by the order they were added. writeToDisk and getPage name files by
        // getPageNum(), so the spill-and-reload path needs that number to equal the index.
        zlPages.put( Util.primToObj( numPages ), p );
        numPages++;
    }

    protected int numPages = 0;
    protected int adjustPageNumbersBy = 0;

    public ZLPage getPage( int pageNum )
    {
        Integer iPageNum = Util.primToObj( pageNum );

        ZLPage p = ( ZLPage ) zlPages.get( iPageNum );

        // A page missing from memory is read back from its file; if reading fails, null is
        // returned.
        if ( p == null )
        {

            File f = new File( folder, "Page" + pageNum + ".json" );
            try
            {
                String s = BasicInOutUtil.toString( f );
                JSONObject j = new JSONObject( s );
                p = new ZLPage( j );

                zlPages.put( iPageNum, p );
                // A reloaded page is back in memory, so it is taken off the spill queue.
                pagesOkToWriteToDisk.remove( iPageNum );
            }
            catch ( IOException e )
            {
                return null;
            }
        }

        return p;
    }

    public JSONObject toJSON()
    {
        JSONObject ret = new JSONObject();
        ret.put( "n", documentName );

        if ( getNumPages() > 0 )
        {
            JSONArray c = new JSONArray();
            ret.put( "p", c );

            for ( int i = 0; i < getNumPages(); i++ )
            {
                // May reload spilled pages from disk, which puts them back into memory.
                ZLPage pe = getPage( i );
                c.put( pe.toJSON() );
            }
        }

        ret.put( "ap", adjustPageNumbersBy );

        return ret;
    }

    public ZLDocument( JSONObject obj )
    {
        documentName = obj.getString( "n" );
        // "ap" must be present; "p" is optional and holds the pages in order.
        adjustPageNumbersBy = obj.getInt( "ap" );

        if ( obj.has( "p" ) )
        {
            JSONArray c = obj.getJSONArray( "p" );
            for ( int i = 0; i < c.length(); i++ )
            {
                JSONObject o = c.getJSONObject( i );

                ZLPage p = new ZLPage( o );
                addPage( p );
            }
        }
    }

    /**
     * A random 15-character name gives each document its own export directory.
     */
    protected String genDocFolder = StringUtils.generateRandomString( 15 );
    protected String exportDir = "temp/report/export/" + genDocFolder;
    protected File folder;

    /**
     * Creates the directory lazily, on the first spill only.
     */
    protected void createFolders()
    {
        if ( folder == null )
        {
            folder = new File( exportDir );
            folder.mkdirs();
        }
    }

    protected Map zlPages = new HashMap();
    protected LinkedList pagesOkToWriteToDisk = new LinkedList();

    protected void writeToDisk( ZLPage p )
    {
        createFolders();

        File f = new File( folder, "Page" + p.getPageNum() + ".json" );
        try
        {
            FileWriter fw = new FileWriter( f );
            try
            {
                fw.write( p.toJSON().toString() );
            }
            finally
            {
                fw.close();
            }

            // The page leaves memory only after it is written; an IOException keeps it in memory.
            zlPages.remove( Util.primToObj( p.getPageNum() ) );
        }
        catch ( IOException e )
        {
            // ignore ?
        }
    }

    public void doneWithPage( ZLPage p )
    {
        pagesOkToWriteToDisk.add( Util.primToObj( p.getPageNum() ) );

        // For example, the 20th finished page triggers writes of the 10 oldest queued pages,
        // leaving 10 queued.
        if ( pagesOkToWriteToDisk.size() >= 20 )
        {
            while ( pagesOkToWriteToDisk.size() > 10 )
            {
                int pageNum = ( ( Integer ) pagesOkToWriteToDisk.get( 0 ) ).intValue();
                pagesOkToWriteToDisk.remove( 0 );

                ZLPage p1 = getPage( pageNum );
                writeToDisk( p1 );
            }
        }
    }

    public int getAdjustPageNumbersBy()
    {
        return adjustPageNumbersBy;
    }

    public void setAdjustPageNumbersBy( int adjustPageNumbersBy )
    {
        this.adjustPageNumbersBy = adjustPageNumbersBy;
    }

}
