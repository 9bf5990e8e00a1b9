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
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

/**
 * Testhilfe: ein Ersatz-DMSServer mit eigener Datenbank und Test-Clients, deren ServerEngine mit ihm verbunden ist (wie in
 * ServerEngineTest).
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
	 * @return	Ein Client, dessen gestartete ServerEngine online ist
	 */
	public static Client startClient(DMSServer server, Path dir) throws Exception
	{
		Files.writeString(dir.resolve("clientConfig.prop"), "comm.server.endpoint.loaded.ip.count=1\ncomm.server.endpoint.loaded.ip.entry.0=127.0.0.1\n"
				+ "comm.server.endpoint.serverPort=" + server.getPort() + "\n");
		DMSEnvironment dmsEnvironment = new DMSEnvironment(CobolEnvironmentType.ISCobol, dir.toFile(), dir.resolve("iscobol.properties").toFile());
		UUID uuid = UUID.randomUUID();
		LocalConfig config = new LocalConfig(new File(dir.toFile(), uuid + ".xml"), "Test");
		JGenericServer jGenericServer = JGenericEndpointFactory.createServer();
		SocketControllerEngine controllerEngine = new SocketControllerEngine(null, new ServerSocket(0));
		ServerEngine[] engine = new ServerEngine[1];
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class }, (proxy, method, args) -> {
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
					return engine[0];
				default:
					throw new AssertionError("Unerwarteter Aufruf: " + method);
			}
		});
		engine[0] = new ServerEngine(client);
		engine[0].startEngine();
		engine[0].waitForConnection(10000);
		return client;
	}

	public static void stopClient(Client client) throws Exception
	{
		client.getServerEngine().shutdownEngine(true);
		client.getControllerEngine().shutdownEngine();
	}
}
