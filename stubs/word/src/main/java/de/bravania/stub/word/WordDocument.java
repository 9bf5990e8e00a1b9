// stands in (off Windows) for a document of MS Word (COM object Document with its MailMerge), kept as a .docx file through Apache POI
package de.bravania.stub.word;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ein Dokument des Word-Ersatzes. Es liegt nach jeder Änderung als .docx-Datei vor. Seriendruck:
 * OpenDataSource liest das Tabellenblatt aus der SQL-Anweisung (SELECT * FROM `Blatt$`) einer
 * Excel-Datei, Execute schreibt je Datensatz einen Brief mit gefüllten Seriendruckfeldern
 * (MERGEFIELD) in ein neues Dokument (Destination 0) oder druckt sie (Destination 1).
 */
class WordDocument implements Dispatch.Members
{
	private static final Logger		LOG				= LoggerFactory.getLogger(WordDocument.class);
	private static final Pattern	SHEET_QUERY		= Pattern.compile("SELECT \\* FROM `(.+)\\$`", Pattern.CASE_INSENSITIVE);
	private static final Pattern	MERGEFIELD		= Pattern.compile("\\s*MERGEFIELD\\s+(?:\"([^\"]+)\"|(\\S+)).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final int		SEND_TO_NEW_DOCUMENT	= 0;
	private static final int		SEND_TO_PRINTER	= 1;

	private final WordApplication	application;
	private final Dispatch			dispatch		= new Dispatch(this);
	private final Dispatch			mailMerge		= new Dispatch(this::mailMergeMember);
	private XWPFDocument			document;
	private File					file;
	private List<Map<String, String>>	dataRecords;
	private int						destination		= SEND_TO_NEW_DOCUMENT;

	/**
	 * @param template die Vorlage, null: ein leeres Dokument
	 * @param file hier wird das Dokument gehalten
	 */
	WordDocument(WordApplication application, File template, File file)
	{
		this.application = application;
		this.file = file;
		try (InputStream in = template == null ? null : new FileInputStream(template))
		{
			document = in == null ? new XWPFDocument() : new XWPFDocument(in);
		}
		catch (IOException | RuntimeException e)
		{
			throw new ComFailException("Word kann die Datei nicht öffnen: " + template + " (" + e.getMessage() + ")");
		}
		// A new document is written to its file at once, whereas Word keeps a document made by
		// Documents.Add in memory and writes nothing until it is saved.
		store(file);
	}

	private WordDocument(WordApplication application, XWPFDocument document, File file)
	{
		this.application = application;
		this.document = document;
		this.file = file;
		store(file);
	}

	Dispatch getDispatch()
	{
		return dispatch;
	}

	File getFile()
	{
		return file;
	}

	String getText()
	{
		return new XWPFWordExtractor(document).getText();
	}

	@Override
	public Object invoke(String name, int wFlags, Object[] args)
	{
		switch (name)
		{
			case "MailMerge":
				return mailMerge;
			case "SaveAs":
				application.fireEvent("DocumentBeforeSave", dispatch, false, false);
				// Only the file name is used: the content is always written as .docx whatever
				// FileFormat Word would be given, and a Cancel set by a DocumentBeforeSave handler
				// is not read back, whereas Word would then skip the save.
				file = new File(args[0].toString());
				store(file);
				application.showWindow();
				LOG.info("Word (Ersatz): Dokument gespeichert unter " + file);
				return null;
			case "Close":
				// SaveChanges; Jacobs Dispatch.call reicht ein Feld von Argumenten als ein Argument weiter
				if (args.length > 0 && new Variant(args[0]).getBoolean())
					store(file);
				application.close(this);
				return null;
			default:
				throw WordApplication.unknown("Document." + name);
		}
	}

	private Object mailMergeMember(String name, int wFlags, Object[] args)
	{
		switch (name)
		{
			case "OpenDataSource":
				// Name [0], SQLStatement [12]
				dataRecords = readSheet(new File(args[0].toString()), args.length > 12 ? args[12].toString() : "");
				return null;
			case "Destination":
				if (wFlags == Dispatch.Put)
					destination = new Variant(args[0]).getInt();
				return destination;
			case "Execute":
				return execute();
			default:
				throw WordApplication.unknown("MailMerge." + name);
		}
	}

	private Object execute()
	{
		if (dataRecords == null)
			throw new ComFailException("Dieses Dokument ist kein Hauptdokument für den Seriendruck (keine Datenquelle)");
		XWPFDocument merged = merge();
		if (destination == SEND_TO_PRINTER)
		{
			// Printing produces a .docx file in the temp folder instead of a print job.
			File printFile = WordApplication.newFile("Druck");
			store(merged, printFile);
			LOG.info("Word (Ersatz) hat " + dataRecords.size() + " Serienbriefe gedruckt in " + printFile);
			return null;
		}
		// Word also knows e-mail (2) and fax (3) as destinations; here every value other than 0
		// and 1 throws.
		if (destination != SEND_TO_NEW_DOCUMENT)
			throw new ComFailException("Seriendruckziel wird nicht unterstützt: " + destination);
		File mergedFile = WordApplication.newFile("Serienbriefe");
		LOG.info("Word (Ersatz): " + dataRecords.size() + " Serienbriefe im neuen Dokument " + mergedFile);
		return application.open(new WordDocument(application, merged, mergedFile));
	}

	/** Ein Brief je Datensatz, getrennt durch Seitenumbrüche */
	private XWPFDocument merge()
	{
		byte[] template = toBytes(document);
		XWPFDocument merged = load(template);
		CTBody body = merged.getDocument().getBody();
		while (body.sizeOfPArray() > 0)
			body.removeP(0);
		while (body.sizeOfTblArray() > 0)
			body.removeTbl(0);
		for (int i = 0; i < dataRecords.size(); i++)
		{
			XWPFDocument letter = load(template);
			for (XWPFParagraph paragraph : paragraphs(letter.getBodyElements(), new ArrayList<>()))
				fillFields(paragraph, dataRecords.get(i));
			// Letters are separated by a page break within one section, whereas Word separates
			// merged records with next-page section breaks.
			if (i > 0)
				body.addNewP().addNewR().addNewBr().setType(STBrType.PAGE);
			for (IBodyElement element : letter.getBodyElements())
			{
				if (element instanceof XWPFParagraph)
					body.addNewP().set(((XWPFParagraph) element).getCTP());
				else if (element instanceof XWPFTable)
					body.addNewTbl().set(((XWPFTable) element).getCTTbl());
			}
		}
		return load(toBytes(merged));
	}

	/** Füllt die einfachen (fldSimple) und die zusammengesetzten (fldChar) Seriendruckfelder mit dem Ergebnis */
	private static void fillFields(XWPFParagraph paragraph, Map<String, String> record)
	{
		for (CTSimpleField field : paragraph.getCTP().getFldSimpleList())
		{
			String value = fieldValue(field.getInstr(), record);
			if (value != null)
			{
				List<CTR> runs = field.getRList();
				setText(runs.isEmpty() ? field.addNewR() : runs.get(0), value);
				for (int i = 1; i < runs.size(); i++)
					setText(runs.get(i), "");
			}
		}
		StringBuilder instruction = null;
		String value = null;
		for (CTR run : paragraph.getCTP().getRList())
		{
			if (run.sizeOfFldCharArray() > 0)
			{
				STFldCharType.Enum type = run.getFldCharArray(0).getFldCharType();
				if (type == STFldCharType.BEGIN)
					instruction = new StringBuilder();
				else if (type == STFldCharType.SEPARATE && instruction != null)
					value = fieldValue(instruction.toString(), record);
				else
				{
					instruction = null;
					value = null;
				}
			}
			else if (value != null)
			{
				setText(run, value);
				value = "";
			}
			else if (instruction != null)
			{
				for (CTText text : run.getInstrTextList())
					instruction.append(text.getStringValue());
			}
		}
	}

	/** @return der Wert des Datensatzes für ein Seriendruckfeld, null wenn die Anweisung keines ist */
	private static String fieldValue(String instruction, Map<String, String> record)
	{
		Matcher m = MERGEFIELD.matcher(instruction);
		if (!m.matches())
			return null;
		// Field switches such as \* MERGEFORMAT or \@ are swallowed by the trailing .* of the
		// pattern and ignored, so values appear as the sheet's formatted cell text; Word would
		// apply them.
		String value = record.get(m.group(1) != null ? m.group(1) : m.group(2));
		return value == null ? "" : value;
	}

	private static void setText(CTR run, String text)
	{
		while (run.sizeOfTArray() > 0)
			run.removeT(0);
		CTText t = run.addNewT();
		t.setStringValue(text);
		t.setSpace(org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute.Space.PRESERVE);
	}

	/**
	 * Find.Execute im Haupttext: ersetzt den Text (mode 1 das erste, 2 jedes Vorkommen).
	 *
	 * @return true, wenn der Text gefunden wurde
	 */
	boolean replace(String find, boolean matchCase, String replacement, int mode)
	{
		boolean found = false;
		for (XWPFParagraph paragraph : paragraphs(document.getBodyElements(), new ArrayList<>()))
		{
			int from = 0;
			while (!find.isEmpty() && (from = replace(paragraph, find, matchCase, replacement, from)) >= 0)
			{
				found = true;
				if (mode != 2)
					break;
			}
			if (found && mode != 2)
				break;
		}
		// A replacement is written to the file at once, unlike Word, where it stays in the open
		// document until it is saved.
		if (found && mode != 0)
			store(file);
		return found;
	}

	/**
	 * Ersetzt das erste Vorkommen ab from, auch über mehrere Läufe hinweg; der Ersatz steht im ersten.
	 *
	 * @return die Stelle hinter dem Ersatz, -1 wenn der Text nicht vorkommt
	 */
	private static int replace(XWPFParagraph paragraph, String find, boolean matchCase, String replacement, int from)
	{
		List<CTR> runs = paragraph.getCTP().getRList();
		StringBuilder text = new StringBuilder();
		for (CTR run : runs)
			text.append(text(run));
		int at = matchCase ? text.indexOf(find, from) : text.toString().toLowerCase().indexOf(find.toLowerCase(), from);
		if (at < 0)
			return -1;
		int position = 0;
		boolean first = true;
		for (CTR run : runs)
		{
			String runText = text(run);
			int start = position;
			position += runText.length();
			if (position <= at || start >= at + find.length())
				continue;
			int cut = Math.max(at, start) - start;
			setText(run, runText.substring(0, cut) + (first ? replacement : "") + runText.substring(Math.min(at + find.length(), position) - start));
			first = false;
		}
		return at + replacement.length();
	}

	private static String text(CTR run)
	{
		StringBuilder text = new StringBuilder();
		for (CTText t : run.getTList())
			text.append(t.getStringValue());
		return text.toString();
	}

	/** Die Absätze im Text und in Tabellen */
	private static List<XWPFParagraph> paragraphs(List<IBodyElement> elements, List<XWPFParagraph> paragraphs)
	{
		for (IBodyElement element : elements)
		{
			if (element instanceof XWPFParagraph)
				paragraphs.add((XWPFParagraph) element);
			else if (element instanceof XWPFTable)
			{
				for (XWPFTableRow row : ((XWPFTable) element).getRows())
					for (XWPFTableCell cell : row.getTableCells())
						paragraphs(cell.getBodyElements(), paragraphs);
			}
		}
		return paragraphs;
	}

	/** Die Datensätze eines Tabellenblatts: die erste Zeile nennt die Felder */
	private static List<Map<String, String>> readSheet(File dataSource, String query)
	{
		Matcher m = SHEET_QUERY.matcher(query);
		if (!m.matches())
			throw new ComFailException("Word kann die Datenquelle nicht öffnen: Abfrage nicht unterstützt: " + query);
		try (Workbook workbook = WorkbookFactory.create(dataSource, null, true))
		{
			Sheet sheet = workbook.getSheet(m.group(1));
			if (sheet == null)
				throw new ComFailException("Word kann die Datenquelle nicht öffnen: " + dataSource + " hat kein Tabellenblatt " + m.group(1));
			DataFormatter formatter = new DataFormatter();
			List<String> names = new ArrayList<>();
			List<Map<String, String>> records = new ArrayList<>();
			for (Row row : sheet)
			{
				if (row.getRowNum() == sheet.getFirstRowNum())
				{
					row.forEach(cell -> names.add(formatter.formatCellValue(cell)));
					continue;
				}
				Map<String, String> record = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (int i = 0; i < names.size(); i++)
					record.put(names.get(i), formatter.formatCellValue(row.getCell(i)));
				records.add(record);
			}
			LOG.info("Word (Ersatz): Datenquelle " + dataSource + " mit " + records.size() + " Datensätzen, Felder " + names);
			return records;
		}
		catch (IOException | RuntimeException e)
		{
			if (e instanceof ComFailException)
				throw (ComFailException) e;
			throw new ComFailException("Word kann die Datenquelle nicht öffnen: " + dataSource + " (" + e.getMessage() + ")");
		}
	}

	private void store(File target)
	{
		store(document, target);
	}

	private static void store(XWPFDocument document, File target)
	{
		try (OutputStream out = new FileOutputStream(target))
		{
			document.write(out);
		}
		catch (IOException e)
		{
			throw new ComFailException("Word kann die Datei nicht speichern: " + target + " (" + e.getMessage() + ")");
		}
	}

	private static byte[] toBytes(XWPFDocument document)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			document.write(out);
		}
		catch (IOException e)
		{
			throw new ComFailException(e.getMessage());
		}
		return out.toByteArray();
	}

	private static XWPFDocument load(byte[] bytes)
	{
		try
		{
			return new XWPFDocument(new ByteArrayInputStream(bytes));
		}
		catch (IOException e)
		{
			throw new ComFailException(e.getMessage());
		}
	}
}
