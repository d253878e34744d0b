/*
 * Builds a two-column document by passing one page column through each element's layout call, then
 * writes it to JSON, parses it back and exports the charts of the parsed copy. Each layout starts
 * at the column the previous one returned, so the table, the text and the charts follow one
 * another and may run on into a later column. The counter n passes through every saveCharts call,
 * so chart file numbers keep rising across pages.
 */
package zeyt.layout;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.jfree.chart.ChartUtilities;
import org.json.JSONObject;

import zeyt.layout.chart.Graph;
import zeyt.layout.chart.LineGraph;
import zeyt.layout.chart.PieGraph;
import zeyt.layout.chart.ZLChartPageElementProducer;
import zeyt.util.BasicInOutUtil;

/**
 * Example: lays out a two-column document with a table, wrapped text, a line chart and a pie
 * chart, writes it to document.json, reads that back and saves every chart found on the pages
 * read back as chartN-Type.png. The folder is the first argument, else target/layout-example.
 */
public class LayoutExample {

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "target/layout-example");
		dir.mkdirs();

		ZLPageProducer pp = new ZLPageProducer();
		pp.setNumColumns(2);
		// The header box is as wide as getActualPageWidth reports and 30 high.
		pp.setHeader(new ZLSpacer_RoundedBox(pp.getActualPageWidth(), 30));
		ZLPageColumn col = pp.getColumn(0);

		// Starts with no rows; addCell grows the table, here to 91 rows (one header row plus 90),
		// each 11 high, with three columns 93 wide.
		ZLTable table = new ZLTable(0, 3, 93, 11);
		table.setDefaultFont(new ZLFont(8, ZLColor.BLACK, ZLFont.FACE_Arial, false, false));
		table.addCell(0, 0, "Employee");
		table.addCell(0, 1, "Department");
		table.addCell(0, 2, "Hours");
		String[] depts = {"Assembly", "Shipping", "Office"};
		// Department cycles by i % 3 and hours run from 30 to 44 by i % 15; row 17, for example,
		// gets Office and 32.
		for (int i = 1; i <= 90; i++) {
			table.addCell(i, 0, "Employee " + i);
			table.addCell(i, 1, depts[i % 3]);
			table.addCell(i, 2, String.valueOf(30 + i % 15));
		}
		ZLColumnElement_TableBox tb = new ZLColumnElement_TableBox();
		tb.setTable(table);
		tb.setHeader("Hours by employee");
		tb.setNumHeaderRows(1);
		tb.setWidth(col.getWidth());
		// Keep the returned column: the next element must start where the table ended, which may
		// be a later column.
		col = tb.layout(col);

		ZLColumnElement_WrappedText wt = new ZLColumnElement_WrappedText();
		wt.setHeader("Notes");
		wt.setWidth(col.getWidth());
		wt.setNumCharsToWrap(60);
		wt.addParagraph("The table above runs over more than one column: each later part repeats the"
				+ " title with \"- Continued\" and the header row, and each cut part ends with \"-- More --\".");
		wt.addParagraph("Paragraphs are wrapped at a number of characters and flow down the columns"
				+ " like table rows, with one blank row between two paragraphs.");
		col = wt.layout(col);

		LineGraph line = new LineGraph();
		line.setTitle("Hours per day");
		line.setAxisLabelX("Day");
		line.setAxisLabelY("Hours");
		String[] days = {"Mon", "Tue", "Wed", "Thu", "Fri"};
		for (int i = 0; i < days.length; i++) {
			// Over the five days Assembly rises from 200 to 260 and Shipping falls from 120 to 80.
			line.addValue(200 + 15 * i, "Assembly", days[i]);
			line.addValue(120 - 10 * i, "Shipping", days[i]);
		}
		PieGraph pie = new PieGraph();
		pie.setTitle("Hours by department");
		pie.addValue(1200, "Assembly");
		pie.addValue(600, "Shipping");
		pie.addValue(450, "Office");

		ZLColumnElement_TableBox charts = new ZLColumnElement_TableBox();
		charts.setHeader("Charts");
		charts.setWidth(col.getWidth());
		charts.addExtraHeader(new ZLChartPageElementProducer(col.getWidth(), 200, line));
		charts.addExtraHeader(new ZLChartPageElementProducer(col.getWidth(), 200, pie));
		// The returned column is dropped, since nothing is laid out after the charts.
		charts.layout(col);

		ZLDocument doc = pp.getDocument();
		File json = new File(dir, "document.json");
		FileWriter fw = new FileWriter(json);
		fw.write(doc.toJSON().toString());
		fw.close();
		System.out.println("Wrote " + json + ": " + doc.getNumPages() + " page(s)");

		// Parses the file into a new document; similar then compares the two JSON trees by
		// content.
		ZLDocument back = new ZLDocument(new JSONObject(BasicInOutUtil.toString(json)));
		System.out.println("Read back " + back.getNumPages() + " page(s), same as written: "
				+ back.toJSON().similar(doc.toJSON()));
		int n = 0;
		for (int i = 0; i < back.getNumPages(); i++) {
			n = saveCharts(back.getPage(i).getPageBox(), dir, n);
		}
	}

	/**
	 * Saves each chart under e, depth first, at its size on the page; returns the count so far.
	 */
	protected static int saveCharts(ZLPageElement e, File dir, int n) throws Exception {
		if (e instanceof ZLChart) {
			ZLChart c = (ZLChart) e;
			Graph g = c.getGraph();
			// Names count from 1 and carry the graph's class, for example chart2-PieGraph.png.
			File f = new File(dir, "chart" + (++n) + "-" + g.getClass().getSimpleName() + ".png");
			// The image takes the element's size, cut to whole pixels.
			ChartUtilities.saveChartAsPNG(f, g.getChart(), (int) c.getWidth(), (int) c.getHeight());
			System.out.println("Wrote " + f);
		}
		List l = e.getChildren();
		// A null child list ends the walk at this element.
		for (int i = 0; l != null && i < l.size(); i++) {
			n = saveCharts((ZLPageElement) l.get(i), dir, n);
		}
		return n;
	}
}
