/*
 * Sends showInterfaceDialog requests to DAT3MessageReceiver with the vehicle and holder parameters
 * the DMS sends. It checks how they are validated, what the dialog shows, the answer, and the
 * trace files recorded in the server database. Server, session client and program are started once
 * for the whole class, so the trace-file table grows across tests; each test counts the rows first
 * and compares only the rows it added. The request blocks until its dialog closes, so the cancel
 * test runs it on another thread while the test thread finds and clicks the window. A third test
 * opens VehicleSelectionPane directly with a vehicle that has no type name.
 */
package de.bravania.client.dms.tools.dat3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Dossier;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Vehicle;

import de.bravania.client.Client;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;
import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Route DAT3 showInterfaceDialog mit den Parametern, die das DMS sendet: Prüfung der Fahrzeugdaten, Dialog, Antwort
 * und Tracedateien beim Dateiserver M104.
 */
class DAT3MessageReceiverTest
{
	@TempDir
	static Path				dir;

	static DMSServer		server;
	static Client			client;
	static DMSSession		session;

	@BeforeAll
	static void start() throws Exception
	{
		// The order matters: the client needs the running server, and the program needs the
		// client. stop tears them down in reverse.
		server = StandInServerClient.startServer("dmsserver_test_dat3_receiver");
		client = StandInServerClient.startSessionClient(server, dir, null);
		session = StandInServerClient.startProgram(client, null);
	}

	@AfterAll
	static void stop() throws Exception
	{
		StandInServerClient.stopSessionClient(client);
		server.stop();
	}

	/**
	 * The KBA number is sent in lower case without a slash, and the dialog must show it as
	 * 0603/BGU. The europa code key is left out entirely when null, so the receiver sees no such
	 * parameter rather than an empty one.
	 */
	private static JSONObject params(String vin, String europaCode)
	{
		JSONObject fahrzeug = new JSONObject().put("hersteller", "Volkswagen").put("kba-nummer", "0603bgu").put("fahrgestellnummer", vin);
		if (europaCode != null)
			fahrzeug.put("dat-europa-code", europaCode);
		return new JSONObject().put("interface-params", new JSONObject().put("origin", "newVehicle").put("provider", 1).put("customerNumber", "3400000"))
				.put("fahrzeug", fahrzeug).put("halter", new JSONObject().put("kundentyp", "P").put("name1", "Mustermann").put("name2", "Erika"));
	}

