/*
 * Builds a JFreeChart pie chart from an ordered list of value/key pairs, with per-slice colours,
 * label style and a 3D switch, and saves that setup to JSON and reads it back. The JSON
 * constructor reads the same keys toJSON writes. Colour and data lists are stored as objects with
 * a "num" count and numbered entries ("p0", "d0", ...). createChart turns dataset1 into a
 * DefaultPieDataset and styles the resulting PiePlot, and getChart passes that chart to the
 * inherited decorate. Slice colours are looked up by slice position, with seriesColors first and
 * then the ten-entry default palette.
 */
package zeyt.layout.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.json.JSONObject;

import zeyt.layout.ZLColor;
import zeyt.layout.ZLFont;
import zeyt.util.Util;

public class PieGraph extends Graph {

    /**
     * Values for labelType; createChart gives simple on-slice labels for any value other than NONE
     * and NEXT_TO_GRAPH, not only for ON_GRAPH.
     */
    public static final int LABEL_TYPE_NONE = 0;
    public static final int LABEL_TYPE_ON_GRAPH = 1;
    public static final int LABEL_TYPE_NEXT_TO_GRAPH = 2;

    /**
     * Explicit colours keyed by slice index boxed through Util.primToObj; toJSON casts each key to
     * Integer, and an entry here overrides the same index in defSeriesColors.
     */
    protected Map seriesColors = new HashMap();
    /**
     * Fallback palette for slice indices 0 to 9 only; a slice at index 10 or above with no
     * explicit colour is not painted by populateColors and keeps JFreeChart's own paint.
     */
    protected Map defSeriesColors = new HashMap();
    protected boolean bDrawOutline = true;
    protected boolean b3D = true;
    protected boolean bShowCategoryOnLabel = false;
    protected int labelType = LABEL_TYPE_NEXT_TO_GRAPH;
    protected ZLFont labelFont = new ZLFont(10.0, ZLColor.BLACK, ZLFont.FACE_Arial, false, false);

    public PieGraph() {
    	super();
    	initDefColors();
    }
    
    /**
     * Both constructors call this, so the fallback palette exists however the graph is built.
     */
    private void initDefColors() {
        defSeriesColors.put(Util.primToObj(0), new ZLColor(82, 195, 222));
        defSeriesColors.put(Util.primToObj(1), new ZLColor(247, 138, 57));
        defSeriesColors.put(Util.primToObj(2), new ZLColor(57, 113, 181));
        defSeriesColors.put(Util.primToObj(3), new ZLColor(173, 52, 49));
        defSeriesColors.put(Util.primToObj(4), new ZLColor(140, 174, 66));
        defSeriesColors.put(Util.primToObj(5), new ZLColor(115, 81, 148));
        defSeriesColors.put(Util.primToObj(6), new ZLColor(148, 170, 206));
        defSeriesColors.put(Util.primToObj(7), new ZLColor(214, 146, 148));
        defSeriesColors.put(Util.primToObj(8), new ZLColor(189, 207, 148));
        defSeriesColors.put(Util.primToObj(9), new ZLColor(173, 154, 189));    	
    }

    public PieGraph(JSONObject json) {
    	super(json);
    	initDefColors();
    	// drawOutline, b3D, showCategoryOnLabel and labelType are read with getBoolean/getInt, so
    	// JSON lacking any of them makes the constructor throw JSONException; seriesColors,
    	// labelFont and dataset1 are optional.
    	bDrawOutline = json.getBoolean("drawOutline");
    	if (json.has("seriesColors")) {
    		JSONObject m = json.getJSONObject("seriesColors");
    		// Reads "p0" to "p(num-1)", each holding slice index "i" and colour "c"; a later entry
    		// with the same index replaces an earlier one.
    		int num = m.getInt("num");
    		for(int i=0; i<num; i++) {
    			JSONObject o = m.getJSONObject("p" + i);
    			int key = o.getInt("i");
    			ZLColor c = new ZLColor(o.getJSONObject("c"));
    			seriesColors.put(Util.primToObj(key), c);
    		}
    	}
    	b3D = json.getBoolean("b3D");
    	bShowCategoryOnLabel = json.getBoolean("showCategoryOnLabel");
    	labelType = json.getInt("labelType");
    	if (json.has("labelFont"))
    		labelFont = new ZLFont(json.getJSONObject("labelFont"));

    	// Entries go through addValue in "d0", "d1", ... order, so slice order after loading
    	// matches the order toJSON wrote.
    	if (json.has("dataset1")) {
    		JSONObject ds1 = json.getJSONObject("dataset1");
    		int num = ds1.getInt("num");
    		for(int i=0; i<num; i++) {
    			JSONObject jd = ds1.getJSONObject("d" + i);
    			addValue(jd.getDouble("d"), jd.getString("k"));
    		}
    	}
    }

