/*
 * Stores one RGB colour and converts it to JSON and back, and to an AWT Color.
 */
package zeyt.layout;

import java.awt.Color;

import org.json.JSONObject;

/**
 * An RGB colour, written to JSON as "r", "g" and "b".
 */
public class ZLColor {
	public static final ZLColor BLACK = new ZLColor(0,0,0);
	public static final ZLColor WHITE = new ZLColor(255,255,255);

	protected int red;
	protected int green;
	protected int blue;

	/**
	 * Components are not checked: a value outside 0 to 255 is kept and serialized, but getAWTColor
	 * then throws IllegalArgumentException.
	 */
	public ZLColor(int r, int g, int b) {
		red = r;
		green = g;
		blue = b;
	}
	public ZLColor(JSONObject obj) {
		red = obj.getInt("r");
		green = obj.getInt("g");
		blue = obj.getInt("b");
	}
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		ret.put("r", red);
		ret.put("g", green);
		ret.put("b", blue);
		return ret;
	}
	public Color getAWTColor() {
		return new Color(red,green,blue);
	}
}
