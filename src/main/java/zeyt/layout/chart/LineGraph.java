/*
 * Builds a line chart with JFreeChart from one of two data stores: category values kept as a list
 * of row/column entries, or numeric XY points grouped into named series. Values arrive through the
 * two addValue overloads or through the JSONObject constructor. toJSON writes the same keys back,
 * so a graph can be stored and rebuilt. createChart uses the XY store whenever any XY point has
 * been added and otherwise builds a category plot. In both cases it lays the default palette and
 * then the per-series colors onto the renderer, and getChart wraps createChart with the inherited
 * decorate step.
 */
package zeyt.layout.chart;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.json.JSONObject;

import zeyt.layout.ZLColor;
import zeyt.util.StringUtils;
import zeyt.util.Util;

public class LineGraph extends Graph {

  /**
   * createChart draws any orientation value other than ORIENTATION_VERTICAL horizontally.
   */
  public static final int ORIENTATION_VERTICAL = 1;
  public static final int ORIENTATION_HORIZONTAL = 2;

  protected int orientation = ORIENTATION_VERTICAL;
  /**
   * Per-series colors keyed by series index; createChart applies them after the default palette,
   * so an entry here wins over the default for the same index.
   */
  protected Map seriesColors = new HashMap();
  protected Map defSeriesColors = new HashMap(); // colors we start off with
  protected boolean bDrawBarOutline = true;
  /**
   * A negative value means unset: toJSON only writes itemMargin when it is zero or more.
   */
  protected double itemMargin = -1;
  protected boolean showShapes = true;
  protected boolean showXLabelsVertically = false;
  
  /**
   * Double.MIN_VALUE and Double.MAX_VALUE act as the unset markers for both axes. buildAxis only
   * fixes an axis range when either bound differs from its marker, so setting just one bound
   * passes the other marker through as the range limit.
   */
  protected double xRangeFrom = Double.MIN_VALUE;
  protected double xRangeTo = Double.MAX_VALUE;
  protected double yRangeFrom = Double.MIN_VALUE;
  protected double yRangeTo = Double.MAX_VALUE;
  /**
   * Null keeps the axis on its automatic number format unless a tick interval is set;
   * buildNumberFormat recognises integer, money and percent, ignoring case.
   */
  protected String xAxisType = null;
  protected String yAxisType = null;
  /**
   * -1 means unset; buildNumberFormat applies a digit limit only when it is 1 or more, so 0
   * behaves the same as -1.
   */
  protected int xMinIntDigits = -1;
  protected int xMaxIntDigits = -1;
  protected int xMinFractDigits = -1;
  protected int xMaxFractDigits = -1;
  protected int yMinIntDigits = -1;
  protected int yMaxIntDigits = -1;
  protected int yMinFractDigits = -1;
  protected int yMaxFractDigits = -1;
  /**
   * Only a positive interval fixes the tick spacing; -1 or 0 leaves JFreeChart to choose the
   * ticks.
   */
  protected double xTickInterval = -1;
  protected double yTickInterval = -1;

