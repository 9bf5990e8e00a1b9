package de.bravania.client.dms.tools.dataexport;

import de.bravania.client.ui.UIUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zustand nach startData: die Reihen werden als CSV (Semikolon, ISO-8859-1) in die Ausgabedatei
 * geschrieben. Eine Reihe ohne Werte wird uebergangen, Werte, die beim close noch offen sind,
 * bilden die letzte Reihe.
 */
class StateData extends AbstractExportState {
	
	/** Logger fuer die Klasse */
	private static final Logger LOG=LoggerFactory.getLogger(StateData.class);
	
	/** Zeichensatz der CSV-Datei (wie bei den CSV-Dateien des DMS) */
	static final Charset CSV_CHARSET=Charset.forName("ISO8859-1");
	
	/** Meldung fuer Aufrufe, die nur vor startData erlaubt sind */
	private static final String DATA_MESSAGE="Die Daten des Exports wurden bereits begonnen";
	
	/** Ausgabe in die Exportdatei */
	private final Writer out;
	
	/** Werte der aktuellen Reihe */
	private final List<String> currentRow=new ArrayList<String>();
	
	/** Legt die Ausgabedatei an und schreibt die Spaltennamen als erste Zeile */
	StateData(ExportContext context) throws ExportException {
		super(context);
		try{
			out=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(context.getExportFile()), CSV_CHARSET));
		}catch(IOException e){
			throw new ExportException("Die Ausgabedatei konnte nicht angelegt werden: "+e.getLocalizedMessage(),e);
		}
		List<HeaderInformation> headerInformations=context.getHeaderInformations();
		if(!headerInformations.isEmpty()){
			for(HeaderInformation headerInformation:headerInformations){
				currentRow.add(headerInformation.getName());
			}
			writeCurrentRow();
		}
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
		throw new ExportException(DATA_MESSAGE);
	}
	
	@Override
	public void startData() throws ExportException {
		throw new ExportException(DATA_MESSAGE);
	}
	
	@Override
	public void createNewRow() throws ExportException {
		checkInternalAboard();
		if(!currentRow.isEmpty()){
			writeCurrentRow();
		}
	}
	
	@Override
	public void appendData(String value) throws ExportException {
		checkInternalAboard();
		currentRow.add(value==null?"":value);
	}
	
	/** Die unvollstaendige Datei wird geloescht */
	@Override
	public void aboard(String reason) throws ExportException {
		LOG.info("Datenexport abgebrochen: "+reason);
		discard();
	}
	
	/** Schreibt die offene Reihe, schliesst die Datei und oeffnet sie bei autoOpen */
	@Override
	public void close() throws ExportException {
		checkInternalAboard();
		if(!currentRow.isEmpty()){
			writeCurrentRow();
		}
		try{
			out.close();
		}catch(IOException e){
			throw new ExportException("Fehler beim Schreiben der Ausgabedatei: "+e.getLocalizedMessage(),e);
		}
		context.shutdown();
		if(context.isAutoOpen()){
			try{
				UIUtils.open(context.getExportFile());
			}catch(IOException e){
				throw new ExportException("Die Ausgabedatei konnte nicht geöffnet werden: "+e.getLocalizedMessage(),e);
			}
		}
	}
	
	@Override
	void internalAboard(){
		discard();
	}
	
	/** Schliesst und loescht die unvollstaendige Datei und beendet den Context */
	private void discard(){
		try{
			out.close();
		}catch(IOException e){
			LOG.warn("Fehler beim Schliessen der Ausgabedatei: "+e.getLocalizedMessage(),e);
		}
		context.getExportFile().delete();
		context.shutdown();
	}
	
	/** Schreibt die aktuelle Reihe als CSV-Zeile und beginnt eine neue */
	private void writeCurrentRow() throws ExportException {
		StringBuilder line=new StringBuilder();
		for(int i=0;i<currentRow.size();i++){
			if(i>0)line.append(';');
			String value=currentRow.get(i);
			if(value.indexOf(';')>=0 || value.indexOf('"')>=0 || value.indexOf('\n')>=0 || value.indexOf('\r')>=0){
				value="\""+value.replace("\"", "\"\"")+"\"";
			}
			line.append(value);
		}
		line.append("\r\n");
		currentRow.clear();
		try{
			out.write(line.toString());
		}catch(IOException e){
			throw new ExportException("Fehler beim Schreiben der Ausgabedatei: "+e.getLocalizedMessage(),e);
		}
	}
	
}