	/**
	 * Ordered by id, so taking the list from an earlier size gives the rows a test added, in the
	 * order they were stored.
	 */
	private static List<String> traceFiles() throws Exception
	{
		List<String> names = new ArrayList<>();
		try (Connection connection = server.getDatabase().getConnection(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT name FROM db_file WHERE service = 'M104' AND interface = 'ID0426' ORDER BY id"))
		{
			while (rs.next())
				names.add(rs.getString(1));
		}
		return names;
	}

	@Test
	void europaCodeOfWrongLengthIsAnError() throws Exception
	{
		int before = traceFiles().size();
		// The europa code has 13 digits where the valid codes in these tests have 15, so the
		// receiver rejects it with a format error after storing the request trace.
		GenericException e = assertThrows(GenericException.class, () -> new DAT3MessageReceiver(client).genericMessageReceived(session,
				GenericRequest.build("DAT3", "showInterfaceDialog", params("WVWZZZAUZGW123456", "0106003901800"))));
		assertEquals(ErrorCode.PARAMETER_FORMAT_ERROR, e.getErrorCode());
		// Die Anfrage ist vor der Prüfung abgelegt
		assertEquals(List.of("request.json"), traceFiles().subList(before, before + 1));
	}

	@Test
	void vinOfWrongLengthIsDroppedAndCancelAnswersCancelled() throws Exception
	{
		int before = traceFiles().size();
		// genericMessageReceived blocks until the dialog closes, so it runs on the common pool.
		// The checked GenericException is rethrown unchecked because a Supplier cannot throw it.
		CompletableFuture<GenericResponse> response = CompletableFuture.supplyAsync(() -> {
			try
			{
				// A VIN of 10 characters instead of 17 does not fail the request; it is left out,
				// and no label may show it.
				return new DAT3MessageReceiver(client).genericMessageReceived(session,
						GenericRequest.build("DAT3", "showInterfaceDialog", params("WVWZZZAUZG", null)));
			}
			catch (GenericException e)
			{
				throw new IllegalStateException(e);
			}
		});
		Window window = showingWindowWith(DAT3Pane.class);
		assertTrue(window != null, "Kein DAT3-Dialog");
		List<String> texts = new ArrayList<>();
		for (JLabel label : find(window, JLabel.class))
			texts.add(label.getText());
		// The holder appears as name2 followed by name1, and the KBA number appears in its
		// formatted form.
		assertTrue(texts.contains("0603/BGU") && texts.contains("Erika Mustermann"), texts.toString());
		assertFalse(texts.stream().anyMatch(text -> text != null && text.contains("WVWZZZ")), texts.toString());

		Window dialog = window;
		// The click runs on the event thread and waits until done, so the dialog has closed and
		// answered before the response is awaited.
		SwingUtilities.invokeAndWait(() -> find(dialog, AbstractButton.class).stream().filter(b -> "Abbrechen".equals(b.getText())).findFirst().get().doClick());
		assertEquals("cancelled", response.get(10, TimeUnit.SECONDS).getResponse().getString("result"));
		// A cancelled dialog still leaves two trace files, the request followed by the response.
		assertEquals(List.of("request.json", "response.json"), traceFiles().subList(before, before + 2));
	}

	@Test
	void vehicleWithoutTypeNameCanBeSelected() throws Exception
	{
		DAT3Interface dat3 = new DAT3Interface("3400000", "werkstatt", "dat3geheim");
		Dossier dossier = new Dossier();
		// The vehicle carries only a europa code and a manufacturer name, with no type name, which
		// is the case the selection table must cope with.
		dossier.setVehicle((Vehicle) dat3.getVehicleIdentificationJAXB().createUnmarshaller().unmarshal(new StringReader(
				"<Vehicle xmlns=\"http://www.dat.de\"><DatECode>010600390180001</DatECode><ManufacturerName>Volkswagen</ManufacturerName></Vehicle>")));
		CompletableFuture<Dossier> selected = new CompletableFuture<>();
		// showSelectionPane returns only after the user has chosen, so it is started later on the
		// event thread and its result is delivered through a future.
		SwingUtilities.invokeLater(() -> selected.complete(VehicleSelectionPane.showSelectionPane(null, dat3, List.of(dossier))));
		Window window = showingWindowWith(VehicleSelectionPane.class);
		JTable table = find(window, JTable.class).get(0);
		AbstractButton approve = find(window, AbstractButton.class).stream().filter(b -> "Übernehmen".equals(b.getText())).findFirst().get();
		SwingUtilities.invokeAndWait(() -> {
			// The synthetic click at 5,5 hits the first row. Selecting and approving run in one
			// event-thread task, so the row is selected before the button reads the selection.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			approve.doClick();
		});
		// assertSame checks that the pane returns the very dossier instance it was given.
		assertSame(dossier, selected.get(10, TimeUnit.SECONDS));
	}

	/** Wartet bis zu 10 Sekunden auf ein sichtbares Fenster, das eine Komponente des Typs enthält; null, wenn keins erscheint */
	private static Window showingWindowWith(Class<?> type) throws InterruptedException
	{
		// 100 rounds of 100 ms give the 10-second limit; if several windows match in one round,
		// the last in Window.getWindows order is kept.
		Window window = null;
		for (int i = 0; i < 100 && window == null; i++)
		{
			Thread.sleep(100);
			for (Window candidate : Window.getWindows())
			{
				if (candidate.isShowing() && !find(candidate, type).isEmpty())
					window = candidate;
			}
		}
		return window;
	}

	/**
	 * Depth-first search that includes the component itself, so a window of the searched type is
	 * returned as well.
	 */
	private static <T> List<T> find(Component component, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		if (type.isInstance(component))
			found.add(type.cast(component));
		if (component instanceof Container container)
		{
			for (Component child : container.getComponents())
				found.addAll(find(child, type));
		}
		return found;
	}
}