  public double getxRangeFrom() {
    return xRangeFrom;
  }
  public void setxRangeFrom(double xRangeFrom) {
    this.xRangeFrom = xRangeFrom;
  }
  public double getxRangeTo() {
    return xRangeTo;
  }
  public void setxRangeTo(double xRangeTo) {
    this.xRangeTo = xRangeTo;
  }
  public double getyRangeFrom() {
    return yRangeFrom;
  }
  public void setyRangeFrom(double yRangeFrom) {
    this.yRangeFrom = yRangeFrom;
  }
  public double getyRangeTo() {
    return yRangeTo;
  }
  public void setyRangeTo(double yRangeTo) {
    this.yRangeTo = yRangeTo;
  }
  public String getxAxisType() {
    return xAxisType;
  }
  public void setxAxisType(String xAxisType) {
    this.xAxisType = xAxisType;
  }
  public String getyAxisType() {
    return yAxisType;
  }
  public void setyAxisType(String yAxisType) {
    this.yAxisType = yAxisType;
  }
  public int getxMinIntDigits() {
    return xMinIntDigits;
  }
  public void setxMinIntDigits(int xMinIntDigits) {
    this.xMinIntDigits = xMinIntDigits;
  }
  public int getxMaxIntDigits() {
    return xMaxIntDigits;
  }
  public void setxMaxIntDigits(int xMaxIntDigits) {
    this.xMaxIntDigits = xMaxIntDigits;
  }
  public int getxMinFractDigits() {
    return xMinFractDigits;
  }
  public void setxMinFractDigits(int xMinFractDigits) {
    this.xMinFractDigits = xMinFractDigits;
  }
  public int getxMaxFractDigits() {
    return xMaxFractDigits;
  }
  public void setxMaxFractDigits(int xMaxFractDigits) {
    this.xMaxFractDigits = xMaxFractDigits;
  }
  public int getyMinIntDigits() {
    return yMinIntDigits;
  }
  public void setyMinIntDigits(int yMinIntDigits) {
    this.yMinIntDigits = yMinIntDigits;
  }
  public int getyMaxIntDigits() {
    return yMaxIntDigits;
  }
  public void setyMaxIntDigits(int yMaxIntDigits) {
    this.yMaxIntDigits = yMaxIntDigits;
  }
  public int getyMinFractDigits() {
    return yMinFractDigits;
  }
  public void setyMinFractDigits(int yMinFractDigits) {
    this.yMinFractDigits = yMinFractDigits;
  }
  public int getyMaxFractDigits() {
    return yMaxFractDigits;
  }
  public void setyMaxFractDigits(int yMaxFractDigits) {
    this.yMaxFractDigits = yMaxFractDigits;
  }
  public double getxTickInterval() {
    return xTickInterval;
  }
  public void setxTickInterval(double xTickInterval) {
    this.xTickInterval = xTickInterval;
  }
  public double getyTickInterval() {
    return yTickInterval;
  }
  public void setyTickInterval(double yTickInterval) {
    this.yTickInterval = yTickInterval;
  }

  /**
   * Starts with empty data and the fixed ten-color palette; until an XY point is added,
   * createChart builds a category plot.
   */
  public LineGraph() {
    initDefColors();
  }

  /**
   * This is the palette for series 0 to 9, set by both constructors.
   */
  private void initDefColors() {
    defSeriesColors.put(Util.primToObj(0), new ZLColor(66, 113, 165));
    defSeriesColors.put(Util.primToObj(1), new ZLColor(181, 73, 74));
    defSeriesColors.put(Util.primToObj(2), new ZLColor(140, 166, 74));
    defSeriesColors.put(Util.primToObj(3), new ZLColor(115, 89, 148));
    defSeriesColors.put(Util.primToObj(4), new ZLColor(66, 154, 181));
    defSeriesColors.put(Util.primToObj(5), new ZLColor(222, 134, 57));
    defSeriesColors.put(Util.primToObj(6), new ZLColor(148, 170, 206));
    defSeriesColors.put(Util.primToObj(7), new ZLColor(214, 146, 148));
    defSeriesColors.put(Util.primToObj(8), new ZLColor(189, 207, 148));
    defSeriesColors.put(Util.primToObj(9), new ZLColor(173, 154, 189));
  }

  /**
   * Returns the live map, not a copy, so changes made through it alter the palette used by later
   * createChart calls.
   */
  public Map getDefSeriesColors() {
    return defSeriesColors;
  }

  public double getItemMargin() {
    return itemMargin;
  }

  public void setItemMargin(double itemMargin) {
    this.itemMargin = itemMargin;
  }

  public boolean isDrawBarOutline() {
    return bDrawBarOutline;
  }

  public void setDrawBarOutline(boolean drawBarOutline) {
    this.bDrawBarOutline = drawBarOutline;
  }

  public int getOrientation() {
    return orientation;
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }

