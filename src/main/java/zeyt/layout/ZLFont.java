/*
 * Describes a font by size, face code, color, bold and italic, converts it to and from JSON, and
 * maps it to a java.awt.Font for rendering.
 */
package zeyt.layout;

import java.awt.Font;

import org.json.JSONObject;

public class ZLFont
{
    public static final int FACE_Verdana = 1;
    public static final int FACE_Arial = 2;
    public static final int FACE_Courier = 3;
    public static final int FACE_TimesNewRoman = 4;
    public static final int FACE_Georgia = 5;
    public static final int FACE_MICR = 6;

    protected ZLColor color;
    protected double size;
    protected int face;
    protected boolean italic;
    protected boolean bold;

    public JSONObject toJSON()
    {
        JSONObject ret = new JSONObject();

        put( ret, "s", size );
        ret.put( "f", face );
        ret.put( "i", italic ? 1 : 0 );
        ret.put( "b", bold ? 1 : 0 );

        if ( color != null )
            ret.put( "c", color.toJSON() );

        return ret;
    }

    protected void put( JSONObject ret, String n, double d )
    {
        // Truncates toward zero to three decimals, so 8.12345 is stored as 8.123.
        int i = ( int ) ( d * 1000 );
        ret.put( n, i / 1000.0 );
    }

    public ZLFont( JSONObject obj )
    {
        size = obj.getDouble( "s" );
        face = obj.getInt( "f" );
        // The flags are stored as 1 or 0; only 1 reads back as true.
        italic = obj.getInt( "i" ) == 1;
        bold = obj.getInt( "b" ) == 1;

        // Color is optional in JSON and stays null when the key is absent.
        if ( obj.has( "c" ) )
            color = new ZLColor( obj.getJSONObject( "c" ) );
    }

    public ZLFont( double size, ZLColor color, int face, boolean bold, boolean italic )
    {
        this.size = size;
        this.color = color;
        this.face = face;
        this.bold = bold;
        this.italic = italic;
    }

    public boolean isItalic()
    {
        return italic;
    }

    public void setItalic( boolean b )
    {
        this.italic = b;
    }

    public boolean isBold()
    {
        return bold;
    }

    public void setBold( boolean b )
    {
        this.bold = b;
    }

    public void setColor( ZLColor c )
    {
        color = c;
    }

    public ZLColor getColor()
    {
        return color;
    }

    public void setSize( double i )
    {
        size = i;
    }

    public double getSize()
    {
        return size;
    }

    public void setFace( int i )
    {
        face = i;
    }

    public int getFace()
    {
        return face;
    }

    public Font getFont( double fontMult )
    {
        // Any face code without a case, FACE_MICR among them, falls back to "Arial".
        String f = "Arial";

        switch ( getFace() )
        {
        case FACE_Verdana:
            f = "Verdana";
            break;

        case FACE_Arial:
            f = "Arial";
            break;

        case FACE_Courier:
            f = "Courier";
            break;

        case FACE_TimesNewRoman:
            f = "Times New Roman";
            break;

        case FACE_Georgia:
            f = "Georgia";
            break;

        default:
            break;
        }

        // The scaled size is truncated, not rounded: 9 × 1.5 = 13.5 gives 13.
        int s = ( int ) ( getSize() * fontMult );

        // Style bits combine, so a bold italic font gets BOLD | ITALIC.
        int style = 0;
        if ( isBold() )
            style |= Font.BOLD;
        if ( isItalic() )
            style |= Font.ITALIC;

        return new Font( f, style, s );
    }
}
