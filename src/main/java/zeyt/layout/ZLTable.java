package zeyt.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of text cells. It is not an element itself: displayRow places one row's cells as text
 * boxes, side by side by column width. Rows grow as cells are added, and a row may have no cells.
 */
public class ZLTable {
	protected List rows = new ArrayList(); // String[] per row, null where a cell is empty
	protected int numCols;
	protected double[] colWidths;
	protected double defaultRowHeight;
	protected ZLFont defaultFont;
	protected boolean bDispFootnoteOnLeft = false;

	public ZLTable(int numRows, int numCols, double defaultColWidth, double defaultRowHeight) {
		this.numCols = numCols;
		this.defaultRowHeight = defaultRowHeight;
		colWidths = new double[numCols];
		for (int i=0;i<numCols;i++) {
			colWidths[i] = defaultColWidth;
		}
		for (int i=0;i<numRows;i++) {
			rows.add(new String[numCols]);
		}
	}
	public void setDefaultFont(ZLFont f) {
		defaultFont = f;
	}
	public void setColWidth(int col, double w) {
		colWidths[col] = w;
	}
	public void addCell(int row, int col, String text) {
		while (rows.size() <= row) {
			rows.add(new String[numCols]);
		}
		((String[]) rows.get(row))[col] = text;
	}
	public int getNumRows() {
		return rows.size();
	}
	public double getRowHeight(int row) {
		return defaultRowHeight;
	}
	/**
	 * Kept for the column the table is drawn in; the cells here carry no foot-notes of their own.
	 */
	public void setDispFootnoteOnLeft(boolean b) {
		bDispFootnoteOnLeft = b;
	}
	/**
	 * One text box per non-empty cell under parent, the first at left/top and each next one a
	 * column width further right.
	 */
	public void displayRow(ZLPage p, ZLPageElement parent, int row, double left, double top) {
		String[] cells = (String[]) rows.get(row);
		double x = left;
		for (int i=0;i<numCols;i++) {
			if (cells[i] != null && cells[i].length() > 0) {
				ZLTextBox tb = new ZLTextBox(p, parent, cells[i], defaultFont, colWidths[i], getRowHeight(row));
				tb.setPosition(x, top);
			}
			x += colWidths[i];
		}
	}
}