  /**
   * Reads the keys written by toJSON. orient, drawBarOutline, showShapes and showXLabelsVertically
   * are read without a has() check, so org.json throws JSONException if any of them is missing.
   * Every other key is optional and keeps the field default when absent.
   */
  public LineGraph(JSONObject json) {
    super(json);
    // The palette is filled after super(json). The custom colors read below go into a separate
    // map, so they never replace palette entries.
    initDefColors();
    this.orientation = json.getInt("orient");
    this.bDrawBarOutline = json.getBoolean("drawBarOutline");
    if (json.has("seriesColors")) {
      JSONObject m = json.getJSONObject("seriesColors");
      // Colors are stored as p0 to p(num-1), and each entry carries its own series index in i, so
      // the order of the p entries does not matter.
      int num = m.getInt("num");
      for (int i = 0; i < num; i++) {
        JSONObject o = m.getJSONObject("p" + i);
        int key = o.getInt("i");
        ZLColor c = new ZLColor(o.getJSONObject("c"));
        seriesColors.put(Util.primToObj(key), c);
      }
    }
    if (json.has("itemMargin"))
      this.itemMargin = json.getDouble("itemMargin");
    showShapes = json.getBoolean("showShapes");

    if (json.has("dataset1")) {
      JSONObject ds1 = json.getJSONObject("dataset1");
      int num = ds1.getInt("num");
      for (int i = 0; i < num; i++) {
        JSONObject jd = ds1.getJSONObject("d" + i);
        // Each entry goes through addValue, so category values are appended in their stored order.
        addValue(jd.getDouble("d"), jd.getString("r"), jd.getString("c"));
      }
    }
    // XY points are stored one by one with their series name, series after series.
    if (json.has("datasetXY")) {
      JSONObject dsXY = json.getJSONObject("datasetXY");
      int num = dsXY.getInt("num");
      for (int i = 0; i < num; i++) {
        JSONObject jd = dsXY.getJSONObject("d" + i);
        // Routing points through addValue regroups them by series name. Series enter the
        // collection in order of first appearance, which fixes the index each series gets for
        // coloring.
        addValue(jd.getDouble("x"), jd.getDouble("y"), jd.getString("s"));
      }
    }
    showXLabelsVertically = json.getBoolean("showXLabelsVertically");
    if (json.has("xAxisFormat")) {
      xAxisFormat = json.getString("xAxisFormat");
    }
    
    // A range bound left out of the JSON keeps its marker value and so stays unset.
    if (json.has("xRangeFrom"))
      xRangeFrom = json.getDouble("xRangeFrom");
    if (json.has("xRangeTo"))
      xRangeTo = json.getDouble("xRangeTo");
    if (json.has("yRangeFrom"))
      yRangeFrom = json.getDouble("yRangeFrom");
    if (json.has("yRangeTo"))
      yRangeTo = json.getDouble("yRangeTo");
    if (json.has("xAxisType"))
      xAxisType = json.getString("xAxisType");
    if (json.has("yAxisType"))
      yAxisType = json.getString("yAxisType");
    if (json.has("xMinIntDigits"))
      xMinIntDigits = json.getInt("xMinIntDigits");
    if (json.has("xMaxIntDigits"))
      xMaxIntDigits = json.getInt("xMaxIntDigits");
    if (json.has("xMinFractDigits"))
      xMinFractDigits = json.getInt("xMinFractDigits");
    if (json.has("xMaxFractDigits"))
      xMaxFractDigits = json.getInt("xMaxFractDigits");
    if (json.has("yMinIntDigits"))
      yMinIntDigits = json.getInt("yMinIntDigits");
    if (json.has("yMaxIntDigits"))
      yMaxIntDigits = json.getInt("yMaxIntDigits");
    if (json.has("yMinFractDigits"))
      yMinFractDigits = json.getInt("yMinFractDigits");
    if (json.has("yMaxFractDigits"))
      yMaxFractDigits = json.getInt("yMaxFractDigits");
    if (json.has("xTickInterval"))
      xTickInterval = json.getDouble("xTickInterval");
    if (json.has("yTickInterval"))
      yTickInterval = json.getDouble("yTickInterval");
  }

