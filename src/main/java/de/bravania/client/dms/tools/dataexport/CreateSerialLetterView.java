package de.bravania.client.dms.tools.dataexport;

import de.bravania.client.server.LoginSession;

/**
 * Oeffnet nach dem Export ein neues Word-Dokument, das mit den exportierten Daten als
 * Datenquelle verbunden ist, damit der Benutzer einen Serienbrief entwerfen kann
 */
public class CreateSerialLetterView implements ExportListener {
	
	/** Kontext, zu dem die View gehoert */
	private ExportContext context;
	
	/** LoginSession des Benutzers */
	private LoginSession loginSession;
	
	public CreateSerialLetterView(ExportContext context, LoginSession loginSession){
		this.context=context;
		this.loginSession=loginSession;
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
