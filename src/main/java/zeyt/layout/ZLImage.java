/*
 * Represents an image on a page by a path string and an integer height, written to JSON as p and h
 * beside the base element fields; scaling multiplies the height by the vertical factor.
 */
package zeyt.layout;

import org.json.JSONObject;

public class ZLImage extends ZLPageElement {

	protected String path;
	protected int height;
	
	public ZLImage(ZLPage p, ZLPageElement parentElement, String _path) {
		super(p,parentElement);
		path=_path;
	}
	
	public void setPath(String p) {
		path=p;
	}
	public String getPath() {
		return path;
	}
	public void setHeight(int i) {
		height=i;
	}
	public int getHeight() {
		return height;
	} 
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("zlType","ZLImage");
		ret.put("p", path);
		ret.put("h", height);
		return ret;
	}
	public ZLImage(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement,obj);
		path = obj.getString("p");
		height = obj.getInt("h");
	}

	public void adjustDimentions(double mX, double mY) {
		// The compound assignment casts back to int, so a height of 99 scaled by 0.5 becomes 49.
		height *= mY;
		super.adjustDimentions(mX, mY);
	}	

}
