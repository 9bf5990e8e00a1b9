package de.bravania.client.dms.tools.onlineexporter;

import de.bravania.client.dms.session.DMSSession;

import java.io.File;

/**
 * Sammelt die CSV-Zeilen eines Online-Exports als Datenquelle und erzeugt daraus mit Word einen
 * Serienbrief
 */
public class SerialLetterExporter implements OnlineExporter {
	
	/** DMSSession, aus der der Export kommt (kann null sein) */
	private DMSSession dmsSession;
	
	/** das Word-Dokument des Serienbriefs */
	private File wordDocument;
	
	/** Name des Serienbriefs */
	private String letterName;
	
	/** Aktion nach dem Erzeugen (null: keine feste Aktion) */
	private SerialLetterExecuteAction executeAction;
	
	public SerialLetterExporter(DMSSession dmsSession, File wordDocument, String letterName, SerialLetterExecuteAction executeAction){
		this.dmsSession=dmsSession;
		this.wordDocument=wordDocument;
		this.letterName=letterName;
		this.executeAction=executeAction;
	}
	
	@Override
	public void exportCSVLine(String csvLine) throws ExportException {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
	@Override
	public void aboard(String reason) {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
	@Override
	public void close() throws ExportException {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
}