  /**
   * Writes a flat JSONObject that the JSON constructor can read back. Lists are flattened into
   * numbered keys (d0, d1, ... or p0, p1, ...) plus a num count, because the reader fetches each
   * entry by index.
   */
  public JSONObject toJSON() {
    JSONObject ret = new JSONObject();
    super.toJSON(ret);
    ret.put("type", "LineGraph");
    ret.put("orient", orientation);
    ret.put("drawBarOutline", bDrawBarOutline);
    // Custom colors are written in HashMap iteration order; num advances with the loop and ends
    // equal to the map size.
    if (seriesColors.size() > 0) {
      JSONObject m = new JSONObject();
      ret.put("seriesColors", m);
      int num = 0;
      for (Iterator itr = seriesColors.keySet().iterator(); itr.hasNext(); num++) {
        Integer i = (Integer) itr.next();
        ZLColor c = (ZLColor) seriesColors.get(i);
        JSONObject o = new JSONObject();
        o.put("i", i.intValue());
        o.put("c", c.toJSON());
        m.put("p" + num, o);
      }
      m.put("num", num);
    }
    // Negative means unset, so the key is left out and a reloaded graph keeps the default -1.
    if (itemMargin >= 0)
      ret.put("itemMargin", itemMargin);
    ret.put("showShapes", showShapes);

    // Category data is skipped when empty, and the reader then finds no dataset1 key.
    if (dataset1 != null && dataset1.size() > 0) {
      JSONObject ds1 = new JSONObject();
      ret.put("dataset1", ds1);
      ds1.put("num", dataset1.size());
      for (int i = 0; i < dataset1.size(); i++) {
        Data1 d = (Data1) dataset1.get(i);
        JSONObject jd = new JSONObject();
        ds1.put("d" + i, jd);
        jd.put("d", d.d);
        jd.put("r", d.rowKey);
        jd.put("c", d.columnKey);
      }
    }
    // datasetXY is only created by the first XY addValue, so when it is non-null at least one
    // point exists. Points of all series share one running counter: with series A holding 2 points
    // and B holding 1, the keys are d0 and d1 for A and d2 for B, and num is 3.
    if (datasetXY != null) {
      JSONObject dsXY = new JSONObject();
      ret.put("datasetXY", dsXY);
      int num = 0;
      for (int i = 0; i < datasetXY.getSeriesCount(); i++) {
        XYSeries s = datasetXY.getSeries(i);
        for (int j = 0; j < s.getItemCount(); j++, num++) {
          JSONObject jd = new JSONObject();
          dsXY.put("d" + num, jd);
          jd.put("x", s.getX(j).doubleValue());
          jd.put("y", s.getY(j).doubleValue());
          jd.put("s", s.getKey());
        }
      }
      dsXY.put("num", num);
    }
    ret.put("showXLabelsVertically", showXLabelsVertically);
    if (!StringUtils.isBlank(xAxisFormat)) {
      ret.put("xAxisFormat", xAxisFormat);
    }
    // Range and digit fields are always written, markers included, and the reader restores them as
    // they are. For a null axis type, org.json's put with a null value removes the key instead of
    // storing it, so the reader's has() check leaves the type null.
    ret.put("xRangeFrom", xRangeFrom);
    ret.put("xRangeTo",  xRangeTo);
    ret.put("yRangeFrom", yRangeFrom);
    ret.put("yRangeTo",  yRangeTo);
    ret.put("xAxisType",  xAxisType);
    ret.put("yAxisType",  yAxisType);
    ret.put("xMinIntDigits",  xMinIntDigits);
    ret.put("xMaxIntDigits",  xMaxIntDigits);
    ret.put("xMinFractDigits",  xMinFractDigits);
    ret.put("xMaxFractDigits",  xMaxFractDigits);
    ret.put("yMinIntDigits",  yMinIntDigits);
    ret.put("yMaxIntDigits",  yMaxIntDigits);
    ret.put("yMinFractDigits",  yMinFractDigits);
    ret.put("yMaxFractDigits",  yMaxFractDigits);
    ret.put("xTickInterval",  xTickInterval);
    ret.put("yTickInterval",  yTickInterval);
    return ret;
  }

  // --------------------------------------------------------------------
  // Series data goes here
  // --------------------------------------------------------------------
  protected XYSeriesCollection datasetXY = null;
  
  /**
   * One category entry: the value with its series (row) key and category (column) key.
   */
  protected class Data1 {
    double d;
    String rowKey;
    String columnKey;

    public Data1(double d, String rowKey, String columnKey) {
      this.d = d;
      this.rowKey = rowKey;
      this.columnKey = columnKey;
    }
  };

  /**
   * Kept as a plain list so toJSON can walk entries in insertion order; getData1 converts it into
   * a JFreeChart dataset when a chart is built.
   */
  protected List dataset1 = new ArrayList();

  /**
   * Adds a category value; duplicates are kept here and only collapse when getData1 builds the
   * dataset.
   */
  public void addValue(double d, String rowKey, String columnKey) {
    dataset1.add(new Data1(d, rowKey, columnKey));
  }

  /**
   * Builds a new dataset on each call. When two entries share the same row and column keys,
   * DefaultCategoryDataset keeps the later value, so the last added entry is the one drawn.
   */
  protected DefaultCategoryDataset getData1() {
    DefaultCategoryDataset ret = new DefaultCategoryDataset();
    for (int i = 0; i < dataset1.size(); i++) {
      Data1 d = (Data1) dataset1.get(i);
      ret.addValue(d.d, d.rowKey, d.columnKey);
    }
    return ret;
  }
  
  /**
   * Maps a series name to its XYSeries in datasetXY, so addValue can append to an existing series.
   * It is not serialized; the JSON constructor rebuilds it as it replays points through addValue.
   */
  protected Map mapOfSeries = new HashMap();

