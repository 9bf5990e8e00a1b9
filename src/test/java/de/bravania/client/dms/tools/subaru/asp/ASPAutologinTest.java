/*
 * Each test starts a server, a Subaru ASP portal and a session client, and store() saves MMU's
 * portal credentials with autologin switched on. The program is then started, and the test watches
 * the Subaru ASP frames and the portal. The first test polls the portal until ASP01's connector
 * answers a licence plate query; it then checks that a second start still shows only one frame,
 * and that EMU, stored without autologin, gets none. The second test stops the portal once the
 * pane reads "Verbunden", waits for the reconnect status, and logs out during it.
 */
package de.bravania.client.dms.tools.subaru.asp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;
import de.bravania.stub.subaru.SubaruASPPortal;
import de.kfz3000.globals.Interface;
import de.renvofen.commons.config.Config;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bei der DMS-Anmeldung eines Benutzers mit "Automatisch anmelden" öffnet sich der Subaru-ASP-Connector und meldet sich mit den
 * gespeicherten Zugangsdaten am Portal an, bei einer zweiten Anmeldung desselben Benutzers kein zweites Mal; ohne die Einstellung
 * öffnet er sich nicht.
 */
class ASPAutologinTest
{
	@TempDir
	Path			dir;

	DMSServer		server;
	SubaruASPPortal	portal;
	Client			client;

	/** Server, Portal und ein Client mit laufender ServerEngine; MMU hat "Automatisch anmelden" gewählt */
	@BeforeEach
	void start() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_subaru_asp_autologin");
		// Port 0 lets the portal take a free port, which is read back with getPort(). The map
		// holds the same user name ASP01 and password that store() writes for MMU.
		portal = new SubaruASPPortal(0, Map.of("ASP01", "subaru"));
		portal.start();
		client = StandInServerClient.startSessionClient(server, dir, null);
		// MMU uses company index 0, and the portal's port goes into the stored websocket URL so
		// the connector reaches this portal.
		store(client.getServerEngine(), "MMU", "start", 0, "ASP01", true, portal.getPort());
	}

	@AfterEach
	void stop() throws Exception
	{
		// Every Subaru ASP frame is closed on the event thread before anything stops, so no
		// connector from this test remains for the next one.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Frame.getFrames()).filter(frame -> frame.getTitle().startsWith("Subaru ASP")).forEach(Frame::dispose));
		if (client != null)
			StandInServerClient.stopSessionClient(client);
		portal.stop();
		server.stop();
	}

	@Test
	void connectorLogsInAtTheDMSLoginOnlyForUsersWithAutologin() throws Exception
	{
		// EMU, on company index 1, gets credentials for ASP02 with autologin off, so no connector
		// should open for EMU.
		store(client.getServerEngine(), "EMU", "geheim", 1, "ASP02", false, portal.getPort());

		StandInServerClient.startProgram(client, null);
		String answer = null;
		// Up to 100 tries 100 ms apart, about ten seconds in all. The portal throws
		// IllegalStateException while ASP01 is not connected, so a non-null answer means the
		// connector has logged in.
		for (int i = 0; i < 100 && answer == null; i++)
		{
			try
			{
				answer = portal.getVehiclesByLicensePlate("ASP01", "M-SU 4711");
			}
			catch (IllegalStateException notConnected)
			{
				Thread.sleep(100);
			}
		}
		assertTrue(answer != null && answer.contains("JF1GT7LL5JG000001"), answer);

		// eine zweite DMS-Anmeldung desselben Benutzers öffnet keinen zweiten Connector, der erste bleibt angemeldet
		StandInServerClient.startProgram(client, null);
		// An empty task run with invokeAndWait returns only after the events already queued on the
		// event thread have run, so any frame the second start opened is visible by now.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(1, Arrays.stream(Frame.getFrames()).filter(frame -> frame.isShowing() && "Subaru ASP (Firma 1)".equals(frame.getTitle())).count());
		assertTrue(portal.getVehiclesByLicensePlate("ASP01", "M-SU 4711").contains("JF1GT7LL5JG000001"));

		// EMU signs in through the DMS environment directly, with 2 as the KFZUser's third value;
		// the matching frame title would name company 2.
		client.getDMSEnvironment().startApplication(new KFZUser("EMU", "geheim", 2), null);
		SwingUtilities.invokeAndWait(() -> {
		});
		assertFalse(Arrays.stream(Frame.getFrames()).anyMatch(frame -> frame.isShowing() && "Subaru ASP (Firma 2)".equals(frame.getTitle())));
	}

	@Test
	void logoutDuringTheReconnectDelayEndsTheConnection() throws Exception
	{
		StandInServerClient.startProgram(client, null);
		ASPConnectorPane pane = null;
		// The frame for company 1 is looked up again on each round, since it may not exist yet.
		// The loop ends once its pane's status reads Verbunden, or after about ten seconds.
		for (int i = 0; i < 100 && (pane == null || !"Verbunden".equals(pane.aspLoginStatus.getText())); i++)
		{
			Thread.sleep(100);
			pane = Arrays.stream(Frame.getFrames()).filter(frame -> frame.isShowing() && "Subaru ASP (Firma 1)".equals(frame.getTitle()))
					.map(ASPAutologinTest::pane)
					.findFirst().orElse(null);
		}
		// Stopping the portal drops the connection. The loop then waits up to 200 × 10 ms for a
		// status ending in Neuversuch..., and the logout click falls into that reconnect delay.
		portal.stop();
		for (int i = 0; i < 200 && !pane.aspLoginStatus.getText().endsWith("Neuversuch..."); i++)
			Thread.sleep(10);
		// This copy is effectively final for the lambda, because pane is reassigned inside the
		// loop.
		ASPConnectorPane reconnecting = pane;
		SwingUtilities.invokeAndWait(() -> reconnecting.logoutButton.doClick());
		// An enabled login button marks the end of the logout. The empty invokeAndWait below lets
		// status updates that are already queued run before the check.
		for (int i = 0; i < 50 && !pane.loginButton.isEnabled(); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals("Verbindung getrennt", pane.aspLoginStatus.getText());
	}

	private static ASPConnectorPane pane(Container container)
	{
		for (Component child : container.getComponents())
		{
			// A depth-first search: a child that is an ASPConnectorPane is returned, any other
			// container is searched further, and the first match found wins.
			ASPConnectorPane pane = child instanceof ASPConnectorPane found ? found : child instanceof Container inner ? pane(inner) : null;
			if (pane != null)
				return pane;
		}
		return null;
	}

	/**
	 * Legt die Zugangsdaten und die Wahl "Automatisch anmelden" des Benutzers ab, wie es der Login-Knopf des Connectors tut.
	 */
	private static void store(ServerEngine engine, String kuerzel, String password, int company, String aspUser, boolean autologin, int portalPort)
			throws Exception
	{
		// company is an index into callGetFirmen(), not a company code. The settings are written
		// to this session's config for Interface.ID0446 before the session is logged out again.
		LoginSession loginSession = engine.callLogin(kuerzel, password, engine.callGetFirmen().get(company), 2, null).loginSession();
		Config config = loginSession.getConfig(Interface.ID0446);
		config.setString("websocket.url", "ws://127.0.0.1:" + portalPort + SubaruASPPortal.PATH);
		config.setString("websocket.username", aspUser);
		config.setString("websocket.password", "subaru");
		config.setBoolean("websocket.autologin", autologin);
		engine.callLogout(loginSession);
	}
}
