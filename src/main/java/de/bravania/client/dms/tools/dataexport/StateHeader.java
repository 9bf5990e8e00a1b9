package de.bravania.client.dms.tools.dataexport;

import java.io.File;

/**
 * Zustand nach dem Start: die Spalten werden beschrieben, bis startData die Daten einleitet.
 */
class StateHeader extends AbstractExportState {
	
	/** Meldung fuer jeden Aufruf, der erst nach startData erlaubt ist */
	private static final String HEADER_MESSAGE="Der Export erwartet noch Spaltenbeschreibungen oder startData";
	
	StateHeader(ExportContext context){
		super(context);
	}
	
	@Override
	public void startSaveAs(int rows) throws ExportException {
		throw new ExportException("Der Export wurde bereits gestartet");
	}
	
	@Override
	public void startOpen(int rows) throws ExportException {
		throw new ExportException("Der Export wurde bereits gestartet");
	}
	
	@Override
	public void startSave(File file, ExportFormat exportFormat, int rows) throws ExportException {
		throw new ExportException("Der Export wurde bereits gestartet");
	}
	
	@Override
	public void appendHeader(String name, int dataType, String javaFormat, String excelFormat) throws ExportException {
		checkInternalAboard();
		context.appendColumnInformation(new HeaderInformation(name, dataType, javaFormat, excelFormat));
	}
	
	/** Legt die Ausgabedatei an und schreibt die Kopfzeile */
	@Override
	public void startData() throws ExportException {
		checkInternalAboard();
		context.setState(new StateData(context));
	}
	
	@Override
	public void createNewRow() throws ExportException {
		throw new ExportException(HEADER_MESSAGE);
	}
	
	@Override
	public void appendData(String value) throws ExportException {
		throw new ExportException(HEADER_MESSAGE);
	}
	
	/** Es ist noch nichts geschrieben, der Context wird nur beendet */
	@Override
	public void aboard(String reason) throws ExportException {
		context.shutdown();
	}
	
	@Override
	public void close() throws ExportException {
		throw new ExportException(HEADER_MESSAGE);
	}
	
	@Override
	void internalAboard(){
		context.shutdown();
	}
	
}
