package de.bravania.client.server;

import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.LifecycleService;
import de.bravania.client.LocalConfig;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.db.DatabaseEngine;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.session.ApplicationSession;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.message.MessageEngine;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.stub.dmsserver.DMSServer;
import de.renvofen.jgeneric.JGenericEndpointFactory;
import de.renvofen.jgeneric.JGenericServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Properties;
import java.util.UUID;

/**
 * Testhilfe: ein Ersatz-DMSServer mit eigener Datenbank und Test-Clients, deren ServerEngine mit ihm verbunden ist.
 */
public final class StandInServerClient
{
	private StandInServerClient()
	{
	}

	public static DMSServer startServer(String databaseName) throws Exception
	{
		Properties settings = new Properties();
		settings.setProperty(DMSServer.KEY_PORT, "0");
		settings.setProperty(DMSServer.KEY_SLP_PORT, "0");
		settings.setProperty(DMSServer.KEY_DB_NAME, databaseName);
		settings.setProperty(DMSServer.KEY_DB_DROP_ON_STOP, "true");
		DMSServer server = new DMSServer(settings);
		server.start();
		return server;
	}

	/**
	 * Schreibt die clientConfig.prop, über die die ServerEngine eines Clients in dir den Server findet.
	 */
	public static void writeClientConfig(DMSServer server, Path dir) throws IOException
	{
		Files.writeString(dir.resolve("clientConfig.prop"), "comm.server.endpoint.loaded.ip.count=1\ncomm.server.endpoint.loaded.ip.entry.0=127.0.0.1\n"
				+ "comm.server.endpoint.serverPort=" + server.getPort() + "\n");
	}

