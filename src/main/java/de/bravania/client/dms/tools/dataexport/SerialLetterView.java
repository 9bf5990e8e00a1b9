package de.bravania.client.dms.tools.dataexport;

import de.bravania.client.dms.tools.onlineexporter.SerialLetterExporter;
import de.bravania.client.server.LoginSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Erzeugt aus den exportierten Daten einen Serienbrief in Word
 */
public class SerialLetterView implements ExportListener {
	
	/** Kontext, zu dem die View gehoert */
	private ExportContext context;
	
	/** LoginSession des Benutzers (kann null sein) */
	private LoginSession loginSession;
	
	/** das Word-Dokument des Serienbriefs */
	private File wordDocument;
	
	/** Name des Serienbriefs */
	private String letterName;
	
	/** Aktion nach dem Erzeugen (null: keine feste Aktion) */
	private SerialLetterExecuteAction executeAction;
	
	public SerialLetterView(ExportContext context, LoginSession loginSession, File wordDocument, String letterName, SerialLetterExecuteAction executeAction){
		this.context=context;
		this.loginSession=loginSession;
		this.wordDocument=wordDocument;
		this.letterName=letterName;
		this.executeAction=executeAction;
	}
	
	/** Die Reihen schreibt der Zustand des Exports in seine CSV-Datei; erst closed() braucht sie */
	@Override
	public void started() {
	}
	
	@Override
	public void headerAppended(String name, int dataType, String javaFormat, String excelFormat) {
	}
	
	@Override
	public void rowClosed() {
	}
	
	@Override
	public void dataAppended(String value) {
	}
	
	@Override
	public void dataAppended(String value, int dataType, String javaFormat, String excelFormat) {
	}
	
	/** Die unvollstaendige CSV-Datei loescht der Zustand des Exports */
	@Override
	public void aboarded(String reason) {
	}
	
	@Override
	public void aboardedInternal() {
	}
	
	@Override
	public void closing() {
	}
	
	/** Erstellt aus der CSV-Datei des Exports die Datenquelle und fuehrt den Seriendruck aus */
	@Override
	public void closed() throws ExportException {
		try{
			File dataSource=SerialLetterExporter.createDataSource(new String(Files.readAllBytes(context.getExportFile().toPath()), StateData.CSV_CHARSET));
			SerialLetterExporter.executeSerialLetter(wordDocument, dataSource, letterName,
					executeAction==null ? null : de.bravania.client.dms.tools.onlineexporter.SerialLetterExecuteAction.valueOf(executeAction.name()));
		}catch(IOException e){
			throw new ExportException("Die Datenquelle des Serienbriefs konnte nicht geschrieben werden: "+e.getLocalizedMessage(),e);
		}catch(de.bravania.client.dms.tools.onlineexporter.ExportException e){
			throw new ExportException(e.getLocalizedMessage(),e);
		}
	}
	
}
