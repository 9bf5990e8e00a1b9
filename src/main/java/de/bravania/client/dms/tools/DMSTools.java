package de.bravania.client.dms.tools;

import biweekly.Biweekly;
import biweekly.ICalVersion;
import biweekly.ICalendar;
import biweekly.ValidationWarnings;
import biweekly.component.VEvent;
import biweekly.property.Attendee;
import biweekly.property.Method;
import biweekly.property.Organizer;
import biweekly.property.Status;

import de.bravania.client.comm.generic.mail.MailServer;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.tools.ford.fhdsales.FHDSalesContext;
import de.bravania.client.dms.tools.onlineexporter.CSVOnlineExporter;
import de.bravania.client.dms.tools.onlineexporter.ExportException;
import de.bravania.client.dms.tools.onlineexporter.OnlineExporter;
import de.bravania.client.dms.tools.onlineexporter.SerialLetterExecuteAction;
import de.bravania.client.dms.tools.onlineexporter.SerialLetterExporter;
import de.bravania.client.nativetools.windows.office.Word;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.server.mail.MailBodyPart;
import de.bravania.shared.communication.generic.server.mail.MailException;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;

import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Werkzeuge, die das DMS über den Client aufruft. Die statischen brauchen keine Session, die übrigen
 * arbeiten mit der Anmeldung ihrer DMS-Session.
 */
public class DMSTools
{
	private static final Logger	LOG	= LoggerFactory.getLogger(DMSTools.class);

	private final DMSSession	dmsSession;
	private FHDSalesContext		fhdSalesContext;

	public DMSTools(DMSSession dmsSession)
	{
		this.dmsSession = dmsSession;
	}

	/**
	 * Öffnet eine CSV-Datei des DMS in der zugeordneten Anwendung. Geöffnet wird eine temporäre Kopie im
	 * Zeichensatz des Systems.
	 * 
	 * @param encoding der Zeichensatz der Datei des DMS
	 * @param deleteSource true: die Datei des DMS wird danach gelöscht
	 * @param openAfterwards ohne Bedeutung beim Öffnen (siehe csvtools_saveas)
	 */
	public static void csvtools_open(File csvFile, String encoding, boolean deleteSource, boolean openAfterwards) throws IOException
	{
		File tmpFile = File.createTempFile("csvtools", ".csv");
		tmpFile.deleteOnExit();
		copyCSV(csvFile, encoding, tmpFile);
		UIUtils.open(tmpFile);
		if (deleteSource)
		{
			Files.delete(csvFile.toPath());
		}
	}

	/**
	 * Lässt den Benutzer eine CSV-Datei des DMS unter einem eigenen Namen im Zeichensatz des Systems speichern.
	 * 
	 * @param encoding der Zeichensatz der Datei des DMS
	 * @param deleteSource true: die Datei des DMS wird danach gelöscht
	 * @param openAfterwards true: die gespeicherte Datei wird danach in der zugeordneten Anwendung geöffnet
	 */
	public static void csvtools_saveas(File csvFile, String encoding, boolean deleteSource, boolean openAfterwards) throws IOException, ExportException
	{
		File target = chooseCSVTarget(csvFile.getName());
		if (target == null)
		{
			throw new ExportException(CSVOnlineExporter.USER_ABOARD_MESSAGE);
		}
		copyCSV(csvFile, encoding, target);
		if (deleteSource)
		{
			Files.delete(csvFile.toPath());
		}
		if (openAfterwards)
		{
			UIUtils.open(target);
		}
	}

