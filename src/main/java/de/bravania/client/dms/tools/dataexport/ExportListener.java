package de.bravania.client.dms.tools.dataexport;

/**
 * Wird ueber die Ereignisse eines Datenexports informiert
 */
public interface ExportListener {
	
	/** Die Spaltenbeschreibung ist abgeschlossen, die Daten folgen */
	void started();
	
	/** Eine Spalte wurde beschrieben */
	void headerAppended(String name, int dataType, String javaFormat, String excelFormat);
	
	/** Eine Reihe wurde abgeschlossen */
	void rowClosed();
	
	/** Ein Wert wurde hinzugefuegt */
	void dataAppended(String value);
	
	/** Ein Wert mit eigenem Datentyp und Format wurde hinzugefuegt */
	void dataAppended(String value, int dataType, String javaFormat, String excelFormat);
	
	/** Der Export wurde von aussen abgebrochen */
	void aboarded(String reason);
	
	/** Der Export wurde wegen eines internen Fehlers oder durch den Benutzer abgebrochen */
	void aboardedInternal();
	
	/** Der Export wird gerade abgeschlossen */
	void closing();
	
	/** Der Export wurde abgeschlossen */
	void closed() throws ExportException;
	
}
