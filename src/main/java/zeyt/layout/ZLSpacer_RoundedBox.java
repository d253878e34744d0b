/*
 * Reserves space like ZLSpacer and also draws a rounded box of that size with a black border of
 * width 1 at the given position.
 */
package zeyt.layout;

public class ZLSpacer_RoundedBox extends ZLSpacer {
	public ZLSpacer_RoundedBox(double w, double h) {
		super(w,h);
	}
	public void getPageElements(ZLPage p, ZLPageElement parent, double left, double top) {
		ZLBox zlBox = new ZLBox(p, parent, width, height);
		zlBox.setPosition(left, top);
		zlBox.setBorder(ZLColor.BLACK, 1);
		zlBox.setRoundBorder(true);
	}
}
