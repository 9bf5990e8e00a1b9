/*
 * Converts a semicolon-separated report file into an .xlsx workbook next to it and opens the
 * result. exportCSV derives the target name, reads all lines and passes them to writeExcel.
 * writeExcel builds one sheet with a bold header row, and parseNumber turns values in German
 * number format into numeric cells. Errors from converting or opening are logged and shown to the
 * user in a dialog rather than thrown.
 */
package de.bravania.client.dms.tools;

import de.bravania.client.ui.UIUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Wandelt die CSV-Datei der Depotauswertung in eine Excel-Datei um und oeffnet diese
 */
public class DepotauswertungExcelExport
{
	private static final Logger		LOG				= LoggerFactory.getLogger(DepotauswertungExcelExport.class);

	/** Zahl im deutschen Format, wie das DMS sie schreibt (1.234,56; Vorzeichen vorn oder hinten) */
	private static final Pattern	NUMBER_PATTERN	= Pattern.compile("-?(\\d{1,3}(\\.\\d{3})+|0|[1-9]\\d*)(,\\d+)?-?");

	/**
	 * Konvertiert die CSV-Datei und oeffnet das Ergebnis. Fehler werden dem Benutzer angezeigt.
	 */
	public static void exportCSV(File csvFile)
	{
		String name = csvFile.getName();
		int dot = name.lastIndexOf('.');
		// The extension after the last dot is replaced: "depot.csv" becomes "depot.xlsx" and
		// "depot" becomes "depot.xlsx", while ".csv" (dot at index 0) becomes ".csv.xlsx".
		File excelFile = new File(csvFile.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".xlsx");
		try
		{
			// ISO-8859-1 maps every byte to a character, so reading cannot fail on malformed
			// input.
			writeExcel(Files.readAllLines(csvFile.toPath(), StandardCharsets.ISO_8859_1), excelFile);
		}
		catch (IOException e)
		{
			LOG.error("Die Depotauswertung konnte nicht nach Excel konvertiert werden: " + e.getLocalizedMessage(), e);
			UIUtils.showMessageDialog(null, "Die Depotauswertung konnte nicht nach Excel konvertiert werden:\n" + e.getLocalizedMessage(), "Depotauswertung", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Opening is tried separately so that a failure here can still tell the user where the
		// converted file was saved.
		try
		{
			UIUtils.open(excelFile);
		}
		catch (Exception e)
		{
			LOG.error("Die Excel-Datei der Depotauswertung konnte nicht geöffnet werden: " + e.getLocalizedMessage(), e);
			UIUtils.showMessageDialog(null, "Die Excel-Datei der Depotauswertung konnte nicht geöffnet werden:\n" + e.getLocalizedMessage() + "\n\nSie wurde gespeichert unter:\n" + excelFile.getAbsolutePath(), "Depotauswertung", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Schreibt die Zeilen (Trennzeichen ';') in eine Tabelle; die erste Zeile wird fett als Kopfzeile gesetzt.
	 */
	private static void writeExcel(List<String> lines, File excelFile) throws IOException
	{
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(excelFile))
		{
			Sheet sheet = workbook.createSheet("Depotauswertung");
			Font boldFont = workbook.createFont();
			boldFont.setBold(true);
			CellStyle headerStyle = workbook.createCellStyle();
			headerStyle.setFont(boldFont);
			int columnCount = 0;
			int rowIndex = 0;
			for (String line : lines)
			{
				// Blank lines are skipped without advancing rowIndex, so sheet rows stay
				// contiguous and the header is the first non-blank line.
				if (line.isBlank())
				{
					continue;
				}
				// Limit -1 keeps trailing empty fields, so "a;b;" yields three cells, not two.
				String[] fields = line.split(";", -1);
				columnCount = Math.max(columnCount, fields.length);
				Row row = sheet.createRow(rowIndex);
				for (int i = 0; i < fields.length; i++)
				{
					Cell cell = row.createCell(i);
					String value = fields[i].trim();
					if (rowIndex == 0)
					{
						cell.setCellStyle(headerStyle);
						cell.setCellValue(value);
					}
					else if (NUMBER_PATTERN.matcher(value).matches())
					{
						// Only values matching NUMBER_PATTERN reach this line: "1.234,56" and
						// "0,5" become numbers, while "12.34" or "007" fail the pattern and stay
						// text.
						cell.setCellValue(parseNumber(value));
					}
					else
					{
						cell.setCellValue(value);
					}
				}
				rowIndex++;
			}
			for (int i = 0; i < columnCount; i++)
			{
				sheet.autoSizeColumn(i);
			}
			workbook.write(out);
		}
	}

	private static double parseNumber(String value)
	{
		// A minus sign in front or behind means negative. For example, "1.234,56-" loses its signs
		// and thousands dots and its comma becomes a point, so 1234.56 is parsed and -1234.56
		// returned.
		boolean negative = value.startsWith("-") || value.endsWith("-");
		double number = Double.parseDouble(value.replace("-", "").replace(".", "").replace(',', '.'));
		return negative ? -number : number;
	}

}
