/*
 * Serves a line-based text command protocol. processInput picks a branch by the command keyword at
 * the start of each line, parses the rest with a regular expression, then looks up the named DMS
 * session or application session in the client's DMS environment and calls into sessions, tools or
 * remote services. Each reply is one status line starting with +OK, -ERR or -WARN, sometimes
 * followed by a result. After each command the connection is closed, unless a branch has handed it
 * to another protocol handler and set keepAlive.
 */
package de.bravania.client.comm.socket.protocol;

import biweekly.property.Method;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.renvofen.commons.FileUtils;
import de.renvofen.commons.FormatException;
import de.renvofen.commons.parameter.Parameter;
import de.renvofen.commons.parameter.ParameterList;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.bravania.client.Client;
import de.bravania.client.EngineException;
import de.bravania.client.beans.user.FibuUser;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.comm.socket.ConnectionHandler;
import de.bravania.client.comm.socket.ProtocolException;
import de.bravania.client.comm.socket.ProtocolHandler;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.DMSException;
import de.bravania.client.dms.session.ApplicationSession;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.DMSSessionException;
import de.bravania.client.dms.session.LegacyDMSSession;
import de.bravania.client.dms.tools.CalendarException;
import de.bravania.client.dms.tools.DMSTools;
import de.bravania.client.dms.tools.DepotauswertungExcelExport;
import de.bravania.client.dms.tools.dataexport.CreateSerialLetterView;
import de.bravania.client.dms.tools.dataexport.ExportContext;
import de.bravania.client.dms.tools.dataexport.ExportFormat;
import de.bravania.client.dms.tools.dataexport.ExportProgressView;
import de.bravania.client.dms.tools.dataexport.SerialLetterView;
import de.bravania.client.dms.tools.ford.fhdsales.FHDSalesContext;
import de.bravania.client.dms.tools.jassy.JassyException;
import de.bravania.client.dms.tools.jassy.JassyFahrzeugimporter;
import de.bravania.client.dms.tools.onlineexporter.ExportException;
import de.bravania.client.dms.tools.onlineexporter.OnlineExporter;
import de.bravania.client.dms.tools.onlineexporter.SerialLetterExecuteAction;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.server.datatransfer.DataTransferer;
import de.bravania.client.server.datatransfer.TransferException;
import de.bravania.client.tools.filetransfer.FileTransferPane;
import de.bravania.client.tools.smsclient.ReceiverNumber;
import de.bravania.client.tools.support.SupportPane;
import de.bravania.client.tools.updater.UpdaterEngine;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.PrintStreamProxy;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.server.mail.MailException;
import de.bravania.shared.communication.service.inventur.InventurServiceMessages;
import de.bravania.shared.communication.service.sms.SMSServiceMessages;
import de.bravania.shared.dto.FileStatusCodeDto;
import de.bravania.starter.Starter;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-connection state: the connection it answers on, the client whose services it drives,
 * and whether the connection must stay open after the current command.
 */
public class DMSProtocolHandler implements ProtocolHandler {
	
	private static final Logger LOG = LoggerFactory.getLogger(DMSProtocolHandler.class);
	/**
	 * Parses the startDate and previousStartDate values of SENDICALBYMAIL. Input must be 14
	 * digits: four for the year, then two each for month, day, hour, minute and second, read in
	 * the default time zone.
	 */
	private final SimpleDateFormat timestamp = new SimpleDateFormat ("yyyyMMddHHmmss");
	
	/**
	 * Used both to close the connection after a command and to hand the connection to another
	 * protocol handler for streaming commands.
	 */
	private ConnectionHandler connectionHandler;
	private Client client;
	/**
	 * Once a branch sets this to true it stays true for the life of this handler. The finally
	 * block in processInput then stops closing the connection and leaves it to the handler that
	 * took over.
	 */
	private boolean keepAlive = false;
	
	/**
	 * Only stores its collaborators; nothing is read or sent until processConnection and
	 * processInput are called.
	 */
	public DMSProtocolHandler(Client client, ConnectionHandler connectionHandler) {
		this.client = client;
		this.connectionHandler = connectionHandler;
		
	}

	@Override
	public String processConnection() throws ProtocolException {
		// Greeting sent when a connection opens; unlike ping, it carries no version.
		return "+OK";
	}

