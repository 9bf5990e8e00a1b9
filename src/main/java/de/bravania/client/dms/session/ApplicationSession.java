/*
 * Runs an external program as a child process on its own thread, records the file operations that
 * program reports over a line-based IO-log protocol, and forwards them to the DMS server. run()
 * starts the process with the command, working directory and extra environment variables. It then
 * wakes callers blocked in waitUntilStart(), waits for the process to exit, shuts down the
 * SessionCommThread and informs the listeners. IOLogProtocol turns OPEN, CLOSE and OP lines into
 * FileHandleDto entries and queues selected operations. fileStatusHappened queues status codes
 * and, for status "99", asks the server who holds the record and raises a notification.
 * SessionCommThread sends both queues in batches while the server engine is online and puts a
 * failed batch back at the front of its queue.
 */
package de.bravania.client.dms.session;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.renvofen.jna.RECT;
import de.renvofen.jna.User32;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.bravania.client.Client;
import de.bravania.client.LoggerUtils;
import de.bravania.client.comm.socket.ConnectionHandler;
import de.bravania.client.comm.socket.ProtocolException;
import de.bravania.client.comm.socket.ProtocolHandler;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.notification.ClickListener;
import de.bravania.client.notification.Notification;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerConnectionListener;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.server.core.SendFileStatusCodesRequest;
import de.bravania.shared.communication.service.server.DMSServiceMessages;
import de.bravania.shared.dto.ApplicationSessionDto;
import de.bravania.shared.dto.ClientSessionDto;
import de.bravania.shared.dto.FileHandleDto;
import de.bravania.shared.dto.FileStatusCodeDto;
import de.bravania.shared.dto.LoginSessionDto;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns exactly one child process; start() must be called once after
 * setAdditionalENVs, because run() writes DMSCLIENT_THREAD_ID into that map.
 */
public class ApplicationSession extends Thread {

	private static final Logger LOG = LoggerFactory.getLogger(ApplicationSession.class);

	private String[] command;
	private File basePath;
	private Process process;
	/**
	 * Stays 0 unless stopThread was called while the process ran; run() hands it to the listeners.
	 */
	private int stopReason=0;
	/**
	 * Copy-on-write, so run() can iterate the listeners while other threads add or remove them.
	 */
	private List<ApplicationSessionListener> applicationSessionListeners = new CopyOnWriteArrayList<ApplicationSessionListener>();

	private Date start;
	/**
	 * Set by run() after the process ended or failed to start; from then on stopThread does
	 * nothing.
	 */
	private boolean terminated;

	/**
	 * Monitor for the start handshake; startOk stays null until run() knows whether pb.start()
	 * succeeded, so a late waitUntilStart() does not wait for a notify that already happened.
	 */
	private Object waitStart = new Object();
	private Boolean startOk = null;
	private IOException exceptionDuringStart;

	private Properties properties;
	private int threadNumber;
	/**
	 * StringBuffer is synchronized, which serializes appends from the two gobbler threads writing
	 * stdout and stderr into it.
	 */
	private StringBuffer processOutput;
	private Map<String, String> additionalENVs;

	private AbstractApplication application;

	/**
	 * Null until setWindowHandle is called; bringToFront and setVisible do nothing while it is
	 * null.
	 */
	private WinDef.HWND windowHandle;
	private int applicationSessionId;

	/**
	 * Keyed by FileHandleDto.getHandleString(), the same string IOLogProtocol returns to the
	 * program after OPEN and then receives in CLOSE and OP lines.
	 */
	private Map<String, FileHandleDto> fileHandleMap = new HashMap<>();

	private Client client;
	private LoginSession loginSession;

	private SessionCommThread sessionCommThread;

	/**
	 * The handle touched most recently by IOLogProtocol; fileStatusHappened compares incoming
	 * status codes against it.
	 */
	private FileHandleDto lastFileHandle;
	/**
	 * At most one lock notification is kept open; a new status "99" or the next recorded file
	 * operation closes it.
	 */
	private Notification lastCode99Notification;

