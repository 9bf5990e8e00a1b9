package de.bravania.client.server;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import de.dmsserver.api.comm.CommunicationManager;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ConnectionState;
import de.dmsserver.api.comm.endpoint.ConnectionStateListener;
import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.dmsserver.api.comm.endpoint.client.ClientCommEngine;
import de.renvofen.jgeneric.JGenericClient;
import de.renvofen.jgeneric.JGenericRequestContext;
import de.renvofen.jgeneric.handler.RequestContext;
import de.renvofen.jgeneric.transport.RequestSender;
import de.renvofen.jgeneric.transport.SynchronousTransferChannelAdapter;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.kfz3000.jgeneric.api.progress.ClientProgressUiService;
import de.bravania.client.AbstractEngine;
import de.bravania.client.AuthenticationException;
import de.bravania.client.Client;
import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.PreLoginConditionException;
import de.bravania.client.beans.user.FibuUser;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.LicenseException;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.DMSSessionContext;
import de.bravania.client.dms.session.LegacyDMSSession;
import de.bravania.client.dms.session.MainDMSSession;
import de.bravania.client.log.SQLAppenderManager;
import de.bravania.client.notification.Notification;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.datatransfer.DataTransferer;
import de.bravania.client.server.progress.ClientProgressUiServiceImpl;
import de.bravania.client.server.service.ClientService;
import de.bravania.client.server.service.GenericServiceProxy;
import de.bravania.client.server.stubs.DMSServiceStub;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.Utils;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.EmployeeDto;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerEngine extends AbstractEngine {

	class MyConnectionStateListener implements ConnectionStateListener {

		@Override
		public void connectionStateChanged(ConnectionSession session, ConnectionState previousState, ConnectionState newState) {
			LOG.debug("Alter zustand: " + previousState + ", neuer Zustand: " + newState);
			switch (newState) {
				case DISCONNECTED :
					if (previousState == ConnectionState.ESTABLISHED) {
					}

					// Als Fallback im Startup muss der Verbindungsmodus gesetzt werden
					if (operateMode == MODE_START_CONFIG)
						operateMode = MODE_START_SEARCH;

					if (operateMode == MODE_START_SEARCH) {

						// Im Suchmodus versuchen wir die Adressen der Reihe nach ab
						if (configServerTargets != null) {
							if (configServerTargets.size() <= (lastTriedConfigTarget + 1)) { // Wir sind am Ende angelangt
								LOG.warn("Alle Adressen wurden versucht - es konnte keine funktionierende Einstellung in der clientConfig gefunden werden");
								if (previousWorkingConnection != null) {
									// Wir hatten schon eine Verbindung und starten somit direkt mit dieser.
									lastTriedConfigTarget = -1;
									commEngine.setAutoReconnectEnabled(true);
									_switchTargetAddress(previousWorkingConnection);
									operateMode = MODE_START_FAILED_SEARCH;
								}
							} else {
								_switchTargetAddress(configServerTargets.get(++lastTriedConfigTarget));
							}
						} else {
							LOG.warn("Es stehen keine Adressen für den Suchmodus zur Verfügung!");
						}
					}
					break;
				case ESTABLISHED :
					commEngine.setAutoReconnectEnabled(true);
					operateMode = MODE_OPERATE;
					currentTargetAddress = commEngine.getTargetAddress();

					// Aktuelle Verbindungseinstellungen speichern
					client.getConfig().setString("server.comm.endpoint-ip", currentTargetAddress.getHostString());
					client.getConfig().setString("server.comm.endpoint-port", "" + currentTargetAddress.getPort());

					lastTriedConfigTarget = -1;
					LOG.info("Eine Verbindung mit dem DMSServer wurde hergestellt: " + commEngine.getTargetAddress().getHostString() + ":" + currentTargetAddress.getPort());
					break;
			}

			// Feuern der serverConnected / serverDisconnected events
			if (newState == ConnectionState.ESTABLISHED) { // connected
				try {
					// Logische Verbindung aufbauen, danach wird das serverConnected Event gefeuert
					doServerConnect();
				} catch (RemoteException e) {
					LOG.error("Fehler beim senden des connects an den Server. Verbindung wird unterbrochen", e);
					commEngine.terminateConnection();
				}
			} else if (previousState == ConnectionState.ESTABLISHED) { // disconnected
				fireDisconnected(commEngine.getTargetAddress().getHostString());
			}
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(ServerEngine.class);

	/* Modus des Server-Verbindungsversuchs */
	private static final int	MODE_START_SEARCH 			= 1;	// auf der Suche nach einem freien Endpoint
	private static final int	MODE_START_CONFIG 			= 2;	// die Config-Adresse
	private static final int	MODE_START_OVERRIDE 		= 3;	// Override-Adresse
	private static final int	MODE_START_FAILED_SEARCH	= 4;	// Mode wenn versuchen mit Adresse-Suche fehlschlagen, dann letzte genutzte
	private static final int	MODE_OPERATE 				= 10;

	private Client									client;
	private ClientCommEngine						commEngine;

	private UnresolvedInetSocketAdress				targetOverride;

	private List<ServerConnectionListener> 		connectionListeners = new CopyOnWriteArrayList<>();

	private int										serverPort = 0;
	private int										operateMode = MODE_START_SEARCH;

	private InetSocketAddress						currentTargetAddress;

	private List<UnresolvedInetSocketAdress> 		configServerTargets = new ArrayList<>();
	private int										lastTriedConfigTarget = -1; // Für den 'configServerTargets'-Modus.

	private UnresolvedInetSocketAdress				previousWorkingConnection = null;

	private ClientService 							clientService;
	private GenericServiceProxy 					genericService;
	private DMSServiceStub 							dmsServiceStub;

	private Object 									waitForConnectionMonitor = new Object();

	private boolean 								online = false;

	private Properties 								serverProperties;
	private PrepareDisconnectInfo 					prepareDisconnectInfo;

	private boolean									onceConnected = false;

	private Notification 							offlineNotification; // Referenz auf unser anhängiges offline-Event

	/** key=CompanyCode, value=EmpList. Falls vorhanden. */
	private Map<Integer, List<EmployeeDto>> 		employeeCompanyMap = new HashMap<>();
	/** key=EmployeeId (ZID), value=Employee. Falls vorhanden. */
	private Map<Integer, EmployeeDto> 				employeeIdMap = new HashMap<>();

	private JSONObject								serviceConditions;

	private JGenericClient 							jGenericClient;
	private SynchronousTransferChannelAdapter 		channelAdapter;

	public ServerEngine(Client client) {
		this.client = client;
		init();
	}

	public void addServerConnectionListener(ServerConnectionListener listener) {
		boolean isAlreadyRegistered = false;
		for (ServerConnectionListener l : this.connectionListeners) {
			if (l == listener) {
				isAlreadyRegistered = true;
				break;
			}
		}
		if (!isAlreadyRegistered) {
			this.connectionListeners.add(listener);
		}
	}

	public void callApplicationClose(LoginSession loginSession, int applicationSessionId, int closeReason) throws RemoteException {
		dmsServiceStub.applicationClose(loginSession, applicationSessionId, closeReason);
	}

	public int callApplicationStart(LoginSession loginSession, int applicationId) throws RemoteException {
		return dmsServiceStub.applicationStart(loginSession, applicationId);
	}

	public List<CompanyDto> callGetFirmen() throws RemoteException {
		return dmsServiceStub.getFirmen();
	}

	public LoginResult callLogin(String kuerzel, String password, CompanyDto firma, int programUid, UUID dmsSessionId)
			throws AuthenticationException, RemoteException, LicenseException {
		return dmsServiceStub.login(kuerzel, password, firma, programUid, dmsSessionId, client.getControllerEngine().getLocalPort());
	}

	public void callLogout(int loginSessionId) throws RemoteException {
		dmsServiceStub.logout(loginSessionId);
	}

	public void callLogout(LoginSession loginSession) throws RemoteException {
		callLogout(loginSession.getSessionId());
	}

	public DataTransferer createDataTransferer() {
		return new DataTransferer(client, commEngine, clientService);
	}

	public ClientService getClientService() {
		return clientService;
	}

	public ClientCommEngine getCommEngine() {
		return commEngine;
	}

	/**
	 * Gibt die Mitarbeiter-Liste einer Firma zurück.
	 * @param companyCode	Die Firma
	 * @return	Liefert IMMER die Liste zurück, ggf. leer.
	 * @see	#getEmployeeById(int)
	 */
	public synchronized List<EmployeeDto> getCompanyEmployee(int companyCode) throws ServerException {
		List<EmployeeDto> employeeList = employeeCompanyMap.get(companyCode);
		if (employeeList == null) {
			try {
				JSONObject params = new JSONObject();
				params.put("companyCode", companyCode);
				GenericResponse response = client.getServerEngine()
						.getGenericService().sendMessageWithReturn(null, GenericRequest.build("core", "getValidCompanyEmployee",
																					params));

				EmployeeDto				employeeArray[] = EmployeeDto.parseEmployee(response.getResponse().getJSONArray("employee"));
				employeeList = new ArrayList<>();

				for (EmployeeDto e : employeeArray) {
					employeeList.add(e);
					employeeIdMap.put(e.getId(), e);
				}
				employeeCompanyMap.put(companyCode, employeeList);

			} catch (JSONException e) {
				throw new ServerException("Fehler im Datenaufbau der Mitarbeiter", e);
			} catch (ServiceException e) {
				throw new ServerException("Fehler bei der Kommunikation mit der Gegenstelle", e);
			} catch (GenericException e) {
				throw new ServerException("Gegenstelle meldet einen Fehler", e);
			}
		}

		return employeeList;
	}

	/**
	 * Liefert einen Mitarbeiter anhand seiner ID zurück.
	 * @param id	Die ID
	 * @return	Der Mitarbeiter
	 * @see	#getCompanyEmployee(int)
	 */
	public synchronized EmployeeDto getEmployeeById(int id) throws ServerException {
		EmployeeDto employee = employeeIdMap.get(id);
		if (employee == null) {
			try {
				JSONObject params = new JSONObject();
				params.put("id", id);
				GenericResponse response = client.getServerEngine()
						.getGenericService().sendMessageWithReturn(null, GenericRequest.build("core", "getEmployeeById", params));

				// Umbau Employee
				employee = EmployeeDto.parseEmployee(response.getResponse().getJSONObject("employee"));
				employeeIdMap.put(employee.getId(), employee);
				if (employeeCompanyMap.containsKey(employee.getCompanyCode()))
					employeeCompanyMap.get(employee.getCompanyCode()).add(employee);

			} catch (JSONException e) {
				throw new ServerException("Fehler im Datenaufbau der Mitarbeiter", e);
			} catch (ServiceException e) {
				throw new ServerException("Fehler bei der Kommunikation mit der Gegenstelle", e);
			} catch (GenericException e) {
				throw new ServerException("Gegenstelle meldet einen Fehler", e);
			}
		}

  	return employee;
	}

	public GenericServiceProxy getGenericService() {
		return genericService;
	}

	public <T> T getRemoteService(Class<T> apiInterface) {
		return jGenericClient.createProxy(apiInterface);
	}

	/**
	 * Liefert die SocketAdresse des Remote Endpoints zurück. Falls der Engine
	 * noch nicht gestartet oder verbunden ist liefert Null zurück.
	 * @return	Die Adresse des Remote Endpoints oder null
	 */
	public InetSocketAddress getRemoteSocketAddress() {
		if (isOnline())
			return (InetSocketAddress) commEngine.getRemoteSocketAddress();
		else
			return null;
	}

	/**
	 * Liefert die vom Server propagierten Properties und Einstellungen zurück.
	 * @return	Die Server-Einstellungen
	 */
	public Properties getServerProperties() {
		return serverProperties;
	}

	/**
	 * Liefert den aktuellen Dienstzustand des Servers oder null, wenn noch
	 * nicht verbunden wurde.
	 *
	 * @return	Der Dienstzustand oder null
	 */
	public JSONObject getServiceConditions() {
		return serviceConditions;
	}

	/**
	 * Liefert, ob ein Online-Verbindungsaufbau mit dem DMSServer besteht.
	 * Ist dies der Fall, können Remotemethoden aufgerufen werden.
	 *
	 * @return	True wenn online, sonst False.
	 */
	public boolean isOnline() {
		return this.online;
	}

	/**
	 * Kündigt dem Client eine bevorstehende Trennung durch den Server an.
	 * Die Informationen werden bei der anschließenden Trennung ausgewertet.
	 *
	 * @param restart	Falls True wird der Server neu gestartet.
	 * @param shutdownHook	Falls True handelt es sich um einen unerwarteten Shutdown.
	 * @param reason 	Der Grund des Disconnects, kann ein Freitext sein und wird ggf. dem Benutzer gezeigt.
	 */
	public void prepareDisconnect(boolean restart, boolean shutdownHook, String reason) {
		this.prepareDisconnectInfo = new PrepareDisconnectInfo();
		this.prepareDisconnectInfo.setRestart(restart);
		this.prepareDisconnectInfo.setShutdownHook(shutdownHook);
		this.prepareDisconnectInfo.setReason(reason);
	}

	/**
	 * Wird verwendet, um die JGeneric-Nachricht zu empfangen.
	 *
	 * @param json
	 *            Die Nachricht im JSON-Format als String.
	 * @return Die Antwort als JSON-String.
	 */
	public String receiveJGenericMessage(String json) {
		return channelAdapter.receiveRequest(json);
	}

	public void removeServerConnectionListener(ServerConnectionListener listener) {
		this.connectionListeners.remove(listener);
	}

	/**
	 * Schickt eine Kommando-Zeilen-Nachricht direkt an das mit dem
	 * Benutzer registrierte Remote-Target.
	 *
	 * @param user	Der User mit dem das Remote-Target gestartet werden soll
	 * @param target	Das Remote-Target, mit Einstellungen, z.B. "dms.lgs.client.RemoteTalk"
	 * @param message	Die Nachricht die noch im Target verarbeitet wird
	 * @return	Gibt das Ergebnis der Operation zurück.
	 * @throws RemoteException bei allgemeinen Fehlern in der Verarbeitung.
	 */
	public SLPResult sendSingleLineProtocolMessage(User user, String target, String message) throws RemoteException {
		if (commEngine.getConnectionState() != ConnectionState.ESTABLISHED)
			throw new RemoteException("Not connected");

		LOG.trace("Sende Kommando an Remote-Target '" + target + "'");

		final String NL = "\r\n";
		Socket socket = null;
		BufferedReader in = null;
		BufferedWriter out = null;
		String lastResponse = null;

		/* Falls es zu einen Abbruch vor der Terminierung der Session
			* kommt so nutzen wir das boolean zum sauberen Abmelden.
			*/
		boolean established = false;

		try {
			socket = new Socket(((InetSocketAddress)commEngine.getRemoteSocketAddress()).getAddress(), 37268); // 37268 ist der Standardport
			socket.setSoTimeout(5000); // Wir warten maximal 5s auf Antwort
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO8859-1"));
			out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO8859-1"));

			// Prüfen ob wir den Begrüßungstext vom Server kriegen, ansonsten ist die Verbindung falsch
			lastResponse = in.readLine();
			if (lastResponse == null || !lastResponse.startsWith("+OK")) {
				throw new RemoteException("Der Server meldete einen Fehler: " + lastResponse);
			}

			// Die Verbindung steht, somit muss sie am Ende sauber beendet werden
			established = true;

			// Ggf. müssen wir uns beim Server erstmal mit dem User authentifizieren
			if (user != null) {
				// Wir sagen dem Server, dass wir jetzt einen Login mit entsprechenden Userdaten versuchen
				out.write("auth");
				out.write(NL);
				out.flush();

				// Der Server muss uns diesen Vorgang explizit erlauben
				lastResponse = in.readLine();
				if (lastResponse == null || !lastResponse.startsWith("+OK")) {
					throw new RemoteException("Der Server meldete einen Fehler: " + lastResponse);
				}

				// Wenn der Server uns einen positiven Response auf die Authentifizierung gegeben hat,
				// folgt nun der User mit eventueller Firma ('user <KUERZEL>#<FIRMENNR>')
				out.write("user " + user.getKuerzel() + "#");
				if (user instanceof KFZUser) {
					KFZUser kfzUser = (KFZUser) user;
					out.write("" + kfzUser.getFirma().getCompanyCode());
				}
				else
					out.write("F");

				out.write(NL);

				// Nun das dazu passende Passwort ('pass <PASSWORT>')
				out.write("pass " + user.getPassword());
				out.write(NL);
				out.flush();

				// Wir prüfen den Loginerfolg noch ordentlich ab
				lastResponse = in.readLine();
				if (lastResponse == null || !lastResponse.startsWith("+OK")) {
					throw new RemoteException("Der Server meldete einen Fehler: " + lastResponse);
				}
			}

			// Wir schalten für die weiteren Kommandos auf das Single-Line-Protokoll um ('slp')
			out.write("slp");
			out.write(NL);
			out.flush();

			// Wir müssen wieder explizit abwarten, ob der Server auf den Wechsel eingeht
			lastResponse = in.readLine();
			if (lastResponse == null || !lastResponse.startsWith("+OK")) {
				throw new RemoteException("Der Server meldete einen Fehler: " + lastResponse);
			}

			// Wir schalten den Timeout ab, da das Kommando lange dauern kann
			socket.setSoTimeout(0);

			// Wir schicken das eigentliche Kommando jetzt ab
			out.write(target + " " + message);
			out.write(NL);
			out.flush();

			// Die Antwort des Servers auswerten
			lastResponse = in.readLine();
			return SLPResult.parseString(lastResponse);
		} catch (IOException e) {
			throw new RemoteException("Fehler während der Kommunikation mit dem Server", e);
		} finally {
			// Der Quit wird nur geschickt, wenn die Verbindung zuvor bestätigt wurde.
			if (established) {
				try {
					out.write("quit");
					out.write(NL);
					out.flush();
				} catch (IOException e1) {} // Wir ignorieren solch einen Fehler.
			}

			// Resourcen schliessen.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Überschreibt die Endpoint-Adresse. Ist die Engine bereits gestartet, wird sofort
	 * auf die neue Adresse umgeschaltet, andernfalls wird sie beim Start verwendet.
	 *
	 * @param address	Die neue Ziel-IP
	 * @param serverPort	Der neue Zielport
	 */
	public void setTargetAddress(String address, int serverPort) {
		UnresolvedInetSocketAdress targetAddress = new UnresolvedInetSocketAdress(address, serverPort);

		if (getEngineState() == Engine.EngineState.STARTED) {
			_switchTargetAddress(targetAddress);
		} else {
			this.targetOverride = targetAddress;
			this.operateMode = MODE_START_OVERRIDE;
		}
	}

	public void showCurrentState() {
		StandardDialog dialog = new StandardDialog();
		dialog.setModal(true);
		dialog.setTitle("Verbindungszustand");
		dialog.setHeaderTitle("Verbindungszustand mit dem Server");

		final OnlineStatePanel statePanel = new OnlineStatePanel();
		UIUtils.setDefaultSystemFont(statePanel.getLabelMessageText());
		UIUtils.setDefaultSystemFont(statePanel.getServerAddressLink());

		statePanel.getLabelMessageText().setText("<html><head></head><body>BRAVANIA nutzt für bestimmte Programmteile und Schnittstellen eine Kommunikation mit Ihrem DMSServer. Neben der bereits bekannten Verbindung über ein verbundenes Netzlaufwerk zum " +
												"Starten von BRAVANIA wird daher ein parallel laufendes Kommunikationsprotokoll verwendet.<br><br>" +
												"<u>Anmerkung:</u><br>" +
												"Derzeit ist diese Verbindung <b>optional</b>. Sollte sie nicht zur Verfügung stehen stellt dies daher <b>keine Einschränkung bei Ihrer Arbeit dar.</b> Zukünftig wird diese Art der Verbindung jedoch wichtiger " +
												"und sollte bei Gelegenheit von Ihrem Administrator kontrolliert werden.<br><br>" +
												"Auf dieser Seite sehen Sie den aktuellen Verbindungszustand mit Ihrem DMSServer.</body></html>");
		statePanel.getServerAddressLink().setText("<html><head></head><body><a href='#'>Serveradresse:</a></body></html>");
		statePanel.getServerAddressLink().addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					// Die Adresse kann nur im Offlinezustand geändert werden
					if (!isOnline()) {
						String newHost = JOptionPane.showInputDialog(dialog, "Serveradresse", commEngine.getTargetAddress().getHostString());
						if (newHost != null && !"".equals(newHost)) {
							if (!commEngine.getTargetAddress().getHostString().equals(newHost))
								_switchTargetAddress(new UnresolvedInetSocketAdress(newHost, 37271));
						}
					} else {
						JOptionPane.showMessageDialog(dialog, "Die Serveradresse kann nur im Offlinezustand geändert werden.\n\nSie sind derzeit mit dem Server verbunden, eine Änderung\nder Einstellung ist daher nicht nötig.");
					}
				}
			}
		});

		ServerConnectionListener l = new ServerConnectionListener() {

			@Override
			public void serverConnected(String remoteHost) {
				statePanel.getImageCurrentState().setIcon(IconUtils.loadIcon("/pics/DMSClient_ConnectionState_Online.png"));
				statePanel.getLabelCurrentState().setText("Online");
				statePanel.getLabelCurrentState().setForeground(new Color(0, 128, 0));
			}

			@Override
			public void serverDisconnected(String remoteHost) {
				statePanel.getImageCurrentState().setIcon(IconUtils.loadIcon("/pics/DMSClient_ConnectionState_Offline.png"));
				statePanel.getLabelCurrentState().setText("Offline");
				statePanel.getLabelCurrentState().setForeground(new Color(192, 0, 0));
			}

		};
		addServerConnectionListener(l);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				removeServerConnectionListener(l);
			}
		});

		if (isOnline()) {
			statePanel.getImageCurrentState().setIcon(IconUtils.loadIcon("/pics/DMSClient_ConnectionState_Online.png"));
			statePanel.getLabelCurrentState().setText("Online");
			statePanel.getLabelCurrentState().setForeground(new Color(0, 128, 0));
		}
		else {
			statePanel.getImageCurrentState().setIcon(IconUtils.loadIcon("/pics/DMSClient_ConnectionState_Offline.png"));
			statePanel.getLabelCurrentState().setText("Offline");
			statePanel.getLabelCurrentState().setForeground(new Color(192, 0, 0));
		}

		statePanel.getLabelServerAddress().setText(commEngine.getTargetAddress().getHostString());

		dialog.setMainComponent(statePanel);
		dialog.setSize(550,550);
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	@Override
	public void shutdownEngine(boolean wait) throws EngineException {
		super.setEngineState(Engine.EngineState.STOPPING);
		commEngine.stopEngine();
		super.setEngineState(Engine.EngineState.STOPPED);
	}

	@Override
	public void startEngine() throws EngineException {
		setEngineState(Engine.EngineState.STARTING);

		// Bevor wir die Engine starten stehen noch einige Vorbereitungen an
		DMSEnvironment dmsEnv = client.getDMSEnvironment();
		if (dmsEnv != null) { // Wenn wir überhaupt eine DMSEnv haben.
			File clientConfigFile = new File(dmsEnv.getConfigPath(), "clientConfig.prop");
			if (clientConfigFile.exists()) {
				LOG.trace("Es gibt eine clientConfig vom Server. Diese wird nun eingeladen und verarbeitet");

				try (FileReader reader = new FileReader(clientConfigFile)) {
					Properties clientConfig = new Properties();
					clientConfig.load(reader);

					// Wir sammeln die Testadressen aus den Properties
					int count = Integer.parseInt(clientConfig.getProperty("comm.server.endpoint.loaded.ip.count", "0"));
					int serverPort = Integer.parseInt(clientConfig.getProperty("comm.server.endpoint.serverPort", "37271"));

					if (count > 0) {
						String target = null;
						for (int i=0; i<count; i++) {
							target = clientConfig.getProperty("comm.server.endpoint.loaded.ip.entry." + i);
							if (target != null) {
								LOG.trace("Hinzufügen der zu testenden Verbindung: " + target + ":" + serverPort);
								configServerTargets.add(new UnresolvedInetSocketAdress(target, serverPort));
							}
						}
					} else {
						LOG.error("In der clientConfig gibt es keine Adressen einzuladen! Es wird nichts via Autokonfiguration zu finden sein!");
					}

				} catch (FileNotFoundException e) {
					LOG.error(e.getLocalizedMessage(), e);
				} catch (IOException e) {
					LOG.error(e.getLocalizedMessage(), e);
				} catch (NumberFormatException e) {
					LOG.error(e.getLocalizedMessage(), e);
				}
			} else {
				LOG.error("Es gab keine clientConfig vom Server einzuladen! Das sollte nie passieren!");
			}
		} else {
			LOG.error("Es steht keine DMS-Umgebung zur Verfügung. Es wird keine Autokonfiguration möglich sein!");
		}

		// Dienste am Client registrieren.
		this.clientService = new ClientService();
		commEngine.getProtocolServer().addLocalService(clientService);
		commEngine.getProtocolServer().addLocalService(genericService.getServiceImpl());

		// Wir setzen einen Listener auf die wichtigsten Zustandsänderungen der CommEngine
		commEngine.addConnectionStateListener(new MyConnectionStateListener());
		commEngine.startEngine();

		switch (operateMode) {
			case MODE_START_SEARCH 	:
				commEngine.setAutoReconnectEnabled(false);
				if (configServerTargets.size() > (lastTriedConfigTarget + 1)) {
					_switchTargetAddress(configServerTargets.get(++lastTriedConfigTarget));
				}
				break;
			case MODE_START_CONFIG 	:
				commEngine.setAutoReconnectEnabled(false);
				_switchTargetAddress(previousWorkingConnection);
				break;
			case MODE_START_OVERRIDE 	:
				commEngine.setAutoReconnectEnabled(true);
				_switchTargetAddress(targetOverride);
				break;
			default	: {
				LOG.warn("Achtung: Unbekannter Operationsmodus beim Starten der Engine: " + operateMode);
			}
		}

		setEngineState(Engine.EngineState.STARTED);
	}

	/**
	 * Blockiert den Thread, bis eine Serververbindung besteht oder der Timeout abgelaufen ist.
	 * Liefert sofort zurück wenn schon online (es besteht eine Verbindung mit dem Server).
	 *
	 * @param ms	Der Timeout in Millisekunden.
	 */
	public void waitForConnection(long ms) throws InterruptedException {
		synchronized (waitForConnectionMonitor) {
			if (online)
				return;
			waitForConnectionMonitor.wait(ms);
		}
	}

	/**
	 * Schaltet die Verbindungsadresse um.
	 *
	 * @param address	Die Adresse und Portdaten der Gegenseite
	 */
	private void _switchTargetAddress(UnresolvedInetSocketAdress address) {
		LOG.debug("Verbindungsversuch mit " + address.getHost() + ":" + address.getPort());
		commEngine.setTargetAddress(address.getHost(), address.getPort());
	}

	/**
	 * Führt die logische Verbindung (connect bzw. reconnect) mit dem Server durch
	 * und feuert anschließend das serverConnected Event.
	 * @throws RemoteException
	 */
	private synchronized void doServerConnect() throws RemoteException {
		if (!onceConnected) {
			// Wir sind noch nie mit diesem Server verknüpft gewesen, und erzeugen somit einfach eine logische Verbindung mit dem Server
			Properties props = new Properties();

			props.setProperty("uuid", client.getUuid().toString());
			props.setProperty("hostname", Utils.getLocalHostName("N/A"));
			props.setProperty("username", System.getProperty("user.name"));
			props.setProperty("localtime", "" + System.currentTimeMillis());

			String env = null;
			env = System.getenv("CLIENTNAME");
			if (env != null)
				props.setProperty("clientname", env);
			env = System.getenv("USERDNSDOMAIN");
			if (env != null)
				props.setProperty("dnsdomain", env);
			env = System.getenv("USERDOMAIN");
			if (env != null)
				props.setProperty("userdomain", env);
			else
				props.setProperty("userdomain", Utils.getHostOrClientName("N/A"));

			ConnectResult connectResult = dmsServiceStub.connect(props);

			// Wir sammeln die Serverproperties
			this.serverProperties = connectResult.serverProperties();
			this.serviceConditions = connectResult.serviceConditions();

			// Wir holen uns die aktuelle Uhrzeitdifferenz (falls ein Wert da ist)
			Long clientTimeDiff = null;
			if ((serverProperties.getProperty("client.localtime.diff") != null))
				clientTimeDiff = Long.parseLong(serverProperties.getProperty("client.localtime.diff"));

			if (clientTimeDiff != null) {
				long maxDeviation = Long.parseLong(serverProperties.getProperty("client.localtime.diff.max-deviation"));
				LOG.trace("Wir weichen um " + clientTimeDiff + "ms von der Serverzeit ab");

				// Wir passen die Zeitstempel im SQLAppender an
				SQLAppenderManager.GetInstance().setAdjustTimestamps(clientTimeDiff);
				LOG.trace("SQLAppenderManager um die Zeitabwichung justiert");

				// Loggen wenn die Abweichung zu hoch ist
				if (Math.abs(clientTimeDiff) > maxDeviation) {
					LOG.warn("Wir weichen mit " + clientTimeDiff + "ms stark von der Serverzeit ab");
				}
			}

			onceConnected = true;
		} else {
			Properties props = new Properties();
			try {
				props.setProperty("uuid", client.getUuid().toString());
				props.setProperty("hostname", Utils.getLocalHostName());
				props.setProperty("username", System.getProperty("user.name"));
				props.setProperty("localtime", "" + System.currentTimeMillis());

				String env = null;
				env = System.getenv("CLIENTNAME");
				if (env != null)
					props.setProperty("clientname", env);
				env = System.getenv("USERDNSDOMAIN");
				if (env != null)
					props.setProperty("dnsdomain", env);
				env = System.getenv("USERDOMAIN");
				if (env != null)
					props.setProperty("userdomain", env);
				else
					props.setProperty("userdomain", Utils.getHostOrClientName());
			} catch (UnknownHostException e) {
				LOG.error("Fehler beim ermitteln der Properties", e);
			}

			try {
				// Wir versuchen einen reconnect.
				ReconnectResult reconnectResult = dmsServiceStub.reconnect(props);

				LOG.info("Reconnect erfolgreich");

				this.serverProperties = reconnectResult.serverProperties();
				this.serviceConditions = reconnectResult.serviceConditions();

				// Vom Server gemeldete loginSessions, zu denen lokal keine DMSSession mehr existiert, werden abgemeldet.
				int[] loginSessionIds = reconnectResult.loginSessionIds();

				for (int i=0; i<loginSessionIds.length; i++) {
					if ((client.getDMSEnvironment().getDmsSessionContext().findDMSSessionByLoginSessionID(loginSessionIds[i])) == null) {
						LOG.info("Abmelden aus der loginSession " + loginSessionIds[i] + " nach erfolgtem reconnect");
						try {
							callLogout(loginSessionIds[i]);
						} catch (RemoteException e) {
							LOG.error("Der Logout aus einer vormals verbundenen Session ist fehlgeschlagen", e);
						}
					}
				}
			} catch (RemoteException e) {
				// Wir versuchen eine Fallback-Variante zu fahren, denn der reconnect war nicht erfolgreich
				LOG.error("Der Reconnect schlug fehl", e);
				LOG.warn("Fallback-Variante. Erneuten Login für jeden Benutzer durchführen");

				props = new Properties();
				try {
					props.setProperty("uuid", client.getUuid().toString());
					props.setProperty("hostname", Utils.getLocalHostName());
					props.setProperty("username", System.getProperty("user.name"));
					props.setProperty("localtime", "" + System.currentTimeMillis());

					String env = null;
					env = System.getenv("CLIENTNAME");
					if (env != null)
						props.setProperty("clientname", env);
					env = System.getenv("USERDNSDOMAIN");
					if (env != null)
						props.setProperty("dnsdomain", env);
					env = System.getenv("USERDOMAIN");
					if (env != null)
						props.setProperty("userdomain", env);
					else
						props.setProperty("userdomain", Utils.getHostOrClientName());
				} catch (UnknownHostException e1) {
					LOG.error("Fehler beim ermitteln der Properties", e1);
				}

				// Neue logische Verbindung aufbauen
				ConnectResult connectResult = dmsServiceStub.connect(props);

				// Wir sammeln die Serverproperties
				this.serverProperties = connectResult.serverProperties();
				this.serviceConditions = connectResult.serviceConditions();

				// Für alle laufenden Sessions einen neuen Login durchführen
				for (DMSSession dmsSession : client.getDMSEnvironment().getDmsSessionContext().getRunningSessions()) {
					try {
						// Wir führen diese Prüfungen aus, falls sich hier verschiedene Bedingungen verändert haben sollten.
						client.checkPreLoginConditions();

						if (dmsSession instanceof MainDMSSession) {
							MainDMSSession mainDMSSession = (MainDMSSession) dmsSession;
				    		LoginSession loginSession = mainDMSSession.getLoginSession();

							// Wir versuchen einen neuen Login
							KFZUser kfzUser = (KFZUser) loginSession.getUser();
							LoginResult loginResult = callLogin(kfzUser.getKuerzel(), kfzUser.getPassword(), kfzUser.getFirma(), dmsSession.getProgram().getUid(), mainDMSSession.getSessionID());

							mainDMSSession.setDmsSessionID(loginResult.loginInfos().getDmsSessionId());
							mainDMSSession.setLoginResult(loginResult);
						} else {
							LegacyDMSSession legacyDMSSession = (LegacyDMSSession) dmsSession;

							// Wir versuchen einen neuen Login
							LoginResult loginResult = null;
							if (legacyDMSSession.getUser() instanceof KFZUser) {
								KFZUser kfzUser = (KFZUser) legacyDMSSession.getUser();
								loginResult = callLogin(kfzUser.getKuerzel(), kfzUser.getPassword(), kfzUser.getFirma(), dmsSession.getProgram().getUid(), null);
							} else {
								FibuUser fibuUser = (FibuUser) legacyDMSSession.getUser();
								loginResult = callLogin(fibuUser.getKuerzel(), fibuUser.getPassword(), null, dmsSession.getProgram().getUid(), null);
							}

							legacyDMSSession.setLoginResult(loginResult);
						}
					} catch (PreLoginConditionException e1) {
						LOG.error("Der Login nach einem Verbindungsverlust schlug fehl", e1);

						UIUtils.showMessageDialog(null, "Die Verbindung zum DMSServer konnte nach einem Fehler nicht erneut wiederhergestellt werden!\n" +
														"Bitte beenden Sie alle Programme von BRAVANIA an diesem Arbeitsplatz und melden Sie sich erneut an.\n\n" +
														"Wir bitten die Unannehmlichkeiten zu entschuldigen.", "Verbindungsfehler", JOptionPane.INFORMATION_MESSAGE);
						client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Error, "Verbindungsfehler",
								"Die Verbindung zum DMSServer konnte nach einem Fehler nicht erneut wiederhergestellt werden!\n\n" +
								"Bitte beenden Sie alle Programme von BRAVANIA an diesem Arbeitsplatz und melden Sie sich erneut an.",
								0, false, true);
					} catch (AuthenticationException e1) {
						LOG.error("Der fallback login schlug fehl", e1);

						// Den Offline-Hinweis schliessen, da nun die Fehlermeldung angezeigt wird
						if (offlineNotification != null && offlineNotification.isDisplayed()) {
							offlineNotification.close();
							offlineNotification = null;
						}

						UIUtils.showMessageDialog(null, "Die Verbindung zum DMSServer konnte nach einem Fehler nicht erneut wiederhergestellt werden!\n" +
																	"Bitte beenden Sie alle Programme von BRAVANIA an diesem Arbeitsplatz und melden Sie sich erneut an.\n\n" +
																	"Wir bitten die Unannehmlichkeiten zu entschuldigen.", "Verbindungsfehler", JOptionPane.INFORMATION_MESSAGE);
						client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Error, "Verbindungsfehler",
								"Die Verbindung zum DMSServer konnte nach einem Fehler nicht erneut wiederhergestellt werden!\n\n" +
								"Bitte beenden Sie alle Programme von BRAVANIA an diesem Arbeitsplatz und melden Sie sich erneut an.",
								0, false, true);
					} catch (LicenseException e1) {
						UIUtils.showMessageDialog(null, "Die Verbindung zum DMSServer konnte nach einem Fehler nicht erneut wiederhergestellt werden!\n" +
								"Bitte beenden Sie alle Programme von BRAVANIA an diesem Arbeitsplatz und melden Sie sich erneut an.\n\n" +
								"Wir bitten die Unannehmlichkeiten zu entschuldigen.", "Verbindungsfehler", JOptionPane.INFORMATION_MESSAGE);
						client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Error, "Verbindungsfehler",
								"Die Verbindung zum DMSServer konnte nach einem Fehler nicht erneut wiederhergestellt werden!\n\n" +
								"Bitte beenden Sie alle Programme von BRAVANIA an diesem Arbeitsplatz und melden Sie sich erneut an.",
								0, false, true);
					}
				}

				LOG.info("Fallback-Variante erfolgreich durchgelaufen");
				onceConnected = true;
			}
		}

		// Abschließend feuern wir das serverConnected Event an unsere Listeners
		fireConnected(commEngine.getTargetAddress().getHostString());
	}

	private void fireConnected(String remoteHost) {
		this.online = true;
		for (ServerConnectionListener listener : connectionListeners) {
			try {
				listener.serverConnected(remoteHost);
			} catch(RuntimeException e) {
				LOG.error("Laufzeitfehler beim Benachrichtigen des Listeners", e);
			}
		}
		serverConnected(remoteHost);

		synchronized (waitForConnectionMonitor) {
			waitForConnectionMonitor.notifyAll();
		}
	}

	private void fireDisconnected(String remoteHost) {
		this.online = false;
		for (ServerConnectionListener listener : connectionListeners) {
			listener.serverDisconnected(remoteHost);
		}
		serverDisconnected(remoteHost);
	}

	private void init() {
		commEngine = CommunicationManager.createClientCommEngine("DMSClient");
		dmsServiceStub = new DMSServiceStub(client, commEngine);
		genericService = new GenericServiceProxy(client, commEngine);

		String targetHost = client.getConfig().getString("server.comm.endpoint-ip");
		int serverPort = client.getConfig().getInteger("server.comm.endpoint-port", 37271);
		if (targetHost != null) {
			previousWorkingConnection = new UnresolvedInetSocketAdress(targetHost, serverPort);
			operateMode = MODE_START_CONFIG;
		}

		// JGeneric
		this.channelAdapter = new SynchronousTransferChannelAdapter(new RequestSender() {
			@Override
			public String sendRequest(String json) throws IOException {
				try {
					return new String(commEngine.callRemoteMethod("GenericService", (short) 2,
							json.getBytes( StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
				} catch (ServiceException e) {
					throw new IOException("Fehler beim Senden der Nachricht an den Server", e);
				} catch (RemoteException e) {
					throw new IOException("Fehler beim Senden der Nachricht an den Server", e);
				} catch (InterruptedException e) {
					throw new IOException("Fehler beim Senden der Nachricht an den Server", e);
				}
			}
		});

		// DMSSession und LoginSession aus dem Context übertragen, falls vorhanden.
		this.channelAdapter.addServerInHandler(h -> {

			Object o = h.getCtxParameter("login-session-id");
			if (o != null) {
				int sessionId = Integer.parseInt(o.toString());
				DMSSessionContext sessionContext = client.getDMSEnvironment().getDmsSessionContext();
				DMSSession dmsSession = sessionContext.findDMSSessionByLoginSessionID(sessionId);
				if (dmsSession != null) {
	    			JGenericRequestContext.setAttribute("de.bravania.client.dms.session.DMSSession", dmsSession);
	    			JGenericRequestContext.setAttribute("de.kfz3000.LoginSession", dmsSession.getLoginSession());
				}
			}

			// Übertragung des Native-Handles.
			o = h.getCtxParameter("native-window-handle");
			if (o != null) {
				WinDef.HWND handle = new WinDef.HWND(new Pointer(Long.parseUnsignedLong(o.toString().substring(2), 16)));
				JGenericRequestContext.setAttribute("com.sun.jna.platform.win32.HWND", handle);
			}
		});

		this.jGenericClient = client.getJGenericServer().createClient(channelAdapter);
		client.getJGenericServer().registerProvider(ClientProgressUiService.class, new ClientProgressUiServiceImpl(null));
	}

	private void serverConnected(String remoteHost) {
		if (offlineNotification != null) {
			// Wir schliessen den Offline-Hinweis denn wir sind nun wieder verfügbar
			if (offlineNotification.isDisplayed()) {
				offlineNotification.close();
				offlineNotification = null;
			}
			client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Information, "Verbindung wiederhergestellt", "Die Verbindung zum DMSServer wurde wiederhergestellt. Alle Funktionen von BRAVANIA stehen Ihnen wieder zur Verfügung.", -1, true, false);
		}
	}

	private void serverDisconnected(String remoteHost) {
		// Wir tun nur was, wenn wir gestartet sind.
		if (getEngineState() == Engine.EngineState.STARTED) {
			if (prepareDisconnectInfo != null) { // Bedeutet voraus ging eine Ankündigung
				LOG.warn("Die Verbindung zum DMSServer (" + currentTargetAddress.getAddress().getHostAddress() + ") wurde durch den DMSServer getrennt. " + prepareDisconnectInfo);
			} else {
				LOG.warn("Die Verbindung zum DMSServer (" + currentTargetAddress.getAddress().getHostAddress() + ") wurde unerwartet getrennt");
			}

			// Wir senden unsere Trenn-Notification
			if ((offlineNotification == null) || (!offlineNotification.isDisplayed())) {
				if (prepareDisconnectInfo != null) { // Bedeutet voraus ging eine Ankündigung
					boolean isRestart = prepareDisconnectInfo.isRestart();
					boolean isShutdownHook = prepareDisconnectInfo.isShutdownHook();
					String reason = prepareDisconnectInfo.getReason();

					if ((isRestart) && (!isShutdownHook)) {
						offlineNotification = client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Information,
								"Der DMSServer wird neu gestartet",
								"Wegen geplanten Wartungsarbeiten am DMSServer wird dieser gerade neu gestartet.\n" +
								(reason != null ? "Grund des Neustarts: " + reason + "\n\n" : "\n") +
								"Sie können normal weiter arbeiten. Während des Neustarts stehen Ihnen möglicherweise jedoch nicht alle Funktionen von BRAVANIA zur Verfügung.\n\n" +
								"Sie werden benachrichtigt sobald die Verbindung wiederhergestellt wurde.",
								0, true, true);
					} else {
						if ((isRestart) && (isShutdownHook)) {
							offlineNotification = client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Error,
									"Der DMSServer wurde unerwartet herunter gefahren",
									"Der DMSServer wurde unerwartet herunter gefahren. Der Grund dafür ist nicht bekannt!\n" +
									"Die Verbindung wird automatisch wiederhergestellt, sobald der Server erneut zur Verfügung steht.\n\n" +
									"<b>Die Weiterarbeit an BRAVANIA wird nicht empfohlen!</b>\n\n" +
									"Sie werden benachrichtigt sobald die Verbindung wiederhergestellt wurde.",
									0, true, true);
						} else {
							offlineNotification = client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Error,
									"Der DMSServer wurde herunter gefahren",
									"Der DMSServer wurde absichtlich herunter gefahren.\n" +
									(reason != null ? "Grund des herunterfahrens: " + reason + "\n\n" : "Der Grund dafür ist nicht bekannt!\n") +
									"Die Verbindung wird automatisch wiederhergestellt, sobald der Server erneut zur Verfügung steht.\n\n" +
									"<b>Die Weiterarbeit an BRAVANIA wird nicht empfohlen!</b>\n\n" +
									"Sie werden benachrichtigt sobald die Verbindung wiederhergestellt wurde.",
									0, true, true);
						}
					}

					prepareDisconnectInfo = null;
				} else {
					offlineNotification = client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Warning,
							"Verbindung zum DMSServer getrennt",
							"Die Verbindung zum DMSServer wurde unterbrochen. Die Verbindung wird automatisch wiederhergestellt, sobald der Server erneut zur Verfügung steht.\n\n" +
							"Sie können normal weiter arbeiten. Während die Verbindung unterbrochen ist, stehen Ihnen möglicherweise jedoch nicht alle Funktionen von BRAVANIA zur Verfügung.\n\n" +
							"Sie werden benachrichtigt sobald die Verbindung wiederhergestellt wurde.",
							0, true, true);
				}
			}
		}
	}

}
