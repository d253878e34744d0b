/*
 * Holds a box's size and border, and writes them to and reads them from a JSON object under short
 * keys.
 */
package zeyt.layout;

import org.json.JSONObject;

/**
 * A rectangle of the given width and height, with an optional (rounded) border. Columns, title
 * bars and the page root are boxes.
 */
public class ZLBox extends ZLPageElement {
	protected double width;
	protected double height;
	protected double borderWidth = 0;
	protected ZLColor borderColor;
	protected boolean roundBorder = false;

	public ZLBox(ZLPage p, ZLPageElement parentElement, double w, double h) {
		super(p,parentElement);
		width = w;
		height = h;
	}
	/**
	 * Keys w, h, bw and rb must be present, or getDouble and getBoolean throw; bc is read only
	 * when present, matching toJSON, which writes it only when a colour is set.
	 */
	public ZLBox(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement,obj);
		width = obj.getDouble("w");
		height = obj.getDouble("h");
		borderWidth = obj.getDouble("bw");
		if (obj.has("bc")) {
			borderColor = new ZLColor(obj.getJSONObject("bc"));
		}
		roundBorder = obj.getBoolean("rb");
	}
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("zlType","ZLBox");
		put(ret,"w",width);
		put(ret,"h",height);
		put(ret,"bw",borderWidth);
		if (borderColor!=null) {
			ret.put("bc", borderColor.toJSON());
		}
		ret.put("rb", roundBorder);
		return ret;
	}
	public double getWidth() {
		return width;
	}
	public void setBorder(ZLColor c, double w) {
		borderColor = c;
		borderWidth = w;
	}
	public void setRoundBorder(boolean b) {
		roundBorder = b;
	}
	/**
	 * Scales the size by the factors, so 100 by 30 with 0.5 and 2 becomes 50 by 60; the border
	 * width stays as it is.
	 */
	public void adjustDimentions(double mX, double mY) {
		width *= mX;
		height *= mY;
		super.adjustDimentions(mX, mY);
	}
}