	/**
	 * @param more	Beantwortet die übrigen Aufrufe am Client; null: jeder ist unerwartet
	 * @return	Ein Client mit DMS-Umgebung in dir, eigener LocalConfig, UUID, JGenericServer und (nicht gestarteter)
	 * 			SocketControllerEngine, (nicht gestarteter) MessageEngine und NotificationEngine; noch ohne ServerEngine. Seine DatabaseEngine baut beim
	 * 			ersten Abruf ihren Pool zur Datenbank des verbundenen Servers auf.
	 */
	public static Client createClient(Path dir, InvocationHandler more) throws Exception
	{
		ClientDouble clientDouble = new ClientDouble(dir, more);
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class }, clientDouble);
		clientDouble.controllerEngine = new SocketControllerEngine(client, new ServerSocket(0));
		clientDouble.messageEngine = new MessageEngine(client);
		return client;
	}

	/**
	 * Startet die ServerEngine des Clients und wartet auf die Verbindung.
	 *
	 * @return	Die ServerEngine, die der Client von nun an liefert
	 */
	public static ServerEngine connect(Client client) throws Exception
	{
		ClientDouble clientDouble = (ClientDouble) Proxy.getInvocationHandler(client);
		clientDouble.serverEngine = new ServerEngine(client);
		clientDouble.serverEngine.startEngine();
		clientDouble.serverEngine.waitForConnection(10000);
		return clientDouble.serverEngine;
	}

	/**
	 * @return	Ein Client, dessen gestartete ServerEngine online ist
	 */
	public static Client startClient(DMSServer server, Path dir) throws Exception
	{
		writeClientConfig(server, dir);
		Client client = createClient(dir, null);
		connect(client);
		return client;
	}

	public static void stopClient(Client client) throws Exception
	{
		if (client.getServerEngine() != null)
			client.getServerEngine().shutdownEngine(true);
		client.getControllerEngine().shutdownEngine();
	}

	/**
	 * Ein Client, der DMS-Programme starten kann: bin/iscrun in dir ist ein Skript, das nur wartet. Die SocketControllerEngine
	 * läuft, die DMS-Umgebung kennt den Client und die ServerEngine ist verbunden.
	 *
	 * @param more	Beantwortet die Aufrufe außer getLifecycleService, getStartParams, checkPreLoginConditions und isGlobalTrace;
	 * 			null: jeder ist unerwartet
	 */
	public static Client startSessionClient(DMSServer server, Path dir, InvocationHandler more) throws Exception
	{
		writeClientConfig(server, dir);
		Path iscrun = dir.resolve("bin/iscrun");
		Files.createDirectories(iscrun.getParent());
		Files.writeString(iscrun, "#!/bin/sh\nexec sleep 600\n");
		iscrun.toFile().setExecutable(true);
		LifecycleService lifecycleService = new LifecycleService()
		{
			@Override
			public void incrementLifecycleReference()
			{
			}

			@Override
			public void decrementLifecycleReference()
			{
			}
		};
		Client client = createClient(dir, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getLifecycleService":
					return lifecycleService;
				case "getStartParams":
				case "checkPreLoginConditions":
					return null;
				case "isGlobalTrace":
					return false;
				default:
					if (more == null)
						throw new AssertionError("Unerwarteter Aufruf: " + method);
					return more.invoke(proxy, method, args);
			}
		});
		client.getControllerEngine().startEngine();
		client.getDMSEnvironment().setClient(client);
		connect(client);
		return client;
	}

	/**
	 * Meldet MMU in Firma 1 an und startet das Programm.
	 *
	 * @param application	null: das Hauptmenü
	 * @return	Die DMS-Session, die dabei hinzukam
	 */
	public static DMSSession startProgram(Client client, AbstractApplication application) throws Exception
	{
		DMSEnvironment dmsEnvironment = client.getDMSEnvironment();
		Collection<DMSSession> before = dmsEnvironment.getRunningSessions();
		dmsEnvironment.startApplication(new KFZUser("MMU", "start", 1), application);
		for (DMSSession session : dmsEnvironment.getRunningSessions())
		{
			if (!before.contains(session))
				return session;
		}
		throw new AssertionError("Keine neue DMS-Session für " + application);
	}

	/**
	 * Bricht die Programme aller DMS-Sessions ab, wartet bis zu 10 Sekunden auf das Ende der Sessions und beendet den Client.
	 */
	public static void stopSessionClient(Client client) throws Exception
	{
		DMSEnvironment dmsEnvironment = client.getDMSEnvironment();
		for (DMSSession session : dmsEnvironment.getRunningSessions())
		{
			for (int threadNumber = 1; threadNumber < 50; threadNumber++)
			{
				ApplicationSession applicationSession = session.getApplicationSessionByThreadId(threadNumber);
				if (applicationSession != null)
					applicationSession.stopThread(0);
			}
		}
		for (int i = 0; i < 100 && !dmsEnvironment.getRunningSessions().isEmpty(); i++)
			Thread.sleep(100);
		stopClient(client);
	}

	/**
	 * Eine Verbindung zum Controller-Socket des Clients für eine Zeile.
	 *
	 * @return	Die Antwort auf die Zeile
	 */
	public static String send(Client client, String line) throws IOException
	{
		try (ControllerPeer peer = new ControllerPeer(client))
		{
			return peer.send(line);
		}
	}

	private static final class ClientDouble implements InvocationHandler
	{
		private final DMSEnvironment	dmsEnvironment;
		private final UUID				uuid			= UUID.randomUUID();
		private final LocalConfig		config;
		private final JGenericServer	jGenericServer	= JGenericEndpointFactory.createServer();
		private final InvocationHandler	more;
		private SocketControllerEngine	controllerEngine;
		private ServerEngine			serverEngine;
		private DatabaseEngine			databaseEngine;
		private MessageEngine			messageEngine;
		private final NotificationEngine	notificationEngine	= new NotificationEngine();

		private ClientDouble(Path dir, InvocationHandler more) throws Exception
		{
			dmsEnvironment = new DMSEnvironment(CobolEnvironmentType.ISCobol, dir.toFile(), dir.resolve("iscobol.properties").toFile());
			config = new LocalConfig(new File(dir.toFile(), uuid + ".xml"), "Test");
			this.more = more;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			switch (method.getName())
			{
				case "getConfig":
					return config;
				case "getUuid":
					return uuid;
				case "getJGenericServer":
					return jGenericServer;
				case "getControllerEngine":
					return controllerEngine;
				case "getDMSEnvironment":
					return dmsEnvironment;
				case "getServerEngine":
					return serverEngine;
				case "getDatabaseEngine":
					if (databaseEngine == null)
					{
						databaseEngine = new DatabaseEngine((Client) proxy);
						databaseEngine.serverConnected("127.0.0.1");
					}
					return databaseEngine;
				case "getMessageEngine":
					return messageEngine;
				case "getNotificationEngine":
					return notificationEngine;
				default:
					if (more == null)
						throw new AssertionError("Unerwarteter Aufruf: " + method);
					return more.invoke(proxy, method, args);
			}
		}
	}
}
