// Stands in for the maker's DMS server: the program itself (settings, database, comm engine on 37271, text protocol on 37268, console).
package de.bravania.stub.dmsserver;

import com.google.protobuf.InvalidProtocolBufferException;

import de.bravania.shared.communication.service.hybrid.GenericServiceMessages;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ConnectionState;
import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.server.ServerCommEngine;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.jgeneric.api.HelloWorldService;
import de.kfz3000.jgeneric.api.JGenericBootstrap;
import de.kfz3000.jgeneric.api.progress.ServerJobControlService;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIH;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.PartsMaster;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster;
import de.renvofen.jgeneric.JGenericEndpointFactory;
import de.renvofen.jgeneric.JGenericServer;
import de.renvofen.jgeneric.transport.SynchronousTransferChannelAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ersatz des DMSServers. Er legt beim Start seine Datenbank an, nimmt Clients über die Kommunikations-Engine an (Dienste
 * "DMSService" und "GenericService") und beantwortet das Single-Line-Protocol.
 * <p>
 * Einstellungen (Schlüssel mit Vorgabe): {@value #KEY_BIND_HOST}=127.0.0.1, {@value #KEY_PORT}=37271, {@value #KEY_SLP_PORT}=37268
 * (Port 0 wählt einen freien Port), {@value #KEY_DB_URL}=jdbc:postgresql://127.0.0.1:5432/postgres (eine bestehende Datenbank, über
 * die die eigene angelegt wird), {@value #KEY_DB_NAME}=dmsserver, {@value #KEY_DB_USER}=postgres, {@value #KEY_DB_PASSWORD}=leer,
 * {@value #KEY_DB_DROP_ON_STOP}=false, {@value #KEY_CLIENT_DB_HOST}=127.0.0.1 (der Datenbank-Host für die Clients; 127.0.0.1 steht
 * für den Rechner des Servers), {@value #KEY_MAX_DEVIATION}=300000, {@value #KEY_TEST_ENVIRONMENT}=true, {@value #KEY_UPDATE_DMS_BASE}=leer (das
 * DMS-Verzeichnis, das das Update erhält), {@value #KEY_UPDATE_VERSION}=6.4.0 (die Version des Updates).
 */
public class DMSServer
{
	private static final Logger											LOG						= LoggerFactory.getLogger(DMSServer.class);

	public static final String											KEY_BIND_HOST			= "dmsserver.bind-host";
	public static final String											KEY_PORT				= "dmsserver.port";
	public static final String											KEY_SLP_PORT			= "dmsserver.slp-port";
	public static final String											KEY_DB_URL				= "dmsserver.db.url";
	public static final String											KEY_DB_NAME				= "dmsserver.db.name";
	public static final String											KEY_DB_USER				= "dmsserver.db.user";
	public static final String											KEY_DB_PASSWORD			= "dmsserver.db.password";
	public static final String											KEY_DB_DROP_ON_STOP		= "dmsserver.db.drop-on-stop";
	public static final String											KEY_CLIENT_DB_HOST		= "dmsserver.client.db.host";
	public static final String											KEY_MAX_DEVIATION		= "dmsserver.client.localtime.max-deviation";
	public static final String											KEY_TEST_ENVIRONMENT	= "dmsserver.test-environment";
	public static final String											KEY_UPDATE_DMS_BASE		= "dmsserver.update.dms-base-path";
	public static final String											KEY_UPDATE_VERSION		= "dmsserver.update.version";
	/** Systemeigenschaft mit dem Pfad der Einstellungsdatei; ohne Angabe dmsserver.properties im Arbeitsverzeichnis */
	public static final String											KEY_SETTINGS_FILE		= "dmsserver.settings";

	private static final Properties										DEFAULTS				= new Properties();

	static
	{
		DEFAULTS.setProperty(KEY_BIND_HOST, "127.0.0.1");
		DEFAULTS.setProperty(KEY_PORT, "37271");
		DEFAULTS.setProperty(KEY_SLP_PORT, "37268");
		DEFAULTS.setProperty(KEY_DB_URL, "jdbc:postgresql://127.0.0.1:5432/postgres");
		DEFAULTS.setProperty(KEY_DB_NAME, "dmsserver");
		DEFAULTS.setProperty(KEY_DB_USER, "postgres");
		DEFAULTS.setProperty(KEY_DB_PASSWORD, "");
		DEFAULTS.setProperty(KEY_DB_DROP_ON_STOP, "false");
		DEFAULTS.setProperty(KEY_CLIENT_DB_HOST, "127.0.0.1");
		DEFAULTS.setProperty(KEY_MAX_DEVIATION, "300000");
		DEFAULTS.setProperty(KEY_TEST_ENVIRONMENT, "true");
		DEFAULTS.setProperty(KEY_UPDATE_VERSION, "6.4.0");
	}

	private final Properties											settings				= new Properties(DEFAULTS);
	private final ServerDatabase										database;
	private final ServerCommEngine										commEngine;
	private final SingleLineProtocolServer								slpServer;
	private final JGenericServer										jGenericServer;
	private final MessageRoute											messageRoute			= new MessageRoute(this);

	/** Der mit connect angemeldete Client je Verbindung */
	private final Map<ConnectionSession, String>						clientUuids				= new ConcurrentHashMap<>();
	/** Die Clients, die sich seit dem Start angemeldet haben; nur sie können reconnect nutzen */
	private final Set<String>											registeredClients		= ConcurrentHashMap.newKeySet();
	private final Map<ConnectionSession, SynchronousTransferChannelAdapter>	channelAdapters			= new ConcurrentHashMap<>();

	private boolean														started;

	/**
	 * @param settings	Die Einstellungen; fehlende Schlüssel haben ihre Vorgabe
	 */
	public DMSServer(Properties settings)
	{
		this.settings.putAll(settings);
		String bindHost = getSetting(KEY_BIND_HOST);
		database = new ServerDatabase(getSetting(KEY_DB_URL), getSetting(KEY_DB_NAME), getSetting(KEY_DB_USER), getSetting(KEY_DB_PASSWORD));
		commEngine = new ServerCommEngine(bindHost, Integer.parseInt(getSetting(KEY_PORT)));
		slpServer = new SingleLineProtocolServer(database, bindHost, Integer.parseInt(getSetting(KEY_SLP_PORT)),
				new DMSUpdate(database, getSetting(KEY_UPDATE_DMS_BASE), getSetting(KEY_UPDATE_VERSION)));

		JGenericBootstrap.initialize();
		jGenericServer = JGenericEndpointFactory.createServer();
		jGenericServer.registerProvider(HelloWorldService.class, new HelloWorldServiceImpl());
		jGenericServer.registerProvider(ServerJobControlService.class, new ServerJobControlServiceImpl());
		jGenericServer.registerProvider(ServiceMaster.class, new HyundaiServiceMasterImpl(this));
		HyundaiDIHImpl hyundaiDIH = new HyundaiDIHImpl(this);
		jGenericServer.registerProvider(DIH.class, hyundaiDIH);
		jGenericServer.registerProvider(PartsMaster.class, hyundaiDIH);

		commEngine.getProtocolServer().addLocalService(new DMSServiceImpl(this));
		commEngine.getProtocolServer().addLocalService(new GenericServiceImpl(this));
		commEngine.getProtocolServer().addLocalService(new SMSServiceImpl(this));
		commEngine.getProtocolServer().addLocalService(new InventurServiceImpl(this));
		commEngine.addConnectionStateListener(this::connectionStateChanged);
	}

	/**
	 * Startet den Server mit den Einstellungen aus der Einstellungsdatei und den Systemeigenschaften und liest danach Kommandos von
	 * der Standardeingabe.
	 */
	public static void main(String[] args) throws Exception
	{
		DMSServer server = new DMSServer(loadSettings());
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "dmsserver-shutdown"));
		System.out.println("DMSServer läuft: Kommunikation auf " + server.getSetting(KEY_BIND_HOST) + ":" + server.getPort() + ", Single-Line-Protocol auf Port "
				+ server.getSlpPort() + ", Datenbank " + server.getDatabase().getDatabaseName() + ". 'help' zeigt die Kommandos.");
		if (new ServerConsole(server, System.in, System.out).run())
			System.exit(0);
	}

	/**
	 * @return	Die Einstellungen aus der Datei ({@value #KEY_SETTINGS_FILE}, sonst dmsserver.properties, falls vorhanden), überschrieben
	 *         von Systemeigenschaften, die mit "dmsserver." beginnen
	 */
	public static Properties loadSettings() throws IOException
	{
		Properties settings = new Properties();
		File file = new File(System.getProperty(KEY_SETTINGS_FILE, "dmsserver.properties"));
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				settings.load(in);
			}
		}
		for (String key : System.getProperties().stringPropertyNames())
		{
			if (key.startsWith("dmsserver.") && !key.equals(KEY_SETTINGS_FILE))
				settings.setProperty(key, System.getProperty(key));
		}
		return settings;
	}

	/**
	 * Legt die Datenbank an, falls sie fehlt, und öffnet die Ports.
	 */
	public synchronized void start() throws SQLException, IOException
	{
		database.prepare();
		slpServer.start();
		try
		{
			commEngine.startEngine();
		}
		catch (RuntimeException e)
		{
			slpServer.stop();
			throw e;
		}
		started = true;
		LOG.info("DMSServer gestartet auf Port " + getPort() + " (Single-Line-Protocol " + getSlpPort() + ")");
	}

	/**
	 * Schließt Ports und Verbindungen; mit {@value #KEY_DB_DROP_ON_STOP}=true wird die Datenbank gelöscht.
	 */
	public synchronized void stop()
	{
		if (!started)
			return;
		started = false;
		commEngine.stopEngine();
		slpServer.stop();
		if (Boolean.parseBoolean(getSetting(KEY_DB_DROP_ON_STOP)))
		{
			try
			{
				database.drop();
			}
			catch (SQLException e)
			{
				LOG.error("Die Datenbank konnte nicht gelöscht werden", e);
			}
		}
		LOG.info("DMSServer beendet");
	}

	/**
	 * Startet die Kommunikation neu (core/rebootServer): die Verbindungen werden getrennt, die Clients verbinden sich wieder.
	 */
	public synchronized void restart()
	{
		if (!started)
			return;
		commEngine.stopEngine();
		commEngine.startEngine();
		LOG.info("DMSServer neu gestartet");
	}

	public String getSetting(String key)
	{
		return settings.getProperty(key);
	}

	/**
	 * @return	Der Port der Kommunikation (nach dem Start auch bei Port 0)
	 */
	public int getPort()
	{
		return commEngine.getLocalPort();
	}

	/**
	 * @return	Der Port des Single-Line-Protocols (nach dem Start auch bei Port 0)
	 */
	public int getSlpPort()
	{
		return slpServer.getLocalPort();
	}

	public ServerDatabase getDatabase()
	{
		return database;
	}

	public MessageRoute getMessageRoute()
	{
		return messageRoute;
	}

	public List<ConnectionSession> getConnectionSessions()
	{
		return commEngine.getConnectionSessions();
	}

	/**
	 * @return	Der mit connect angemeldete Client der Verbindung oder null
	 */
	public String getClientUuid(ConnectionSession session)
	{
		return clientUuids.get(session);
	}

	void registerClient(ConnectionSession session, String uuid)
	{
		clientUuids.put(session, uuid);
		registeredClients.add(uuid);
	}

	boolean isRegisteredInThisRun(String uuid)
	{
		return registeredClients.contains(uuid);
	}

	/**
	 * @return	True, wenn die LoginSession zu diesem Client gehört und angemeldet ist
	 */
	boolean isOpenLoginSession(String clientUuid, int loginSessionId)
	{
		if (clientUuid == null)
			return false;
		try (Connection connection = database.getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM login_sessions WHERE id = ? AND client_uuid = ? AND closed_at IS NULL"))
		{
			statement.setInt(1, loginSessionId);
			statement.setString(2, clientUuid);
			try (ResultSet rs = statement.executeQuery())
			{
				return rs.next();
			}
		}
		catch (SQLException e)
		{
			LOG.error("Die LoginSession " + loginSessionId + " konnte nicht geprüft werden", e);
			return false;
		}
	}

	/**
	 * Sendet eine generische Anfrage an den Client (GenericService #1).
	 *
	 * @param loginSessionId	Die LoginSession des Clients, in der die Anfrage läuft, oder null
	 * @return	Die Antwort des Clients als JSON-Text (GenericResponse oder Fehler)
	 */
	public String sendGeneric(ConnectionSession session, Integer loginSessionId, GenericRequest request)
			throws RemoteException, InterruptedException, InvalidProtocolBufferException
	{
		GenericServiceMessages.GenericMessageRequest.Builder message = GenericServiceMessages.GenericMessageRequest.newBuilder().setMessage(request.toString())
				.setVersion(1);
		if (loginSessionId != null)
			message.setLoginSessionId(loginSessionId);
		return GenericServiceMessages.GenericMessageResponse.parseFrom(session.callRemoteMethod("GenericService", (short) 1, message.build().toByteArray())).getMessage();
	}

	/**
	 * Sendet eine JSON-RPC-Anfrage an den Client (GenericService #2).
	 *
	 * @return	Die Antwort als JSON-Text oder null
	 */
	public String sendJsonRpc(ConnectionSession session, String json) throws RemoteException, InterruptedException
	{
		byte[] response = session.callRemoteMethod("GenericService", (short) 2, json.getBytes(StandardCharsets.UTF_8));
		return response != null ? new String(response, StandardCharsets.UTF_8) : null;
	}

	/**
	 * Verarbeitet eine JSON-RPC-Anfrage des Clients mit den Providern des Servers.
	 */
	String receiveJsonRpc(ConnectionSession session, String json)
	{
		return channelAdapters.computeIfAbsent(session, this::createChannelAdapter).receiveRequest(json);
	}

	private SynchronousTransferChannelAdapter createChannelAdapter(ConnectionSession session)
	{
		SynchronousTransferChannelAdapter channelAdapter = new SynchronousTransferChannelAdapter(json -> {
			try
			{
				return sendJsonRpc(session, json);
			}
			catch (RemoteException | InterruptedException e)
			{
				throw new IOException("Fehler beim Senden der Nachricht an den Client", e);
			}
		});
		jGenericServer.createClient(channelAdapter);
		return channelAdapter;
	}

	private void connectionStateChanged(ConnectionSession session, ConnectionState previousState, ConnectionState newState)
	{
		if (newState != ConnectionState.DISCONNECTED)
			return;
		channelAdapters.remove(session);
		String uuid = clientUuids.remove(session);
		if (uuid == null || clientUuids.containsValue(uuid))
			return;
		try (Connection connection = database.getConnection();
				PreparedStatement statement = connection.prepareStatement("UPDATE clients SET connected = false, last_seen = now() WHERE uuid = ?"))
		{
			statement.setString(1, uuid);
			statement.executeUpdate();
			messageRoute.clientConnectionChanged(connection, uuid);
		}
		catch (SQLException e)
		{
			LOG.warn("Der Client " + uuid + " konnte nicht als getrennt vermerkt werden: " + e.getLocalizedMessage());
		}
		LOG.info("Client " + uuid + " ist getrennt");
	}

	/**
	 * Vergleicht Passwörter so, wie der Client sie sendet: in Großbuchstaben, das ß bleibt erhalten.
	 */
	static boolean passwordMatches(String stored, String given)
	{
		return given != null && upperCase(given).equals(upperCase(stored));
	}

	private static String upperCase(String password)
	{
		return password.replace('\u00df', '\u9999').toUpperCase().replace('\u9999', '\u00df');
	}
}
