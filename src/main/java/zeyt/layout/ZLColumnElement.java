package zeyt.layout;

/**
 * Something that flows down page columns: it starts at the column's current top and returns the
 * column it ended in.
 */
public interface ZLColumnElement {

	public ZLPageColumn layout(ZLPageColumn curColumn);
}
