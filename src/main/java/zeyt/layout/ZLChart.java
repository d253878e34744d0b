/*
 * Gives a graph a place and size on the page, and stores both, together with the graph, in one
 * JSON object.
 */
package zeyt.layout;

import org.json.JSONObject;

import zeyt.layout.chart.Graph;
import zeyt.layout.chart.LineGraph;
import zeyt.layout.chart.PieGraph;

/**
 * Places a chart in a box of the given width and height. The graph is written under "g" and read
 * back by its "type".
 */
public class ZLChart extends ZLPageElement {
	protected double width;
	protected double height;
	protected Graph graph;

	public ZLChart(ZLPage p, ZLPageElement parentElement, double w, double h) {
		super(p,parentElement);
		width = w;
		height = h;
	}
	public ZLChart(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement,obj);
		width = obj.getDouble("w");
		height = obj.getDouble("h");
		if (obj.has("g")) {
			JSONObject g = obj.getJSONObject("g");
			// Only the type PieGraph selects PieGraph; any other value is read as a LineGraph, and
			// a missing type makes getString throw.
			if ("PieGraph".equals(g.getString("type"))) {
				graph = new PieGraph(g);
			} else {
				graph = new LineGraph(g);
			}
		}
	}
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("zlType","ZLChart");
		put(ret,"w",width);
		put(ret,"h",height);
		if (graph!=null) {
			ret.put("g", graph.toJSON());
		}
		return ret;
	}
	public void setGraph(Graph g) {
		graph = g;
	}
	public Graph getGraph() {
		return graph;
	}
	public double getWidth() {
		return width;
	}
	public double getHeight() {
		return height;
	}
	/**
	 * Width and height scale by the factors while the graph itself is unchanged; the chart export
	 * takes its size from these fields.
	 */
	public void adjustDimentions(double mX, double mY) {
		width *= mX;
		height *= mY;
		super.adjustDimentions(mX, mY);
	}
}
