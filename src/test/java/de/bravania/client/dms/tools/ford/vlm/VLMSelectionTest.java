/*
 * Sends showSelectionDialog requests on the Ford::VLM route to VLMMessageReceiver and walks the
 * menu dialog level by level. Each test starts its own HTTP host and client, and the client config
 * points the menu and login URLs at that host. The request blocks until the dialog ends, so ask
 * runs it as a FutureTask on its own thread and waits for the list. choose and click then work the
 * dialog from the test thread through ShowingComponents and invokeAndWait. Öffnen loads the next
 * level, Zurück the previous one, Übernehmen answers approved with the package, and Abbrechen
 * answers cancelled.
 */
package de.bravania.client.dms.tools.ford.vlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bravania.client.Client;
import de.bravania.client.dms.tools.ford.ShowingComponents;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.ford.FHDSalesHost;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Route "Ford::VLM": der Benutzer geht im Auswahldialog durch das Menü, das der Ersatz des VLM-Dienstes Ebene für Ebene liefert.
 */
class VLMSelectionTest
{
	@TempDir
	Path					dir;

	FHDSalesHost			host;
	Client					client;
	VLMMessageReceiver		receiver;

	@BeforeEach
	void start() throws Exception
	{
		host = new FHDSalesHost(0, "dms", "geheim", false, "ifm-test");
		host.start();
		client = StandInServerClient.createClient(dir, null);
		// The access token set below is the same one the host was constructed with.
		client.getConfig().setString("ford.vlm.url", "http://127.0.0.1:" + host.getPort() + "/ford-vlm/v1/vinLevelMenu/hierarchy");
		client.getConfig().setString("ford.vlm.auth.url", "http://127.0.0.1:" + host.getPort() + "/api/v1/auth/login");
		client.getConfig().setString("ford.vlm.ifm-access-token", "ifm-test");
		receiver = new VLMMessageReceiver(client);
	}

	@AfterEach
	void stop() throws Exception
	{
		StandInServerClient.stopClient(client);
		host.stop();
	}

	@Test
	void walkTwoLevelsAndTakeAPackage() throws Exception
	{
		FutureTask<GenericResponse> answer = ask("WF0DXXWPCDFJ62586");
		choose("Inspektion", "Öffnen");
		choose("Jahresinspektion", "Öffnen");
		choose("Inspektion 2 Jahre / 60.000 km", "Übernehmen");

		// Three Öffnen/Übernehmen steps walk two menu levels down and take the package, whose code
		// is returned under "package".
		JSONObject response = answer.get(10, TimeUnit.SECONDS).getResponse();
		assertEquals("approved", response.getString("result"));
		assertEquals("TC-INS-2", response.getJSONObject("package").getString("packageCode"));
	}

	@Test
	void backThenCancelAnswersCancelled() throws Exception
	{
		FutureTask<GenericResponse> answer = ask("WF0DXXWPCDFJ62586");
		choose("Verschleißteile", "Öffnen");
		// After opening one entry, the list shows only that entry's children; Zurück restores the
		// two top-level entries in their original order.
		assertEquals(List.of("Bremsen"), names());
		click("Zurück");
		assertEquals(List.of("Inspektion", "Verschleißteile"), names());
		click("Abbrechen");

		assertEquals("cancelled", answer.get(10, TimeUnit.SECONDS).getResponse().getString("result"));
	}

	@Test
	void unknownVinAnswersTheServicesMessage()
	{
		// An unknown VIN fails before any dialog opens. The exception message combines the HTTP
		// status and the service's text as "Fehler <status> / <message>".
		GenericException e = assertThrows(GenericException.class, () -> receiver.genericMessageReceived(null, request("WF0DXXWPCDFJ99999")));
		assertEquals("Fehler 404 / Zur VIN WF0DXXWPCDFJ99999 gibt es kein Menü", e.getMessage());
	}

	private static GenericRequest request(String vin)
	{
		return GenericRequest.build("Ford::VLM", "showSelectionDialog", new JSONObject().put("vin", vin).put("marketCode", "40").put("language", "f"));
	}

	/**
	 * Die Anfrage wartet auf einem eigenen Thread, bis der Dialog endet.
	 */
	private FutureTask<GenericResponse> ask(String vin) throws Exception
	{
		// The dialog is created only during the call, so the test waits for the JList before
		// returning. waitFor fails the test after 10 seconds if none appears.
		FutureTask<GenericResponse> answer = new FutureTask<>(() -> receiver.genericMessageReceived(null, request(vin)));
		new Thread(answer).start();
		ShowingComponents.waitFor(JList.class);
		return answer;
	}

	private static List<String> names() throws Exception
	{
		// The list model holds the JSONObjects of the current menu level, and each entry's "name"
		// is what the test compares.
		ListModel<?> model = ShowingComponents.waitFor(JList.class).getModel();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < model.getSize(); i++)
			names.add(((JSONObject) model.getElementAt(i)).getString("name"));
		return names;
	}

	private static void choose(String name, String button) throws Exception
	{
		// The index is taken from the level now shown, so the name must be present there. The
		// selection is then set on the event thread before the button is clicked.
		int index = names().indexOf(name);
		JList<?> list = ShowingComponents.waitFor(JList.class);
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(index));
		click(button);
	}

	private static void click(String text) throws Exception
	{
		// find first processes events already queued, so a button enabled by the previous step is
		// seen. Only an enabled button with exactly this text is clicked, and orElseThrow fails
		// the test when there is none.
		JButton button = ShowingComponents.find(JButton.class).stream().filter(b -> text.equals(b.getText()) && b.isEnabled()).findFirst().orElseThrow();
		SwingUtilities.invokeAndWait(button::doClick);
	}
}
