package de.bravania.client.dms.tools.dataexport;

import de.bravania.client.server.LoginSession;

import java.io.File;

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
	
	@Override
	public void started() {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
	@Override
	public void headerAppended(String name, int dataType, String javaFormat, String excelFormat) {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
	@Override
	public void rowClosed() {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
	@Override
	public void dataAppended(String value) {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
	@Override
	public void dataAppended(String value, int dataType, String javaFormat, String excelFormat) {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
	@Override
	public void aboarded(String reason) {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
	@Override
	public void aboardedInternal() {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
	@Override
	public void closing() {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
	@Override
	public void closed() throws ExportException {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
}
