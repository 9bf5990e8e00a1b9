/*
 * Runs the client-side update worker against a DMSServer whose update target is a temporary DMS
 * directory, through the same UI panels a user sees. Each test starts a connection, a state model
 * and a WorkerThread, waits until the start button is enabled and clicks it on the Swing thread.
 * State changes collect in a queue, and the log text is read from the panel. The first two states
 * show how the run ended, and version.dat and changelog.dat in the directory show what the server
 * wrote or restored. Before each test the directory is reset to the sample changelog without
 * version.dat.
 */
package de.bravania.client.tools.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.changelogs.xml.ChangelogDef;
import de.bravania.client.dms.changelogs.xml.ChangelogsDef;
import de.bravania.client.dms.changelogs.xml.ObjectFactory;
import de.bravania.client.tools.updater.state.UpdateStateListener.UpdateProcessState;
import de.bravania.client.tools.updater.state.UpdateStateModel;
import de.bravania.client.tools.updater.ui.UIUpdaterImpl;
import de.bravania.client.tools.updater.ui.UpdaterPanel;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.stub.dmsserver.DMSServer;

import jakarta.xml.bind.JAXBContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Der Update-Vorgang gegen den Ersatz-DMSServer: der Benutzer startet mit "Update starten", der Server spielt das Update in ein
 * DMS-Verzeichnis ein und meldet jeden Schritt.
 */
class WorkerThreadTest
{
	/**
	 * Static and shared by all tests, because the server is started once and writes every update
	 * into it.
	 */
	@TempDir
	static Path									dmsBase;

	static DMSServer							server;

	/**
	 * Instance fields, so each test gets fresh panels and an empty state queue.
	 */
	final UpdaterPanel							updaterPanel	= new UpdaterPanel();
	final ButtonPanel							buttonPanel		= new ButtonPanel();
	final BlockingQueue<UpdateProcessState>		states			= new LinkedBlockingQueue<>();
	ServerConnection							connection;

	@BeforeAll
	static void startServer() throws Exception
	{
		Properties settings = new Properties();
		// Port 0 lets the system pick free ports; the SLP port is later read back with getSlpPort.
		settings.setProperty(DMSServer.KEY_PORT, "0");
		settings.setProperty(DMSServer.KEY_SLP_PORT, "0");
		settings.setProperty(DMSServer.KEY_DB_NAME, "dmsserver_test_updater");
		// Removes the named test database when the server stops.
		settings.setProperty(DMSServer.KEY_DB_DROP_ON_STOP, "true");
		settings.setProperty(DMSServer.KEY_UPDATE_DMS_BASE, dmsBase.toString());
		server = new DMSServer(settings);
		server.start();
	}

	@AfterAll
	static void stopServer()
	{
		server.stop();
	}

