/*
 * Represents a map image on a page for an address string, sized 280 by 280 unless changed, and
 * written to JSON as p, w and h. It has no scaling override, so base scaling moves it but keeps
 * its width and height.
 */
package zeyt.layout;

import org.json.JSONObject;

public class ZLMapImage extends ZLPageElement {
	protected String address;
	protected int height=280;
	protected int width=280;
	
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public ZLMapImage(ZLPage p, ZLPageElement parentElement, String _address) {
		super(p, parentElement);
		address = _address;
	}
	public String getAddress() {
		return address;
	}	
	
	public void setHeight(int i) {
		height = i;
	}
	public int getHeight() {
		return height;
	}

	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("zlType","ZLMapImage");
		ret.put("p", address);
		ret.put("w", width);
		ret.put("h", height);
		return ret;
	}
	public ZLMapImage(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement,obj);
		address = obj.getString("p");
		width=obj.getInt("w");
		height=obj.getInt("h");
	}
}
