/*
 * Sends FORDSERVICE commands over the controller socket, with one locally started HTTP host
 * serving both the token and the offer requests. Setup order matters: the host must be running
 * before its port goes into the roaming config URLs. The ClientImpl singleton also needs its
 * notification engine and DMS environment, which are written into private fields by reflection,
 * and the tmp directory must exist because the command writes its reply file there. The command
 * answers with a file name relative to that tmp directory, and the test reads the offers from it.
 */
package de.bravania.client.dms.tools.ford.fhdsales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.ClientImpl;
import de.bravania.client.ConfigParameter;
import de.bravania.client.LocalConfig;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;
import de.bravania.stub.ford.FHDSalesHost;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FORDSERVICE am Controller-Socket: Tokens vom Ersatz für Ford-OAuth und FHD Sales, die Antwort landet im tmp-Verzeichnis.
 */
class FordServiceCommandTest
{
	@TempDir
	static Path				dir;

	static DMSServer		server;
	static FHDSalesHost		fhdSalesHost;
	static Client			client;
	static String			sessionId;

	@BeforeAll
	static void start() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_fordservice");
		// Started before the config below reads getPort into the URLs.
		fhdSalesHost = new FHDSalesHost(0, "dms", "geheim", true, "ifm-geheim");
		fhdSalesHost.start();
		client = StandInServerClient.startSessionClient(server, dir, null);
		sessionId = StandInServerClient.startProgram(client, DMSApplication.Administrator).getSessionID().toString();
		// The client id and secret written here must match those the host was constructed with, or
		// the token request fails.
		LocalConfig config = new LocalConfig(dir.resolve("roaming.xml").toFile(), "Test");
		config.setString("ford.auth.url", "http://127.0.0.1:" + fhdSalesHost.getPort() + "/oauth2/token");
		config.setString("ford.auth.client-id", "dms");
		config.setString("ford.auth.client-secret", "geheim");
		config.setString("ford.fhdsales.url", "http://127.0.0.1:" + fhdSalesHost.getPort() + "/fhdsales");
		ClientImpl.setRoamingConfig(config);
		// Both fields are set by reflection on the singleton. stop clears dmsEnvironment again so
		// the singleton keeps no reference to this test's environment.
		setClientImplField("notificationEngine", new NotificationEngine());
		setClientImplField("dmsEnvironment", client.getDMSEnvironment());
		ClientImpl.getInstance().getFirstLoginSessionConfig().setBoolean(ConfigParameter.User.APPROVEMSG_MESSSAG_FORD_FHDSALES_USERAUTH_HOWTO, true);
		// The reply file is written into this directory, so it is created beforehand.
		Files.createDirectories(client.getDMSEnvironment().getTmpPath().toPath());
	}

	@AfterAll
	static void stop() throws Exception
	{
		setClientImplField("dmsEnvironment", null);
		StandInServerClient.stopSessionClient(client);
		fhdSalesHost.stop();
		server.stop();
	}

	@Test
	void offersByCustomerIdLandInTmpAndWrongTypesAreRejected() throws Exception
	{
		String reply = StandInServerClient.send(client, "FORDSERVICE " + sessionId + " getFhdOffersByCustomerId kunde 00000011168");
		assertTrue(reply.startsWith("+OK "), reply);
		String offers = Files.readString(client.getDMSEnvironment().getTmpPath().toPath().resolve(reply.substring(4)));
		// Only the offers of the given customer are in the file: 4711 and 4712 appear, 4713 does
		// not.
		assertTrue(offers.contains("<OfferId>4711</OfferId>") && offers.contains("<OfferId>4712</OfferId>") && !offers.contains("4713"), offers);
		// A non-numeric offer id is rejected with a parameter-type error and no request to the
		// host.
		assertEquals("-ERR Wrong types of parameters", StandInServerClient.send(client, "FORDSERVICE " + sessionId + " getFhdOfferByOfferId angebot 47x1"));
	}

	private static void setClientImplField(String name, Object value) throws Exception
	{
		Field field = ClientImpl.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(ClientImpl.getInstance(), value);
	}
}
