/*
 * Drives the "Ford::WebGOASIS" route from request to window. check() builds a checkClaimsForVin
 * request and hands it to a new WebGOASIS on the shared client. closeShownResult() reads and
 * closes the first JEditorPane window that is showing, and orderCampaigns() reads back what the
 * server stored for an order. Server and client start once for the class and are shared by all
 * tests, so each test closes the window it caused before the next test looks for windows. The
 * third test calls ClaimPane directly with a lookup that returns no campaigns, and measures how
 * soon the result follows the lookup's answer.
 */
package de.bravania.client.dms.tools.ford.webgoasis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.dms.tools.ford.ShowingComponents;
import de.bravania.client.dms.tools.hyundai.claim.ClaimPane;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;
import de.kfz3000.generic.GenericRequest;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Route "Ford::WebGOASIS": die offenen Serviceaktionen einer VIN vom Ersatz-DMSServer, angezeigt nach displayControl.
 */
class WebGOASISDisplayTest
{
	/**
	 * JUnit fills this static directory once for the whole class, and the client started in
	 * start() works inside it.
	 */
	@TempDir
	static Path			dir;

	static DMSServer	server;
	static Client		client;

	@BeforeAll
	static void start() throws Exception
	{
		// The server starts first because startClient needs the running server.
		server = StandInServerClient.startServer("dmsserver_test_ford_webgoasis");
		client = StandInServerClient.startClient(server, dir);
	}

	@AfterAll
	static void stop() throws Exception
	{
		StandInServerClient.stopClient(client);
		server.stop();
	}

	@Test
	void campaignsAreShownAndWithSendDMSFiledToTheOrder() throws Exception
	{
		// Order 4711 with DISPLAY_HITS and sendDMS true must show a window listing both campaigns
		// and must also file both campaigns to that order.
		check("WF0DXXWPCDFJ62586", 4711, ClaimPane.DISPLAY_HITS, true);
		String shown = closeShownResult();
		assertTrue(shown.contains("Es liegen 2 offene Service Aktionen vor") && shown.contains("23S45") && shown.contains("24B12"), shown);
		// The ORDER BY 1 in orderCampaigns makes this list comparison independent of the order in
		// which rows were inserted.
		assertEquals(List.of("23S45", "24B12"), orderCampaigns(4711));
	}

	@Test
	void vinWithoutCampaignsFollowsDisplayControl() throws Exception
	{
		// Same VIN, no campaigns. With DISPLAY_HITS | DISPLAY_ERRORS nothing is shown; with
		// DISPLAY_NO_HIT the no-campaign text is shown. In neither run is anything filed for order
		// 1.
		check("WF0DXXWPCDFJ11111", 1, ClaimPane.DISPLAY_HITS | ClaimPane.DISPLAY_ERRORS, true);
		assertEquals(null, closeShownResult());
		check("WF0DXXWPCDFJ11111", 1, ClaimPane.DISPLAY_NO_HIT, false);
		assertTrue(closeShownResult().contains("Es liegt keine offene Service Aktion vor"));
		assertEquals(List.of(), orderCampaigns(1));
	}

	@Test
	void aResultAfterTheLoadingWindowIsShownIsNotHeldUp() throws Exception
	{
		// This is a one-element array because a local captured by the lambda must be effectively
		// final. It carries the time of the lookup's answer out of the lambda.
		long[] answered = new long[1];
		ClaimPane.checkClaimsForVinPane(null, "Ford", vin -> {
			try
			{
				// the loading window shows after 500 ms; the answer comes right after it
				ShowingComponents.waitFor(JEditorPane.class);
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
			answered[0] = System.nanoTime();
			return List.of();
		}).checkClaimsForVin("WF0DXXWPCDFJ11111", 1, ClaimPane.DISPLAY_NO_HIT, false);
		// This is the time in milliseconds from the lookup's answer until checkClaimsForVin
		// returns, and it must stay below 100.
		long heldUp = (System.nanoTime() - answered[0]) / 1_000_000;
		assertTrue(closeShownResult().contains("Es liegt keine offene Service Aktion vor"));
		assertTrue(heldUp < 100, heldUp + " ms");
	}

	private static void check(String vin, int orderNr, int displayControl, boolean sendDMS) throws Exception
	{
		// The session is null, and the parameters go in as the JSON body of a generic request.
		new WebGOASIS(client).genericMessageReceived(null, GenericRequest.build("Ford::WebGOASIS", "checkClaimsForVin",
				new JSONObject().put("vin", vin).put("orderNr", orderNr).put("displayControl", displayControl).put("sendDMS", sendDMS)));
	}

	/**
	 * @return	Der Text des angezeigten Ergebnisfensters oder null, wenn keines angezeigt wird
	 */
	private static String closeShownResult() throws Exception
	{
		List<JEditorPane> panes = ShowingComponents.find(JEditorPane.class);
		if (panes.isEmpty())
			return null;
		// The window is disposed on the event thread, and the call waits, so the next test cannot
		// find it; the pane's text can still be read after the window is gone.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(panes.get(0)).dispose());
		return panes.get(0).getText();
	}

	private static List<String> orderCampaigns(int orderNr) throws Exception
	{
		List<String> campaigns = new ArrayList<>();
		// The campaigns are read straight from the server's database, so the check does not depend
		// on the client.
		try (Connection connection = server.getDatabase().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT campaign_number FROM ford_fsa_order_campaigns WHERE order_nr = ? ORDER BY 1"))
		{
			statement.setInt(1, orderNr);
			try (ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
					campaigns.add(rs.getString(1));
			}
		}
		return campaigns;
	}
}
