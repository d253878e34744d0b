/*
 * Lays out a report as pages of equal columns and collects them in a document. newPage sizes a
 * page from the paper size and page margins, then splits its content area into column boxes
 * between the header and footer space, with a vertical line between neighbouring columns.
 * getColumn numbers columns across pages and creates pages on demand, and getDocument adds
 * headers, footers and borders to every page before returning the document. Settings are read as
 * each page is made, so they belong before columns are requested.
 */
package zeyt.layout;

public class ZLPageProducer {
	
	
	/* Standard Letter size is 8.5 x 11 Inches */
	/* 72pts / inch */
	public static double PAGE_WIDTH = 612;
	public static double PAGE_HEIGHT= 792;
	
	/**
	 * Field initialisers run first, so each constructor overrides only the sizes or margins it
	 * sets and the rest keep their defaults.
	 */
	public ZLPageProducer() {
		pageWidth=PAGE_WIDTH;
		pageHeight=PAGE_HEIGHT;
	}
	
	public ZLPageProducer(double pw, double ph) {
		pageWidth=pw;
		pageHeight=ph;
	}

	public ZLPageProducer(double pMarginTop, double pMarginRight, double pMarginBottom, double pMarginLeft) {
		pageMarginTop=pMarginTop;
		pageMarginRight=pMarginRight;
		pageMarginBottom=pMarginBottom;
		pageMarginLeft=pMarginLeft;
		pageWidth=PAGE_WIDTH;
		pageHeight=PAGE_HEIGHT;
	}
	
	protected int numColumns = 1;
	
	protected int headerHeight = 0;
	protected int footerHeight = 0;
	protected double pageWidth = PAGE_WIDTH;
	protected double pageHeight = PAGE_HEIGHT;
	
	
	
	protected double columnMarginTop = 0;
	protected double columnMarginBottom = 0;
	protected double columnMarginLeft = 8;
	protected double columnMarginRight = 8;
	
	protected double headerSpacer = 5;
	protected double footerSpacer = 5;
	
	protected double pageMarginTop = 19;
	protected double pageMarginBottom = 29;
	protected double pageMarginLeft = 19;
	protected double pageMarginRight = 19;
	
	protected boolean drawPageBorder=false;
	
	/**
	 * Affects only pages created afterwards, since newPage reads pageWidth and pageHeight when it
	 * runs.
	 */
	public void switchWidthAndHeight() {
		double d = pageWidth;
		pageWidth=pageHeight;
		pageHeight=d;
	}
	
	public double getActualPageWidth() {
		return pageWidth-pageMarginLeft-pageMarginRight;
	}
	public double getActualPageHeight() {
		return pageHeight-pageMarginTop-pageMarginBottom;
	}
	
	protected double pageBorderWidth = 1;
	/**
	 * Width and colour are copied onto every page in populateHeadersFooters when drawPageBorder is
	 * set.
	 */
	protected ZLColor pageBorderColor = new ZLColor(150,150,150);
	
	protected ZLPageElementProducer header=null;
	protected ZLPageElementProducer footer=null;
	public ZLPageElementProducer getHeader() {
		return header;
	}
	public void setHeader(ZLPageElementProducer header) {
		this.header = header;
	}
	public ZLPageElementProducer getFooter() {
		return footer;
	}	
	public void setFooter(ZLPageElementProducer footer) {
		this.footer = footer;
	}	
	
	public double getPageBorderWidth() {
		return pageBorderWidth;
	}
	public void setPageBorderWidth(double pageBorderWidth) {
		this.pageBorderWidth = pageBorderWidth;
	}
	public ZLColor getPageBorderColor() {
		return pageBorderColor;
	}
	public void setPageBorderColor(ZLColor pageBorderColor) {
		this.pageBorderColor = pageBorderColor;
	}
	protected ZLDocument myDocument = new ZLDocument("Report");