	/**
	 * The thread name carries threadNumber, which also goes into the child's environment in run().
	 */
	public ApplicationSession(Client client, LoginSession loginSession, AbstractApplication application, int threadNumber, String[] command, File basePath) {
		super("ProcessExecutionThread #"+threadNumber);

		this.client = client;
		this.loginSession = loginSession;
		this.application = application;
		this.threadNumber = threadNumber;
		this.command = command;
		this.basePath = basePath;

		processOutput = new StringBuffer();

		// The comm thread is started here, not in run(), so status codes and operations can be
		// queued before the process is launched.
		sessionCommThread = new SessionCommThread(client.getServerEngine());
		sessionCommThread.start();
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public WinDef.HWND getWindowHandle() {
		return windowHandle;
	}

	public AbstractApplication getApplication() {
		return application;
	}

	/**
	 * The handle is stored on every OS; only on Windows is the window rectangle then read, and it
	 * is only logged.
	 */
	public void setWindowHandle(WinDef.HWND windowHandle) {
		this.windowHandle = windowHandle;

		LOG.debug("Das Handle " + windowHandle + " wurde für das Programm " + application.getName() + " gesetzt");
		if (Utils.isWindowsOS()==false) {
			return;
		}

		User32 user32 = User32.INSTANCE;
		RECT rect = new RECT();

		WinDef.BOOL result = user32.GetWindowRect(windowHandle, rect);
		if (result.booleanValue() == true) {
			LOG.debug(MessageFormat.format("bottom:{0}, top:{1}, left:{2}, right:{3}",
					rect.bottom.intValue(),
					rect.top.intValue(),
					rect.left.intValue(),
					rect.right.intValue()));
		}
	}

	public void setApplicationSessionId(int applicationSessionId) {
		this.applicationSessionId = applicationSessionId;
	}

	/**
	 * After a new login at the server (e.g. after the server restarted) the program goes on under that login.
	 */
	public void setLoginSession(LoginSession loginSession) {
		this.loginSession = loginSession;
	}

	public int getApplicationSessionId() {
		return applicationSessionId;
	}

	/**
	 * A minimized window (showCmd SW_SHOWMINIMIZED) is restored with SW_RESTORE, any other window
	 * is activated with SetForegroundWindow. A failed placement query stops the method before
	 * either call.
	 */
	public void bringToFront() {
		if (Utils.isWindowsOS()==true && windowHandle != null) {
			LOG.debug("Das Programm " + application + " wird über die Windows-API in den Vordergrund geholt");
			// Fensterstatus ermitteln
			WinUser.WINDOWPLACEMENT lpwndpl = new WinUser.WINDOWPLACEMENT();
			WinDef.BOOL result = User32.INSTANCE.GetWindowPlacement(
					windowHandle,
					lpwndpl);

			if (result.booleanValue() == false) {
				LOG.warn("Es gab einen Fehler beim reaktivieren des Fensters für " + application);
				return;
			}

			// 2 = minimiert
			if (lpwndpl.showCmd == User32.SW_SHOWMINIMIZED) {
				// Fenster auf Vordergrund zurückbringen
				result =
						User32.INSTANCE.ShowWindow(
								windowHandle,
								User32.SW_RESTORE);
			} else {
				result = User32.INSTANCE.SetForegroundWindow(windowHandle);
			}

			if (result.booleanValue() == false) {
				LOG.warn("Es gab einen Fehler beim reaktivieren des Fensters für " + application);
				return;
			}
		}
	}

	/**
	 * Shows the window with SW_SHOW or hides it with SW_HIDE through ShowWindow; the window is not
	 * destroyed.
	 */
	public void setVisible(boolean visible) {
		if (Utils.isWindowsOS()==true && windowHandle != null) {
			if (visible == true) {
				LOG.debug("Das Programm " + application + " wird über die Windows-API wieder angezeigt");
				// Fenster anzeigen wie zuletzt
				WinDef.BOOL result =
						User32.INSTANCE.ShowWindow(
								windowHandle,
								User32.SW_SHOW);

				if (result.booleanValue() == true) {
					LOG.warn("Es gab einen Fehler beim ausführen von ShowWindow für " + application);
					return;
				}
			} else {
				LOG.debug("Das Programm " + application + " wird über die Windows-API versteckt");
				// Fenster verstecken
				WinDef.BOOL result =
						User32.INSTANCE.ShowWindow(
								windowHandle,
								User32.SW_HIDE);

				if (result.booleanValue() == false) {
					LOG.warn("Es gab einen Fehler beim ausführen von ShowWindow für " + application);
					return;
				}
			}
		}
	}

	public Map<String, String> getAdditionalENVs() {
		return additionalENVs;
	}

	public void setAdditionalENVs(Map<String, String> additinalENVs) {
		this.additionalENVs = additinalENVs;
	}

	/**
	 * The reason is stored before destroyForcibly, so once waitFor() in run() returns, the
	 * listeners receive it together with the exit code.
	 */
	public void stopThread(int stopReason) {
		if (terminated==false && process != null) {
			this.stopReason = stopReason;

			LOG.warn("Breche " + application.getName() + " mittels destroyForcibly() ab");
			process.destroyForcibly();
		}
	}

	/**
	 * Blocks until run() has reported the start outcome. An interrupt ends the wait early; in that
	 * case the exception check below may pass even though the process has not started yet.
	 */
	public void waitUntilStart() throws IOException {
		synchronized (waitStart) {
			if (startOk == null) {
				try {
					waitStart.wait();
				} catch (InterruptedException e) {
					// Nichts
				}
			}
		}

		// Holds the IOException from ProcessBuilder.start(), so the failure shows up in the
		// caller's thread.
		if (exceptionDuringStart!=null) {
			throw exceptionDuringStart;
		}
	}

	private void notifyMonitoringThreads(boolean startOkay) {
		synchronized (waitStart) {
			startOk = startOkay;
			waitStart.notifyAll();
		}
	}

	/**
	 * Compares by identity, so the same instance is registered only once, while two distinct but
	 * equal listeners are both added.
	 */
	public void addApplicationSessionListener(ApplicationSessionListener listener) {
		boolean isAlreadyRegistered = false;

		for (ApplicationSessionListener l : applicationSessionListeners) {
			if (l == listener){
				isAlreadyRegistered = true;
				break;
			}
		}

		if (isAlreadyRegistered == false) {
			this.applicationSessionListeners.add(listener);
		}
	}

	public void removeApplicationSessionListener(ApplicationSessionListener listener) {
		applicationSessionListeners.remove(listener);
	}

	public int getThreadNumber() {
		return threadNumber;
	}

	/**
	 * Both output streams go into one buffer, so stdout and stderr lines appear interleaved in the
	 * order the gobblers appended them.
	 */
	public String getOutput() {
		return processOutput.toString();
	}

	/**
	 * Whatever happens in the "99" branch, the status code is always queued for the server at the
	 * end; the server lookup runs on its own thread so the caller is not held up by the request.
	 */
	public void fileStatusHappened(final FileStatusCodeDto fileStatusCode) {

		LoggerUtils.warn(LOG, "Dateistatus: {0} in Datei {1} aus Programm {2}",
				fileStatusCode.getStatusA() + (fileStatusCode.getStatusB() != null ? "," + fileStatusCode.getStatusB() : ""),
				fileStatusCode.getDatei(), fileStatusCode.getProgrammName());

		// Any earlier lock notification is closed first, so each status "99" leaves at most one
		// open.
		if ("99".equals(fileStatusCode.getStatusA())) {

			// Wenn hier die Möglichkeit besteht, dass die Informationen
			// auch über die Anwendung hinaus den User weiterhelfen
			// sollen wir diese hier anfordern und den User Informieren

			// lastFileHandle beinhaltet das letzte Objekt mit den
			// der Server etwas anfangen kann.

			// Haben wir überhaupt eins?
			if (lastCode99Notification != null) {
				// ersetzen wir durch eine neue
				lastCode99Notification.close();
				lastCode99Notification = null;
			}

			if (lastFileHandle != null) {
				final FileHandleDto fileHandle = lastFileHandle;

				// File names are compared case-insensitively, e.g. "KUNDEN.DAT" and "kunden.dat"
				// match.
				if (fileHandle.getFile().toLowerCase().equals(fileStatusCode.getDatei().toLowerCase()) == true) {
					// Operation 6 is what IOLogProtocol sets for an "OP" line with operation 4 and
					// step 1; any other last operation only gets a log entry.
					if (fileHandle.getOperation() == 6) {
						new Thread() {
							@SuppressWarnings("null")
							public void run() {

								// Wir können hier die Information gewinnen, wer
								// genau diesen Satz so gerade verwendet
								JSONObject filter = new JSONObject();
								// The server is asked for sessions that hold this record, matched
								// by primary key, file name and open-mode 2.
								filter.put("primaryKey", fileHandle.getPrimaryKey());
								filter.put("open-mode", 2); // EXCLUSIVE
								filter.put("name", fileHandle.getFile());

								GenericRequest request = new GenericRequest("core");
								request.setMethod("getOpenFiles");
								request.put("filter", filter);

								try {
									GenericResponse genericResponse = client
											.getServerEngine()
											.getGenericService()
											.sendMessageWithReturn(loginSession, request);

									JSONObject response = genericResponse.getResponse();
									// A response without "clientSessions" is treated like an empty
									// result.
									if (response.has("clientSessions")) {
										JSONArray clientSessions = response.getJSONArray("clientSessions");
										// A notification is raised only when the server reports
										// exactly one client session with one login session with
										// one application session; any other count is logged and
										// the user sees nothing.
										if (clientSessions.length()==0) {
											LOG.warn("Der Server meldete keinen Treffer für Datei " + fileHandle.getFile() + " und dem Key '" + fileHandle.getPrimaryKey() + "'");
										} else if (clientSessions.length()==1) {
											final ClientSessionDto clientSessionInfo = ClientSessionDto.parseClientSessionInfo(clientSessions.getJSONObject(0));

											// Compares this client's UUID with the holder's, so
											// the text tells the user when they hold the record
											// themselves.
											boolean myself = client.getUuid().toString().equals(clientSessionInfo.getClientUUID());

											if (clientSessionInfo.getLoginSessions().size()==1) {
												LoginSessionDto loginSessionInfo = clientSessionInfo.getLoginSessions().get(0);

												if (loginSessionInfo.getApplicationSessions().size()==1) {
													ApplicationSessionDto applicationSessionInfo = loginSessionInfo.getApplicationSessions().get(0);

													// Same application session id means this very
													// session both holds and requests the record, which
													// is logged as an error in addition to the
													// notification.
													boolean deadlock = applicationSessionInfo.getSessionId() == applicationSessionId;

													if (deadlock == true) {
														LOG.error("Erkannter Fehler 99 Deadlock in Datei " + fileHandle.getFile().toLowerCase() + ". Verursachende und betroffene Anwendung sind identisch: " + AbstractApplication.getNameForUID(applicationSessionInfo.getApplicationId()));
														LOG.error(fileHandle.toString());
													}

													// The log text and the HTML text are built in
													// parallel. For another user they read e.g. "... vom
													// Anwender Name am Arbeitsplatz PC01 in der
													// Anwendung X verwendet"; the employee's full name
													// is preferred over the login name, and the client
													// name over the host name.
													String logMessage = "Der Datensatz in '" + fileHandle.getFile().toLowerCase() + "' mit dem Key '" + fileHandle.getPrimaryKey() + "' wird derzeit ";
													String message = "Der angeforderte Satz aus <b>" + fileHandle.getFile().toLowerCase() + "</b> wird derzeit ";

													if (myself == true) {
														logMessage += "vom aktuellen Anwedner selbst";
														message += " <span style='color:red'><b>von Ihnen selbst</b></span> ";
													} else {
														logMessage += "vom Anwender ";
														message += "vom Anwender <b>";
														if (loginSessionInfo.getEmployee()!=null) {
															logMessage += loginSessionInfo.getEmployee().getFullName();
															message += loginSessionInfo.getEmployee().getFullName();
														} else {
															logMessage += loginSessionInfo.getName();
															message += loginSessionInfo.getName();
														}

														logMessage += " am Arbeitsplatz ";
														message += "</b> am Arbeitsplatz <b>";
														if (clientSessionInfo.getClientName()!=null) {
															logMessage += clientSessionInfo.getClientName();
															message += clientSessionInfo.getClientName();
														} else {
															logMessage += clientSessionInfo.getHostName();
															message += clientSessionInfo.getHostName();
														}

														message += "</b> ";
													}

													logMessage += " in der Anwendung " + AbstractApplication.getNameForUID(applicationSessionInfo.getApplicationId()) + " verwendet";
													message += "in der Anwendung <b>" + AbstractApplication.getNameForUID(applicationSessionInfo.getApplicationId()) + "</b> verwendet.<br>Klicken Sie hier für weitere Informationen.";

													LOG.info(logMessage);

													// The notification is stored in the field so a later
													// status "99" or the next file operation in
													// handleAfterExecutionTask can close it.
													lastCode99Notification =
															client.getNotificationEngine().addNotification(
																	NotificationEngine.NotificationType.Information,
																	"Satzsperre identifiziert",
																	message,
																	-1L,
																	true,
																	false);

													// A click closes the notification and opens the
													// detail dialog, reusing the already parsed session
													// info.
													lastCode99Notification.addClickListener(new ClickListener() {
														@Override
														public void mouseClicked(Notification notification, MouseEvent e) {
															notification.close();
															lastCode99Notification = null;

															showDetailedCode99Infos(clientSessionInfo, fileStatusCode);
														}
													});
												} else {
													LOG.error("Der Server meldete mehrere applicationSessions für Datei " + fileHandle.getFile() + " und dem Key '" + fileHandle.getPrimaryKey() + "'");
												}
											} else {
												LOG.error("Der Server meldete mehrere loginSessions für Datei " + fileHandle.getFile() + " und dem Key '" + fileHandle.getPrimaryKey() + "'");
											}
										} else {
											LOG.error("Der Server meldete mehrere clientSessions für Datei " + fileHandle.getFile() + " und dem Key '" + fileHandle.getPrimaryKey() + "'");
										}
									} else {
										LOG.warn("Der Server meldete keinen Treffer für Datei " + fileHandle.getFile() + " und dem Key '" + fileHandle.getPrimaryKey() + "'");
									}



								} catch (Exception e) {
									// Any failure, including parsing the response, is only logged;
									// the status code is still queued by the outer method.
									LOG.error("Fehler bei der Abfrage des Servers nach der Fehler-99 verursachenden Person", e);
								}
							}
						}.start();
					} else {
						// Ursache war keine READ-Operation daher haben wir hier nicht wirklich Möglichkeiten diese Maßnahme zu unterstützen
						LOG.info("Die Ursache für den Fehler 99 war keine READ-Operation: " + fileHandle);
					}
				} else {
					// lastFileHandle bezieht sich auf eine andere Datei
					LOG.info("Das lastFileHandle Objekt bezieht sich auf eine andere Datei (" + fileHandle.getFile() + "), daher kann ich hier nicht unterstützen");
				}
			} else {
				// lastFileHandle ist noch null daher kann ich hier nicht unterstützen
				LOG.info("lastFileHandle ist null, daher kann ich hier nicht unterstützen");
			}
		}

		sessionCommThread.append(fileStatusCode);
	}

	/**
	 * Reads element 0 of both lists without checks; this is only reached from the click listener,
	 * after exactly one entry was confirmed.
	 */
	private void showDetailedCode99Infos(ClientSessionDto clientSessionInfo, FileStatusCodeDto fileStatusCode) {
		LoginSessionDto loginSessionInfo = clientSessionInfo.getLoginSessions().get(0);
		ApplicationSessionDto applicationSessionInfo = loginSessionInfo.getApplicationSessions().get(0);

		boolean myself = client.getUuid().toString().equals(clientSessionInfo.getClientUUID());
		boolean deadlock = applicationSessionInfo.getSessionId() == applicationSessionId;
		String message = null;

		if (myself == true) {
			// MessageFormat placeholders: {0} is the application that hit the lock, {1} the file
			// in lower case, {2} the application holding the record. A single quote added to this
			// template would be taken by MessageFormat as a quoting character.
			message = "Sie haben einen Vorgang aus dem Programm {0} heraus angewählt. Bei diesem Vorgang wird versucht ein Datensatz in der Datei {1} zu verändern, oder für eine Veränderung zu sperren. Dieser Datensatz wird derzeit jedoch von Ihnen selbst im Programm {2} verwendet, so dass dieser Vorgang nicht durchgeführt werden konnte. Daher erhalten Sie diese Mitteilung.\n\n<b>Blockierte Datei</b>: {1}\n<b>Ursprung bei Ihnen</b>: Programm {0}\n<b>Verursacher</b>: Sie selbst im Programm {2}\n<b>Lösung</b>: Beenden Sie die Arbeiten im Programm {2} bevor Sie fortfahren.";
			message = MessageFormat.format(message,
					AbstractApplication.getNameForUID(fileStatusCode.getApplicationID()),
					fileStatusCode.getDatei().toLowerCase(),
					AbstractApplication.getNameForUID(applicationSessionInfo.getApplicationId()));
		} else {
			// Here {2} is the holder's name (employee full name, else login name), {3} the holding
			// application and {4} the client name, falling back to the host name.
			message = "Sie haben einen Vorgang aus dem Programm {0} heraus angewählt. Bei diesem Vorgang wird versucht ein Datensatz in der Datei {1} zu verändern, oder für eine Veränderung zu sperren. Dieser Datensatz wird derzeit jedoch von {2} im Programm {3} verwendet, so dass dieser Vorgang nicht durchgeführt werden konnte. Daher erhalten Sie diese Mitteilung.\n\n{2} ist am Arbeitsplatz {4} angemeldet und muss die dortige Arbeit zuerst beenden bevor Sie den Vorgang wiederholen können. Bitte Informieren Sie diesen Mitarbeiter, damit Sie mit Ihrer Arbeit fortfahren können.\n\n<b>Hinweis</b>: Sollten Sie in einem Betrieb mit mehreren Filialen arbeiten, denken Sie bitte daran, dass sich {2} möglicherweise in einem anderen Gebäude, oder an einem anderen Standort befindet.\n\n<b>Blockierte Datei</b>: {1}\n<b>Ursprung bei Ihnen</b>: Programm {0}\n<b>Verursacher</b>: {2} im Programm {3} am Arbeitsplatz {4}\n<b>Lösung</b>: {2} muss die Arbeiten im Programm {3} beenden bevor Sie fortfahren können.";
			String anwender = "";
			if (loginSessionInfo.getEmployee()!=null) {
				anwender = loginSessionInfo.getEmployee().getFullName();
			} else {
				anwender = loginSessionInfo.getName();
			}

			message = MessageFormat.format(message,
					AbstractApplication.getNameForUID(fileStatusCode.getApplicationID()),
					fileStatusCode.getDatei().toLowerCase(),
					anwender, AbstractApplication.getNameForUID(applicationSessionInfo.getApplicationId()),
					(clientSessionInfo.getClientName()!=null ? clientSessionInfo.getClientName() : clientSessionInfo.getHostName()));
		}

		UIUtils.showMessageDialog(null, //Hauptfenster
				message,																								//Message
				"Satzsperre Detailinfos",																				// Fenstertitel
				JOptionPane.WARNING_MESSAGE); // Warnsymbol anzeigen
	}

	/**
	 * Each connection gets its own protocol object, but all of them share this session's
	 * fileHandleMap, lastFileHandle and comm thread.
	 */
	public ProtocolHandler getIOLogProtocolHandler(ConnectionHandler connectionHandler) {
		return new IOLogProtocol(connectionHandler);
	}

	public FileHandleDto getLastFileHandle() {
		return lastFileHandle;
	}

	public LoginSession getLoginSession() {
		return loginSession;
	}

	@Override
	public void run() {
		// Stays -1 when the start fails or waitFor() is interrupted, and is reported that way to
		// the listeners.
		int exitCode = -1;

		try {
			if (LOG.isTraceEnabled()==true) {
				StringBuilder b = new StringBuilder();
				for (String arg : command) {
					b.append(arg).append(' ');
				}

				LOG.trace("Starte einen neuen Prozess");
				LOG.trace("\tThreadID: " + this);
				LOG.trace("\tCommand: " + b.toString());
				LOG.trace("\tBasePath: " + basePath.getAbsolutePath());
			}

			// The value is written into additionalENVs itself, so the variable is added to the
			// child's environment by the loop below.
			additionalENVs.put("DMSCLIENT_THREAD_ID", threadNumber+"");

			start = new Date();

			ProcessBuilder pb = new ProcessBuilder(command);
			pb.directory(basePath);

			// Zusätzliche Umgebungsvariablen hinzufügen
			if (additionalENVs!=null && additionalENVs.size()>0) {
				LOG.trace("Hinzufügen zusätzlicher Umgebungsvariablen");
				Map<String, String> env = pb.environment();
				String value=null;

				for (String key : additionalENVs.keySet()) {
					// Variables already in the inherited environment are kept; an additional value
					// for the same key is skipped rather than overriding it.
					if (env.containsKey(key)==false) {
						value = additionalENVs.get(key);

						LOG.trace("\t" + key + "=" + value);
						env.put(key, value);
					}
				}
			}

			process = pb.start();

			// Both streams are drained on their own threads so the child does not block on a full
			// pipe while this thread sits in waitFor().
			StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), processOutput);
			StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), processOutput);

			outputGobbler.start();
			errorGobbler.start();

			// Waiters are released only after the process exists and its streams are being read.
			notifyMonitoringThreads(true);

			exitCode = process.waitFor();
		} catch (IOException e) {
			// Stored before notifying, so waitUntilStart() sees the exception once startOk is set
			// to false.
			this.exceptionDuringStart = e;
			notifyMonitoringThreads(false);
		} catch (InterruptedException e) {
			// Nichts
		}


		// Reached both after a normal exit and after a failed start, so stopThread becomes a no-op
		// either way.
		terminated = true;

		if (LOG.isTraceEnabled()==true) {
			StringBuilder b = new StringBuilder();
			for (String arg : command) {
				b.append(arg).append(' ');
			}

			LOG.trace("Prozess terminierte");
			LOG.trace("\tThreadID: " + this);
			LOG.trace("\tCommand: " + b.toString());
			LOG.trace("\tBasePath: " + basePath.getAbsolutePath());
			LOG.trace("\tStart: " + start);
			LOG.trace("\tExit-Code: " + exitCode);
			LOG.trace("\tStop-Reason: " + stopReason);
		}

		// The comm thread stops on its next wake-up; entries still queued at that point are not
		// sent.
		sessionCommThread.shutdown();

		for (ApplicationSessionListener listener : applicationSessionListeners) {
			// process is null and exceptionDuringStart is set when the start failed.
			listener.applicationStopped(this, start, stopReason, exitCode, process, exceptionDuringStart);
		}
	}

	private FileHandleDto getFileHandle(String handle) {
		return fileHandleMap.get(handle);
	}

	private FileHandleDto createFileHandle(String fileName, int openModus, boolean withLock) {
		FileHandleDto file = new FileHandleDto(fileName, openModus, withLock);
		fileHandleMap.put(file.getHandleString(), file);
		return file;
	}

	private void removeFileHandle(String handle) {
		fileHandleMap.remove(handle);
	}

	/**
	 * Handles the text lines the program sends: "OPEN name mode", "CLOSE handle", "QUIT" and "OP
	 * handle op step status key". Each reply starts with "+OK" or "-ERR".
	 */
	class IOLogProtocol implements ProtocolHandler {

		/**
		 * Example: "OP AB12CD34 4 2 00 4711" gives handle AB12CD34, operation 4, step 2, status
		 * "00" and key "4711". The space after the status is required, so a line ending right
		 * after the status does not match.
		 */
		private Pattern operation = Pattern.compile("OP (\\w{8}) (\\d) (\\d) (\\w{2}) (.*)?");
		private ConnectionHandler connectionHandler;

		public IOLogProtocol(ConnectionHandler connectionHandler) {
			this.connectionHandler = connectionHandler;
		}

		/**
		 * Only line input is supported here; a connection-level call is refused and the connection
		 * closed.
		 */
		@Override
		public String processConnection() throws ProtocolException {
			connectionHandler.closeConnection();
			LOG.error("Unsupported use");
			return "-ERR Unsupported use";
		}

		/**
		 * fileHandle stays null on every error path, so the finally block reports only a
		 * successfully created or updated handle, even though it runs on every return.
		 */
		@Override
		public String processInput(String input) throws ProtocolException {
			FileHandleDto fileHandle = null;

			try {
				if (input.matches("OPEN (.+) (\\d)")) {
					// Cuts off "OPEN " and the trailing " d"; e.g. "OPEN C:\data\KUNDEN.DAT 2"
					// gives "C:\data\KUNDEN.DAT", then "KUNDEN.DAT" after the path is stripped
					// below.
					String fileName = input.substring(5, input.length()-2);

					if (fileName.contains("\\")==true) {
						fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
					}

					int modus = Integer.parseInt(input.substring(input.length()-1));

					//'0' Datei wird für Lese und Schreiboperationen
					// eingeschränkt geöffnet.

					//'1' Datei ist für Schreiboperationen verfügbar,
					// kein gleichzeitiger Zugriff möglich.

					//'2' Datei ist für Lesen und Schreiben verfügbar,
					// Dateizugriff auch durch andere Anwendungen möglich.

					//'3' Datei ist für Lesen und Schreiben verfügbar,
					// nur Zugriff der eigenen Anwendung.

					//'4' Datei wird auf jeden Fall die Operation
					// @RelatIO durchführen, kann aber mit anderen
					// Zugriffsmodi 0 bis 3 verknüpft werden.

					//'5' kombiniert das Verhalten von @RelatIO mit der Art '1'.

					int openMode = 0;
					boolean withLock = false;

					// Program modes map to server open modes: 0 and 4 give 1, 1 and 5 give 2, 2
					// gives 3, 3 gives 2 with lock; 6 to 9 are rejected.
					switch (modus) {
						case 0:
						case 4:
							openMode = 1;
							break;
						case 1:
						case 5:
							openMode = 2;
							break;
						case 2:
							openMode = 3;
							break;
						case 3:
							openMode = 2;
							withLock = true;
							break;
						default:
							LOG.error("Unbekannter openMode: " + modus);
							return "-ERR Unbekannter openMode " + modus;
					}

					fileHandle = createFileHandle(fileName, openMode, withLock);
					// Operation 1 makes handleAfterExecutionTask send the open, with file name,
					// mode and lock flag, to the server.
					fileHandle.setOperation(1);
					return "+OK " + fileHandle.getHandleString();
				} else if (input.matches("CLOSE (\\w+)")) {
					// Everything after "CLOSE " is the handle string that OPEN returned.
					String handle = input.substring(6);
					fileHandle = getFileHandle(handle);

					if (fileHandle == null) {
						LOG.error("Handle not found: " + handle);
						return "-ERR Handle not found";
					}

					// Set before removal so the finally block still has the handle and sends
					// operation 99 with its handle number.
					fileHandle.setOperation(99);
					removeFileHandle(handle);

					return "+OK";
				} else if (input.startsWith("QUIT")) {
					connectionHandler.closeConnection();
					return "+OK";
				} else {
					Matcher m = operation.matcher(input);

					if (m.matches()==true) {
						String handle = m.group(1);
						int dmsOperation = Integer.parseInt(m.group(2));
						int step = Integer.parseInt(m.group(3));
						int internalOperation = 0;
						String status = m.group(4);
						String pk = m.group(5);

						// Each program operation maps to a pair of internal codes, the first for
						// step 1 and the second for any other step: 2 to 2/3, 3 to 4/5, 4 to 6/7,
						// 5 to 8/9, 6 to 10/11, 7 to 12/13, 9 to 20/21. Operations 0, 1 and 8 are
						// rejected.
						switch (dmsOperation) {
							case 2:
								if (step == 1) {
									internalOperation = 2;
									pk = null; // PK ist in der Anforderung in diesem Fall noch nicht zwingend vorhanden
								} else {
									internalOperation = 3;
								}
								break;
							case 3:
								if (step == 1) {
									internalOperation = 4;
									pk = null; // PK ist in der Anforderung in diesem Fall noch nicht zwingend vorhanden
								} else {
									internalOperation = 5;
								}
								break;
							case 4:
								if (step == 1) {
									internalOperation = 6;
								} else {
									internalOperation = 7;

									// For operation 4 the key is kept only when the status starts
									// with "0"; e.g. status "23" gives internal operation 7 with a
									// null key.
									if (status.startsWith("0")==true) {
									} else {
										// Fehler beim Lesen -> PK nicht wichtig
										pk = null;
									}
								}
								break;
							case 5:
								if (step == 1) {
									internalOperation = 8;
								} else {
									internalOperation = 9;
								}
								break;
							case 6:
								if (step == 1) {
									internalOperation = 10;
								} else {
									internalOperation = 11;

									// Here, unlike operation 4, a status starting with "0" clears
									// the key.
									if (status.startsWith("0")==true) {
										pk = null;
									}
								}
								break;
							case 7:
								if (step == 1) {
									internalOperation = 12;
								} else {
									internalOperation = 13;

									if (status.startsWith("0")==true) {
										pk = null;
									}
								}
								break;
							case 9:
								if (step == 1) {
									internalOperation = 20;
								} else {
									internalOperation = 21;
								}
								break;
							default:
								LOG.error("Unbekannte Operation: " + dmsOperation);
								return "-ERR unbekannte Operation: " + dmsOperation;
						}

						// The handle is looked up only after the mapping, so an unknown operation
						// is reported even when the handle is unknown as well.
						fileHandle = getFileHandle(handle);

						if (fileHandle == null) {
							LOG.error("Handle not found: " + handle);
							return "-ERR Handle not found";
						}

						// Key and status overwrite the values from the handle's previous
						// operation.
						fileHandle.setOperation(internalOperation);
						fileHandle.setPrimaryKey(pk);
						fileHandle.setStatusCodeA(status);

						return "+OK";
					}
				}
			} finally {
				handleAfterExecutionTask(fileHandle);
			}

			// Reached only when the line matched none of the formats above; the connection is
			// closed as well.
			connectionHandler.closeConnection();
			LOG.error("Command not unterstood");
			return "-ERR Command not unterstood";
		}

		@Override
		public String processDisconnection() throws ProtocolException {
			LOG.trace("IOLOG wurde beendet");
			return "+GOODBYE";
		}

		/**
		 * Every recorded operation closes any open lock notification and becomes lastFileHandle.
		 * Only operations 1, 3, 5, 7, 11, 13 and 99 are also queued for the server; the step-1
		 * codes such as 6 are kept only locally for fileStatusHappened.
		 */
		private void handleAfterExecutionTask(FileHandleDto fileHandle) {
			// Ausgewählte Fileoperationen werden auf dem
			// Server vermerkt
			if (fileHandle==null) {
				return;
			}

			// Be sure to trace the log entry
			if (LOG.isTraceEnabled()==true &&
				(client.getStartParams().isFileTrace()==true
				 || client.isGlobalTrace()==true)) {
				LOG.trace("[" + application.getName() + "] " + fileHandle.toString());
			}

			// Wenn eine neue Operation beginnt, können wir auf jeden
			// Fall den letzten Fehlercode auf jeden Fall schliessen
			if (lastCode99Notification != null) {
				lastCode99Notification.close();
				lastCode99Notification = null;
			}

			// Updated before the switch, so fileStatusHappened also sees operations that are never
			// sent.
			lastFileHandle = fileHandle;

			// Hier findet jedoch die Abfrage statt, ob das File auf dem
			// Server bekannt gemacht werden muss
			DMSServiceMessages.FileHandleOperation op = null;

			switch (fileHandle.getOperation()) {
				case 1:
					op = DMSServiceMessages.FileHandleOperation.newBuilder()
							.setOperation(fileHandle.getOperation())
							.setHandleNumber(fileHandle.getHandleNumber())
							.setFile(fileHandle.getFile())
							.setOpenMode(fileHandle.getOpenMode())
							.setWithLock(fileHandle.withLock())
							.build();
					break;
				// These carry the primary key plus both status codes, but no file name; the server
				// links them to the file through the handle number sent at open.
				case 3:
				case 5:
				case 7:
					// Diese Operationen machen alle die selben Dinge
					op = DMSServiceMessages.FileHandleOperation.newBuilder()
							.setOperation(fileHandle.getOperation())
							.setHandleNumber(fileHandle.getHandleNumber())
							.setPrimaryKey(fileHandle.getPrimaryKey())
							.setStatusCodeA(fileHandle.getStatusCodeA())
							.setStatusCodeB(fileHandle.getStatusCodeB())
							.build();
					break;
				// Same as above but without the primary key.
				case 11:
				case 13:
					// Diese Operationen machen alle die selben Dinge
					op = DMSServiceMessages.FileHandleOperation.newBuilder()
							.setOperation(fileHandle.getOperation())
							.setHandleNumber(fileHandle.getHandleNumber())
							.setStatusCodeA(fileHandle.getStatusCodeA())
							.setStatusCodeB(fileHandle.getStatusCodeB())
							.build();
					break;
				// A close needs only the handle number.
				case 99:
					op = DMSServiceMessages.FileHandleOperation.newBuilder()
							.setOperation(fileHandle.getOperation())
							.setHandleNumber(fileHandle.getHandleNumber())
							.build();
					break;
				default:
					// Nicht relevant
					break;
			}

			if (op!=null) {
				sessionCommThread.append(op);
			}
		}
	}

	/**
	 * Queues operations and status codes from any thread and sends them from this thread. All
	 * queue access is guarded by this object's monitor, which also serves for the wait/notify
	 * wake-ups.
	 */
	class SessionCommThread extends Thread implements ServerConnectionListener {

		private List<DMSServiceMessages.FileHandleOperation> operations = new LinkedList<>();
		private List<FileStatusCodeDto> statusCodes = new LinkedList<>();
		private boolean shutdown = false;
		private ServerEngine serverEngine;

		public SessionCommThread(ServerEngine serverEngine) {
			super("AppSession::CommThread");

			this.serverEngine = serverEngine;
			// Daemon, so a waiting comm thread does not keep the JVM alive.
			setDaemon(true);

			// Registered as a listener so serverConnected can wake the send loop once the server
			// is reachable again.
			serverEngine.addServerConnectionListener(this);
		}

		@Override
		public synchronized void serverConnected(String remoteHost) {
			// Wakes the loop so it rechecks isOnline() and sends anything queued while offline.
			notify();
		}

		@Override
		public void serverDisconnected(String remoteHost) {

		}

		@Override
		public void run() {
			while (true) {
				List<DMSServiceMessages.FileHandleOperation> operationsToSend = null;
				List<FileStatusCodeDto> statusCodesToSend = null;

				// Wir warten bis wir gefragt werden unsere Daten zu senden
				synchronized (this) {
					// Waits while both queues are empty or the server is offline; shutdown breaks
					// out even with entries still queued.
					while ((operations.size()==0 && statusCodes.size()==0) || serverEngine.isOnline()==false) {
						if (shutdown==true) {
							break;
						}

						try {
							this.wait();
						} catch (InterruptedException e) {
							// Nichts
						}
					}
				}

				// Wollen wir uns beenden?
				if (shutdown==true) {
					serverEngine.removeServerConnectionListener(this);
					return;
				}

				// Wir warten noch 1s bis wir senden
				try {
					// The one-second pause lets further entries gather into the same batch.
					sleep(1000);
				} catch (InterruptedException e) {
					// Nicht wichtig
				}

				// Wir haben noch Daten zu versenden
				synchronized (this) {

					// Copied and cleared under the lock, so appends made during sending go into
					// the emptied queues rather than into the batch in flight.
					operationsToSend = new LinkedList<>(operations);
					statusCodesToSend = new LinkedList<>(statusCodes);

					operations.clear();
					statusCodes.clear();
				}

				// nun senden wir unsere Daten los
				boolean success = false;
				if (operationsToSend.size() > 0) {
					try {
						// loginSession is read at send time, so after setLoginSession the
						// following batches are sent under the new login.
						DMSServiceMessages.FileHandleOperationsRequest request = DMSServiceMessages.FileHandleOperationsRequest.newBuilder()
								.setApplicationSessionId(applicationSessionId)
								.setLoginSessionId(loginSession.getSessionId())
								.addAllFileHandleOperations(operationsToSend)
								.build();

						serverEngine.getCommEngine().callRemoteMethod("DMSService", (short) 16, request.toByteArray());
						success = true;
					} catch (ServiceException e) {
						LOG.error("Fehler beim Senden der File-Operationen an den Server", e);
					} catch (RemoteException e) {
						LOG.error("Fehler beim Senden der File-Operationen an den Server", e);
					} catch (InterruptedException e) {
						LOG.error("Fehler beim Senden der File-Operationen an den Server", e);
					} catch (RuntimeException e) {
						LOG.error("Fehler beim Senden der File-Operationen an den Server", e);
					} finally  {
						if (success==false) {
							synchronized (this) {
								// A failed batch goes back to the front, ahead of newer entries,
								// keeping the original order. While the server stays online the
								// loop retries it after another one-second pause.
								operations.addAll(0, operationsToSend);
							}
						}
					}

				}

				success = false;
				if (statusCodesToSend.size()>0) {
					try {
						SendFileStatusCodesRequest request = new SendFileStatusCodesRequest();
						for (FileStatusCodeDto statusCodeToSend : statusCodesToSend) {
							request.add(statusCodeToSend);
						}
						client.getServerEngine().getGenericService().sendMessageWithVoidReturn(loginSession, GenericRequest.build("core", "sendFileStatusCodes", request.toJSON()));
						success = true;
					} catch (ServiceException e) {
						LOG.error("Fehler beim Senden der FileStatus-Nachricht an den Server", e);
					} catch (GenericException e) {
						LOG.error("Fehler beim Senden der FileStatus-Nachricht an den Server", e);
					} catch (RuntimeException e) {
						LOG.error("Fehler beim Senden der FileStatus-Nachricht an den Server", e);
					} finally  {
						if (success==false) {
							synchronized (this) {
								// Status codes are re-queued the same way, independent of whether
								// the operations batch succeeded.
								statusCodes.addAll(0, statusCodesToSend);
							}
						}
					}
				}
			}
		}

		/**
		 * notify is enough because this thread is the only one waiting on this monitor.
		 */
		public synchronized void append(DMSServiceMessages.FileHandleOperation operation) {
			operations.add(operation);
			this.notify();
		}

		public synchronized void append(FileStatusCodeDto fileStatusCode) {
			statusCodes.add(fileStatusCode);
			this.notify();
		}

		/**
		 * The flag is read only after the wait loop, so shutdown takes effect at the next wake-up
		 * and queued entries are not sent.
		 */
		public synchronized void shutdown() {
			shutdown = true;
			this.notify();
		}
	}

}