	@Override
	public String processInput(String input) throws ProtocolException {
		// The outer catch turns any NumberFormatException from a branch or helper, for example an
		// oversized numeric id, into an -ERR reply with its message. Other runtime exceptions
		// leave the method, but the finally block still runs.
		try {
			// Only shutdown and ping are matched case-insensitively and as the whole line; every
			// other command is recognised by a case-sensitive prefix.
			if ("shutdown".equals(input.toLowerCase())) {
				// Shutdown is requested before the reply is returned, and the finally block still
				// closes the connection afterwards.
				client.shutdown();
				return "+OK";
			}
			if ("ping".equals(input.toLowerCase())) {
				// The reply is +OK DMSClient v followed by the client's version string.
				return "+OK DMSClient v"+client.getVersion().toString();
			}
			// Reused by the inline branches below; each branch compiles its own pattern on every
			// call.
			Pattern p = null;
			Matcher m = null;
			if (input.startsWith("STARTDMSPROCESS")) {
				// Group 1 is the session id (letters, digits, underscore, hyphen) and group 2 the
				// program number. matches() requires the whole line to fit, so any trailing text
				// gives Protocol Error.
				p = Pattern.compile("STARTDMSPROCESS ([\\w-]+) (\\w+)");
				m = p.matcher(input);
				if (m.matches()) {
					String sessionID = m.group(1);
					String program = m.group(2);
					// Group 2 also admits letters, so a non-numeric or too large value throws
					// NumberFormatException here, and the outer catch answers it.
					int dmsProgramId = Integer.parseInt(program);
					DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
					// Two-step lookup: the DMS program id is mapped to an internal UID, then the
					// UID to the application. An unmapped id leaves -1, which is looked up as is.
					int programUID = -1; 
					if (AbstractApplication.DMSID2Uid.containsKey(dmsProgramId)) {
						programUID = AbstractApplication.DMSID2Uid.get(dmsProgramId).intValue();
					}
					DMSApplication prog = DMSApplication.UID2DMSApplication.get(programUID);
					// The program is checked before the session, so an unknown program is reported
					// even when the session id is also wrong.
					if (prog == null) {
						LOG.warn("STARTDMSPROCESS wurde mit einem Unbekannten Programm aufgerufen: "+input);
						return "-ERR No such program";
					}
					if (session == null) return "-ERR No such session";
					// Only legacy sessions can start a DMS process; any other session type is
					// refused with an -ERR line.
					if (session instanceof LegacyDMSSession) {
						LegacyDMSSession legacyDMSSession = (LegacyDMSSession)session;
						try {
							legacyDMSSession.startDMSProcess(prog);
							return "+OK";
						} catch (IOException e) {
							return "-ERR Error starting new Process: "+e.getMessage();
						} catch (DMSSessionException e) {
							return "-ERR Error starting new Process: "+e.getMessage();
						}
					}  else {
						return "-ERR Session is not a legacy session";
					}
				} else {
					return "-ERR Protocol Error";
				}
				
			} else if (input.startsWith("SETDMSSESSION")) {
				// Group 2 is the DMS-side session id; it is stored on the legacy session as given,
				// without parsing, and only legacy sessions accept it.
				p = Pattern.compile("SETDMSSESSION ([\\w-]+) (\\w+)");
				m = p.matcher(input);
				if (m.matches()) {
					String sessionID = m.group(1);
					String dmsSessionID = m.group(2);
					DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
					if (session == null) return "-ERR No such session";
					if (session instanceof LegacyDMSSession) {
						LegacyDMSSession legacyDMSSession = (LegacyDMSSession)session;
						legacyDMSSession.setDmsSessionID(dmsSessionID);
						return "+OK";
					}  else {
						return "-ERR Session is not a legacy session";
					}
				} else {
					return "-ERR Protocol Error";
				}
			} else if (input.startsWith("NEWDMSSESSION")) {
				// The argument block is optional: a bare NEWDMSSESSION opens the login dialog,
				// otherwise four fields follow. The greedy password group backtracks until a word
				// and a final field remain, so a password may hold spaces. For 'NEWDMSSESSION
				// user1 my pw 3 kfz', group 3 is 'my pw', group 4 '3' and group 5 'kfz'.
				p = Pattern.compile("NEWDMSSESSION( (\\S+) (.+) (\\w+) (.+))?");
				m = p.matcher(input);
				if (m.matches()) {
					final DMSEnvironment dmsEnvironment = client.getDMSEnvironment();
					// Without a DMS environment no login can be started, so the command is refused
					// with a text reply.
					if (dmsEnvironment == null) {
						return "-ERR Keine DMS-Umgebung vorhanden";
					}
					User userToLogin = null;
					AbstractApplication programToStart = null;
					try {
						if (m.group(1) != null) {
							String param_user = m.group(2);
							String param_pass = m.group(3);
							// The company field is lowercased, so 'F' and 'f' both select a
							// FibuUser. Any other value must be an integer and becomes the company
							// number of a KFZUser.
							String param_firma = m.group(4).toLowerCase();
							String param_prog = m.group(5);
							User user = null;
							if ("f".equals(param_firma)) {
								user = new FibuUser(param_user, param_pass);
							} else {
								// A non-numeric company such as 'x' throws here and is answered by
								// the catch below with the exception text.
								int firma = Integer.parseInt(param_firma);
								user = new KFZUser(param_user, param_pass, firma);
							}
							// The program name is lowercased before lookup. An unknown name gives
							// null, which is passed to startApplication unchanged.
							AbstractApplication program = Starter.StartProgram.get(param_prog.toLowerCase());
							userToLogin = user;
							programToStart = program;
						}
					} catch (NumberFormatException e) {
						return "-ERR "+e.getLocalizedMessage();
					}
					// The locals above are reassigned, so final copies are needed for the
					// anonymous thread to capture them.
					final User t_userToLogin = userToLogin;
					final AbstractApplication t_programToStart = programToStart;
					// Login runs on its own thread, so +OK is sent and the connection closed
					// without waiting for the dialog. Failures there can no longer reach the
					// caller; they are logged and shown in a message dialog instead.
					new Thread() {					
						@Override
						public void run() {
							try {
								// With no credentials in the command, the parameterless
								// startApplication is used.
								if (t_userToLogin != null) {
									dmsEnvironment.startApplication(t_userToLogin, t_programToStart);
								} else {
									dmsEnvironment.startApplication();
								}
							} catch (DMSException e) {
								LOG.error("Fehler beim Starten des Logindialogs", e);
								UIUtils.showMessageDialog(null, "Fehler beim Starten des Logindialogs: "+e.getLocalizedMessage(), "Fehler", 1);
							}
						}
					}.start();					
					return "+OK";					
				} else {
					return "-ERR Protocol Error";
				}
			} else if (input.startsWith("STARTUPDATE")) {
				// The single group is a session id; the session's logged-in user is checked before
				// the updater starts.
				p = Pattern.compile("STARTUPDATE ([\\w-]+)");
				m = p.matcher(input);
				if (m.matches()) {
					String sessionID = m.group(1);
					DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
					if (session == null) return "-ERR No such session";
					User loggedUser = session.getUser();
					// Only an admin user of an existing session may start the updater.
					if (!loggedUser.isAdmin()) return "-ERR admin rights needed";
					try {
						// The updater is given the host of the current server connection. When
						// there is no remote address, host stays null and is passed on as null.
						InetSocketAddress serverAddress = client.getServerEngine().getRemoteSocketAddress();
						String host = null; 
						if (serverAddress != null) {
							host = serverAddress.getHostString();
						}
						new UpdaterEngine(client.getLifecycleService(), loggedUser, host).startEngine();
						return "+OK";
					} catch (EngineException e) {
						return "-ERR "+e.getLocalizedMessage();
					}
				} else {
					return "-ERR Protocol Error";
				}
			} else if (input.startsWith("STARTCHANGELOG")) {
				p = Pattern.compile("STARTCHANGELOG ([\\w-]+)");
				m = p.matcher(input);
				if (m.matches()) {
					String sessionID = m.group(1);
					DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
					if (session == null) return "-ERR No such session";
					try {
						// The changelog is read from changelog.dat directly under the DMS base
						// path; the session only has to exist.
						File changelog = new File(client.getDMSEnvironment().getBasePath(), "changelog.dat");
						client.displayChangelogs(changelog);
						return "+OK";
					} catch (JAXBException e) {
						LOG.error("Fehler bei der Anzeige der Changelogs: "+e.getLocalizedMessage());
						return "-ERR Fehler bei der Anzeige der Changelogs: "+e.getLocalizedMessage();
					}
				} else {
					return "-ERR Protocol Error";
				}
			} else if (input.startsWith("HKPWEBSERVICE")) {
				// Funktion nicht mehr unterstützt
				return "+OK";
			} else if (input.startsWith("JAGUARVINCHECK")) {
				// Funktion nicht mehr unterstützt
				return "-ERR Bitte melden Sie sich beim Support: Schnittstelle wurde eingestellt";
			} else if (input.startsWith("LANDROVERVINCHECK")) {
				// Funktion nicht mehr unterstützt
				return "-ERR Bitte melden Sie sich beim Support: Schnittstelle wurde eingestellt";
			} else if (input.startsWith("FORDSERVICE")) {
				// From here on most commands delegate to a helper. The helper's return value
				// becomes the reply, and the finally block still closes the connection afterwards.
				return fordService(input);
			} else if (input.startsWith("SENDSMS")) {
				return sendSMS(input);
			} else if (input.startsWith("STARTIOLOG")) {
				// Input is trimmed first, so trailing whitespace does not break the match. The
				// number is the thread id of an application session, e.g. 'STARTIOLOG 12'.
				p = Pattern.compile("STARTIOLOG ([\\d]+)");
				m = p.matcher(input.trim());
				if (m.matches()) {
					int threadId = Integer.parseInt(m.group(1));
					ApplicationSession applicationSession = client.getDMSEnvironment().getApplicationSessionByThreadId(threadId);
					if (applicationSession != null) {
						// The connection is handed to the session's IO log handler, which answers
						// all further input; keepAlive stops the finally block from closing it.
						ProtocolHandler protocol = applicationSession.getIOLogProtocolHandler(connectionHandler);
						connectionHandler.setProtocolHandler(protocol);
						keepAlive = true;
						return "+OK";
					} else {
						return "-ERR Thread nicht gefunden";
					}
				} else {
					return "-ERR Protocol Error";
				}
			} else if (input.startsWith("CSVTOOLS")) {
				// Group 2 is split by Utils.parseArguments and must give exactly three values: a
				// file path, then two flags where only '1' means true.
				p = Pattern.compile("CSVTOOLS ([\\w-]+) (.*)?");
				m = p.matcher(input);
				if (m.matches()) {
					String method = m.group(1);
					String arguments = m.group(2);
					String[] args = Utils.parseArguments(arguments);
					if (args.length != 3) {
						return "-ERR Wrong number of arguments";
					}
					// Backslashes are turned into the platform separator, so a path such as
					// 'export\a.csv' also works where the separator is '/'. The path is then taken
					// under the base path.
					args[0] = args[0].replace('\\', File.separatorChar); 
					try {
						File inputFile = new File(client.getDMSEnvironment().getBasePath(), args[0]);
						if ("open".equals(method)) {
							// The character set is fixed to ISO8859-1 for both open and saveas.
							// Any exception inside this try, checked or not, is logged and
							// returned as -ERR.
							DMSTools.csvtools_open(inputFile, "ISO8859-1", "1".equals(args[1]), "1".equals(args[2]));
							return "+OK";
						} else if ("saveas".equals(method)) {
							DMSTools.csvtools_saveas(inputFile, "ISO8859-1", "1".equals(args[1]), "1".equals(args[2]));
							return "+OK";
						} else {
							return "-ERR Unknown method "+method;
						}
					} catch (Exception e) {
						LOG.error(e.getLocalizedMessage(), e);
						return "-ERR "+e.getLocalizedMessage();
					}
					
				} else {
					return "-ERR Protocol Error";
				}
			} else if (input.startsWith("STARTCSVONLINEEXPORT")) {
				return startCSVOnlineExport(input);
			} else if (input.startsWith("CONVERT-DEPOTAUSWERTUNG")) {
				// Everything after the keyword is split into arguments. Only the first is used, as
				// a path under the DMS base path.
				p = Pattern.compile("CONVERT-DEPOTAUSWERTUNG (.*)");
				m = p.matcher(input);
				if (m.matches()) {
					String arguments = m.group(1);
					String[] args = Utils.parseArguments(arguments);
					final File csvFile = new File(client.getDMSEnvironment().getBasePath(), args[0]);
					if (!csvFile.exists() || !csvFile.canRead()) {
						return "-ERR Datei nicht vorhanden oder nicht lesbar";
					}
					try {
						// The conversion works on a temporary copy, so the reply can be sent at
						// once and later changes to the original do not reach the running
						// conversion. The copy is removed when the JVM exits.
						final File tmpFile = File.createTempFile("depotconvert", ".csv");
						tmpFile.deleteOnExit();
						FileUtils.copy(csvFile, tmpFile);
						Runnable r = new Runnable() {
							
							@Override
							public void run() {
								DepotauswertungExcelExport.exportCSV(tmpFile);
							}
						};
						// Started on its own thread, so +OK only means the conversion began; its
						// outcome is not reported on this connection.
						new Thread(r).start();
						return "+OK";
					} catch (IOException e) {
						LOG.error("Der Konvertierungsprozess für die Depotauswertung konnte nicht initialisiert werden: "+e.getLocalizedMessage(), e);
						return "-ERR Konvertierungsvorgang konnte nicht gestartet werden. Fehler beim Anlegen der temporären Datei: "+e.getLocalizedMessage();
					}
				} else {
					return "-ERR Protocol Error";
				}
			} else if (input.startsWith("STARTJASSYFAHRZEUGIMPORT")) {
				return startJassyFahrzeugimport(input);
			} else if (input.startsWith("WORDWRITELETTER")) {
				return wordWriteLetter(input);
			} else if (input.startsWith("STARTSUPPORT")) {
				return startSupport(input);
			} else if (input.startsWith("INVENTURSERVICE")) {
				return inventurService(input);
			} else if (input.startsWith("TRANSFERDATATOFERNAUSOFT")) {
				return transferDataToRenvofen(input);
			} else if (input.startsWith("STARTTRANSFERDIALOG")) {
				// Opens the file transfer pane; anything after the keyword is ignored.
				FileTransferPane.ShowFileTransferPane(client);					
				return "+OK";
			} else if (input.startsWith("STARTSERIALLETTEREXPORT")) {
				return startSerialLetterExport(input);
			} else if (input.startsWith("EXECUTEANDWAIT")) {
				return executeAndWait(input);
			} else if (input.startsWith("QUERYPAREX")) {
				return queryParex(input);
			} else if (input.startsWith("SENDICALBYMAIL")) {
				return sendCalendarByMail(input);
			} else if (input.startsWith("DATAEXPORT")) {
				return dataExport(input);
			} else if (input.startsWith("STARTBOERSETRANSFER")) {
				return startBoerseTransfer(input);
			} else if (input.startsWith("PROGRAM")) {
				return program(input);
			} else if (input.startsWith("FILESTATUSCODE")) {
				return fileStatusCode(input);
			} else if (input.startsWith("GENERIC ")) {
				return genericParameterMessage(input);
			} else if (input.startsWith("JSONGENERIC ")) {
				return genericJSONMessage(input);
			}
			// Reached only when no prefix matched.
			return "-ERR Command not unterstood";
		} catch (NumberFormatException e) {
			return "-ERR "+e.getLocalizedMessage();
		} finally {
			// Runs after every return and every exception, so without keepAlive each connection
			// serves exactly one command line.
			if (keepAlive == false) connectionHandler.closeConnection();
		}
	}
	
