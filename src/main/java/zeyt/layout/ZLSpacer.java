/*
 * Reserves a width and height in a layout without drawing, since getPageElements adds no elements.
 */
package zeyt.layout;

public class ZLSpacer implements ZLPageElementProducer {
	protected double width;
	protected double height;

	
	public ZLSpacer(double w, double h) {
		width = w;
		height = h;
	}
	public void getPageElements(ZLPage p, ZLPageElement parent, double left, double top) {
		/* Do nothing */
	}
	public double getHeight() {
		return height;
	}
	public double getWidth() {
		return width;
	}

	
}
