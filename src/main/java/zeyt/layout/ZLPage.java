/*
 * Holds one page: its content size inside the margins, the margins, an optional border, header and
 * footer flags, and the columns a producer lays out on it. Its root box sits at 0,0 and spans the
 * content area, and the producer places column boxes, dividers, headers and footers under it, so
 * their coordinates start at the top left inside the margins. toJSON writes the page together with
 * that box, and the JSON constructor reads the same keys back.
 */
package zeyt.layout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ZLPage {
	protected double width;
	protected double height;
	protected int pageNum;
	protected ZLBox pageBox;
	protected ZLPageProducer pageProducer;
	protected ZLFont footNoteFont = new ZLFont(7,ZLColor.BLACK,ZLFont.FACE_TimesNewRoman,false,false);

	public void addColumn(ZLPageColumn p) {
		columns.add(p);
	}
	public ZLPageColumn getColumn(int i) {
		return (ZLPageColumn) columns.get(i);
	}
	/**
	 * Filled by ZLPageProducer.createColumns in left to right order, so getColumn(i) is the i-th
	 * column across this page.
	 */
	protected List columns = new ArrayList();
	public int getPageNum() {
		return pageNum;
	}
	public ZLBox getPageBox() {
		return pageBox;
	}
	public ZLPage(ZLPageProducer pp, int pageNumber, double w, double h,
			double mTop, double mRight, double mBottom, double mLeft) {
		pageProducer = pp;
		pageNum = pageNumber;
		marginTop = mTop;
		marginRight = mRight;
		marginBottom = mBottom;
		marginLeft = mLeft;
		// width and height hold the content area, not the paper: 612 by 792 with margins 19, 19,
		// 29, 19 gives 574 by 744.
		width = w-mLeft-mRight;
		height = h-mTop-mBottom;
		pageBox = new ZLBox(this,null, width, height);
		pageBox.setPosition(0,0);
	}
	public ZLPageProducer getPageProducer() {
		return pageProducer;
	}
	
	/**
	 * Adds the margins back, giving the paper size the page was created with.
	 */
	public double getActualHeight() {
		return height + marginTop + marginBottom;
	}
	public double getActualWidth() {
		return width + marginLeft + marginRight;
	}
	public double getWidth() {
		return width;
	}
	public double getHeight() {
		return height;
	}

	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		ret.put("zlType","ZLPage");
		put(ret,"w",width);
		put(ret,"h",height);
		ret.put("pn", pageNum);
		ret.put("mt", marginTop);
		ret.put("mr", marginRight);
		ret.put("mb", marginBottom);
		ret.put("ml", marginLeft);
		ret.put("bw", borderWidth);
		if (borderColor!=null) {
			ret.put("bc", borderColor.toJSON());
		}
		ret.put("pb", pageBox.toJSON());
		return ret;
	}
	protected void put(JSONObject ret, String n, double d) {
		// Truncates toward zero at three decimals: 12.34567 becomes 12.345 and -1.2345 becomes
		// -1.234.
		int i = (int)(d*1000);
		ret.put(n, i/1000.0);
	}
	public ZLPage(JSONObject obj) {
		// w and h are the stored content size, so margins are not subtracted a second time here.
		width = obj.getDouble("w");
		height = obj.getDouble("h");
		pageNum = obj.getInt("pn");
		marginTop = obj.getDouble("mt");
		marginRight = obj.getDouble("mr");
		marginBottom = obj.getDouble("mb");
		marginLeft = obj.getDouble("ml");
		borderWidth = obj.getDouble("bw");
		if (obj.has("bc")) {
			borderColor = new ZLColor(obj.getJSONObject("bc"));
		}
		pageBox = new ZLBox(this,null,obj.getJSONObject("pb"));
	} 	
	public ZLFont getFootNoteFont() {
		return footNoteFont;
	}
	public void setFootNoteFont(ZLFont footNoteFont) {
		this.footNoteFont = footNoteFont;
	}
	
	// Borders
	protected double borderWidth = 0;
	public void setBorderWidth(double pageBorderWidth) {
		this.borderWidth = pageBorderWidth;
	}
	public double getBorderWidth() {
		return borderWidth;
	}
	protected ZLColor borderColor = null;
	public void setBorderColor(ZLColor pageBorderColor) {
		this.borderColor = pageBorderColor;
	}
	public ZLColor getBorderColor() {
		return borderColor;
	}
	public boolean hasBorder() {
		// A border counts only when a colour is set and the width is positive; the default width
		// of 0 means no border.
		if (borderColor != null && borderWidth > 0) {
			return true;
		}
		return false;
	}
	
	/* margins */
	protected double marginTop;
	protected double marginRight;
	protected double marginBottom;
	protected double marginLeft;

	public double getMarginTop() {
		return marginTop;
	}

	public double getMarginRight() {
		return marginRight;
	}

	public double getMarginBottom() {
		return marginBottom;
	}

	public double getMarginLeft() {
		return marginLeft;
	}

	/* Header / Footer */
	
	protected boolean addHeader=true;
	protected boolean addFooter=true;

	public boolean isAddHeader() {
		return addHeader;
	}

	public void setAddHeader(boolean addHeader) {
		this.addHeader = addHeader;
	}

	public boolean isAddFooter() {
		return addFooter;
	}

	public void setAddFooter(boolean addFooter) {
		this.addFooter = addFooter;
	}
	

	
}