	/**
	 * Builds an OnlineExporter through DMSTools and, on success, hands the connection to a
	 * CSVOnlineExport handler that receives the following lines. A null exporter is answered as
	 * cancelled by the user.
	 */
	private String startCSVOnlineExport(String input) {
		/* STARTCSVONLINEEXPORT _saveAs _row */
		Pattern p = Pattern.compile("STARTCSVONLINEEXPORT ([1|0]) (-?[\\d]+)");
		// The first group is a character class that matches '1', '0' or '|', and only '1' selects
		// save-as. The row count may be negative, as in 'STARTCSVONLINEEXPORT 0 -1'.
		Matcher m = p.matcher(input.trim());
		if (m.matches()) {
			try {
				String saveAs = m.group(1);
				// A row count too large for int throws NumberFormatException, which is caught
				// below and returned as -ERR.
				int rows = Integer.parseInt(m.group(2));
				OnlineExporter exporter = DMSTools.csvtools_onlineexport("1".equals(saveAs), rows);
				if (exporter == null) return "-ERR Vorgang vom Benutzer abgebrochen";
				// The new handler takes over reading from this connection; keepAlive keeps
				// processInput from closing it after +OK is returned.
				CSVOnlineExport protocol = new CSVOnlineExport(connectionHandler, exporter);
				connectionHandler.setProtocolHandler(protocol);
				keepAlive = true;
				return "+OK";
			} catch (NumberFormatException e) {
				LOG.error("Der CSVOnlineExport-Vorgang konnte nicht gestartet werden: "+e.getLocalizedMessage(), e);
				return "-ERR "+e.getLocalizedMessage();
			} catch (ExportException e) {
				LOG.error("Der CSVOnlineExport-Vorgang konnte nicht gestartet werden: "+e.getLocalizedMessage(), e);
				return "-ERR "+e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error (wrong format for STARTCSVONLINEEXPORT)";
		}
	}
	
	/**
	 * Works like startCSVOnlineExport but is driven by a session and a serial letter file.
	 * Parameters are parsed as a parameter list, the file is resolved under the session's base
	 * path, and the resulting exporter takes over the connection.
	 */
	private String startSerialLetterExport(String input) {
		/* STARTSERIALLETTEREXPORT [sessionID] inputFile=... letterName=... action=... */
		Pattern p = Pattern.compile("STARTSERIALLETTEREXPORT ([\\w-]+) (.*)");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			String arguments = m.group(2);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null) return "-ERR No such session";
			ParameterList params = Utils.parseParameter(arguments);
			// All three of inputFile, letterName and action must be present before any lookup is
			// done.
			if (!params.containsParameter("inputFile") || !params.containsParameter("letterName") || !params.containsParameter("action")) {
				return "-ERR Fehlender Parameter";
			}
			String inputFilePath = params.getParameter("inputFile").getValue();
			String letterName = params.getParameter("letterName").getValue();
			String action = params.getParameter("action").getValue();
			SerialLetterExecuteAction executeAction = null;
			// An action of '1' opens the letter and '2' prints it. Any other value leaves
			// executeAction null, and it is passed on as null.
			if ("1".equals(action)) executeAction = SerialLetterExecuteAction.SerienbriefÖffnen;
			else if ("2".equals(action)) executeAction = SerialLetterExecuteAction.SerienbriefDrucken;			
			// The given path is joined to the base path of the session's own DMS environment and
			// must exist there.
			File inputFile = new File(session.getDMSEnvironment().getBasePath(), inputFilePath);
			if (!inputFile.exists()) return "-ERR Die angegebene Serienbriefdatei konnte nicht gefunden werden: "+inputFilePath;
			try {
				// Failures while building the exporter arrive as ExportException; they are logged
				// and returned as -ERR, and the connection is then closed as usual.
				OnlineExporter exporter = DMSTools.serielLetterExport(session, inputFile, letterName, executeAction);
				CSVOnlineExport protocol = new CSVOnlineExport(connectionHandler, exporter);
				connectionHandler.setProtocolHandler(protocol);
				keepAlive = true;
				return "+OK";
			} catch (ExportException e) {
				LOG.error("Der Serienbriefvorgang konnte nicht gestartet werden: "+e.getLocalizedMessage(), e);
				return "-ERR "+e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error (wrong format for STARTCSVONLINEEXPORT)";
		}
	}
	
