package zeyt.layout;

import org.json.JSONObject;

/**
 * A vertical line of the given length and thickness, placed at top/left relative to its parent.
 */
public class ZLVLine extends ZLPageElement {
	protected double length = 0;
	protected double thickness = 1;
	protected ZLColor color;

	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("zlType","ZLVLine");
		put(ret,"len",length);
		put(ret,"bw",thickness);
		if (color!=null) {
			ret.put("bc", color.toJSON());
		}
		return ret;
	}
	public ZLVLine(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement,obj);
		length = obj.getDouble("len");
		thickness = obj.getDouble("bw");
		if (obj.has("bc")) {
			color = new ZLColor(obj.getJSONObject("bc"));
		}
	}
	public ZLVLine(ZLPage p, ZLPageElement parentElement, double x, double y, double len) {
		super(p,parentElement);
		top = y;
		left = x;
		length = len;
	}
	public void setColor(ZLColor c) {
		this.color = c;
	}
	/**
	 * Only the length follows the Y scale.
	 */
	public void adjustDimentions(double mX, double mY) {
		length *= mY;
		super.adjustDimentions(mX, mY);
	}
}
