/*
 * Holds text with its font, size and alignment, and copies them to and from a JSON object.
 */
package zeyt.layout;

import org.json.JSONObject;

/**
 * Text in a box of the given width and height, drawn in its font.
 */
public class ZLTextBox extends ZLPageElement {
	protected String text;
	protected ZLFont font;
	protected double width;
	protected double height;
	/**
	 * 1 left, 2 right, 3 centred.
	 */
	protected int align = 1;

	public ZLTextBox(ZLPage p, ZLPageElement parentElement, String t, ZLFont f, double w, double h) {
		super(p,parentElement);
		text = t;
		font = f;
		width = w;
		height = h;
	}
	/**
	 * Keys t, w, h and a are required and throw when missing; f is read only when present, because
	 * toJSON writes it only for a set font.
	 */
	public ZLTextBox(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement,obj);
		text = obj.getString("t");
		if (obj.has("f")) {
			font = new ZLFont(obj.getJSONObject("f"));
		}
		width = obj.getDouble("w");
		height = obj.getDouble("h");
		align = obj.getInt("a");
	}
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("zlType","ZLTextBox");
		ret.put("t", text);
		if (font!=null) {
			ret.put("f", font.toJSON());
		}
		put(ret,"w",width);
		put(ret,"h",height);
		ret.put("a", align);
		return ret;
	}
	public void setAlign(int a) {
		align = a;
	}
	/**
	 * Scales the box only; the font is left as it is.
	 */
	public void adjustDimentions(double mX, double mY) {
		width *= mX;
		height *= mY;
		super.adjustDimentions(mX, mY);
	}
}
