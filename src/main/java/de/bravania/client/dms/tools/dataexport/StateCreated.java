package de.bravania.client.dms.tools.dataexport;

import java.io.File;

/**
 * Anfangszustand eines Exports: nur der Start oder ein Abbruch sind moeglich.
 */
class StateCreated extends AbstractExportState {
	
	/** Meldung fuer jeden Aufruf vor dem Start des Exports */
	private static final String NOT_STARTED_MESSAGE="Der Export wurde noch nicht gestartet";
	
	StateCreated(ExportContext context){
		super(context);
	}
	
	@Override
	public void startSaveAs(int rows) throws ExportException {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
	@Override
	public void startOpen(int rows) throws ExportException {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
	@Override
	public void startSave(File file, ExportFormat exportFormat, int rows) throws ExportException {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
	
	@Override
	public void appendHeader(String name, int dataType, String javaFormat, String excelFormat) throws ExportException {
		throw new ExportException(NOT_STARTED_MESSAGE);
	}
	
	@Override
	public void startData() throws ExportException {
		throw new ExportException(NOT_STARTED_MESSAGE);
	}
	
	@Override
	public void createNewRow() throws ExportException {
		throw new ExportException(NOT_STARTED_MESSAGE);
	}
	
	@Override
	public void appendData(String value) throws ExportException {
		throw new ExportException(NOT_STARTED_MESSAGE);
	}
	
	/** Vor dem Start ist noch nichts geschrieben, der Context wird nur beendet */
	@Override
	public void aboard(String reason) throws ExportException {
		context.shutdown();
	}
	
	@Override
	public void close() throws ExportException {
		throw new ExportException(NOT_STARTED_MESSAGE);
	}
	
	@Override
	void internalAboard(){
		context.shutdown();
	}
	
}
