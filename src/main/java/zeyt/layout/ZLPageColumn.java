/*
 * Describes one column on a page: the box holding its content, its column number counted across
 * all pages, its usable height, and a running currentTop offset that callers advance with
 * addCurrentTop as they fill it. The page and its number are taken from the box at construction.
 */
package zeyt.layout;

public class ZLPageColumn {
	public boolean isDispFootnoteOnLeft() {
		return bDispFootnoteOnLeft;
	}
	public void setDispFootnoteOnLeft(boolean dispFootnoteOnLeft) {
		this.bDispFootnoteOnLeft = dispFootnoteOnLeft;
	}
	protected ZLBox box;
	protected int pageNum;
	protected double currentTop;
	/**
	 * Set by the producer to the height of the column box, the space left between the header and
	 * footer reserves.
	 */
	protected double totalHeight;
	protected int colNum = 0;
	protected ZLPage page;
	protected boolean bDispFootnoteOnLeft = false;
	
	public ZLPageColumn(ZLBox b,int colNum) {
		page = b.getPage();
		pageNum = page.getPageNum();
		box = b;
		this.colNum = colNum;
	}
	public ZLBox getBox() {
		return box;
	}
	public ZLPage getPage() {
		return page;
	}
	public int getPageNum() {
		return pageNum;
	}
	public double getWidth() {
		return box.getWidth();
	}
	public double getCurrentTop() {
		return currentTop;
	}
	public void setCurrentTop(double currentTop) {
		this.currentTop = currentTop;
	}
	public void addCurrentTop(double d) {
		this.currentTop += d;
	}	
	public double getTotalHeight() {
		return totalHeight;
	}
	public void setTotalHeight(double totalHeight) {
		this.totalHeight = totalHeight;
	}
	
	public int getColNum() {
		return colNum;
	}
	
	
}
