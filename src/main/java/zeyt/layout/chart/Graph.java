package zeyt.layout.chart;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.json.JSONObject;

/**
 * Base of the charts: title, axis labels and which parts show. Its JSON keys are optional on
 * reading, and the subclass writes its own keys beside them.
 */
public abstract class Graph {
	protected String title;
	protected String axisLabelX;
	protected String axisLabelY;
	protected boolean showLegend = true;
	protected boolean showXAxis = true;
	protected boolean showYAxis = true;

	public Graph() {
	}
	public Graph(JSONObject json) {
		title = json.optString("title", null);
		axisLabelX = json.optString("axisLabelX", null);
		axisLabelY = json.optString("axisLabelY", null);
		showLegend = json.optBoolean("showLegend", true);
		showXAxis = json.optBoolean("showXAxis", true);
		showYAxis = json.optBoolean("showYAxis", true);
	}
	public abstract JSONObject toJSON();

	protected void toJSON(JSONObject ret) {
		ret.put("title", title);
		ret.put("axisLabelX", axisLabelX);
		ret.put("axisLabelY", axisLabelY);
		ret.put("showLegend", showLegend);
		ret.put("showXAxis", showXAxis);
		ret.put("showYAxis", showYAxis);
	}
	public abstract JFreeChart getChart();

	/**
	 * The look shared by all charts: white behind the chart and its plot.
	 */
	protected void decorate(JFreeChart chart) {
		chart.setBackgroundPaint(Color.WHITE);
		chart.getPlot().setBackgroundPaint(Color.WHITE);
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String t) {
		title = t;
	}
	public String getAxisLabelX() {
		return axisLabelX;
	}
	public void setAxisLabelX(String s) {
		axisLabelX = s;
	}
	public String getAxisLabelY() {
		return axisLabelY;
	}
	public void setAxisLabelY(String s) {
		axisLabelY = s;
	}
	public boolean isShowLegend() {
		return showLegend;
	}
	public boolean isShowXAxis() {
		return showXAxis;
	}
	public boolean isShowYAxis() {
		return showYAxis;
	}
}
