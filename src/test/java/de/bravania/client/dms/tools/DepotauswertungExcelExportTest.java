/*
 * Sends CONVERT-DEPOTAUSWERTUNG lines to a client's controller engine and inspects the Excel file
 * that appears in the system temp directory. A missing file gets an -ERR reply. For a real CSV the
 * test polls for a new depotconvert*.xlsx, opens it with POI and checks the bold header and the
 * text and numeric cells. Cleanup waits, disposes any dialog titled Depotauswertung, shuts the
 * engine down and deletes the file found.
 */
package de.bravania.client.dms.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.server.StandInServerClient;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CONVERT-DEPOTAUSWERTUNG über den Controller-Socket: aus der CSV-Datei (';', ISO-8859-1) wird eine Excel-Datei neben der
 * temporären Kopie, Zahlen als Zahlen.
 */
class DepotauswertungExcelExportTest
{
	@TempDir
	Path dir;

	@Test
	void theCsvBecomesAnExcelFileWithNumericCells() throws Exception
	{
		// German number formats: "1.234,50" must become 1234.5 and the trailing minus in "3-" must
		// give -3.0, while the leading zero of 0815 is kept as text.
		Files.writeString(dir.resolve("depot.csv"), "Teilenummer;Bezeichnung;Bestand;Wert\r\n0815;Ölfilter;12;1.234,50\r\n4711;Zündkerze;3-;0,99\r\n",
				StandardCharsets.ISO_8859_1);
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		// Files already in the temp directory are noted so only a file made by this run is opened.
		List<File> before = Arrays.asList(tmpDir.listFiles((d, name) -> name.startsWith("depotconvert") && name.endsWith(".xlsx")));
		File excelFile = null;
		Client client = StandInServerClient.createClient(dir, null);
		client.getControllerEngine().startEngine();
		try
		{
			assertEquals("-ERR Datei nicht vorhanden oder nicht lesbar", StandInServerClient.send(client, "CONVERT-DEPOTAUSWERTUNG fehlt.csv"));
			assertEquals("+OK", StandInServerClient.send(client, "CONVERT-DEPOTAUSWERTUNG depot.csv"));

			XSSFWorkbook workbook = null;
			for (int i = 0; i < 100 && workbook == null; i++)
			{
				Thread.sleep(100);
				for (File file : tmpDir.listFiles((d, name) -> name.startsWith("depotconvert") && name.endsWith(".xlsx")))
				{
					if (!before.contains(file))
					{
						try (InputStream in = Files.newInputStream(file.toPath()))
						{
							// Opening fails while the file is still being written; the exception
							// is ignored and the next pass tries again, for up to 100 × 100 ms.
							workbook = new XSSFWorkbook(in);
							excelFile = file;
						}
						catch (Exception e)
						{
							// noch nicht fertig geschrieben
						}
					}
				}
			}
			Sheet sheet = workbook.getSheetAt(0);
			// One header row and two data rows.
			assertEquals(3, sheet.getPhysicalNumberOfRows());
			assertTrue(workbook.getFontAt(sheet.getRow(0).getCell(3).getCellStyle().getFontIndex()).getBold());
			Row row = sheet.getRow(1);
			assertEquals("0815", row.getCell(0).getStringCellValue());
			assertEquals("Ölfilter", row.getCell(1).getStringCellValue());
			assertEquals(CellType.NUMERIC, row.getCell(2).getCellType());
			assertEquals(1234.5, row.getCell(3).getNumericCellValue());
			assertEquals(-3.0, sheet.getRow(2).getCell(2).getNumericCellValue());
		}
		finally
		{
			Thread.sleep(1000);
			SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows())
					.filter(window -> window instanceof Dialog && "Depotauswertung".equals(((Dialog) window).getTitle())).forEach(Window::dispose));
			client.getControllerEngine().shutdownEngine();
			if (excelFile != null)
				excelFile.delete();
		}
	}
}