    public JSONObject toJSON() {
    	JSONObject ret = new JSONObject();
    	super.toJSON(ret);
    	ret.put("type", "PieGraph");
    	ret.put("drawOutline", bDrawOutline);
    	// Entries are numbered in HashMap iteration order, not slice order; the slice index
    	// travels in the "i" field, so reading back does not depend on that order.
    	if (seriesColors.size() > 0) {
    		JSONObject m = new JSONObject();
    		ret.put("seriesColors", m);
    		int num = 0;
    		Iterator itr = seriesColors.keySet().iterator();
    		while(itr.hasNext()) {
    			Integer i = (Integer)itr.next();
    			ZLColor c = (ZLColor)seriesColors.get(i);
    			JSONObject o = new JSONObject();
    			o.put("i", i.intValue());
    			o.put("c", c.toJSON());
    			m.put("p" + num, o);
    			num++;
    		}
    		m.put("num", num);
    	}
    	ret.put("b3D", b3D);
    	ret.put("showCategoryOnLabel", bShowCategoryOnLabel);
    	ret.put("labelType", labelType);
    	// A null labelFont just omits the key, and the JSON constructor then keeps its field
    	// default, so null comes back as the 10-point default font.
    	if (labelFont != null)
    		ret.put("labelFont", labelFont.toJSON());
    	if (dataset1 != null && dataset1.size() > 0) {
    		JSONObject ds1 = new JSONObject();
    		ret.put("dataset1", ds1);
    		ds1.put("num", dataset1.size());
    		for(int i=0; i<dataset1.size(); i++) {
    			Data1 d = (Data1)dataset1.get(i);
    			JSONObject jd = new JSONObject();
    			ds1.put("d" + i, jd);
    			jd.put("d", d.value);
    			jd.put("k", d.key);
    		}
    	}
    	return ret;
    }

    public boolean is3D() {
		return b3D;
	}

	public void set3D(boolean b3d) {
		b3D = b3d;
	}

	public boolean isShowCategoryOnLabel() {
		return bShowCategoryOnLabel;
	}

	public void setShowCategoryOnLabel(boolean showCategoryOnLabel) {
		bShowCategoryOnLabel = showCategoryOnLabel;
	}

	public int getLabelType() {
		return labelType;
	}

	public void setLabelType(int labelType) {
		this.labelType = labelType;
	}

	public ZLFont getLabelFont() {
		return labelFont;
	}

	public void setLabelFont(ZLFont labelFont) {
		this.labelFont = labelFont;
	}

	public boolean isDrawOutline() {
        return bDrawOutline;
    }

    public void setDrawOutline(boolean drawOutline) {
        bDrawOutline = drawOutline;
    }
    
    /**
     * Passing null removes the override, so that position falls back to the default palette again.
     */
    public void setSeriesColor(int pos, ZLColor c) {
    	if (c == null)
    		seriesColors.remove(Util.primToObj(pos));
    	else
    		seriesColors.put(Util.primToObj(pos), c);
    }
    
    /**
     * For item index i the plot gets seriesColors[i], else defSeriesColors[i], else nothing; e.g.
     * with an override only at 2, index 2 uses the override, index 3 the fourth default colour,
     * index 11 no paint.
     */
    protected void populateColors(PiePlot plot) {
        for (int i=0; i<plot.getDataset().getItemCount(); i++) {
            ZLColor color = (ZLColor)seriesColors.get(Util.primToObj(i));
            if (color == null)
            	color = (ZLColor)defSeriesColors.get(Util.primToObj(i));
            if (color != null) {
                plot.setSectionPaint(plot.getDataset().getKey(i), color.getAWTColor());
            }            
        }
    }
    
    /**
     * Raw pairs in insertion order; toJSON and getData1 both read from here, and duplicate keys
     * are kept as separate entries.
     */
    protected List dataset1 = new ArrayList();
    
    protected class Data1 {
    	protected double value;
    	protected String key;
    	
    	public Data1(double value, String key) {
    		this.value = value;
    		this.key = key;
    	}
    }
    
    public void addValue(double value, String key) {
    	dataset1.add(new Data1(value, key));
    }
    
    /**
     * DefaultPieDataset.setValue on an existing key replaces its value, so two entries with key
     * "A" become one slice holding the later value, while toJSON still writes both.
     */
    protected DefaultPieDataset getData1() {
    	DefaultPieDataset ret = new DefaultPieDataset();
    	for (int i=0; i<dataset1.size(); i++) {
    		Data1 d = (Data1)dataset1.get(i);
    		ret.setValue(d.key, d.value);
    	}
        return ret;
    }

	/**
	 * The two false arguments to ChartFactory turn off tooltips and URLs; the legend follows
	 * isShowLegend.
	 */
	public JFreeChart createChart() {
        JFreeChart chart = null;
        if (b3D)
        	chart = ChartFactory.createPieChart3D(getTitle(), getData1(), isShowLegend(), false, false);
        else
        	chart = ChartFactory.createPieChart(getTitle(), getData1(), isShowLegend(), false, false);
        PiePlot plot = (PiePlot)chart.getPlot();

        // In StandardPieSectionLabelGenerator, {0} is the section key and {2} its percentage, so a
        // slice "A" at a quarter of the total reads "A (25%)" or just "25%".
        if (bShowCategoryOnLabel)
        	plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} ({2})"));
        else
        	plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{2}"));
        
        // Only 3D charts are drawn half transparent.
        if (b3D) {
	        plot.setForegroundAlpha(0.5f);
        }
        
        // Runs after chart creation because section paints are set on the plot by the dataset's
        // keys.
        populateColors(plot);

        // Clearing these three paints removes the shadow, fill and border of each label box.
        plot.setLabelShadowPaint(null);
        plot.setLabelBackgroundPaint(null);
        plot.setLabelOutlinePaint(null);
        
        if (labelFont != null)
        	plot.setLabelFont(labelFont.getFont(1.1));
        
        // Runs after the generator was chosen above so NONE can discard it; simple labels sit on
        // the slices, while non-simple labels sit beside the pie with link lines.
        if (labelType == LABEL_TYPE_NONE)
            plot.setLabelGenerator(null);
        else if (labelType == LABEL_TYPE_NEXT_TO_GRAPH)
            plot.setSimpleLabels(false);
        else
        	plot.setSimpleLabels(true);
        
        return chart;
	}
	
    /**
     * Use this rather than createChart when the inherited decorate step must be applied.
     */
    public JFreeChart getChart() {
    	JFreeChart chart = createChart();
    	decorate(chart);
        return chart;
    }

}
