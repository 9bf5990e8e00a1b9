/*
 * Runs uploads through a DataTransferer taken from the client's connected ServerEngine and checks
 * three results: the progress events in their order, the rows the server stored, and the source
 * files left on disk. One server and one client are created for the whole class, so uploads from
 * one test stay in the database for the next. The failure test therefore compares row counts
 * before and after rather than expecting an empty table.
 */
package de.bravania.client.server.datatransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.server.ChannelProgressListener;
import de.bravania.client.server.ProgressFault;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uploads über den Ersatz-DMSServer: die Dateien landen in seiner Tabelle db_file, der Fortschritt kommt über den ClientService.
 */
class DataTransfererTest
{
	@TempDir
	static Path			dir;

	static DMSServer	server;
	static Client		client;

	@BeforeAll
	static void start() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_datatransfer");
		// startClient writes clientConfig.prop into dir with the server's port and returns only
		// after connect has waited for the ServerEngine, so every test starts with an online
		// engine.
		client = StandInServerClient.startClient(server, dir);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The null checks cover a failed start(); JUnit still runs AfterAll then, and the field
		// that was never assigned is skipped.
		if (client != null)
			StandInServerClient.stopClient(client);
		if (server != null)
			server.stop();
	}

	@Test
	void twoFilesReachTheServerTableWithProgress() throws Exception
	{
		// a.txt holds 3000 bytes and "Inhalt b" is 8 bytes, so the total the listener reports is
		// 3000 + 8 = 3008.
		Files.writeString(dir.resolve("a.txt"), "x".repeat(3000));
		Files.writeString(dir.resolve("b.txt"), "Inhalt b");
		// CopyOnWriteArrayList lets the listener add events from any thread while the test reads
		// the list.
		List<String> events = new CopyOnWriteArrayList<>();
		DataTransferer transferer = createTransferer(events, "a.txt", "b.txt");
		transferer.setDeleteOnFinish(true);

		// The events are compared right after this call, so the test relies on startTransfer
		// returning only after endProgress has been delivered.
		transferer.startTransfer();

		// One start with 2 steps, then one set per file with the step counted from 1 and the bytes
		// done so far (3000 after a.txt, 3008 after b.txt), then an end without a fault.
		assertEquals(List.of("start 2", "set 1 a.txt 3000/3008 3 KB von 3 KB", "set 2 b.txt 3008/3008 3 KB von 3 KB", "end null"), events);
		// uploadedFiles orders by id, so this list order is the upload order.
		assertEquals(List.of("a.txt " + "x".repeat(3000), "b.txt Inhalt b"), uploadedFiles());
		assertFalse(Files.exists(dir.resolve("a.txt")) || Files.exists(dir.resolve("b.txt")));
	}

	@Test
	void missingFileEndsWithTheFaultAndStoresNothing() throws Exception
	{
		Files.writeString(dir.resolve("c.txt"), "Inhalt c");
		List<String> events = new CopyOnWriteArrayList<>();
		// Counted first because the other test may already have stored uploads in the shared
		// database.
		int stored = uploadedFiles().size();

		TransferException e = assertThrows(TransferException.class, () -> createTransferer(events, "c.txt", "fehlt.txt").startTransfer());

		assertTrue(e.getMessage().contains("fehlt.txt"), e.getMessage());
		// No set event appears for c.txt, and the fault passed to endProgress carries the same
		// message as the thrown exception.
		assertEquals(List.of("start 2", "end " + e.getMessage()), events);
		assertEquals(stored, uploadedFiles().size());
		assertTrue(Files.exists(dir.resolve("c.txt")));
	}

	private static DataTransferer createTransferer(List<String> events, String... files)
	{
		// File names are relative; the files are written into dir, and dir is set below as the
		// base path.
		DataTransferer transferer = client.getServerEngine().createDataTransferer();
		for (String file : files)
			transferer.addFile(file);
		transferer.setBasePath(dir.toString());
		// Each callback becomes one flat string, so whole sequences compare in a single
		// assertEquals; the channel id is ignored.
		transferer.addChannelProgressListener(new ChannelProgressListener()
		{
			@Override
			public void startProgress(int channelId, int steps)
			{
				events.add("start " + steps);
			}

			@Override
			public void setProgress(int channelId, int step, String stepDescription, boolean currentStepIndeterminate, long currentStepMinimum,
					long currentStepMaximum, long currentStepValue, String currentStepValueText)
			{
				events.add("set " + step + " " + stepDescription + " " + currentStepValue + "/" + currentStepMaximum + " " + currentStepValueText);
			}

			@Override
			public void endProgress(int channelId, ProgressFault fault)
			{
				// A null fault prints as "end null", which is what a successful transfer expects.
				events.add("end " + (fault != null ? fault.getMessage() : null));
			}
		});
		return transferer;
	}

	private static List<String> uploadedFiles() throws Exception
	{
		List<String> files = new ArrayList<>();
		// Reads the server's database directly, bypassing the client, and counts only rows whose
		// service is upload.
		try (Connection connection = server.getDatabase().getConnection();
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT name, data FROM db_file WHERE service = 'upload' ORDER BY id"))
		{
			while (rs.next())
				files.add(rs.getString(1) + " " + new String(rs.getBytes(2)));
		}
		return files;
	}
}
