package de.bravania.client.dms.tools.dataexport;

import java.io.File;

/**
 * Die Operationen eines Datenexports. Der ExportContext reicht sie an seinen aktuellen Zustand weiter.
 */
public interface ExportState {
	
	/** Startet den Export in eine Datei, die der Benutzer auswaehlt */
	void startSaveAs(int rows) throws ExportException;
	
	/** Startet den Export in eine temporaere Datei, die danach geoeffnet wird */
	void startOpen(int rows) throws ExportException;
	
	/** Startet den Export in die angegebene Datei im angegebenen Format */
	void startSave(File file, ExportFormat exportFormat, int rows) throws ExportException;
	
	/** Fuegt eine Spaltenbeschreibung hinzu */
	void appendHeader(String name, int dataType, String javaFormat, String excelFormat) throws ExportException;
	
	/** Beendet die Spaltenbeschreibung, danach folgen die Daten */
	void startData() throws ExportException;
	
	/** Schliesst die aktuelle Reihe ab */
	void createNewRow() throws ExportException;
	
	/** Fuegt der aktuellen Reihe einen Wert hinzu */
	void appendData(String value) throws ExportException;
	
	/** Fuegt der aktuellen Reihe einen Wert mit eigenem Datentyp und Format hinzu */
	void appendData(String value, int dataType, String javaFormat, String excelFormat) throws ExportException;
	
	/** Bricht den Export von aussen ab */
	void aboard(String reason) throws ExportException;
	
	/** Schliesst den Export ab */
	void close() throws ExportException;
	
}