  /**
   * Lazily creates the XY collection, whose existence switches createChart to the XY path. Each
   * new series name gets the next index in the collection. For example, adding points for a, b,
   * then a gives a index 0 and b index 1, and those indexes select the colors.
   */
  public void addValue(double x, double y, String series) {
    if (datasetXY == null) {
      datasetXY = new XYSeriesCollection();
    }
    XYSeries s = (XYSeries)mapOfSeries.get(series);
    if (s == null) {
      s = new XYSeries(series);
      datasetXY.addSeries(s);
      mapOfSeries.put(series, s);
    }
    s.add(x, y);
  }

  /**
   * A null color removes the custom entry, so series 0 to 9 fall back to the default palette color
   * for that index.
   */
  public void setSeriesColor(int pos, ZLColor c) {
    if (c == null)
      seriesColors.remove(Util.primToObj(pos));
    else
     seriesColors.put(Util.primToObj(pos), c);
  }
  /**
   * A DecimalFormat pattern used only on the XY x axis. It is applied after buildAxis and so
   * replaces any format override set there.
   */
  protected String xAxisFormat = null;
  
  public void setxAxisFormat(String f) {
    xAxisFormat = f;
  }

  /**
   * Picks a default-locale NumberFormat by type name, with null or unknown names giving a plain
   * number format. It then applies each digit limit only when that limit is 1 or more. For
   * example, type percent with maxFractDigits 1 formats 0.123 as 12.3%.
   */
  private NumberFormat buildNumberFormat(String type, int minIntDigits, int maxIntDigits,
      int minFractDigits, int maxFractDigits) {
    NumberFormat nformat;
    if (type == null) {
      nformat = NumberFormat.getNumberInstance();
    } else {
      if (type.equalsIgnoreCase("integer"))
        nformat = NumberFormat.getIntegerInstance();
      else if (type.equalsIgnoreCase("money"))
        nformat = NumberFormat.getCurrencyInstance();
      else if (type.equalsIgnoreCase("percent"))
        nformat = NumberFormat.getPercentInstance();
      else
        nformat = NumberFormat.getNumberInstance();
    }
    if (minIntDigits >= 1)
      nformat.setMinimumIntegerDigits(minIntDigits);
    if (maxIntDigits >= 1)
      nformat.setMaximumIntegerDigits(maxIntDigits);
    if (minFractDigits >= 1)
      nformat.setMinimumFractionDigits(minFractDigits);
    if (maxFractDigits >= 1)
      nformat.setMaximumFractionDigits(maxFractDigits);
    return nformat;
  }

  /**
   * A positive tickInterval fixes the spacing and carries the built format in the tick unit.
   * Otherwise the format is set as an override only when an axis type is named. So with a null
   * type and no interval, the axis keeps JFreeChart's own formatting and the digit limits go
   * unused.
   */
  private NumberAxis buildAxis(String axisLabel, double rangeFrom, double rangeTo, String axisType, 
      int minIntDigits, int maxIntDigits, int minFractDigits, int maxFractDigits, double tickInterval) {
    NumberAxis axis = new NumberAxis(axisLabel);
    if (rangeFrom != Double.MIN_VALUE || rangeTo != Double.MAX_VALUE) {
      axis.setRange(rangeFrom, rangeTo);
    }
    if (tickInterval > 0) {
      axis.setTickUnit(new NumberTickUnit(tickInterval, buildNumberFormat(axisType, minIntDigits, maxIntDigits, minFractDigits, maxFractDigits)));
    } else if (axisType != null) {
      axis.setNumberFormatOverride(buildNumberFormat(axisType, minIntDigits, maxIntDigits, minFractDigits, maxFractDigits));
    }
    return axis;
  }
  
