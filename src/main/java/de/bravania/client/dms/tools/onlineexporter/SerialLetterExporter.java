package de.bravania.client.dms.tools.onlineexporter;

import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.nativetools.windows.office.Word;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Sammelt die CSV-Zeilen eines Online-Exports als Datenquelle und erzeugt daraus mit Word einen
 * Serienbrief
 */
public class SerialLetterExporter implements OnlineExporter {
	
	/** das Tabellenblatt, das Word.mailMerge als Datenquelle liest */
	public static final String DATA_SOURCE_SHEET="Tabelle1";
	
	/** DMSSession, aus der der Export kommt (kann null sein) */
	private DMSSession dmsSession;
	
	/** das Word-Dokument des Serienbriefs */
	private File wordDocument;
	
	/** Name des Serienbriefs */
	private String letterName;
	
	/** Aktion nach dem Erzeugen (null: keine feste Aktion) */
	private SerialLetterExecuteAction executeAction;
	
	/** die gesammelten Zeilen; die erste nennt die Felder */
	private final File csvFile;
	
	/** sammelt die Zeilen mit Fortschrittsanzeige */
	private final CSVOnlineExporter csvExporter;
	
	public SerialLetterExporter(DMSSession dmsSession, File wordDocument, String letterName, SerialLetterExecuteAction executeAction) throws ExportException {
		this.dmsSession=dmsSession;
		this.wordDocument=wordDocument;
		this.letterName=letterName;
		this.executeAction=executeAction;
		try{
			csvFile=File.createTempFile("serienbrief", ".csv");
			csvFile.deleteOnExit();
			csvExporter=new CSVOnlineExporter(csvFile, -1);
		}catch(IOException e){
			throw new ExportException("Die Datenquelle des Serienbriefs konnte nicht angelegt werden: "+e.getLocalizedMessage(), e);
		}
	}
	
	@Override
	public void exportCSVLine(String csvLine) throws ExportException {
		csvExporter.exportCSVLine(csvLine);
	}
	
	@Override
	public void aboard(String reason) {
		csvExporter.aboard(reason);
	}
	
	@Override
	public void close() throws ExportException {
		csvExporter.close();
		try{
			File dataSource=createDataSource(new String(Files.readAllBytes(csvFile.toPath()), Charset.defaultCharset()));
			executeSerialLetter(wordDocument, dataSource, letterName, executeAction);
		}catch(IOException e){
			throw new ExportException("Die Datenquelle des Serienbriefs konnte nicht geschrieben werden: "+e.getLocalizedMessage(), e);
		}finally{
			csvFile.delete();
		}
	}
	
	/**
	 * Schreibt CSV-Daten (Semikolon; Werte mit Semikolon, Anfuehrungszeichen oder Zeilenumbruch in
	 * Anfuehrungszeichen) in das Tabellenblatt "Tabelle1" einer Excel-Datei, denn daraus liest
	 * Word.mailMerge seine Datenquelle. Die erste Zeile nennt die Felder.
	 * 
	 * @return die temporaere Excel-Datei
	 */
	public static File createDataSource(String csv) throws IOException {
		File dataSource=File.createTempFile("serienbrief", ".xlsx");
		dataSource.deleteOnExit();
		try(XSSFWorkbook workbook=new XSSFWorkbook(); OutputStream out=new FileOutputStream(dataSource)){
			Sheet sheet=workbook.createSheet(DATA_SOURCE_SHEET);
			for(List<String> record:parseCSV(csv)){
				Row row=sheet.createRow(sheet.getPhysicalNumberOfRows());
				for(String value:record){
					row.createCell(row.getPhysicalNumberOfCells()).setCellValue(value);
				}
			}
			workbook.write(out);
		}
		return dataSource;
	}
	
	/** Zerlegt die CSV-Daten in Datensaetze; leere Zeilen werden uebergangen */
	private static List<List<String>> parseCSV(String csv) {
		List<List<String>> records=new ArrayList<List<String>>();
		List<String> record=new ArrayList<String>();
		StringBuilder value=new StringBuilder();
		boolean quoted=false;
		for(int i=0;i<=csv.length();i++){
			char c=i<csv.length() ? csv.charAt(i) : '\n';
			if(quoted){
				if(c!='"') value.append(c);
				else if(i+1<csv.length() && csv.charAt(i+1)=='"') value.append(csv.charAt(++i));
				else quoted=false;
			}else if(c=='"'){
				quoted=true;
			}else if(c==';' || c=='\n'){
				record.add(value.toString());
				value.setLength(0);
				if(c=='\n'){
					if(record.size()>1 || !record.get(0).isEmpty()) records.add(record);
					record=new ArrayList<String>();
				}
			}else if(c!='\r'){
				value.append(c);
			}
		}
		return records;
	}
	
	/**
	 * Fuehrt den Seriendruck des Word-Dokuments mit der Datenquelle aus: oeffnet die Briefe in Word oder
	 * druckt sie. Ohne feste Aktion wird der Benutzer gefragt.
	 */
	public static void executeSerialLetter(File wordDocument, File dataSource, String letterName, SerialLetterExecuteAction executeAction) throws ExportException {
		if(executeAction==null){
			executeAction=UIUtils.showConfirmDialog(null, "Soll der Serienbrief \""+letterName+"\" gedruckt werden? (Nein: er wird in Word geöffnet)",
					"Serienbrief", letterName, 3)==1 ? SerialLetterExecuteAction.SerienbriefDrucken : SerialLetterExecuteAction.SerienbriefÖffnen;
		}
		try{
			Word word=Word.getInstance();
			word.addDocument(wordDocument.getAbsolutePath());
			word.mailMerge(dataSource);
			if(executeAction==SerialLetterExecuteAction.SerienbriefDrucken){
				word.mailMergePrintAndWait();
				word.closeDocument(false);
			}else{
				word.mailMergeToNewDocument();
				word.setVisible(true);
				if(Utils.getOS()==2) word.bringToFront();
			}
		}catch(InterruptedException e){
			Thread.currentThread().interrupt();
			throw new ExportException("Der Druck des Serienbriefs wurde unterbrochen", e);
		}catch(RuntimeException e){
			throw new ExportException("Der Serienbrief konnte in Word nicht erstellt werden: "+e.getLocalizedMessage(), e);
		}
	}
	
}
