/*
 * Turns a CSV text into an Excel data source with createDataSource and reads the sheet back with
 * Apache POI. The check confirms that a quoted semicolon, doubled quotes and a line break inside
 * quotes come through as cell text, and that the blank line yields no row.
 */
package de.bravania.client.dms.tools.onlineexporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

/**
 * Der Serienbrief schreibt CSV, Word.mailMerge liest das Tabellenblatt "Tabelle1" einer Excel-Datei.
 */
class SerialLetterExporterTest
{
	@Test
	void csvBecomesTheSheetTabelle1ThatMailMergeReads() throws Exception
	{
		File dataSource = SerialLetterExporter.createDataSource("Name;Ort;Notiz\r\n\"Müller; Söhne\";Köln;\"Er sagt \"\"Hallo\"\"\"\r\n\r\nAnna;;\"zwei\r\nZeilen\"\r\n");
		List<List<String>> rows = new ArrayList<>();
		// The third argument opens the workbook read-only, so reading it leaves the file
		// unchanged.
		try (Workbook workbook = WorkbookFactory.create(dataSource, null, true))
		{
			for (Row row : workbook.getSheet("Tabelle1"))
			{
				List<String> values = new ArrayList<>();
				row.forEach(cell -> values.add(new DataFormatter().formatCellValue(cell)));
				rows.add(values);
			}
		}
		// Anna's empty Ort field must still exist as a cell that formats to "", because forEach
		// only visits cells that are present.
		assertEquals(List.of(List.of("Name", "Ort", "Notiz"), List.of("Müller; Söhne", "Köln", "Er sagt \"Hallo\""), List.of("Anna", "", "zwei\r\nZeilen")), rows);
	}
}