	/**
	 * Dispatches FORDSERVICE calls to the session's FHDSalesContext. The method name picks an
	 * operation, and the rest of the line is matched again by a method-specific pattern. The reply
	 * carries either the file name of the produced result or the value offerSold returns.
	 */
	private String fordService(String input) {
		// Group 3 keeps the tail with its leading space, and each method re-parses it. The first
		// tail token must be present, but the value is read from the second.
		Pattern p = Pattern.compile("FORDSERVICE ([\\w-]+) ([\\w-]+)(.*)?");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			String method = m.group(2);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null) return "-ERR No such session";
			// Fetched before the method name is checked, so it is looked up even for an unknown
			// method.
			FHDSalesContext fhdSalesContext = session.getDmsTools().getFHDSalesContext();
			if ("getFhdOffersByCustomerId".equals(method)) {
				/* FORDSERVICE [sessionID] getFhdOffersByCustomerId [customerId] */
				if (m.group(3) == null) return "-ERR Missing required parameters";
				// For a tail of ' x C123', customerId is 'C123'. A hyphen in either token fails
				// this \w-only pattern.
				p = Pattern.compile(" ([\\w]+) ([\\w]+)");
				m = p.matcher(m.group(3));
				if (m.matches()) {
					String customerId = m.group(2);
					try {
						// Only the file name of the returned path is sent, without its directory.
						return "+OK "+fhdSalesContext.getOffersByCustomerId(customerId).getFileName().toString();
					} catch (Exception e) {
						LOG.error("Fehler beim Aufruf von {}", "getOffersByCustomerId", e);
						return "-ERR "+e.getLocalizedMessage();
					}
				} else {
					return "-ERR Wrong types of parameters";
				}				
			} else if ("getFhdOfferByOfferId".equals(method)) {
				/* FORDSERVICE [sessionID] getFhdOfferByOfferId [offerId] */
				if (m.group(3) == null) return "-ERR Missing required parameters";
				p = Pattern.compile(" ([\\w]+) ([\\d]+)");
				m = p.matcher(m.group(3));
				if (m.matches()) {
					// The id is digits only but may exceed the int range. The resulting
					// NumberFormatException leaves this method, outside the inner try, and
					// processInput answers it.
					int offerId = Integer.parseInt(m.group(2));
					try {
						return "+OK "+fhdSalesContext.getOfferByOfferId(offerId).getFileName().toString();
					} catch (Exception e) {
						LOG.error("Fehler beim Aufruf von {}", "getOfferByOfferId", e);
						return "-ERR "+e.getLocalizedMessage();
					}
				} else {
					return "-ERR Wrong types of parameters";
				}				
			} else if ("getFhdContractsByCustomerId".equals(method)) {
				/* FORDSERVICE [sessionID] getFhdContractsByCustomerId [customerId] */
				if (m.group(3) == null) return "-ERR Missing required parameters";
				p = Pattern.compile(" ([\\w]+) ([\\w]+)");
				m = p.matcher(m.group(3));
				if (m.matches()) {
					String customerId = m.group(2);
					try {
						return "+OK "+fhdSalesContext.getContractsByCustomerId(customerId).getFileName().toString();
					} catch (Exception e) {
						LOG.error("Fehler beim Aufruf von {}", "getContractsByCustomerId", e);
						return "-ERR "+e.getLocalizedMessage();
					}
				} else {
					return "-ERR Wrong types of parameters";
				}				
			} else if ("getFhdContractByContractId".equals(method)) {
				/* FORDSERVICE [sessionID] getFhdContractByContractId [contractId] */
				if (m.group(3) == null) return "-ERR Missing required parameters";
				// Same digit-only id handling as for offers: an oversized contract id is answered
				// by processInput.
				p = Pattern.compile(" ([\\w]+) ([\\d]+)");
				m = p.matcher(m.group(3));
				if (m.matches()) {
					int contractId = Integer.parseInt(m.group(2));
					try {
						return "+OK "+fhdSalesContext.getContractByContractId(contractId).getFileName().toString();
					} catch (Exception e) {
						LOG.error("Fehler beim Aufruf von {}", "getContractByContractId", e);
						return "-ERR "+e.getLocalizedMessage();
					}
				} else {
					return "-ERR Wrong types of parameters";
				}				
			} else if ("insertCustomer".equals(method)) {
				if (m.group(3) == null) {
					LOG.error("[fordService] Missing required parameters for Line: "+input);
					return "-ERR Missing required parameters";
				}
				// The second group takes the rest of the line, so the file name may contain
				// spaces.
				p = Pattern.compile(" ([\\w]+) (.+)");
				m = p.matcher(m.group(3));
				if (m.matches()) {
					String fileName = m.group(2);
					try {
						return "+OK "+fhdSalesContext.insertCustomer(fileName).getFileName().toString();
					} catch (Exception e) {
						LOG.error("Fehler beim Aufruf von {}", "insertCustomer",e);
						return "-ERR "+e.getLocalizedMessage();
					}
				} else {
					LOG.error("[fordService] Wrong types of parameters: "+input);
					return "-ERR Wrong types of parameters";
				}				
			} else if ("offerSold".equals(method)) {
				if (m.group(3) == null) {
					LOG.error("[fordService] Missing required parameters for Line: "+input);
					return "-ERR Missing required parameters";
				}
				// Seventeen tokens separated by single spaces, none of them containing a space. A
				// double space, an extra token or a missing value fails the match.
				p = Pattern.compile(" ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+) ([^ ]+)");
				m = p.matcher(m.group(3));
				if (m.matches()) {
					// Starts at 1 and pre-increments, so the first value read is group 2 and group
					// 1 is skipped. That leaves sixteen values, passed to offerSold in the order
					// read.
					int groupId = 1;
					String offerID = m.group(++groupId);
					String cdsUserId = m.group(++groupId);
					String customerId = m.group(++groupId);
					String soldDate = m.group(++groupId);
					String valueHauspreis = m.group(++groupId);
					String valueDiscBase = m.group(++groupId);
					String valueDiscOpt = m.group(++groupId);
					String valueTransport= m.group(++groupId);
					String valueRegistration = m.group(++groupId);
					String valueConfigIsNettoFlag = m.group(++groupId);
					String valueUpfrontPaym = m.group(++groupId);
					String valueUpfrontPaymIsNetto = m.group(++groupId);
					String valueGWTreadeIn = m.group(++groupId);
					String valueGWTreadInIsNetto = m.group(++groupId);
					String valueTransferFee = m.group(++groupId);
					String valueTransferFeeIsNetto = m.group(++groupId);
					try {
						// Unlike the other methods, this returns the offerSold result itself
						// rather than a file name.
						return "+OK "+fhdSalesContext.offerSold(offerID, cdsUserId, customerId, soldDate, valueHauspreis, valueDiscBase, valueDiscOpt, valueTransport, valueRegistration, valueConfigIsNettoFlag, valueUpfrontPaym, valueUpfrontPaymIsNetto, valueGWTreadeIn, valueGWTreadInIsNetto, valueTransferFee, valueTransferFeeIsNetto);
					} catch (Exception e) {
						LOG.error("Fehler beim Aufruf von {}", "offerSold", e);
						return "-ERR "+e.getLocalizedMessage();
					}
				} else {
					LOG.error("[fordService] Wrong types of parameters: "+input);
					return "-ERR Wrong types of parameters";
				}				
			} else {
				LOG.error("[fordService] No such method: "+method);
				return "-ERR No such method '"+method+"'";
			}
		} else {
			LOG.error("[fordService] Protocol Error: "+input);
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Turns an INVENTURSERVICE line into a request for the remote InventurService. It checks jahr,
	 * lfdnr and hersteller, builds the message for the chosen method with the session user's
	 * company code, serializes it, and calls the service synchronously. A service error with code
	 * 50 becomes -WARN.
	 */
	private String inventurService(String input) {
		/* INVENTURSERVICE [sessionID] [method] jahr [jahr] lfdnr [lfdnr] name [name] hersteller [hersteller] force */
		ServerEngine endpointEngine = client.getServerEngine();
		// The tail after the method name is handed to Utils.parseParameter; the method name itself
		// selects the message type.
		Pattern p = Pattern.compile("INVENTURSERVICE ([\\w-]+) ([\\w-]+)(.*)");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			String method = m.group(2);
			String arguments = m.group(3);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null) return "-ERR No such session";
			ParameterList params = Utils.parseParameter(arguments);
			// Method codes sent to the service are start 1, export 2, close 3, delete 4 and reopen
			// 5. The value 0 is never sent, because an unknown method returns first.
			short targetMethod = 0;
			byte[] targetMethodParams = null;
			// These three are needed by every method; name is needed only by start.
			if (params.containsParameter("jahr") && params.containsParameter("lfdnr") && params.containsParameter("hersteller")) {
				int jahr = 0;
				int lfdnr = 0;
				try {
					// Both must be integers, otherwise the reply is a fixed -ERR text rather than
					// the exception message.
					jahr = Integer.parseInt(params.getParameter("jahr").getValue());
					lfdnr = Integer.parseInt(params.getParameter("lfdnr").getValue());
				} catch (NumberFormatException e) {
					return "-ERR Jahr oder laufende Nummer war nicht numerisch";
				}
				if ("start".equals(method)) {
					// StartInventur-Request
					if (!params.containsParameter("name")) return "-ERR Fehlender Parameter";
					// The session user is cast to KFZUser, so these methods expect a session
					// logged in as a KFZUser; its company code fills the firma field.
					InventurServiceMessages.StartInventurRequest request = InventurServiceMessages.StartInventurRequest.newBuilder()
																	   .setFirma(((KFZUser)session.getUser()).getFirma().getCompanyCode())
																	   .setJahr(jahr)
																	   .setLfdnr(lfdnr)
																	   .setHersteller(params.getParameter("hersteller").getValue())
																	   .setName(params.getParameter("name").getValue())
																	   .build();
					targetMethodParams = request.toByteArray();
					targetMethod = (short)1;
				} else if ("export".equals(method)) {
					// ExportInventur-Request
					InventurServiceMessages.ExportInventurRequest request = InventurServiceMessages.ExportInventurRequest.newBuilder()
																		 .setFirma(((KFZUser)session.getUser()).getFirma().getCompanyCode())
																		 .setJahr(jahr)
																		 .setLfdnr(lfdnr)
																		 .setHersteller(params.getParameter("hersteller").getValue())
																		 .build();
					targetMethodParams = request.toByteArray();
					targetMethod = (short)2;
					
				} else if ("reopen".equals(method)) {
					// ReopenInventur-Request
					InventurServiceMessages.ExportInventurRequest request = InventurServiceMessages.ExportInventurRequest.newBuilder()
																		 .setFirma(((KFZUser)session.getUser()).getFirma().getCompanyCode())
																		 .setJahr(jahr)
																		 .setLfdnr(lfdnr)
																		 .setHersteller(params.getParameter("hersteller").getValue())
																		 .build();
					// reopen reuses the export message layout; only method code 5 tells the
					// service which operation is meant.
					targetMethodParams = request.toByteArray();
					targetMethod = (short)5;
					
				} else if ("close".equals(method)) {
					// force is true when the parameter is present at all, whatever its value.
					boolean force = params.containsParameter("force");
					// CloseInventur-Request
					InventurServiceMessages.CloseInventurRequest request = InventurServiceMessages.CloseInventurRequest.newBuilder()
																	   .setFirma(((KFZUser)session.getUser()).getFirma().getCompanyCode())
																	   .setJahr(jahr)
																	   .setLfdnr(lfdnr)
																	   .setHersteller(params.getParameter("hersteller").getValue())
																	   .setForce(force)
																	   .build();
					targetMethodParams = request.toByteArray();
					targetMethod = (short)3;

				} else if ("delete".equals(method)) {
					// delete shares the close message layout, force included, and differs only by
					// method code 4.
					boolean force = params.containsParameter("force");
					// DeleteInventur-Request
					InventurServiceMessages.CloseInventurRequest request = InventurServiceMessages.CloseInventurRequest.newBuilder()
																	   .setFirma(((KFZUser)session.getUser()).getFirma().getCompanyCode())
																	   .setJahr(jahr)
																	   .setLfdnr(lfdnr)
																	   .setHersteller(params.getParameter("hersteller").getValue())
																	   .setForce(force)
																	   .build();
					targetMethodParams = request.toByteArray();
					targetMethod = (short)4;
					
				} else {
					return "-ERR No such method '"+method+"'";
				}
				try {
					// Blocks until the service answers; returning normally counts as success.
					endpointEngine.getCommEngine().callRemoteMethod("InventurService", targetMethod, targetMethodParams);
					return "+OK";
				} catch (ServiceException e) {
					// Code 50 is reported as a warning with the service's message and is not
					// logged. Every other service error is logged and returned as -ERR.
					if (e.getCode() == 50) {
						return "-WARN "+e.getLocalizedMessage();
					} else {
						LOG.error("Fehler beim Aufruf des InventurService: "+e.getLocalizedMessage(),e);
						return "-ERR "+e.getLocalizedMessage();
					}					
				} catch (RemoteException e) {
					LOG.error("Fehler beim Aufruf des InventurService: "+e.getLocalizedMessage(),e);
					return "-ERR "+e.getLocalizedMessage();
				} catch (InterruptedException e) {
					LOG.error("Fehler beim Aufruf des InventurService: "+e.getLocalizedMessage(),e);
					return "-ERR "+e.getLocalizedMessage();
				}
			} else {
				return "-ERR Fehlender Parameter";
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Builds and mails a calendar invitation or cancellation. Required values are checked for
	 * emptiness, numbers and timestamps are parsed, PUBLISH or CANCEL is mapped to a calendar
	 * Method, and DMSTools sends it through the client's mail server. The reply is +OK followed by
	 * the uid DMSTools returns.
	 */
	private String sendCalendarByMail(String input) {
		/* SENDICALBYMAIL [sessionID] _method _uid _sequence _title _description _startDate _previousStartDate _duration _location _organizerName _organizerMail _receiverName _receiverMail */
		Pattern p = Pattern.compile("SENDICALBYMAIL ([\\w-]+) (.*)");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			String arguments = m.group(2);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null) return "-ERR No such session";
			ParameterList params = Utils.parseParameter(arguments);
			// uid and previousStartDate are not part of this check, since both may be empty; every
			// other field listed must be non-empty.
			if (!Utils.ensureNotEmpty(params.getParameterValue("method"),
									  params.getParameterValue("sequence"),
									  params.getParameterValue("title"),
									  params.getParameterValue("description"),
									  params.getParameterValue("startDate"),
									  params.getParameterValue("duration"),
									  params.getParameterValue("location"),
									  params.getParameterValue("organizerName"),
									  params.getParameterValue("organizerMail"),
									  params.getParameterValue("receiverName"),
									  params.getParameterValue("receiverMail"))) {
				return "-ERR Fehlender Parameter";
			}
			String methodString = null;
			String uid = null;
			int sequence = 0;
			String title = null;
			String description = null;
			Date startDate = null;
			Date previousStartDate = null;
			int duration = 0;
			String location = null;
			String organizerName = null;
			String organizerMail = null;
			String receiverName = null;
			String receiverMail = null;

			Method method = null;			

			// NumberFormatException from sequence or duration, and ParseException from the dates,
			// fall to the last catch. They are reported as a mail error rather than handled by
			// processInput.
			try {
				methodString = params.getParameter("method").getValue();
				sequence = Integer.parseInt(params.getParameter("sequence").getValue());
				title = params.getParameter("title").getValue();
				description = params.getParameter("description").getValue();
				// Dates must follow the timestamp field's pattern; any other form throws
				// ParseException.
				startDate = timestamp.parse(params.getParameter("startDate").getValue());
				duration = Integer.parseInt(params.getParameter("duration").getValue());
				location = params.getParameter("location").getValue();
				organizerName = params.getParameter("organizerName").getValue();
				organizerMail = params.getParameter("organizerMail").getValue();
				receiverName = params.getParameter("receiverName").getValue();
				receiverMail = params.getParameter("receiverMail").getValue();
				uid = params.getParameterValue("uid"); // kann leer sein!
				// previousStartDate is parsed only when present and non-empty; otherwise it stays
				// null.
				if (params.getParameterValue("previousStartDate") != null && !params.getParameterValue("previousStartDate").equals("")) previousStartDate = timestamp.parse(params.getParameter("previousStartDate").getValue()); // kann leer sein!
				// Methode bestimmen
				if ("PUBLISH".equals(methodString)) method = Method.publish();
				else if ("CANCEL".equals(methodString)) method = Method.cancel();
				else return "-ERR Parameterfehler (Unbekannter type: "+methodString+")";
				// The uid DMSTools returns replaces the input value, so the reply carries that
				// returned value whether or not one was sent.
				uid = DMSTools.sendCalendarByMail(client.getMailServer(), method, uid, sequence, title, description, startDate, previousStartDate, duration, location, organizerName, organizerMail, receiverName, receiverMail);
				return "+OK "+uid;
			} catch (CalendarException e) {
				LOG.error("SENDICALBYMAIL: Fehler beim Senden der Mail: "+e.getLocalizedMessage(), e);
				return "-ERR Fehler beim Senden der Email: "+e.getLocalizedMessage();
			} catch (MailException e) {
				LOG.error("SENDICALBYMAIL: Fehler beim Senden der Mail: "+e.getLocalizedMessage(), e);
				return "-ERR Fehler beim Senden der Email: "+e.getLocalizedMessage();
			} catch (Exception e) {
				LOG.error("SENDICALBYMAIL: Fehler beim Senden der Mail: "+e.getLocalizedMessage(), e);
				return "-ERR Fehler beim Senden der Email: "+e.getLocalizedMessage();
			}				
		} else {
			return "-ERR Protocol Error";
		}
	}
	/**
	 * Opens a document and replaces placeholders in it through DMSTools, optionally saving it
	 * under another path. Both paths are resolved the same way. When Utils.getOS() returns 2, a
	 * leading separator gets the first two characters of the base path prepended, and a relative
	 * path is taken under the base path.
	 */
	private String wordWriteLetter(String input) {
		try {
			/** WORDWRITELETTER [DMSSessionID] document=Dateiname saveAsPath=Dateiname placeholder=[Wort] [ErsatzWort] (mehrfach möglich) */
			Pattern p = Pattern.compile("WORDWRITELETTER ([\\w-]+) (.*)");
			Matcher m = p.matcher(input);
			if (!m.matches()) {
				return "-ERR Protocol Error";
			}
			String sessionID = m.group(1);
			String arguments = m.group(2);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null) {
				return "-ERR No such session";
			}
			ParameterList params = Utils.parseParameter(arguments);
			String documentStr = params.getParameterValue("document");
			String saveAsPathStr = params.getParameterValue("saveAsPath");
			// document is required. saveAsPath is optional and stays null when missing or empty.
			if (documentStr == null || "".equals(documentStr)) return "-ERR Fehlender Parameter 'document'";
			// With base path 'D:\dms', a document '\vorlagen\brief.docx' becomes
			// 'D:\vorlagen\brief.docx'.
			if (documentStr.startsWith(""+File.separatorChar) && Utils.getOS() == 2) {
				String driveLetter = this.client.getDMSEnvironment().getBasePath().getAbsolutePath().substring(0, 2);
				documentStr  = driveLetter + documentStr;
			}
			File document = new File(documentStr);
			if (!document.isAbsolute()) document = new File(client.getDMSEnvironment().getBasePath(), documentStr);
			// The document must be an existing, readable regular file; the save path is not
			// checked here.
			if (!document.exists() || !document.canRead() || !document.isFile()) return "-ERR Das angegebene Dokument existiert nicht oder ist nicht lesbar";
			File saveAsPath = null;
			if (saveAsPathStr != null && !"".equals(saveAsPathStr)) {
				if (saveAsPathStr.startsWith(""+File.separatorChar) && Utils.getOS() == 2) {
					String driveLetter = this.client.getDMSEnvironment().getBasePath().getAbsolutePath().substring(0, 2);
					saveAsPathStr  = driveLetter + saveAsPathStr;
				}
				saveAsPath = new File(saveAsPathStr);
				if (!saveAsPath.isAbsolute()) saveAsPath = new File(client.getDMSEnvironment().getBasePath(), saveAsPathStr);
			}
			DMSTools.Placeholder[] placeholders = null;
			// Each placeholder parameter holds two values, the text to find and its replacement.
			// The parameter may repeat, giving one Placeholder per occurrence in order; with none,
			// placeholders stays null.
			if (params.containsParameter("placeholder")) {
				Parameter[] paramPlaceholders = params.getParameters("placeholder");
				placeholders = new DMSTools.Placeholder[paramPlaceholders.length];
				for (int i=0; i<placeholders.length; i++) {
					String[] vals = paramPlaceholders[i].getValues();
					placeholders[i] = new DMSTools.Placeholder(vals[0], vals[1]);
				}
			}
			DMSTools.openDocumentInWordAndReplacePlaceholder(document, saveAsPath, placeholders);
			return "+OK";
		} catch (IllegalArgumentException e) {
			LOG.error(e.getLocalizedMessage(), e);
			return "-ERR Protocol Error";
		}
	}
	/**
	 * Starts an import through JassyFahrzeugimporter for the session's login, using the client's
	 * server engine and DMS environment, and replies once startImport returns.
	 */
	private String startJassyFahrzeugimport(String input) {
		try {
			Pattern p = Pattern.compile("STARTJASSYFAHRZEUGIMPORT ([\\w-]+) (.*)");
			Matcher m = p.matcher(input);
			if (!m.matches()) {
				return "-ERR Protocol Error";
			}
			String sessionID = m.group(1);
			String arguments = m.group(2);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null) {
				return "-ERR No such session";
			}
			ParameterList params = Utils.parseParameter(arguments);
			String filenamePrefix = params.getParameterValue("filenamePrefix");
			// Only a missing filenamePrefix is rejected; an empty value is passed on.
			if (filenamePrefix == null) {
				return "-ERR Fehlender Parameter 'filenamePrefix'";
			}
			try {
				JassyFahrzeugimporter importer = JassyFahrzeugimporter.getInstance(session.getLoginSession(), client.getServerEngine(), client.getDMSEnvironment(), filenamePrefix);
				importer.startImport();
				return "+OK";
			} catch (JassyException e) {
				LOG.error(e.getLocalizedMessage(), e);
				return "-ERR "+e.getLocalizedMessage();
			}
		} catch (IllegalArgumentException e) {
			LOG.error(e.getLocalizedMessage(), e);
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Runs a stepwise data export spread over many commands. createNewSession returns a numeric
	 * export context id, and every later call names that id in the session parameter, which is
	 * separate from the DMS session id in the command. The other methods feed headers, rows and
	 * values into the context; the start methods attach a listener view and begin saving with a
	 * row limit.
	 */
	private String dataExport(String input) {
		/* DATAEXPORT [sessionID]  */
		Pattern p = Pattern.compile("DATAEXPORT ([\\w-]+) ([\\w-]+)(.*)?");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			String method = m.group(2);
			String arguments = m.group(3);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null) return "-ERR No such session";
			// Parameters are parsed even for createNewSession, which does not use them.
			ParameterList params = Utils.parseParameter(arguments);
			if ("createNewSession".equals(method)) {
				ExportContext context = ExportContext.createNewDataExportContext();
				return "+OK "+context.getId();
			} else try {
				int sessionId = 0;
				// A missing session parameter stops the call. A non-integer one is answered by the
				// NumberFormatException catch below.
				if (!params.containsParameter("session")) return "-ERR Es wurde keine Session angegeben";
				else sessionId = Integer.parseInt(params.getParameterValue("session"));
				ExportContext context = ExportContext.getDataExportContext(sessionId);
				if (context == null) return "-ERR Die angegebene Session konnte nicht gefunden werden ("+sessionId+")";
				if ("startSaveAs".equals(method)) {
					// The progress view is registered before saving starts, so it can receive
					// events from the beginning.
					ExportProgressView view = new ExportProgressView(context);
					context.addExportListener(view);
					int rows = 0;
					// rows defaults to -1 when absent; startOpen and startSerialLetter use the
					// same default.
					if (!params.containsParameter("rows")) rows = -1;
					else rows = Integer.parseInt(params.getParameterValue("rows"));
					context.startSaveAs(rows);
					return "+OK";
				} else if ("startOpen".equals(method)) {
					ExportProgressView view = new ExportProgressView(context);
					context.addExportListener(view);
					int rows = 0;
					if (!params.containsParameter("rows")) rows = -1;
					else rows = Integer.parseInt(params.getParameterValue("rows"));
					context.startOpen(rows);
					return "+OK";
				} else if ("startSerialLetter".equals(method)) {
					String inputFile = params.getParameterValue("inputFile");
					String letterName = params.getParameterValue("letterName");
					// action is required here, and a missing value makes parseInt fail with a
					// Formatfehler reply. A value of 1 opens, 2 prints, and other numbers leave
					// the action null.
					int action = Integer.parseInt(params.getParameterValue("action"));
					File wordDocument = new File(session.getDMSEnvironment().getBasePath(), inputFile);					
					de.bravania.client.dms.tools.dataexport.SerialLetterExecuteAction executeAction = null;
					if (action == 1) executeAction = de.bravania.client.dms.tools.dataexport.SerialLetterExecuteAction.SerienbriefÖffnen;
					else if (action == 2) executeAction = de.bravania.client.dms.tools.dataexport.SerialLetterExecuteAction.SerienbriefDrucken;
					SerialLetterView view = new SerialLetterView(context, session.getLoginSession(), wordDocument, letterName, executeAction);
					context.addExportListener(view);
					int rows = 0;
					if (!params.containsParameter("rows")) rows = -1;
					else rows = Integer.parseInt(params.getParameterValue("rows"));
					// The CSV is written to a temporary file that is deleted when the JVM exits;
					// the SerialLetterView registered above follows the context's events.
					File tmpFile = File.createTempFile("serienbrief", ".csv");
					tmpFile.deleteOnExit();
					context.startSave(tmpFile, ExportFormat.CSV, rows);
					return "+OK";
				} else if ("startCreateSerialLetter".equals(method)) {
					///DATAEXPORT [session] startCreateSerialLetter
					CreateSerialLetterView view = new CreateSerialLetterView(context, session.getLoginSession());
					context.addExportListener(view);
					File tmpFile = File.createTempFile("serienbrief", ".csv");
					tmpFile.deleteOnExit();
					context.startSave(tmpFile, ExportFormat.CSV, -1);
					return "+OK";
				} else if ("appendHeader".equals(method)) {
					//DATAEXPORT [session] appendHeader [name] [dataFormat] [visualExcelFormat] [dataType]
						
					int dataType = 0;
					String name = params.getParameterValue("name");
					String javaFormat = params.getParameterValue("dataFormat");
					String excelFormat = params.getParameterValue("visualExcelFormat");
					// For headers dataType defaults to 1, unlike appendData, where the default is
					// 0.
					if (!params.containsParameter("dataType")) dataType = 1;
					else dataType = Integer.parseInt(params.getParameterValue("dataType"));
					context.appendHeader(name, dataType, javaFormat, excelFormat);
					return "+OK";
				} else if ("startData".equals(method)) {
					//DATAEXPORT [session] startData
					context.startData();
					return "+OK";
				} else if ("createNewRow".equals(method)) {
					//DATAEXPORT [session] createNewRow
					context.createNewRow();
					return "+OK";
				} else if ("appendData".equals(method)) {
					//DATAEXPORT [session] appendData [value] [value] [value] [value] [value] [value] [dataType] [dataFormat] [visualExcelFormat]
					// mehrere value-Parameter können angegeben werden
					Parameter[] parameters = params.getParameters("value");
					int dataType = 0;
					String javaFormat = params.getParameterValue("dataFormat");
					String excelFormat = params.getParameterValue("visualExcelFormat");
					// A dataType of 0, the default, appends each value as plain data and ignores
					// the format parameters. Any other type passes the type and both formats with
					// every value.
					if (params.containsParameter("dataType")) dataType = Integer.parseInt(params.getParameterValue("dataType"));
					if (dataType == 0) {
						for (Parameter parameter : parameters) {
							context.appendData(parameter.getValue());
						}
						return "+OK";
					}
					for (Parameter parameter : parameters) {
						context.appendData(parameter.getValue(), dataType, javaFormat, excelFormat);
					}
					return "+OK";
				} else if ("appendDataset".equals(method)) {
					//DATAEXPORT [session] appendDataset [value] [value] [value] [value] [value] [value] [value]
					// mehrere value-Parameter können angegeben werden
					Parameter[] parameters = params.getParameters("value");
					// appendDataset always appends plain values, whatever type parameters are
					// sent.
					LOG.trace("Es werden "+parameters.length+" Werte auf einmal hinzugefügt");
					for (Parameter parameter : parameters) {
						context.appendData(parameter.getValue());
					}
					return "+OK";
				} else if ("aboard".equals(method)) {
					//DATAEXPORT [session] aboard [reason]
					String reason = params.getParameterValue("reason");
					// reason is passed on as getParameterValue returns it, including when it was
					// not given.
					context.aboard(reason);
					return "+OK";
				} else if ("close".equals(method)) {
					//DATAEXPORT [session] close
					context.close();
					return "+OK";
				}
				return "-ERR Unbekannte Methode ("+method+")";
			} catch (NumberFormatException e) {
				LOG.error("Fehler beim einlesen der Übergabedaten", e);
				return "-ERR Formatfehler: "+e.getLocalizedMessage();
			} catch (de.bravania.client.dms.tools.dataexport.ExportException e) {
				LOG.error("Fehler während des Datenexports", e);
				// A cancellation is recognised by its exact message text and answered as -WARN;
				// other export errors name the method in the -ERR text.
				if ("Der Vorgang wurde vom Benutzer abgebrochen".equals(e.getMessage())) {
					return "-WARN "+e.getLocalizedMessage();
				}
				return "-ERR Fehler beim Aufruf von '"+method+"': "+e.getLocalizedMessage();
			} catch (IOException e) {
				LOG.error("Fehler während des Datenexports", e);
				return "-ERR Fehler beim Erstellen der temporären Ausgabedatei: "+e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**  SENDSMS [sessionID] singleSMSDialog customerNr=123 isCustomer=true customerName=Name customerStreet=Straße customerPlz=01234 customerCity=Stadt message=Hello senderProgram=KFZ3000 salutation=MA salutationName=Hr phoneNumber=[Nummer] [Typ] autoSend */
	private String sendSMS(String input) {
		// Two methods are handled. singleSMSDialog tries a direct send to the first number when
		// autoSend is set, and shows the SMS dialog whenever that send is not issued.
		// massSMSDialog passes a CSV file to the mass sender and deletes it afterwards.
		Pattern p = Pattern.compile("SENDSMS ([\\w-]+) ([\\w-]+)(.*)?");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			String method = m.group(2);
			String arguments = m.group(3);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null) return "-ERR No such session";
			if ("singleSMSDialog".equals(method)) {
				String[] args = null; 
				try {
					args = Utils.parseArguments(arguments);
				} catch (FormatException e1) {
					return "-ERR Fehler bei der Interpretation der Übergaben:"+e1.getLocalizedMessage();
				}
				// At least one argument is required; the arguments are then read as a parameter
				// list.
				if (args.length == 0) return "-ERR Wrong number of parameters";
				ParameterList params = Utils.parseParameterList(args);
				ReceiverNumber[] receiverArr = null;
				if (params.containsParameter("phoneNumber")) {
					// Each phoneNumber parameter carries two values, number and type, and one
					// ReceiverNumber is built per occurrence.
					Parameter[] numbers = params.getParameters("phoneNumber"); // "numberType"
					receiverArr = new ReceiverNumber[numbers.length];
					for (int i=0; i<receiverArr.length; i++) {
						String[] vals = numbers[i].getValues();
						receiverArr[i] = new ReceiverNumber(vals[0], vals[1]);
					}
				}
				
				// Stays false unless the remote call below is issued without error. Every failure
				// on the way is only logged, and the dialog is shown instead.
				boolean automaticSend = false;
				if (params.containsParameter("autoSend")) {
					if (receiverArr == null || receiverArr.length == 0)
					{
						LOG.error("Direktversand der SMS schlug fehl: Keine Mobilnummer angegeben");
					}
					else
					{
						if (!params.containsParameter("message")) {
							LOG.error("Direktversand der SMS schlug fehl: Kein SMS-Text angegeben");
						} else {
							String message = params.getParameter("message").getValue();
							if (message == null || message.length() == 0) {
								LOG.error("Direktversand der SMS schlug fehl: Der SMS-Text war leer");
							} else {
								PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
								boolean numberValid = false;
								try
								{
									// Only the first receiver is checked and used. Parsing with
									// default region DE reads a number without a country prefix as
									// German.
									Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(receiverArr[0].getNumber(), "DE");
									if (phoneUtil.isValidNumber(phoneNumber))
									{
										if (phoneUtil.getNumberType(phoneNumber)==PhoneNumberUtil.PhoneNumberType.MOBILE)
										{
											// A number must pass three checks: valid, of type
											// MOBILE, and country code 49. A valid foreign mobile
											// number therefore fails at the last check.
											if (phoneNumber.getCountryCode()==49) // nur deutsche Mobilnummern
												numberValid = true;
											else
												LOG.error("Direktversand der SMS schlug fehl: Derzeit sind nur deutsche Mobilnummern zugelassen");
										}
										else
											LOG.error("Direktversand der SMS schlug fehl: Keine gültige Mobilnummer: " + receiverArr[0].getNumber());
									}
									else
									{
										LOG.error("Direktversand der SMS schlug fehl: Keine gültige Telefonnummer: " + receiverArr[0].getNumber());									
									}
								} catch (NumberParseException e) {
									LOG.error("Direktversand der SMS schlug fehl: Keine gültige Telefonnummer: " + receiverArr[0].getNumber(), e);
								}
								
								if (numberValid) {
									// sms direkt versenden
									int kdnr = 0;
									try {
										// A non-numeric customer number is logged as a warning and
										// sent as 0.
										kdnr = Integer.parseInt(params.getParameter("customerNr").getValue());
									} catch (NumberFormatException e) {
										LOG.warn("Die angegebene Kundennummer ist nicht numerisch: "+params.getParameter("customerNr").getValue(), e);
									}
									String localIP = null;
									String localHost = null;
									try {
										localIP = Utils.getLocalHost().getHostAddress();
									} catch (UnknownHostException e) {
										localIP = "0.0.0.0";
									}
									try {
										localHost = Utils.getLocalHostName();
									} catch (UnknownHostException e) {
										localHost = "<unbekannt>";
									}
									
									// Request für den SMSService erstellen
								    SMSServiceMessages.SendSMSRequest.Builder requestSingleSMS = SMSServiceMessages.SendSMSRequest.newBuilder();
									requestSingleSMS.setLocalHost(localHost);
									requestSingleSMS.setLocalIP(localIP);
									requestSingleSMS.setLocalUser(Utils.getLocalUserName());
									requestSingleSMS.setMessage(message);
									requestSingleSMS.setReceiverNumber(receiverArr[0].getNumber());
									requestSingleSMS.setKdnr(kdnr);
									// isCustomer is true when the parameter is present, whatever
									// its value.
									requestSingleSMS.setIsCustomer(params.containsParameter("isCustomer"));
									requestSingleSMS.setSenderProgramm(params.getParameter("senderProgram").getValue());
								
									// call single SMS Method without return value
									try
									{
										// Sent asynchronously as method 1 of SMSService, with null
										// for the last two arguments. This method neither waits
										// for nor reads a result.
										client.getServerEngine().getCommEngine().callRemoteMethodAsync("SMSService", (short)1, requestSingleSMS.build().toByteArray(), null, null);

										// versendet, kein Dialog mehr nötig
										automaticSend = true;
									}
									catch(RemoteException e)
									{
										LOG.error("Direktversand der SMS schlug fehl: Fehler während der Übergabe der Daten an den Server: "+e.getLocalizedMessage(), e);
									}
								}
							}
						}
					}	
				}
				
				if (!automaticSend) {
					// The dialog gets all raw values as read and the full receiver list, which is
					// null when no phoneNumber was given.
					session.createSMSSender().sendSMS(params.getParameterValue("message"), params.getParameterValue("customerNr"), params.containsParameter("isCustomer"), params.getParameterValue("customerName"), params.getParameterValue("customerStreet"), params.getParameterValue("customerPlz"), params.getParameterValue("customerCity"), params.getParameterValue("salutation"), params.getParameterValue("salutationName"), params.getParameterValue("senderProgram"), receiverArr);
				}
				// +OK is returned in both paths, including when a requested direct send was not
				// carried out.
				return "+OK";
			} else if ("massSMSDialog".equals(method)) {
				String[] args = null; 
				try {
					args = Utils.parseArguments(arguments);
				} catch (FormatException e1) {
					return "-ERR Fehler bei der Interpretation der Übergaben:"+e1.getLocalizedMessage();
				}
				// Exactly one argument is expected: the CSV path, taken under the DMS base path
				// after backslashes are converted.
				if (args.length != 1) return "-ERR Wrong number of parameters";
				args[0] = args[0].replace('\\', File.separatorChar); 
				File csvFile = new File(client.getDMSEnvironment().getBasePath(), args[0]);
				try {
					session.createSMSSender().sendMassSMS(csvFile);
					// The CSV is deleted only after sendMassSMS returns; on IOException it is left
					// in place.
					csvFile.delete();
					return "+OK";
				} catch (IOException e) {
					return "-ERR "+e.getLocalizedMessage();
				}
			} else {
				return "-ERR No such method '"+method+"'";
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/** STARTSUPPORT [sessionID] type=Art des Supports subject=Betreff message=Nachricht **/
	private String startSupport(String input) {	
		// Opens the support pane for the session's login with an optional type, subject and
		// message. subject and message are passed as getParameterValue returns them.
		Pattern p = Pattern.compile("STARTSUPPORT ([\\w-]+) (.*)?");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			String arguments = m.group(2);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null) return "-ERR No such session";
			String[] args = Utils.parseArguments(arguments);
			if (args.length == 0) return "-ERR Wrong number of parameters";
			ParameterList params = Utils.parseParameterList(args);
			
			int type = 0;
			// type stays 0 when absent or non-numeric; a non-numeric value is only logged as a
			// warning.
			if (params.containsParameter("type")) {
				try {
					type = Integer.parseInt(params.getParameter("type").getValue());
				} catch (NumberFormatException e2) {
					LOG.warn("[startSupport] Der Übergabeparameter 'type' konnte nicht als Nummer eingelasen werden");
				}
			}
			
			SupportPane.showSupportPane(client, session.getLoginSession(), type, params.getParameterValue("subject"), params.getParameterValue("message"));
			return "+OK";
		} else {
			return "-ERR Protocol Error";
		}			
	}
	
	/** EXECUTEANDWAIT [sessionID] [directory] -- [command] **/
	private String executeAndWait(String input) {
		// Runs an external command in a given directory and blocks this handler until it ends,
		// answering +OK on exit code 0 and -ERR Exit n otherwise. For example, 'EXECUTEANDWAIT s1
		// tools -- prog /x' runs prog with argument /x in the directory tools under the base path.
		Pattern p = Pattern.compile("EXECUTEANDWAIT ([\\w-]+) (.*)?");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			String arguments = m.group(2);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null) return "-ERR No such session";
			// The first ' -- ' splits the directory from the command. Both sides are trimmed, so
			// extra spaces around the separator do no harm.
			if (!arguments.contains(" -- ")) return "-ERR Fehlernder ' -- ' Trenner";
			String pathname = arguments.substring(0, arguments.indexOf(" -- ")).trim();
			String command = arguments.substring(arguments.indexOf(" -- ")+4).trim();
			// When Utils.getOS() returns 2, a command or directory starting with a backslash gets
			// the first two characters of the base path prepended. For example, base 'D:\dms'
			// turns '\tools\x.exe' into 'D:\tools\x.exe'.
			if (command.startsWith("\\") && Utils.getOS() == 2) {
				String fullPath = session.getDMSEnvironment().getBasePath().getAbsolutePath();
				String driveLetter = fullPath.substring(0, 2);
				LOG.warn("command fängt mit einer absoluten Pfadangabe innerhalb des aktuellen Laufwerks an '"+command+"'. Setze den Laufwerksbuchstaben '"+driveLetter+"' davor");
				command = driveLetter+command;
			}
			if (pathname.startsWith("\\") && Utils.getOS() == 2) {
				String fullPath = session.getDMSEnvironment().getBasePath().getAbsolutePath();
				String driveLetter = fullPath.substring(0, 2);
				LOG.warn("pathname fängt mit einer absoluten Pfadangabe innerhalb des aktuellen Laufwerks an '"+pathname+"'. Setze den Laufwerksbuchstaben '"+driveLetter+"' davor");
				pathname = driveLetter+pathname;
			}
			// An absolute directory is used as is and a relative one is taken under the base path;
			// either way it must be an existing directory.
			File dir = new File(pathname);
			if (!dir.isAbsolute()) {
				dir = new File(session.getDMSEnvironment().getBasePath(), pathname);
			}
			if (!dir.isDirectory()) {
				return "-ERR Angegebenes Verzeichnis '"+pathname+"' wurde nicht gefunden";
			}
	
			// The proxies are given the process's output and error streams, and what the two
			// buffers collect is written to the log only when the exit code is non-zero.
			ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
			ByteArrayOutputStream errOut = new ByteArrayOutputStream();
			PrintStreamProxy outProxy = new PrintStreamProxy("outputstream proxy", stdOut);
			PrintStreamProxy errProxy = new PrintStreamProxy("outputstream proxy", errOut);
			// The command is split by Utils.parseArguments into program and arguments, and
			// ProcessBuilder runs it directly, with no shell in between.
			String[] args = Utils.parseArguments(command);
			ProcessBuilder pb = new ProcessBuilder(args);
			pb.directory(dir);
			try {
				Process process = pb.start();
				outProxy.setInputStream(process.getInputStream());
				errProxy.setInputStream(process.getErrorStream());
				// waitFor blocks the connection thread for the whole run time. An interrupt ends
				// the wait and is answered as -ERR.
				int exitCode = process.waitFor();
				if (exitCode == 0) {
					return "+OK";
				} 

				LOG.error("Der Prozess terminierte abnormal. Exitcode "+exitCode);
				LOG.error("Output-Stream: "+ new String(stdOut.toByteArray()));
				LOG.error("Error-Stream: "+ new String(errOut.toByteArray()));
				return "-ERR Exit "+exitCode;
			} catch (IOException e) {
				return "-ERR "+e.getLocalizedMessage();
			} catch (InterruptedException e) {
				return "-ERR "+e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/**
	 * Builds a DataTransferer from the parameters and starts it. basePath is set only when given,
	 * and deleteOnFinish, visibleToUser and asynchronous are true when present at all, whatever
	 * their value.
	 */
	private String transferDataToRenvofen(String input) {
		Pattern p = Pattern.compile("TRANSFERDATATOFERNAUSOFT ([\\w-]+) (.*)?");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			String arguments = m.group(2);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null) return "-ERR No such session";
			String[] args = Utils.parseArguments(arguments);
			if (args.length == 0) return "-ERR Wrong number of parameters";
			//TRANSFERDATATOFERNAUSOFT [sessionID] file=Datei1.txt basePath=Pfad file=Datei2.txt deleteOnFinish visibleToUser asynchronous
			ParameterList params = Utils.parseParameterList(args);
			DataTransferer dataTransferer = client.getServerEngine().createDataTransferer();
			// Each file parameter adds one file, in the order the parameters were given.
			for (Parameter file : params.getParameters("file")) {
				dataTransferer.addFile(file.getValue());
			}
			if (params.containsParameter("basePath")) dataTransferer.setBasePath(params.getParameter("basePath").getValue());
			dataTransferer.setDeleteOnFinish(params.containsParameter("deleteOnFinish"));
			dataTransferer.setDisplayDefaultProgressNotification(params.containsParameter("visibleToUser"));
			dataTransferer.setAsynchronousTransfer(params.containsParameter("asynchronous"));
			try {
				// A TransferException from startTransfer is returned as -ERR with its message.
				dataTransferer.startTransfer();
				return "+OK";
			} catch (TransferException e) {
				return "-ERR "+e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/** QUERYPAREX [sessionID] internalBrand=VW partNumber=N90091102 **/
	private String queryParex(String input) {
		// Passes internalBrand and partNumber, both required, to the session tools'
		// parexCheckPart.
		Pattern p = Pattern.compile("QUERYPAREX ([\\w-]+) (.*)?");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			String arguments = m.group(2);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null) return "-ERR No such session";

			ParameterList params = Utils.parseParameter(arguments);
			if (!params.containsParameter("internalBrand") || !params.containsParameter("partNumber")) return "-ERR Fehlender Parameter";
			boolean result = session.getDmsTools().parexCheckPart(params.getParameter("internalBrand").getValue(), params.getParameter("partNumber").getValue());
			// The boolean result is sent as 1 for true and 0 for false.
			return "+OK "+( result ? 1 : 0 );
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/** STARTBOERSETRANSFER [sessionID] [mobile|modix] ... **/
	private String startBoerseTransfer(String input) {
		// Starts a transfer through the client's boerse transfer service for the boerse named in
		// group 2, either mobile or modix; any other name is refused.
		Pattern p = Pattern.compile("STARTBOERSETRANSFER ([\\w-]+) ([\\w-]+)(.*)?");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			String boerse = m.group(2);
			String arguments = m.group(3);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null) return "-ERR No such session";
			// A session whose user is not a KFZUser is answered as if it did not exist.
			if (!(session.getUser() instanceof KFZUser)) return "-ERR No such session";
			ParameterList params = Utils.parseParameter(arguments);
			try
			{
				if ("mobile".equals(boerse))
				{
					// Every listed parameter is required; mobile also needs withPictures, which
					// modix does not take.
					if (!params.notEmpty("username", "password", "withPictures", "keepFiles"))
					{
						return "-ERR Parameter unvollständig";
					}
					String username = params.getParameterValue("username");
					String password = params.getParameterValue("password");
					// Boolean.parseBoolean gives true only for 'true' in any letter case, so '1'
					// or 'yes' yield false.
					boolean withPictures = Boolean.parseBoolean(params.getParameterValue("withPictures"));
					boolean keepFiles = Boolean.parseBoolean(params.getParameterValue("keepFiles"));
					client.getBoerseTransferService().mobileTransfer(session.getLoginSession(), username, password, withPictures, keepFiles);
					return "+OK";
				}
				else if ("modix".equals(boerse))
				{
					if (!params.notEmpty("username", "password", "keepFiles"))
					{
						return "-ERR Parameter unvollständig";
					}
					String username = params.getParameterValue("username");
					String password = params.getParameterValue("password");
					boolean keepFiles = Boolean.parseBoolean(params.getParameterValue("keepFiles"));
					client.getBoerseTransferService().modixTransfer(session.getLoginSession(), username, password, keepFiles);
					return "+OK";
				}
				else 
				{
					return "-ERR Boerse nicht unterstützt: " + boerse;
				}
			}
			catch(de.bravania.client.tools.boerse.TransferException e)
			{
				// This is the boerse TransferException, a different type from the datatransfer
				// TransferException imported above; it is logged and returned as -ERR.
				LOG.error(e.getLocalizedMessage(), e);
				return "-ERR "+e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error";
		}
	}	
	
	/** PROGRAM [sessionID] window-opened program=[programID] handle=[handle] **/
	/** PROGRAM [sessionID] window-closing program=[programID] **/
	private String program(String input) {
		// Records window events for DMS programs on the session. window-opened stores the native
		// window handle for a program; window-closing reports to the session that the program's
		// window is closing. Only sessions of a KFZUser are accepted.
		Pattern p = Pattern.compile("PROGRAM ([\\w-]+) ([\\w-]+)(.*)?");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			String option = m.group(2);
			String arguments = m.group(3);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null || (!(session.getUser() instanceof KFZUser))) return "-ERR No such session";
			ParameterList params = Utils.parseParameter(arguments);
			if ("window-opened".equals(option)) {
				if (!params.notEmpty("program", "handle")) return "-ERR Parameter unvollständig";
				// handle is a decimal long wrapped into a JNA HWND, and program is the DMS program
				// id. Non-numeric values throw NumberFormatException, which processInput answers.
				long handle = Long.parseLong(params.getParameterValue("handle"));
				int dmsProgramId = Integer.parseInt(params.getParameterValue("program"));
				// Same two-step id lookup as STARTDMSPROCESS; here an unmapped id is rejected
				// explicitly, as well as a missing application.
				int programUID = -1; 
				if (AbstractApplication.DMSID2Uid.containsKey(dmsProgramId)) {
					programUID = AbstractApplication.DMSID2Uid.get(dmsProgramId).intValue();
				}
				DMSApplication prog = DMSApplication.UID2DMSApplication.get(programUID);
				if (programUID == -1 || prog == null) {
					LOG.warn("STARTDMSPROCESS wurde mit einem Unbekannten Programm aufgerufen: "+input);
					return "-ERR No such program";
				}
				session.setWindowHandleForApplication(prog, new WinDef.HWND(new Pointer(handle)));			
			} else if ("window-closing".equals(option)) {
				if (!params.notEmpty("program")) return "-ERR Parameter unvollständig";
				int dmsProgramId = Integer.parseInt(params.getParameterValue("program"));
				int programUID = -1; 
				if (AbstractApplication.DMSID2Uid.containsKey(dmsProgramId)) {
					programUID = AbstractApplication.DMSID2Uid.get(dmsProgramId).intValue();
				}
				DMSApplication prog = DMSApplication.UID2DMSApplication.get(programUID);
				if (prog == null) {
					LOG.warn("PROGRAM window-opened wurde mit einem Unbekannten Programm aufgerufen: "+input);
					return "-ERR No such program";
				}
				session.windowClosingForApplication(prog);
			} else {
				return "-ERR unbekannte Option "+option;
			}
			// Both options end here with +OK.
			return "+OK";
		} else {
			return "-ERR Protocol Error";
		}			
	}
	
	/** FILESTATUSCODE [sessionID] [threadID] statusA=[...] [statusB=..] datei=[mdb-DateiID, mit Pfad] [programmName=[programmName]] **/
	private String fileStatusCode(String input) {
		// The application session is found by the digits-only thread id in group 2.
		Pattern p = Pattern.compile("FILESTATUSCODE ([\\w-]+) (\\d+) (.*)?");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			int threadID = Integer.parseInt(m.group(2));
			String arguments = m.group(3);
			ApplicationSession applicationSession = client.getDMSEnvironment().getApplicationSessionByThreadId(threadID);
			if (applicationSession == null) {
				LOG.error("No applicationSession for ThreadID "+threadID);
				return "-ERR applicationSession not found";
			}
			ParameterList params = Utils.parseParameter(arguments);
			// The DTO gets the application's UID, the current time, statusA, statusB with an empty
			// value turned into null, the file and the program name.
			FileStatusCodeDto fileStatusCode = new FileStatusCodeDto(applicationSession.getApplication().getUid(),
																new Date(),
																params.getParameterValue("statusA"),
																(params.getParameterValue("statusB") == null || "".equals(params.getParameterValue("statusB"))) ? null : params.getParameterValue("statusB"),
																params.getParameterValue("datei"),
																params.getParameterValue("programmName"));
			applicationSession.fileStatusHappened(fileStatusCode);
			return "+OK";
		} else {
			return "-ERR Protocol Error";
		}		
	}
	
	/** GENERIC [sessionID] [module] [method] _parameterStringToken **/
	private String genericParameterMessage(String input) {
		// Module names may also contain ':'. The rest of the line becomes a parameter list for the
		// DMS session context's generic handler, and only sessions of a KFZUser are accepted.
		Pattern p = Pattern.compile("GENERIC ([\\w-]+) ([\\w-_:]+) ([\\w-]+) (.*)?");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			String module = m.group(2);
			String method = m.group(3);
			String arguments = m.group(4);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null || (!(session.getUser() instanceof KFZUser))) return "-ERR No such session";
			ParameterList parameterList = Utils.parseParameter(arguments);
			try {
				String result = client.getDMSEnvironment().getDmsSessionContext().handleGenericMessage(session, module, method, parameterList);
				// A result that fails Utils.ensureNotEmpty gives a bare +OK; otherwise the result
				// follows +OK.
				if (!Utils.ensureNotEmpty(result)) {
					return "+OK";
				} else {
					return "+OK "+result;
				}
			} catch (GenericDMSMessageReceiverException e) {
				return "-ERR "+e.getLocalizedMessage();
			} catch (RuntimeException e) {
				LOG.error("Fehler während der Ausführung der Methode '"+method+"' auf Modul '"+module+"'", e);
				return "-ERR "+e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	/** JSONGENERIC [sessionID] [threadID] [json] **/
	private String genericJSONMessage(String input) {
		// Parses the JSON into a GenericRequest and lets the client handle it for the session. A
		// response is sent as JSON after +OK, and a missing response gives a bare +OK.
		Pattern p = Pattern.compile("JSONGENERIC ([\\w-]+) (\\d+) (.*)?");
		Matcher m = p.matcher(input);
		if (m.matches()) {
			String sessionID = m.group(1);
			// threadID must be digits; a value too large for int throws NumberFormatException,
			// which processInput answers.
			int threadID = Integer.parseInt(m.group(2));
			String jsonStr = m.group(3);
			DMSSession session = client.getDMSEnvironment().getDMSSessionBySessionID(sessionID);
			if (session == null || (!(session.getUser() instanceof KFZUser))) return "-ERR No such session";
			try {
				GenericRequest request = GenericRequest.parseFrom(jsonStr);
				GenericResponse response = client.genericMessageReceived(session, request);
				if (response == null) {
					// nothing todo
					return "+OK";
				} else {
					return "+OK "+response.toJSON().toString();
				}
			} catch (GenericException e) {
				// A GenericException is also sent after +OK, in its JSON form, so the JSON content
				// tells success from failure. Only other runtime errors give -ERR.
				return "+OK "+e.toJSON().toString();
			} catch (RuntimeException e) {
				LOG.error("Fehler beim Aufruf des generischen Receivers", e);
				return "-ERR "+e.getLocalizedMessage();
			}
		} else {
			return "-ERR Protocol Error";
		}
	}
	
	@Override
	public String processDisconnection() throws ProtocolException {
		// Farewell line sent when the connection ends.
		return "+GOODBYE";
	}

	public ConnectionHandler getConnectionHandler() {
		return connectionHandler;
	}

	/**
	 * Replaces the connection used for closing and for handing off to other protocol handlers.
	 */
	public void setConnectionHandler(ConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
	}

}
