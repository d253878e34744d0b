/*
 * Base for everything placed on a page: a position relative to its parent, a z order, an optional
 * background colour and child elements, forming a tree such as the one under a page box. Building
 * an element attaches it to its parent, page coordinates add offsets up the tree, and the JSON
 * methods write and rebuild whole subtrees, creating children by class name. adjustDimentions
 * scales positions down the tree, while subclasses scale their own sizes.
 */
package zeyt.layout;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import zeyt.util.Util;

public abstract class ZLPageElement implements Comparable {
	protected double top;
	protected double left;
	protected int zOrder;
	protected ZLColor backGroundColor;
	protected ZLPageElement parent;
	protected ZLPage page;
	/**
	 * Stays null until the first child is attached.
	 */
	protected List children;
	
	public ZLPageElement(ZLPage p, ZLPageElement parentElement) {
		page = p;
		parent = parentElement;
		if (parentElement!=null) {
			parentElement.addChild(this);
		}
	}
	/**
	 * Adds left over every ancestor: a child at 10 inside a box at 30 gets 40.
	 */
	public double getPageX() {
		double d=left;
		if (parent != null) {
			d+=parent.getPageX();
		}
		return d;
	}
	public double getPageY() {
		double d=top;
		if (parent != null) {
			d+=parent.getPageY();
		}
		return d;
	}	
	public void setTop(double t) {
		top=t;
	}
	public double getTop() {
		return top;
	}
	public void setLeft(double l) {
		left=l;
	}
	public double getLeft() {
		return left;
	}
	public void setPosition(double l, double t) {
		left=l;
		top=t;
	}
	public void setZOrder(int z) {
		zOrder=z;
	}
	public int getZOrder() {
		return zOrder;
	}	
	public void setBackGroundColor(ZLColor bg) {
		backGroundColor = bg;
	}
	public ZLColor getBackGroundColor() {
		return backGroundColor;
	}
	public List getChildren() {
		return children;
	}	
	/**
	 * Reached from the constructor, which makes each element a child of the parent it was built
	 * with.
	 */
	private void addChild(ZLPageElement pe) {
		if (children==null) {
			children = new ArrayList();
		}
		pe.parent = this;
		children.add(pe);
	}  	

	/**
	 * Hands placement to the producer, which builds its elements with this element as parent at
	 * left and top.
	 */
	public void addChild(ZLPageElementProducer pe, double left, double top) {
		pe.getPageElements(getPage(),this,left,top);
	}
	public int compareTo(Object o) {
		if (o instanceof ZLPageElement) {
			ZLPageElement pe=(ZLPageElement) o;
			return Util.compare(zOrder, pe.zOrder);
		}
		// An object that is not an element compares equal to any element.
		return 0;
	}
	public abstract JSONObject toJSON();

	protected void toJSON(JSONObject ret) {
		put(ret,"x",left);
		put(ret,"y",top);
		ret.put("zo", zOrder);
		if (backGroundColor!=null) {
			ret.put("bgcol", backGroundColor.toJSON());
		}
		if (children!=null && children.size()>0) {
			JSONArray c = new JSONArray();
			ret.put("chdrn",c);
			for (int i=0;i<children.size();i++) {
				ZLPageElement pe = (ZLPageElement) children.get(i);
				c.put(pe.toJSON());	
			}			
		}
	}
	protected void put(JSONObject ret, String n, double d) {
		int i = (int)(d*1000);
		ret.put(n, i/1000.0);
	}
	public ZLPageElement(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		// The delegated constructor attaches this element to its parent before any field is read.
		this(p, parentElement);
		left = obj.getDouble("x");
		top = obj.getDouble("y");
		zOrder = obj.getInt("zo");
		if (obj.has("bgcol")) {
			backGroundColor = new ZLColor(obj.getJSONObject("bgcol"));
		}
		if (obj.has("chdrn")) {
			JSONArray c = obj.getJSONArray("chdrn");
			for (int i=0;i<c.length();i++) {
				JSONObject o = c.getJSONObject(i);
				String type = o.getString("zlType");
				try {
					// zlType must be a simple class name in this package with a public constructor
					// taking page, parent element and JSON object; the new child attaches itself
					// to this element, and a child that fails to build is skipped.
					Class cls = Class.forName("zeyt.layout."+type);
					Constructor cons = cls.getConstructor(new Class[] {ZLPage.class,ZLPageElement.class,JSONObject.class});
					cons.newInstance(new Object[] {page,this,o});
				} catch (Exception e) {
					continue;
				}
			}			
		}
	} 

	public ZLPage getPage() {
		return page;
	}
	public void adjustDimentions(double mX, double mY) {
		top *= mY;
		left *= mX;
		if (children != null) {
			for (int i=0;i<children.size();i++) {
				ZLPageElement pe = (ZLPageElement) children.get(i);
				pe.adjustDimentions(mX,mY);
			}
		}
	}	
}