	@BeforeEach
	void sampleInstallation() throws Exception
	{
		// Resets the directory, since tests write version.dat and one test breaks changelog.dat.
		Files.deleteIfExists(dmsBase.resolve("version.dat"));
		Files.copy(Paths.get("stubs/dmsbase/changelog.dat"), dmsBase.resolve("changelog.dat"), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Verbindet sich wie UpdaterEngine, startet den Worker und drückt "Update starten", sobald es freigegeben ist.
	 */
	void startUpdate() throws Exception
	{
		UIUpdaterImpl uiUpdater = new UIUpdaterImpl(updaterPanel, buttonPanel);
		connection = new ServerconnectionImpl("127.0.0.1", server.getSlpPort(), uiUpdater);
		UpdateStateModel stateModel = new UpdateStateModel(uiUpdater, connection, new KFZUser("ADM", "admin", 1));
		// Every state change is queued, so endStates can wait for it from the test thread.
		stateModel.addUpdateStateListener(states::add);
		new WorkerThread(stateModel).start();
		// Waits up to ten seconds for the worker to enable "Update starten". If it never does, the
		// click below does nothing and endStates times out.
		for (int i = 0; i < 100 && !buttonPanel.getButton1().isEnabled(); i++)
			Thread.sleep(100);
		// The click runs on the event dispatch thread, as Swing components require.
		SwingUtilities.invokeAndWait(buttonPanel.getButton1()::doClick);
	}

	List<UpdateProcessState> endStates() throws Exception
	{
		// Each poll waits up to ten seconds. A timeout yields null, which List.of rejects with
		// NullPointerException, so a missing state fails the test that way.
		return List.of(states.poll(10, TimeUnit.SECONDS), states.poll(10, TimeUnit.SECONDS));
	}

	String log() throws Exception
	{
		// The empty task runs only after all events queued before it, so text appended to the log
		// area through the event queue is in place when it is read.
		SwingUtilities.invokeAndWait(() -> {
		});
		return updaterPanel.getLogArea().getText();
	}

	@Test
	void theUpdateWritesTheNewVersionAndItsChangelog() throws Exception
	{
		startUpdate();
		assertEquals(List.of(UpdateProcessState.Processing, UpdateProcessState.Finished), endStates());
		assertEquals("6.4.0", Files.readString(dmsBase.resolve("version.dat")).trim());
		ChangelogsDef changelogs = JAXBContext.newInstance(ObjectFactory.class).createUnmarshaller()
				.unmarshal(new StreamSource(dmsBase.resolve("changelog.dat").toFile()), ChangelogsDef.class).getValue();
		// Index 3 is the fourth entry, the one the update added after the sample file's three.
		ChangelogDef newest = changelogs.getChangelog().get(3);
		assertEquals(4, newest.getId());
		assertEquals("6.4.0", newest.getVersion());
		assertEquals(List.of("Update auf die Version 6.4.0, eingespielt von ADM#1"), newest.getEntry());
		assertTrue(log().contains("Update auf die Version 6.4.0 steht an"), log());
		assertTrue(log().contains("Schreibe version.dat: 6.4.0\nErgänze changelog.dat um die Version 6.4.0\nUpdate auf die Version 6.4.0 abgeschlossen\n"), log());
		assertFalse(buttonPanel.getButton1().isEnabled());

		// A second connection without UI checks on the server that no update is pending any more.
		ServerConnection again = new ServerconnectionImpl("127.0.0.1", server.getSlpPort(), null);
		again.login(new KFZUser("ADM", "admin", 1));
		assertNull(again.getPendingUpdate());
		again.closeConnection();
	}

	@Test
	void aFailingStepAbortsTheUpdate() throws Exception
	{
		// An unclosed root element makes reading changelog.dat fail during the update.
		Files.writeString(dmsBase.resolve("changelog.dat"), "<changelogs>");
		startUpdate();
		assertEquals(List.of(UpdateProcessState.Processing, UpdateProcessState.Aboard), endStates());
		assertTrue(log().contains("Update gescheitert: "), log());
		// No version.dat is left after the abort.
		assertFalse(Files.exists(dmsBase.resolve("version.dat")));
	}

	@Test
	void closingTheConnectionAbortsTheUpdateAndTheServerRestoresTheFiles() throws Exception
	{
		// Writes the old version, so that the server has something to restore.
		Files.writeString(dmsBase.resolve("version.dat"), "6.3.0\n");
		byte[] changelog = Files.readAllBytes(dmsBase.resolve("changelog.dat"));
		startUpdate();
		// Waits up to two seconds, 100 polls of 20 ms, until the worker reports the changelog
		// step; by then version.dat already holds 6.4.0.
		for (int i = 0; i < 100 && !log().contains("Ergänze changelog.dat"); i++)
			Thread.sleep(20);
		assertEquals("6.4.0", Files.readString(dmsBase.resolve("version.dat")).trim());
		// Closes the connection from the client side in the middle of the update.
		connection.closeConnection();
		assertEquals(List.of(UpdateProcessState.Processing, UpdateProcessState.Aboard), endStates());
		// The server restores the files on its own thread, so this polls up to five seconds for
		// the old content.
		for (int i = 0; i < 100 && !Files.readString(dmsBase.resolve("version.dat")).equals("6.3.0\n"); i++)
			Thread.sleep(50);
		assertEquals("6.3.0\n", Files.readString(dmsBase.resolve("version.dat")));
		assertEquals(new String(changelog), Files.readString(dmsBase.resolve("changelog.dat")));
	}
}
