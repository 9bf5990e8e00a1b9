/*
 * Runs DMSEnvironment login and program start against a DMSServer started once for the class, with
 * one client shared by all tests. Setup writes a shell script as bin/iscrun that records its
 * environment and arguments in a file named after the program and then sleeps. The client is built
 * from an invocation handler that answers only four methods. The tests check the started command
 * lines, the lifecycle reference count, the running sessions and the rows left in the server
 * database, plus the command line built for each environment type.
 */
package de.bravania.client.dms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.AuthenticationException;
import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.LifecycleService;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.LegacyDMSSession;
import de.bravania.client.dms.session.MainDMSSession;
import de.bravania.client.server.StandInServerClient;
import de.bravania.starter.StarterParams;
import de.bravania.stub.dmsserver.DMSServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.cli.DefaultParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Anmeldung und Programmstart der DMS-Umgebung an einem Ersatz-DMSServer (eigene Ports und Datenbank); das Programm ist ein
 * Skript bin/iscrun in einer eigenen DMS-Umgebung.
 */
class DMSEnvironmentTest
{
	@TempDir
	static Path						dir;

	static DMSServer				server;
	static Client					client;
	static DMSEnvironment			dmsEnvironment;
	static SocketControllerEngine	controllerEngine;
	static StarterParams			startParams;
	/**
	 * Raised and lowered by the LifecycleService handed to the environment; the tests read it and
	 * expect 0 once every session has ended or a login has failed.
	 */
	static final AtomicInteger		lifecycleReferences	= new AtomicInteger();

	@BeforeAll
	static void startServerAndEnvironment() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_dmsenvironment");
		StandInServerClient.writeClientConfig(server, dir);
		File iscrun = dir.resolve("bin/iscrun").toFile();
		iscrun.getParentFile().mkdirs();
		// $3 is the program name, the third argument after -c and the config path, so the
		// HAUPTMENUE start writes started_HAUPTMENUE.txt with "<port> <session id> -c <config>
		// HAUPTMENUE". STEMPELALT ends after 0.2 s and any other program after 1.5 s, well inside
		// the 10 s the test waits.
		Files.writeString(iscrun.toPath(), "#!/bin/sh\necho \"$DMSCLIENT_PORT $DMSCLIENT_SESSIONID $*\" > started_$3.txt\n"
				+ "case $3 in STEMPELALT) sleep 0.2;; *) sleep 1.5;; esac\n");
		iscrun.setExecutable(true);
		LifecycleService lifecycleService = new LifecycleService()
		{
			@Override
			public void incrementLifecycleReference()
			{
				lifecycleReferences.incrementAndGet();
			}

			@Override
			public void decrementLifecycleReference()
			{
				lifecycleReferences.decrementAndGet();
			}
		};

