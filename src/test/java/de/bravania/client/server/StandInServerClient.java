package de.bravania.client.server;

import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.LocalConfig;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.dms.DMSEnvironment;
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
	 * 			SocketControllerEngine; noch ohne ServerEngine
	 */
	public static Client createClient(Path dir, InvocationHandler more) throws Exception
	{
		ClientDouble clientDouble = new ClientDouble(dir, more);
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class }, clientDouble);
		clientDouble.controllerEngine = new SocketControllerEngine(client, new ServerSocket(0));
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

	private static final class ClientDouble implements InvocationHandler
	{
		private final DMSEnvironment	dmsEnvironment;
		private final UUID				uuid			= UUID.randomUUID();
		private final LocalConfig		config;
		private final JGenericServer	jGenericServer	= JGenericEndpointFactory.createServer();
		private final InvocationHandler	more;
		private SocketControllerEngine	controllerEngine;
		private ServerEngine			serverEngine;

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
				default:
					if (more == null)
						throw new AssertionError("Unerwarteter Aufruf: " + method);
					return more.invoke(proxy, method, args);
			}
		}
	}
}