	/**
	 * @param saveAs true: der Benutzer wählt eine Zieldatei
	 * @param rows die erwartete Zeilenzahl, -1 wenn unbekannt
	 * @return der Exporter für die folgenden Zeilen, null wenn der Benutzer abgebrochen hat
	 */
	public static OnlineExporter csvtools_onlineexport(boolean saveAs, int rows) throws ExportException
	{
		try
		{
			File target = null;
			if (saveAs)
			{
				target = chooseCSVTarget("export.csv");
				if (target == null)
				{
					return null;
				}
			}
			return new CSVOnlineExporter(target, rows);
		}
		catch (IOException e)
		{
			throw new ExportException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Kopiert die CSV-Datei vom Zeichensatz encoding in den Zeichensatz des Systems.
	 */
	private static void copyCSV(File source, String encoding, File target) throws IOException
	{
		String text = new String(Files.readAllBytes(source.toPath()), Charset.forName(encoding));
		Files.write(target.toPath(), text.getBytes(Charset.defaultCharset()));
	}

	/**
	 * Fragt den Benutzer im Event-Dispatch-Thread nach der Zieldatei.
	 * 
	 * @return die gewählte Datei, null wenn der Benutzer abgebrochen hat
	 */
	private static File chooseCSVTarget(String proposedName) throws IOException
	{
		AtomicReference<File> chosen = new AtomicReference<>();
		try
		{
			SwingUtilities.invokeAndWait(() ->
			{
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle("CSV-Datei speichern unter");
				chooser.setFileFilter(new FileNameExtensionFilter("CSV (*.csv)", "csv"));
				chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), proposedName));
				if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
				{
					chosen.set(chooser.getSelectedFile());
				}
			});
		}
		catch (InterruptedException | InvocationTargetException e)
		{
			throw new IOException("Der Dialog zur Dateiauswahl konnte nicht angezeigt werden: " + e.getLocalizedMessage(), e);
		}
		return chosen.get();
	}

	/**
	 * @param dmsSession die Session des DMS, oder null
	 * @param wordTemplate die Serienbriefvorlage
	 * @param executeAction was nach dem Export mit dem Serienbrief geschieht, oder null
	 * @return der Exporter für die folgenden CSV-Zeilen
	 */
	public static OnlineExporter serielLetterExport(DMSSession dmsSession, File wordTemplate, String letterName, SerialLetterExecuteAction executeAction) throws ExportException
	{
		return new SerialLetterExporter(dmsSession, wordTemplate, letterName, executeAction);
	}

	/**
	 * Sendet einen Termin als iCalendar per Mail.
	 * 
	 * @param uid die UID des Termins, oder null für einen neuen Termin
	 * @param previousStartDate der bisherige Beginn eines verschobenen Termins, oder null
	 * @param duration die Dauer in Sekunden
	 * @return die UID des Termins
	 */
	public static String sendCalendarByMail(MailServer mailServer, Method method, String uid, int sequence, String title, String description, Date startDate, Date previousStartDate, int duration, String location, String organizerName, String organizerMail, String receiverName, String receiverMail) throws CalendarException, MailException
	{
		if (uid == null || uid.isEmpty())
		{
			uid = UUID.randomUUID().toString();
		}
		boolean cancel = method.isCancel();

		VEvent event = new VEvent();
		event.setUid(uid);
		event.setSequence(sequence);
		event.setSummary(title);
		event.setDescription(description);
		event.setDateStart(startDate);
		event.setDateEnd(new Date(startDate.getTime() + duration * 1000L));
		event.setLocation(location);
		event.setOrganizer(new Organizer(organizerName, organizerMail));
		event.addAttendee(new Attendee(receiverName, receiverMail));
		if (cancel)
		{
			event.setStatus(Status.cancelled());
		}
		ICalendar calendar = new ICalendar();
		calendar.setMethod(method);
		calendar.addEvent(event);
		ValidationWarnings warnings = calendar.validate(ICalVersion.V2_0);
		if (!warnings.isEmpty())
		{
			throw new CalendarException("Ungültiger Termin: " + warnings);
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		String subject = (cancel ? "Abgesagt: " : previousStartDate != null ? "Verschoben: " : "Termin: ") + title;
		StringBuilder text = new StringBuilder(subject).append("\n\nBeginn: ").append(dateFormat.format(startDate));
		if (previousStartDate != null)
		{
			text.append(" (bisher ").append(dateFormat.format(previousStartDate)).append(")");
		}
		text.append("\nDauer: ").append(duration / 60).append(" Minuten\nOrt: ").append(location).append("\n\n").append(description);

		MailBodyPart textPart = MailBodyPart.buildPlainTextPart(text.toString());
		MailBodyPart calendarPart = new MailBodyPart("text/calendar; method=" + method.getValue() + "; charset=UTF-8",
				Biweekly.write(calendar).go().getBytes(StandardCharsets.UTF_8));
		try
		{
			String from = new InternetAddress(organizerMail, organizerName, StandardCharsets.UTF_8.name()).toString();
			String to = new InternetAddress(receiverMail, receiverName, StandardCharsets.UTF_8.name()).toString();
			mailServer.sendMail(from, new String[] { to }, null, null, subject, new MailBodyPart[] { textPart, calendarPart }, null);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new MailException(e);
		}
		return uid;
	}

	/**
	 * Öffnet ein Dokument in Word und ersetzt darin die Platzhalter.
	 * 
	 * @param saveAs die Datei, unter der das Ergebnis gespeichert wird, oder null
	 * @param placeholders die Platzhalter, oder null
	 */
	public static void openDocumentInWordAndReplacePlaceholder(File document, File saveAs, Placeholder[] placeholders)
	{
		try
		{
			Word word = Word.getInstance();
			word.addDocument(document.getAbsolutePath());
			if (placeholders != null)
			{
				for (Placeholder placeholder : placeholders)
				{
					word.findAndReplace(placeholder.getKey(), placeholder.getValue());
				}
			}
			if (saveAs != null)
			{
				word.saveAs(saveAs);
			}
			word.setVisible(true);
			if (Utils.getOS() == 2)
			{
				word.bringToFront();
			}
		}
		catch (RuntimeException e)
		{
			LOG.error("Das Dokument " + document + " konnte nicht in Word geöffnet werden", e);
			UIUtils.showMessageDialog(null, "Das Dokument konnte nicht in Word geöffnet werden: " + e.getLocalizedMessage(), "Word", 0);
		}
	}

	/**
	 * @return der FHD-Sales-Zugang der DMS-Session; er behält seine Tokens bis zum Ende der Session
	 */
	public synchronized FHDSalesContext getFHDSalesContext()
	{
		if (fhdSalesContext == null)
		{
			fhdSalesContext = new FHDSalesContext(dmsSession);
		}
		return fhdSalesContext;
	}

	/**
	 * Fragt den Parex-Teiledienst über den DMSServer (Ziel "Parex", Methode "checkPart").
	 * 
	 * @return true, wenn Parex das Teil der Marke kennt
	 */
	public boolean parexCheckPart(String internalBrand, String partNumber)
	{
		JSONObject params = new JSONObject().put("internalBrand", internalBrand).put("partNumber", partNumber);
		try
		{
			return dmsSession.getClient().getServerEngine().getGenericService()
					.sendMessageWithReturn(dmsSession.getLoginSession(), GenericRequest.build("Parex", "checkPart", params)).getResponse().getBoolean("known");
		}
		catch (GenericException | ServiceException e)
		{
			throw new IllegalStateException("Die Parex-Abfrage ist fehlgeschlagen: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Ein Platzhalter im Dokument und sein Ersatztext.
	 */
	public static class Placeholder
	{
		private final String	key;
		private final String	value;

		public Placeholder(String key, String value)
		{
			this.key = key;
			this.value = value;
		}

		public String getKey()
		{
			return key;
		}

		public String getValue()
		{
			return value;
		}
	}
}
