/*
 * Final state of an export. Every public operation, including another start, abort or close, fails
 * with the same ExportException. The internal abort only logs at debug level, so a repeated
 * internal abort does not raise an error.
 */
package de.bravania.client.dms.tools.dataexport;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endzustand eines Exports: jeder weitere Aufruf wird abgelehnt.
 */
class StateClosed extends AbstractExportState {
	
	/** Logger fuer die Klasse */
	private static final Logger LOG=LoggerFactory.getLogger(StateClosed.class);
	
	/** Meldung fuer jeden Aufruf nach dem Ende des Exports */
	private static final String CLOSED_MESSAGE="Der Export wurde bereits beendet";
	
	/**
	 * Keeps no context because null is passed on, so no method of this state may touch one. The
	 * state carries no data of its own export.
	 */
	StateClosed(){
		super(null);
	}
	
	/**
	 * Every operation below throws instead of ignoring the call. A caller that keeps using a
	 * finished export sees the error rather than losing data silently.
	 */
	@Override
	public void startSaveAs(int rows) throws ExportException {
		throw new ExportException(CLOSED_MESSAGE);
	}
	
	@Override
	public void startOpen(int rows) throws ExportException {
		throw new ExportException(CLOSED_MESSAGE);
	}
	
	@Override
	public void startSave(File file, ExportFormat exportFormat, int rows) throws ExportException {
		throw new ExportException(CLOSED_MESSAGE);
	}
	
	@Override
	public void appendHeader(String name, int dataType, String javaFormat, String excelFormat) throws ExportException {
		throw new ExportException(CLOSED_MESSAGE);
	}
	
	@Override
	public void startData() throws ExportException {
		throw new ExportException(CLOSED_MESSAGE);
	}
	
	@Override
	public void createNewRow() throws ExportException {
		throw new ExportException(CLOSED_MESSAGE);
	}
	
	@Override
	public void appendData(String value) throws ExportException {
		throw new ExportException(CLOSED_MESSAGE);
	}
	
	@Override
	public void aboard(String reason) throws ExportException {
		throw new ExportException(CLOSED_MESSAGE);
	}
	
	@Override
	public void close() throws ExportException {
		throw new ExportException(CLOSED_MESSAGE);
	}
	
	/** Der Context ist bereits beendet, es gibt nichts mehr aufzuraeumen */
	@Override
	void internalAboard(){
		LOG.debug("Der Export ist bereits beendet, es gibt nichts aufzuräumen");
	}
	
}
