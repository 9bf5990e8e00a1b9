package de.bravania.client.dms.tools;

import biweekly.property.Method;

import de.bravania.client.comm.generic.mail.MailServer;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.tools.ford.fhdsales.FHDSalesContext;
import de.bravania.client.dms.tools.onlineexporter.ExportException;
import de.bravania.client.dms.tools.onlineexporter.OnlineExporter;
import de.bravania.client.dms.tools.onlineexporter.SerialLetterExecuteAction;
import de.bravania.shared.communication.generic.server.mail.MailException;

import java.io.File;
import java.util.Date;

/**
 * Werkzeuge, die das DMS über den Client aufruft. Die statischen brauchen keine Session, die übrigen
 * arbeiten mit der Anmeldung ihrer DMS-Session.
 */
public class DMSTools
{
	private final DMSSession	dmsSession;

	public DMSTools(DMSSession dmsSession)
	{
		this.dmsSession = dmsSession;
	}

	/**
	 * Öffnet eine CSV-Datei des DMS in der zugeordneten Anwendung.
	 */
	public static void csvtools_open(File csvFile, String encoding, boolean firstFlag, boolean secondFlag)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Lässt den Benutzer eine CSV-Datei des DMS unter einem eigenen Namen speichern.
	 */
	public static void csvtools_saveas(File csvFile, String encoding, boolean firstFlag, boolean secondFlag)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * @param saveAs true: der Benutzer wählt eine Zieldatei
	 * @param rows die erwartete Zeilenzahl, -1 wenn unbekannt
	 * @return der Exporter für die folgenden Zeilen, null wenn der Benutzer abgebrochen hat
	 */
	public static OnlineExporter csvtools_onlineexport(boolean saveAs, int rows) throws ExportException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * @param dmsSession die Session des DMS, oder null
	 * @param wordTemplate die Serienbriefvorlage
	 * @param executeAction was nach dem Export mit dem Serienbrief geschieht, oder null
	 * @return der Exporter für die folgenden CSV-Zeilen
	 */
	public static OnlineExporter serielLetterExport(DMSSession dmsSession, File wordTemplate, String letterName, SerialLetterExecuteAction executeAction) throws ExportException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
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
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Öffnet ein Dokument in Word und ersetzt darin die Platzhalter.
	 * 
	 * @param saveAs die Datei, unter der das Ergebnis gespeichert wird, oder null
	 * @param placeholders die Platzhalter, oder null
	 */
	public static void openDocumentInWordAndReplacePlaceholder(File document, File saveAs, Placeholder[] placeholders)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public FHDSalesContext getFHDSalesContext()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * @return true, wenn Parex das Teil der Marke kennt
	 */
	public boolean parexCheckPart(String internalBrand, String partNumber)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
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
