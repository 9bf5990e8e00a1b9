package de.bravania.client.dms.tools.dataexport;

/**
 * Basis der Zustaende eines Datenexports. Der ExportContext reicht alle Operationen an seinen
 * aktuellen Zustand weiter.
 */
abstract class AbstractExportState implements ExportState {
	
	/** Meldung bei einem Abbruch durch den Benutzer (der DMSProtocolHandler erkennt genau diesen Text) */
	static final String USER_ABOARD_MESSAGE="Der Vorgang wurde vom Benutzer abgebrochen";
	
	/** Kontext, zu dem der Zustand gehoert */
	protected final ExportContext context;
	
	/** Flag, das anzeigt, dass der Benutzer den Abbruch angefordert hat */
	private volatile boolean internalAboardPrepared=false;
	
	AbstractExportState(ExportContext context){
		this.context=context;
	}
	
	/**
	 * Nur der Wert wird weitergereicht; Datentyp und Formate erhalten allein die Listener.
	 */
	@Override
	public void appendData(String value, int dataType, String javaFormat, String excelFormat) throws ExportException {
		appendData(value);
	}
	
	/** Merkt den Abbruch durch den Benutzer vor: der naechste Aufruf wirft eine ExportException */
	void prepareInternalAboard(){
		internalAboardPrepared=true;
	}
	
	/** Wirft die Abbruch-Exception, wenn der Benutzer den Abbruch angefordert hat */
	protected void checkInternalAboard() throws ExportException {
		if(internalAboardPrepared){
			throw new ExportException(USER_ABOARD_MESSAGE);
		}
	}
	
	/** Raeumt nach einem internen Abbruch auf */
	abstract void internalAboard();
	
}
