/*
 * Layout tests: a table laid out across columns and onto a second page, JSON round trips of
 * documents and pages, long documents whose pages are spilled to files, text wrapping, image
 * height and page borders. The table helper builds the content, and the text helper flattens an
 * element tree so that whole columns or pages can be compared as one string.
 */
package zeyt.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ZLDocumentTest {

	/**
	 * Header row 0 holds "Name" and "Hours", and rows 1 to rows hold "Row i" and i; the box is as
	 * wide as the column and repeats one header row.
	 */
	static ZLColumnElement_TableBox table(ZLPageColumn col, int rows) {
		ZLTable t = new ZLTable(0, 2, 100, 11);
		t.setDefaultFont(new ZLFont(8, ZLColor.BLACK, ZLFont.FACE_Arial, false, false));
		t.addCell(0, 0, "Name");
		t.addCell(0, 1, "Hours");
		for (int i = 1; i <= rows; i++) {
			t.addCell(i, 0, "Row " + i);
			t.addCell(i, 1, "" + i);
		}
		ZLColumnElement_TableBox tb = new ZLColumnElement_TableBox();
		tb.setTable(t);
		tb.setHeader("Hours");
		tb.setNumHeaderRows(1);
		tb.setWidth(col.getWidth());
		return tb;
	}

	/**
	 * Walks depth-first in child order, adding each ZLTextBox's text followed by "|"; other
	 * elements add only their children's text.
	 */
	static String texts(ZLPageElement e) {
		String s = e instanceof ZLTextBox ? ((ZLTextBox) e).text + "|" : "";
		for (int i = 0; e.getChildren() != null && i < e.getChildren().size(); i++) {
			s += texts((ZLPageElement) e.getChildren().get(i));
		}
		return s;
	}

	@Test
	void tableOverSeveralColumnsRoundTrips() {
		ZLPageProducer pp = new ZLPageProducer();
		pp.setNumColumns(2);
		pp.setHeader(new ZLSpacer_RoundedBox(574, 30));
		ZLPageColumn col = pp.getColumn(0);
		ZLColumnElement_TableBox tb = table(col, 150);
		// layout returns the column the table ended in; with 150 rows over two columns it is
		// expected to end in column number 2.
		ZLPageColumn end = tb.layout(col);
		assertEquals(2, end.getColNum());

		ZLDocument doc = pp.getDocument();
		assertEquals(2, doc.getNumPages());
		String col1 = texts(doc.getPage(0).getColumn(1).getBox());
		// A continued column starts with the header plus " - Continued" and the repeated header
		// row, and ends with "-- More --" because the table goes on.
		assertTrue(col1.startsWith("Hours - Continued|Name|Hours|"), col1);
		assertTrue(col1.endsWith("-- More --|"), col1);

		JSONObject json = doc.toJSON();
		// Parsing from the JSON text makes the read-back pass through real serialization, not just
		// share the object.
		ZLDocument back = new ZLDocument(new JSONObject(json.toString()));
		assertEquals(2, back.getNumPages());
		assertTrue(back.toJSON().similar(json));
		assertEquals(texts(doc.getPage(1).getPageBox()), texts(back.getPage(1).getPageBox()));
	}

	@Test
	void spilledPagesReadBack() {
		ZLPageProducer pp = new ZLPageProducer();
		ZLPageColumn col = pp.getColumn(0);
		// 62 * 25 = 1550 rows, enough for more than 20 pages.
		table(col, 62 * 25).layout(col);
		JSONObject[] pages = new JSONObject[pp.getNumPages()];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = pp.getPage(i).toJSON();
		}
		ZLDocument doc = pp.getDocument();
		try {
			assertTrue(pages.length > 20);
			// Only some pages stay in memory; the rest were written as PageN.json files into
			// doc.folder.
			assertTrue(doc.zlPages.size() < pages.length);
			assertTrue(new File(doc.folder, "Page0.json").isFile());

			ZLDocument back = new ZLDocument(doc.toJSON());
			assertEquals(pages.length, back.getNumPages());
			for (int i = 0; i < pages.length; i++) {
				// Every page read back, including spilled ones, must match its JSON taken before
				// getDocument.
				assertTrue(back.getPage(i).toJSON().similar(pages[i]), "page " + i);
			}
		} finally {
			File[] files = doc.folder.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
			// Deletes the folder, then each parent in turn, stopping at the first parent that
			// cannot be deleted (one that is not empty).
			for (File f = doc.folder; f != null && f.delete(); f = f.getParentFile());
		}
	}

	@Test
	void wrappedTextBordersAndImages() {
		ZLColumnElement_WrappedText wt = new ZLColumnElement_WrappedText();
		// At width 8, an 8-letter word fills a line; each word keeps a trailing space, and lines
		// are joined by "\n".
		assertEquals("aaaaaaaa \nbb ", wt.wrapText("aaaaaaaa bb", 8));
		// "aaa bbb" fits in 8, so only "ccc" moves to the second line.
		assertEquals("aaa bbb \nccc ", wt.wrapText("aaa bbb ccc", 8));

		ZLPageProducer pp = new ZLPageProducer();
		pp.setNumColumns(2);
		ZLPageColumn col = pp.getColumn(0);
		wt.setWidth(col.getWidth());
		wt.addParagraph("one two");
		wt.addParagraph("three");
		wt.layout(col);
		assertEquals("one two |three |", texts(col.getBox()));
		ZLTextBox three = (ZLTextBox) col.getBox().getChildren().get(1);
		assertEquals(22, three.getTop()); // after a blank row
		assertEquals(col.getWidth(), three.width);

		ZLPage p = pp.getDocument().getPage(0);
		assertFalse(p.hasBorder());
		// The image is added to the page box, so after the round trip it is the box's last child.
		ZLImage img = new ZLImage(p, p.getPageBox(), "logo.png");
		img.setHeight(40);
		ZLPage back = new ZLPage(p.toJSON());
		List l = back.getPageBox().getChildren();
		assertEquals(40, ((ZLImage) l.get(l.size() - 1)).getHeight());

		ZLPageProducer bordered = new ZLPageProducer();
		bordered.setDrawPageBorder(true);
		// Called only for its effect, so the document has a page 0 to check.
		bordered.getColumn(0);
		assertTrue(bordered.getDocument().getPage(0).hasBorder());
	}
}
