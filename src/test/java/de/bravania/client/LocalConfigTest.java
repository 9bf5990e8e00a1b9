/*
 * Checks that LocalConfig writes its values to an XML file and reads them back, that it tells
 * property-change listeners about changes even without a file, and that it keeps changes marked
 * dirty when saving fails. It also checks that ConfigUpgrader.DoRoamingConfigUpgrades renames,
 * converts and removes the old keys of a version 0 config. Each test gets a fresh JUnit temporary
 * directory, so a second LocalConfig on the same file sees only what the first one wrote to disk.
 */
package de.bravania.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalConfigTest
{

	/**
	 * JUnit fills this with a new, empty directory for each test and deletes it afterwards.
	 */
	@TempDir
	File dir;

	@Test
	void synchronousConfigIsSavedAndReadBack()
	{
		File file = new File(dir, "config.xml");
		LocalConfig config = new LocalConfig(file, "Test");
		// Synchronous mode is switched on before the setters, so each setter and the delete below
		// reach the file without an explicit save; the reload on a second instance depends on
		// that.
		config.setSynchronous(true);
		config.setInteger("main.count", 3);
		config.setPoint("message.ui.chatpane.position", new Point(10, 20));
		config.setBoolean("main.running", true);
		// Deleting the key right after setting it checks that a removal is written too; the reload
		// then reads false for it.
		config.delete("main.running");

		LocalConfig reloaded = new LocalConfig(file, "Test");
		assertEquals(3, reloaded.getInteger("main.count"));
		assertEquals(new Point(10, 20), reloaded.getPoint("message.ui.chatpane.position"));
		// A missing key reads as false through getBoolean but as null through getInteger, as the
		// next line shows.
		assertFalse(reloaded.getBoolean("main.running"));
		assertNull(reloaded.getInteger("main.missing"));
		// A freshly loaded config starts with no unsaved changes.
		assertFalse(reloaded.isDirty());
	}

	@Test
	void configWithoutFileTellsItsListeners()
	{
		// With a null file there is nothing to write, yet listeners still get one event per
		// changed key, named by that key.
		LocalConfig config = new LocalConfig(null, "Test");
		List<String> changed = new ArrayList<>();
		config.addPropertyChangeListener(event -> changed.add(event.getPropertyName()));
		config.setInteger("main.count", 3);
		assertEquals(List.of("main.count"), changed);
	}

	@Test
	void failedSaveLeavesTheChangesUnsaved()
	{
		// The parent directory "fehlt" is never created, so the write fails; save must not throw,
		// and it must keep the dirty flag so the change can still be saved later.
		LocalConfig config = new LocalConfig(new File(dir, "fehlt/config.xml"), "Test");
		config.setInteger("main.count", 3);
		config.save();
		assertTrue(config.isDirty());
	}

	@Test
	void upgradeFromVersion0()
	{
		File file = new File(dir, "config.xml");
		LocalConfig config = new LocalConfig(file, "Test");
		// These keys use the old names and hold every value as a string, including the point "5,6"
		// and the port; the upgrade must turn them into typed values under new names.
		config.setString("dms.build.lastseen", "1234");
		config.setString("statistics.next.send", "2024-01-01");
		config.setString("login.last.user", "MM");
		config.setString("license.30days.warn", "true");
		config.setString("message.contactlist.position", "5,6");
		config.setString("message.events.new-message.raise", "true");
		config.setString("message.events.new-message.notify", "false");
		config.setString("comm.server.endpoint.serverPort", "4711");
		// The old values are saved while the config is still asynchronous; synchronous mode is
		// switched on only afterwards, so the test can check that the upgrader leaves it on.
		config.save();
		config.setSynchronous(true);

		ConfigUpgrader.DoRoamingConfigUpgrades(config);

		// The upgrader must hand back the caller's synchronous setting unchanged.
		assertTrue(config.isSynchronous());
		LocalConfig upgraded = new LocalConfig(file, "Test");
		// After the upgrade the file records config version 1.
		assertEquals(1, upgraded.getInteger("config-version"));
		assertEquals("2024-01-01", upgraded.getString("main.statistics.next-send"));
		assertEquals("MM", upgraded.getString("main.ui.login.last-user"));
		assertEquals(new Point(5, 6), upgraded.getPoint("message.ui.contactlist.position"));
		assertEquals(4711, upgraded.getInteger("server.comm.endpoint-port"));
		assertTrue(upgraded.getBoolean("message.events.new-message.raise"));
		// With true as the default, this check passes only if the stored "false" came through the
		// upgrade as a boolean.
		assertFalse(upgraded.getBoolean("message.events.new-message.notify", true));
		assertTrue(upgraded.getBoolean("message.events.new-message.auto-open", true));
		// These keys were never set, and the upgrade must not create them.
		assertNull(upgraded.getString("main.ui.login.last-firma"));
		assertNull(upgraded.getInteger("message.ui.chatpane.devider.location"));
		// Each old key must be gone after the upgrade; the key doubles as the assertion message,
		// so a failure names it.
		for (String removed : new String[] { "dms.build.lastseen", "statistics.next.send", "login.last.user",
				"license.30days.warn", "message.contactlist.position", "comm.server.endpoint.serverPort" })
		{
			assertNull(upgraded.getString(removed), removed);
		}
	}

}
