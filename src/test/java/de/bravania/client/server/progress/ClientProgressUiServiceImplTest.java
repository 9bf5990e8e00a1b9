package de.bravania.client.server.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.LocalConfig;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.server.ServerEngine;
import de.bravania.stub.dmsserver.DMSServer;
import de.bravania.stub.dmsserver.ProgressJob;
import de.kfz3000.jgeneric.api.progress.ProgressOutcome;
import de.renvofen.jgeneric.JGenericEndpointFactory;
import de.renvofen.jgeneric.JGenericServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A job of the stand-in DMS server shows its progress on the client over JSON-RPC; Cancel in the dialog reaches the job. Needs a display.
 */
class ClientProgressUiServiceImplTest
{
	@TempDir
	static Path						dir;

	static DMSServer				server;
	static ServerEngine				engine;
	static SocketControllerEngine	controllerEngine;

	@BeforeAll
	static void startServerAndEngine() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		Properties settings = new Properties();
		settings.setProperty(DMSServer.KEY_PORT, "0");
		settings.setProperty(DMSServer.KEY_SLP_PORT, "0");
		settings.setProperty(DMSServer.KEY_DB_NAME, "dmsserver_test_progressui");
		settings.setProperty(DMSServer.KEY_DB_DROP_ON_STOP, "true");
		server = new DMSServer(settings);
		server.start();

		Files.writeString(dir.resolve("clientConfig.prop"), "comm.server.endpoint.loaded.ip.count=1\ncomm.server.endpoint.loaded.ip.entry.0=127.0.0.1\n"
				+ "comm.server.endpoint.serverPort=" + server.getPort() + "\n");
		DMSEnvironment dmsEnvironment = new DMSEnvironment(CobolEnvironmentType.ISCobol, dir.toFile(), dir.resolve("iscobol.properties").toFile());
		LocalConfig config = new LocalConfig(new File(dir.toFile(), "config.xml"), "Test");
		UUID uuid = UUID.randomUUID();
		JGenericServer jGenericServer = JGenericEndpointFactory.createServer();
		controllerEngine = new SocketControllerEngine(null, new ServerSocket(0));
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
					return engine;
				default:
					throw new AssertionError("Unerwarteter Aufruf: " + method);
			}
		});
		engine = new ServerEngine(client);
		engine.startEngine();
		engine.waitForConnection(10000);
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (engine != null)
			engine.shutdownEngine(true);
		if (server != null)
			server.stop();
		if (controllerEngine != null)
			controllerEngine.shutdownEngine();
	}

	@Test
	void startUpdatesAndOkFinishShowAndCloseTheDialog() throws Exception
	{
		ProgressJob job = new ProgressJob(server, server.getConnectionSessions().get(0), null, null, "Export", 2, false, 300);
		CompletableFuture<ProgressOutcome> outcome = CompletableFuture.supplyAsync(() -> execute(job));

		ProgressDialog dialog = waitForDialog(job.getProgressId());
		waitForText(dialog, "Schritt 1 von 2");
		assertEquals("Export", dialog.getTitle());
		assertFalse(button(dialog, "Abbrechen").isEnabled());

		assertEquals(ProgressOutcome.OK, outcome.get(10, TimeUnit.SECONDS));
		waitForText(dialog, "Abgeschlossen");
		waitUntil(() -> !dialog.isDisplayable());
	}

	@Test
	void cancelInTheDialogCancelsTheServerJob() throws Exception
	{
		ProgressJob job = new ProgressJob(server, server.getConnectionSessions().get(0), null, null, "Rechnungslauf", 100, true, 100);
		CompletableFuture<ProgressOutcome> outcome = CompletableFuture.supplyAsync(() -> execute(job));

		ProgressDialog dialog = waitForDialog(job.getProgressId());
		waitForText(dialog, "Schritt 1 von 100");
		SwingUtilities.invokeAndWait(button(dialog, "Abbrechen")::doClick);

		assertEquals(ProgressOutcome.CANCELED, outcome.get(5, TimeUnit.SECONDS));
		assertTrue(dialog.getDetail().contains("Abbruch angefordert"));
		waitUntil(() -> !dialog.isDisplayable());
	}

	private static ProgressOutcome execute(ProgressJob job)
	{
		try
		{
			return job.execute();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static ProgressDialog waitForDialog(String progressId) throws Exception
	{
		List<ProgressDialog> found = new ArrayList<>();
		waitUntil(() -> {
			for (Window window : Window.getWindows())
			{
				if (window instanceof ProgressDialog dialog && dialog.getProgressId().equals(progressId) && dialog.isShowing())
					found.add(dialog);
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	private static void waitForText(Container container, String text) throws Exception
	{
		waitUntil(() -> labels(container).contains(text));
	}

	private static List<String> labels(Container container)
	{
		List<String> labels = new ArrayList<>();
		for (Component child : container.getComponents())
		{
			if (child instanceof JLabel label)
				labels.add(label.getText());
			if (child instanceof Container inner)
				labels.addAll(labels(inner));
		}
		return labels;
	}

	private static AbstractButton button(Container container, String text)
	{
		for (Component child : container.getComponents())
		{
			if (child instanceof AbstractButton button && text.equals(button.getText()))
				return button;
			if (child instanceof Container inner)
			{
				AbstractButton button = button(inner, text);
				if (button != null)
					return button;
			}
		}
		return null;
	}

	private interface Condition
	{
		boolean holds();
	}

	/**
	 * Checks the condition on the event thread until it holds (at most 10 s).
	 */
	private static void waitUntil(Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		boolean[] holds = { false };
		while (true)
		{
			SwingUtilities.invokeAndWait(() -> holds[0] = condition.holds());
			if (holds[0])
				return;
			assertTrue(System.currentTimeMillis() < end, "Bedingung nicht erfüllt");
			Thread.sleep(20);
		}
	}
}
