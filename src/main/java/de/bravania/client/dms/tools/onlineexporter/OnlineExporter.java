package de.bravania.client.dms.tools.onlineexporter;

/**
 * Nimmt einen Export zeilenweise im CSV-Format entgegen
 */
public interface OnlineExporter {
	
	/** Exportiert eine CSV-Zeile */
	void exportCSVLine(String csvLine) throws ExportException;
	
	/** Bricht den Export ab */
	void aboard(String reason);
	
	/** Schliesst den Export ab */
	void close() throws ExportException;
	
}
