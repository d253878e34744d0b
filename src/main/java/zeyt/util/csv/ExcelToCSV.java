package zeyt.util.csv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Writes the first sheet of an Excel workbook (.xls or .xlsx) as CSV: one line a row, cells as
 * Excel shows them (formulas by their value), separated by commas and quoted where needed.
 */
public class ExcelToCSV {

	public static void excelToCSV(File in, File out) throws Exception {
		Workbook wb = WorkbookFactory.create(in, null, true);
		try {
			Sheet sheet = wb.getSheetAt(0);
			DataFormatter formatter = new DataFormatter();
			FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
			Writer w = new OutputStreamWriter(new FileOutputStream(out), "UTF-8");
			try {
				for (int r = 0; r <= sheet.getLastRowNum(); r++) {
					Row row = sheet.getRow(r);
					for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
						if (c > 0) w.write(',');
						Cell cell = row.getCell(c);
						w.write(quote(cell == null ? "" : formatter.formatCellValue(cell, evaluator)));
					}
					w.write("\r\n");
				}
			} finally {
				w.close();
			}
		} finally {
			wb.close();
		}
	}

	protected static String quote(String s) {
		if (s.indexOf(',') == -1 && s.indexOf('"') == -1 && s.indexOf('\n') == -1 && s.indexOf('\r') == -1) return s;
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}
}
