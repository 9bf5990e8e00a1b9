/*
 * Queries recall campaigns for two VINs through the ServiceMaster remote service that the client
 * gets from its ServerEngine. The server's database has campaigns for one VIN and none for the
 * other. Server and client are started inside the test and stopped in finally, the client first.
 */
package de.bravania.client.dms.tools.hyundai.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bravania.client.Client;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.RecallCampaign;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Abfrage, die ClaimPane stellt: ServiceMaster.queryRecallCampaign über JSON-RPC beim Ersatz-DMSServer.
 */
class RecallCampaignQueryTest
{
	@TempDir
	Path	dir;

	@Test
	void seededVinHasItsCampaignsOtherVinNone() throws Exception
	{
		DMSServer server = StandInServerClient.startServer("dmsserver_test_hyundai_claim");
		// The client stays null until startClient succeeds, so finally only stops a client that
		// was actually started.
		Client client = null;
		try
		{
			client = StandInServerClient.startClient(server, dir);
			ServiceMaster serviceMaster = client.getServerEngine().getRemoteService(ServiceMaster.class);

			List<RecallCampaign> campaigns = serviceMaster.queryRecallCampaign(
					ServiceMaster.QueryRecallCampaignRequest.builder().companyCode(1).vin("KMHKR81AFNU104329").build()).campaigns();
			List<RecallCampaign> none = serviceMaster.queryRecallCampaign(
					ServiceMaster.QueryRecallCampaignRequest.builder().companyCode(1).vin("KMHKR81AFNU999999").build()).campaigns();

			// Only the campaign numbers are compared, in the order the service returned them.
			assertEquals(List.of("21C025", "22C011"), campaigns.stream().map(RecallCampaign::campaignNumber).toList());
			assertEquals(List.of(), none);
		}
		finally
		{
			if (client != null)
				StandInServerClient.stopClient(client);
			server.stop();
		}
	}
}
