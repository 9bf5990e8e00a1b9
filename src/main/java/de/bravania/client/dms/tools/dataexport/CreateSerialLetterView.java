package de.bravania.client.dms.tools.dataexport;

import de.bravania.client.dms.tools.onlineexporter.SerialLetterExporter;
import de.bravania.client.nativetools.windows.office.Word;
import de.bravania.client.server.LoginSession;
import de.bravania.share.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;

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
	
	/**
	 * Oeffnet in Word eine neue Vorlage mit einem Seriendruckfeld je exportierter Spalte, verbunden mit
	 * den exportierten Daten als Datenquelle
	 */
	@Override
	public void closed() throws ExportException {
		try{
			File dataSource=SerialLetterExporter.createDataSource(new String(Files.readAllBytes(context.getExportFile().toPath()), StateData.CSV_CHARSET));
			File template=File.createTempFile("serienbriefvorlage", ".docx");
			template.deleteOnExit();
			try(XWPFDocument document=new XWPFDocument(); OutputStream out=new FileOutputStream(template)){
				for(HeaderInformation headerInformation:context.getHeaderInformations()){
					CTSimpleField field=document.createParagraph().getCTP().addNewFldSimple();
					field.setInstr(" MERGEFIELD \""+headerInformation.getName()+"\" ");
					field.addNewR().addNewT().setStringValue("«"+headerInformation.getName()+"»");
				}
				document.write(out);
			}
			Word word=Word.getInstance();
			word.addDocument(template.getAbsolutePath());
			word.mailMerge(dataSource);
			word.setVisible(true);
			if(Utils.getOS()==2) word.bringToFront();
		}catch(IOException e){
			throw new ExportException("Die Serienbriefvorlage konnte nicht angelegt werden: "+e.getLocalizedMessage(),e);
		}catch(RuntimeException e){
			throw new ExportException("Die Serienbriefvorlage konnte in Word nicht geöffnet werden: "+e.getLocalizedMessage(),e);
		}
	}
	
}
