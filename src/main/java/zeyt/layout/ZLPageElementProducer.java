/*
 * Builds page elements under a parent at a position and reports its size.
 */
package zeyt.layout;

public interface ZLPageElementProducer {

	public void getPageElements(ZLPage p,
			ZLPageElement parent,
			double left,double top);

	double getWidth();

	double getHeight();

}