		// startParams is read at each call, not captured, so a value set by
		// commandLineOfEachEnvironmentType reaches this client too; any other method fails the
		// test with an AssertionError naming the call.
		client = StandInServerClient.createClient(dir, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getLifecycleService":
					return lifecycleService;
				case "getStartParams":
					return startParams;
				case "getRoamingBasePathDirectory":
					return new File(dir.toFile(), "roaming");
				case "checkPreLoginConditions":
					return null;
				default:
					throw new AssertionError("Unerwarteter Aufruf: " + method);
			}
		});
		dmsEnvironment = client.getDMSEnvironment();
		controllerEngine = client.getControllerEngine();
		dmsEnvironment.setClient(client);
		StandInServerClient.connect(client);
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (client != null)
			StandInServerClient.stopClient(client);
		if (server != null)
			server.stop();
	}

	@Test
	void loginStartsTheProgramWithPortAndSessionIdAndTheEndOfEachClosesItAndTheLastLogsOut() throws Exception
	{
		// The loop below sorts the running sessions by type and treats every session that is not a
		// MainDMSSession as a LegacyDMSSession.
		dmsEnvironment.startApplication(new KFZUser("MMU", "start", 1), null);
		dmsEnvironment.startApplication(new KFZUser("MMU", "start", 1), DMSApplication.Administrator);
		MainDMSSession main = null;
		LegacyDMSSession legacy = null;
		for (DMSSession session : dmsEnvironment.getRunningSessions())
		{
			if (session instanceof MainDMSSession)
				main = (MainDMSSession) session;
			else
				legacy = (LegacyDMSSession) session;
		}
		legacy.startDMSProcess(DMSApplication.StempeluhrAlt);
		assertEquals(2, lifecycleReferences.get());
		// Waits up to 100 × 100 ms = 10 s for the ended scripts to release every reference.
		for (int i = 0; i < 100 && lifecycleReferences.get() > 0; i++)
			Thread.sleep(100);

		assertEquals(0, lifecycleReferences.get());
		assertTrue(dmsEnvironment.getRunningSessions().isEmpty());
		assertEquals(controllerEngine.getLocalPort() + " " + main.getSessionID() + " -c " + dmsEnvironment.getConfigFile().getAbsolutePath() + " HAUPTMENUE",
				Files.readString(dir.resolve("started_HAUPTMENUE.txt")).trim());
		// Only the part before " -c" is compared, so the config path and program name of the
		// legacy start are not checked here.
		assertEquals(controllerEngine.getLocalPort() + " " + legacy.getSessionID(), Files.readString(dir.resolve("started_STEMPELALT.txt")).split(" -c")[0]);
		// getString on a PostgreSQL boolean gives "t", so the last column says closed_at is set:
		// the login session was closed after its programs ended.
		assertEquals("1 " + controllerEngine.getLocalPort() + " 1 t", query("SELECT l.program_uid, l.client_port, a.application_id, "
				+ "l.closed_at IS NOT NULL FROM login_sessions l JOIN application_sessions a ON l.id = a.login_session_id WHERE l.id = " + main.getLoginSession().getSessionId()));
		assertEquals("3 0 t", query("SELECT a.application_id, a.close_reason, l.closed_at IS NOT NULL FROM login_sessions l JOIN application_sessions a "
				+ "ON l.id = a.login_session_id WHERE a.application_id = 3 AND l.id = " + legacy.getLoginSession().getSessionId()));
	}

	/**
	 * Returns the first row only, its columns joined by single spaces, so 1, 5000, 1, true gives
	 * "1 5000 1 t"; an empty result fails the assertion.
	 */
	private static String query(String sql) throws Exception
	{
		try (Connection connection = server.getDatabase().getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql))
		{
			assertTrue(rs.next());
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				row.append(i > 1 ? " " : "").append(rs.getString(i));
			return row.toString();
		}
	}

	@Test
	void wrongPasswordAndLicenceFaultFailTheLoginAndReleaseTheClient()
	{
		DMSException wrongPassword = assertThrows(DMSException.class,
				() -> dmsEnvironment.startApplication(new KFZUser("MMU", "falsch", 1), DMSApplication.Administrator));
		// The failure comes wrapped in DMSException, so the cause tells an authentication failure
		// apart from a licence fault.
		assertInstanceOf(AuthenticationException.class, wrongPassword.getCause());
		DMSException licenceFault = assertThrows(DMSException.class,
				() -> dmsEnvironment.startApplication(new KFZUser("LIZ", "abgelaufen", 1), DMSApplication.Administrator));
		assertInstanceOf(LicenseException.class, licenceFault.getCause());
		assertEquals(0, lifecycleReferences.get());
		assertTrue(dmsEnvironment.getRunningSessions().isEmpty());
	}

	@Test
	void commandLineOfEachEnvironmentType() throws Exception
	{
		File base = dir.toFile();
		File config = new File(base, "cblconfi");
		// These options shape the ACU line below: -d, then -le with a log file in the roaming
		// directory named after the program and the number passed in, so 7 gives
		// acutrace_STEMPEL_7.log.
		startParams = new StarterParams(new DefaultParser().parse(StarterParams.createCLIOptions(),
				new String[] { "--acuDebugger", "--acutrace", "3", "--acutracepath", "CLIENTBASEPATH" }));
		DMSEnvironment acu = new DMSEnvironment(CobolEnvironmentType.ACUCobol, base, config);
		acu.setClient(engineClient());
		assertArrayEquals(new String[] { new File(base, "wrun32.exe").getAbsolutePath(), "-c", config.getAbsolutePath(), "-d", "-le",
				new File(base, "roaming/acutrace_STEMPEL_7.log").getAbsolutePath(), "STEMPEL" }, acu.createCommandLine(DMSApplication.Stempeluhr, 7));

		// Cleared so the shared client, whose handler also returns startParams, builds the plain
		// iscrun line with no debug or trace options.
		startParams = null;
		assertArrayEquals(new String[] { new File(base, "bin/iscrun").getAbsolutePath(), "-c", dmsEnvironment.getConfigFile().getAbsolutePath(), "FIBU" },
				dmsEnvironment.createCommandLine(FibuApplication.Fibu, 8));
	}

	private static Client engineClient()
	{
		// Answers getStartParams and getRoamingBasePathDirectory and fails the test on any other
		// call, so the ACU environment is checked without a server connection.
		return (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class }, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getStartParams":
					return startParams;
				case "getRoamingBasePathDirectory":
					return new File(dir.toFile(), "roaming");
				default:
					throw new AssertionError("Unerwarteter Aufruf: " + method);
			}
		});
	}
}
