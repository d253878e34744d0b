/*
 * Represents a horizontal rule on a page: the base element holds its position, and this adds a
 * length, a thickness that defaults to 1 and an optional colour. It writes to JSON under len, bw
 * and bc and rebuilds from the same keys, while scaling stretches only the length.
 */
package zeyt.layout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ZLHLine extends ZLPageElement {
	protected double length = 0;
	protected double thickness = 1;
	protected ZLColor color;

	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("zlType","ZLHLine");
		// Length and thickness go through the base put, which keeps three decimals by truncation.
		put(ret,"len",length);
		put(ret,"bw",thickness);
		if (color!=null) {
			ret.put("bc", color.toJSON());
		}
		return ret;
	}
	public ZLHLine(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement,obj);
		// len and bw must be present here; without bc, color stays null.
		length = obj.getDouble("len");
		thickness = obj.getDouble("bw");
		if (obj.has("bc")) {
			color = new ZLColor(obj.getJSONObject("bc"));
		}
	} 
	
	public ZLHLine(ZLPage p, ZLPageElement parentElement) {
		super(p,parentElement);
	}
	public ZLHLine(ZLPage p, ZLPageElement parentElement, double x, double y, double len) {
		super(p,parentElement);
		top = y;
		left = x;
		length = len;
	}
	public List getPageElements(double mult) {
		return new ArrayList();
	}
	public double getLength() {
		return length;
	}
	public void setLength(double length) {
		this.length = length;
	}
	public double getThickness() {
		return thickness;
	}
	public void setThickness(double borderWidth) {
		this.thickness = borderWidth;
	}
	public ZLColor getColor() {
		return color;
	}
	public void setColor(ZLColor borderColor) {
		this.color = borderColor;
	}
	public void adjustDimentions(double mX, double mY) {
		// Only the length follows the horizontal factor and thickness is kept, while the base call
		// scales top, left and any children.
		length *= mX;
		super.adjustDimentions(mX, mY);
	}	
}
