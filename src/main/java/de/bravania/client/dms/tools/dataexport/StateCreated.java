/*
 * Initial state of an export: it accepts one of three ways to start, or an abort. startSaveAs asks
 * the user for a CSV file on the Swing event thread, startOpen writes to a temporary file that is
 * opened afterwards, and startSave takes the caller's file and format. All three end in start,
 * which stores file, format, row count and the auto-open flag in the shared ExportContext and
 * hands over to StateHeader. Header, data and close calls fail until then, and an abort only shuts
 * the context down because nothing has been written yet.
 */
package de.bravania.client.dms.tools.dataexport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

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
		File file=chooseFile();
		// A null file means the dialog was cancelled or closed. This is reported as a user abort
		// and the state stays unchanged, so a later start is still possible.
		if(file==null){
			throw new ExportException(USER_ABOARD_MESSAGE);
		}
		start(file, ExportFormat.CSV, rows, false);
	}
	
	@Override
	public void startOpen(int rows) throws ExportException {
		try{
			// The temporary file is removed when the JVM exits. autoOpen is true, so the export is
			// opened after close.
			File file=File.createTempFile("export", ".csv");
			file.deleteOnExit();
			start(file, ExportFormat.CSV, rows, true);
		}catch(IOException e){
			throw new ExportException("Fehler beim Erstellen der temporären Ausgabedatei: "+e.getLocalizedMessage(),e);
		}
	}
	
	@Override
	public void startSave(File file, ExportFormat exportFormat, int rows) throws ExportException {
		start(file, exportFormat, rows, false);
	}
	
	/** Merkt Datei, Format und Reihenzahl im Context vor; danach werden die Spalten beschrieben */
	private void start(File file, ExportFormat exportFormat, int rows, boolean autoOpen) throws ExportException {
		// Only CSV passes; any other format is rejected before the context is touched. Switching
		// state comes last, so a rejected start leaves the context in this state.
		if(exportFormat!=ExportFormat.CSV){
			throw new ExportException("Das Exportformat "+exportFormat+" wird nicht unterstützt");
		}
		context.setExportFile(file);
		context.setExportFormat(exportFormat);
		context.setRows(rows);
		context.setAutoOpen(autoOpen);
		context.setState(new StateHeader(context));
	}
	
	/** Laesst den Benutzer die Zieldatei waehlen (im Event-Dispatch-Thread), null bei Abbruch */
	private File chooseFile() throws ExportException {
		// The dialog runs on the event dispatch thread, so the chosen file comes back through an
		// AtomicReference. invokeAndWait waits for the dialog, so reading the reference at the end
		// sees the final value.
		AtomicReference<File> chosen=new AtomicReference<File>();
		Runnable dialog=new Runnable(){
			@Override
			public void run() {
				JFileChooser chooser=new JFileChooser();
				chooser.setDialogTitle("Datenexport speichern unter");
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setFileFilter(new FileNameExtensionFilter("CSV-Dateien (*.csv)", "csv"));
				if(chooser.showSaveDialog(null)==JFileChooser.APPROVE_OPTION){
					File file=chooser.getSelectedFile();
					// A missing extension is appended, e.g. 'report' becomes 'report.csv', while
					// 'Report.CSV' is kept as it is.
					if(!file.getName().toLowerCase().endsWith(".csv")){
						file=new File(file.getParentFile(), file.getName()+".csv");
					}
					chosen.set(file);
				}
			}
		};
		try{
			// invokeAndWait throws when called on the event thread itself, hence the direct run in
			// that case.
			if(SwingUtilities.isEventDispatchThread()){
				dialog.run();
			}else{
				SwingUtilities.invokeAndWait(dialog);
			}
		}catch(InterruptedException e){
			// Restores the interrupt flag before the interruption is turned into an
			// ExportException.
			Thread.currentThread().interrupt();
			throw new ExportException("Die Dateiauswahl wurde unterbrochen",e);
		}catch(InvocationTargetException e){
			throw new ExportException("Fehler bei der Dateiauswahl: "+e.getCause().getLocalizedMessage(),e.getCause());
		}
		return chosen.get();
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