  /**
   * The XY path labels its axes from the axisLabelX and axisLabelY fields and returns early; only
   * the category path uses the two parameters.
   */
  public JFreeChart createChart(String categoryAxisLabel, String valueAxisLabel) {
    PlotOrientation orientation = (getOrientation() == ORIENTATION_VERTICAL) ? PlotOrientation.VERTICAL
        : PlotOrientation.HORIZONTAL;
    JFreeChart chart = null;
    if (datasetXY != null) {
      // XY Graphs
      NumberAxis xAxis = buildAxis(axisLabelX, xRangeFrom, xRangeTo, xAxisType, xMinIntDigits, xMaxIntDigits, xMinFractDigits, xMaxFractDigits, xTickInterval);
      // Only the x axis is told not to force zero into its automatic range; the y axis keeps the
      // NumberAxis default, which includes zero.
      xAxis.setAutoRangeIncludesZero(false);
      NumberAxis yAxis = buildAxis(axisLabelY, yRangeFrom, yRangeTo, yAxisType, yMinIntDigits, yMaxIntDigits, yMinFractDigits, yMaxFractDigits, yTickInterval);
      // Lines are on and shapes off by default; showShapes switches filled shapes on below.
      XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
      XYPlot plot = new XYPlot(datasetXY, xAxis, yAxis, renderer);
      plot.setOrientation(orientation);
      chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, isShowLegend());
      // The theme is applied before the visibility, format and color settings below, so those
      // settings are laid on top of it.
      ChartFactory.getChartTheme().apply(chart);
      if (!isShowXAxis())
        xAxis.setVisible(false);
      if (!StringUtils.isBlank(xAxisFormat)) {
        xAxis.setNumberFormatOverride(new DecimalFormat(xAxisFormat));
      }
      if (!isShowYAxis())
        yAxis.setVisible(false);
      
      
      // Default palette first, then custom colors for the same indexes, so a custom color replaces
      // the default. Series 10 and above without a custom color get whatever paint the renderer
      // supplies.
      for (Iterator itr = defSeriesColors.keySet().iterator(); itr.hasNext();) {
        Integer i = (Integer)itr.next();
        ZLColor c = (ZLColor)defSeriesColors.get(i);
        renderer.setSeriesPaint(i, c.getAWTColor());
      }
      for (Iterator itr = seriesColors.keySet().iterator(); itr.hasNext();) {
        Integer i = (Integer)itr.next();
        ZLColor c = (ZLColor)seriesColors.get(i);
        renderer.setSeriesPaint(i, c.getAWTColor());
      }
      
      if (showShapes) {
        renderer.setBaseShapesVisible(true);
        renderer.setBaseShapesFilled(true);
      }
      return chart;
    }
    // Category Graphs
    CategoryAxis categoryAxis = new CategoryAxis(categoryAxisLabel);
    ValueAxis valueAxis = new NumberAxis(valueAxisLabel);
    LineAndShapeRenderer renderer = new LineAndShapeRenderer(true, false);
    CategoryPlot plot = new CategoryPlot(getData1(), categoryAxis, valueAxis, renderer);
    plot.setOrientation(orientation);
    chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, isShowLegend());
    ChartFactory.getChartTheme().apply(chart);
    if (!isShowXAxis())
      categoryAxis.setVisible(false);
    if (!isShowYAxis())
      valueAxis.setVisible(false);
    // Same color order as the XY path: the palette first, then custom colors, with category series
    // indexed by row key order in the dataset.
    for (Iterator itr = defSeriesColors.keySet().iterator(); itr.hasNext();) {
      Integer i = (Integer)itr.next();
      ZLColor c = (ZLColor)defSeriesColors.get(i);
      renderer.setSeriesPaint(i, c.getAWTColor());
    }
    for (Iterator itr = seriesColors.keySet().iterator(); itr.hasNext();) {
      Integer i = (Integer)itr.next();
      ZLColor c = (ZLColor)seriesColors.get(i);
      renderer.setSeriesPaint(i, c.getAWTColor());
    }
    if (showShapes) {
      renderer.setBaseShapesVisible(true);
      renderer.setBaseShapesFilled(true);
    }

    // Zero margins put the first and last categories on the plot edges.
    categoryAxis.setUpperMargin(0);
    categoryAxis.setLowerMargin(0);

    // UP_90 rotates the category labels a quarter turn so they read upward.
    if (showXLabelsVertically)
      categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);

    return chart;
  }
  
  /**
   * Passes the inherited axis labels to createChart, then applies the inherited decorate step to
   * the finished chart.
   */
  public JFreeChart getChart() {
    JFreeChart chart = createChart(getAxisLabelX(), getAxisLabelY());
    decorate(chart);
    return chart;
  }
  public boolean isShowShapes() {
    return showShapes;
  }
  public void setShowShapes(boolean showShapes) {
    this.showShapes = showShapes;
  }
  public boolean isShowXLabelsVertically() {
    return showXLabelsVertically;
  }
  public void setShowXLabelsVertically(boolean showXLabelsVertically) {
    this.showXLabelsVertically = showXLabelsVertically;
  }
}