	public ZLPage getPage(int pageNum) {
		return myDocument.getPage(pageNum);		
	}
	public void doneWithPage(ZLPage p) {
		myDocument.doneWithPage(p);
	}
	public int getNumPages() {
		return myDocument.getNumPages();
	}
	private void addPage(ZLPage p) {
		myDocument.addPage(p);
	}
	public ZLPage newPage() {
		// The page count before adding becomes the new page's number, so pages are numbered from
		// 0.
		int pageNum = getNumPages();
		ZLPage p = new ZLPage(this,pageNum,pageWidth,pageHeight,pageMarginTop,pageMarginRight,pageMarginBottom,pageMarginLeft);
		addPage(p);
		createColumns(p);
		return p;
	}	
	public ZLDocument getDocument() {
		// Each call adds another set of header and footer elements to every page, so all content
		// should be placed first.
		populateHeadersFooters();
		return myDocument;
	}	
	protected void populateHeadersFooters() {
		for (int i=0;i<getNumPages();i++) {
			ZLPage page = getPage(i);
			if (drawPageBorder) {
				page.setBorderWidth(getPageBorderWidth());
				page.setBorderColor(getPageBorderColor());
			}
			if (page.isAddHeader() && header != null) {
				header.getPageElements(page, page.getPageBox(), 0, 0);
			}
			if (page.isAddFooter() && footer != null) {
				// The footer's top sits its own height above the bottom of the content area, in
				// root page box coordinates.
				footer.getPageElements(page, page.getPageBox(), 0, page.getHeight()-footer.getHeight());
			}
			doneWithPage(page);
		}
	}	
	public double getHeaderSpacer() {
		return headerSpacer;
	}
	public void setHeaderSpacer(double headerSpacer) {
		this.headerSpacer = headerSpacer;
	}
	public double getFooterSpacer() {
		return footerSpacer;
	}
	public void setFooterSpacer(double footerSpacer) {
		this.footerSpacer = footerSpacer;
	}
	public double getColumnMarginTop() {
		return columnMarginTop;
	}
	public void setColumnMarginTop(double columnMarginTop) {
		this.columnMarginTop = columnMarginTop;
	}
	public double getColumnMarginRight() {
		return columnMarginRight;
	}
	public void setColumnMarginRight(double columnMarginRight) {
		this.columnMarginRight = columnMarginRight;
	}
	public double getColumnMarginBottom() {
		return columnMarginBottom;
	}
	public void setColumnMarginBottom(double columnMarginBottom) {
		this.columnMarginBottom = columnMarginBottom;
	}
	public double getColumnMarginLeft() {
		return columnMarginLeft;
	}
	public void setColumnMarginLeft(double columnMarginLeft) {
		this.columnMarginLeft = columnMarginLeft;
	}
	
	protected void createColumns(ZLPage p) {
		double marginTop = columnMarginTop;
		double marginBottom = columnMarginBottom;
		// The header and footer heights plus their spacers are reserved at the top and bottom of
		// every column.
		if (header != null) {
			marginTop += header.getHeight() + headerSpacer;
		}
		if (footer != null) {
			marginBottom += footer.getHeight() + footerSpacer;
		}
		
		// Each gap between columns takes one left and one right column margin: with 574 wide and
		// two columns, 574 minus 8 minus 8 leaves 558, so each column is 279 wide.
		int numLeftMargins = numColumns-1;
		int numRightMargins = numColumns-1;
		double totalColWidth = p.getWidth();
		totalColWidth -= numLeftMargins * columnMarginLeft;
		totalColWidth -= numRightMargins * columnMarginRight;
		
		double colWidth = totalColWidth / numColumns;
		double colHeight = p.getHeight();
		double columnLeft = 0;
		for (int i=0;i<numColumns;i++) {
			if (i>0) {
				/* Draw a vertical line */
				ZLVLine centerLine = new ZLVLine(p,p.getPageBox(),columnLeft,marginTop+8,p.getHeight()-marginTop-marginBottom-16);
				centerLine.setColor(new ZLColor(150,150,150));
				// In the two column example the line is at 287 and the second box at 295, ending
				// at 574.
				columnLeft+=columnMarginLeft;
			}
			ZLBox box = new ZLBox(p,p.getPageBox(),colWidth,colHeight-marginTop-marginBottom);
			box.setPosition(columnLeft,marginTop);
			
			// Numbers columns across pages: with two columns, page 1 holds columns 2 and 3.
			ZLPageColumn col = new ZLPageColumn(box,p.getPageNum()*numColumns+i);
			col.setTotalHeight(colHeight-marginTop-marginBottom);
			p.addColumn(col);
			numCreatedColumns++;
			columnLeft += colWidth;
			columnLeft += columnMarginRight;
		}
		
	}
	protected int numCreatedColumns=0;
	public ZLPageColumn getColumn(int cNum) {
		// Needs every page to have numColumns columns: for cNum 3 with two columns it makes pages
		// until four columns exist, then returns page 1, column 1.
		while (numCreatedColumns <= cNum) {
			newPage();
		}		
		int page = cNum/numColumns;
		ZLPage p = getPage(page);
		return p.getColumn(cNum % numColumns);
	}
	public int getNumColumns() {
		return numColumns;
	}
	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
	}

	public int getHeaderHeight() {
		return headerHeight;
	}
	public void setHeaderHeight(int headerHeight) {
		this.headerHeight = headerHeight;
	}
	public int getFooterHeight() {
		return footerHeight;
	}
	public void setFooterHeight(int footerHeight) {
		this.footerHeight = footerHeight;
	}
	public boolean isDrawPageBorder() {
		return drawPageBorder;
	}
	public void setDrawPageBorder(boolean drawPageBorder) {
		this.drawPageBorder = drawPageBorder;
	}

	
	
}
