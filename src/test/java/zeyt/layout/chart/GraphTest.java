/*
 * Tests that line and pie graphs placed on a page as chart elements survive a JSON round trip and
 * still render.
 */
package zeyt.layout.chart;

import static org.junit.jupiter.api.Assertions.*;

import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.XYPlot;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import zeyt.layout.ZLChart;
import zeyt.layout.ZLColor;
import zeyt.layout.ZLPage;
import zeyt.layout.ZLPageProducer;

class GraphTest {

	/** Places g on a page, reads the page back from its JSON and returns the graph read back. */
	static Graph readBack(Graph g) {
		ZLPage p = new ZLPageProducer().newPage();
		new ZLChartPageElementProducer(200, 150, g).getPageElements(p, p.getPageBox(), 0, 0);
		JSONObject json = p.toJSON();
		ZLPage back = new ZLPage(new JSONObject(json.toString()));
		assertTrue(back.toJSON().similar(json));
		ZLChart c = (ZLChart) back.getPageBox().getChildren().get(1);
		assertNotNull(c.getGraph().getChart().createBufferedImage(200, 150));
		return c.getGraph();
	}

	@Test
	void lineGraphs() {
		LineGraph cat = new LineGraph();
		cat.setTitle("Hours");
		// Value, series and category give a category line graph.
		cat.addValue(8, "A", "Mon");
		cat.addValue(7, "A", "Tue");
		cat.setSeriesColor(1, new ZLColor(1, 2, 3));
		LineGraph back = (LineGraph) readBack(cat);
		assertEquals("Hours", back.getTitle());
		// The default colour list still has 10 entries after the read-back.
		assertEquals(10, back.getDefSeriesColors().size());

		LineGraph xy = new LineGraph();
		// Two numbers and a series name make an XY graph: s1 holds (1,2) and (3,4), and s2 holds
		// (5,6).
		xy.addValue(1, 2, "s1");
		xy.addValue(3, 4, "s1");
		xy.addValue(5, 6, "s2");
		back = (LineGraph) readBack(xy);
		XYPlot plot = (XYPlot) back.getChart().getPlot();
		assertEquals(2, plot.getDataset().getSeriesCount());
		// Series 0, item 1 is (3,4), so its y value is 4.
		assertEquals(4.0, plot.getDataset().getYValue(0, 1));
	}

	@Test
	void pieGraph() {
		PieGraph pie = new PieGraph();
		// Pie values are keyed by name; Y must read back as 1.
		pie.addValue(3, "X");
		pie.addValue(1, "Y");
		PieGraph back = (PieGraph) readBack(pie);
		PiePlot3D plot = (PiePlot3D) back.getChart().getPlot();
		assertEquals(1.0, plot.getDataset().getValue("Y"));
	}
}
