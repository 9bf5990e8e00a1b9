package de.bravania.client.dms.tools;

import java.io.File;

/**
 * Wandelt die CSV-Datei der Depotauswertung in eine Excel-Datei um und oeffnet diese
 */
public class DepotauswertungExcelExport
{
	/**
	 * Konvertiert die CSV-Datei und oeffnet das Ergebnis. Fehler werden dem Benutzer angezeigt.
	 */
	public static void exportCSV(File csvFile)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
}
