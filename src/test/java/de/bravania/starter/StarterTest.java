/*
 * Starts a SocketControllerEngine for a proxied running client, then runs Starter again with the
 * same local client path. Each second start is handed to the running client instead of starting
 * another one. The DMSEnvironment subclass records the calls it receives, in place of opening the
 * login dialog or a program. The running client returns no DMS environment at first and the
 * recording one afterwards, and the test checks which starts reached it.
 */
package de.bravania.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.share.SingleInstance;
import de.kfz3000.globals.Version;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StarterTest
{
	@TempDir
	Path dir;

	@Test
	void secondStartForwardsNewDmsSessionToTheRunningClient() throws Exception
	{
		// Written outside the test thread, as the wait loop below shows, so a thread-safe list is
		// used.
		List<String> started = new CopyOnWriteArrayList<>();
		DMSEnvironment dmsEnvironment = new DMSEnvironment(CobolEnvironmentType.ISCobol, dir.toFile(), dir.resolve("iscobol.properties").toFile())
		{
			@Override
			public void startApplication()
			{
				started.add("Anmeldedialog");
			}

			@Override
			public void startApplication(User user, AbstractApplication application)
			{
				started.add(user.getKuerzel() + " " + user.getPassword() + " " + ((KFZUser) user).getFirma().getCompanyCode() + " " + application.getName());
			}
		};
		// An array element lets the proxy handler see the environment assigned later, which a
		// captured local variable couldn't.
		DMSEnvironment[] ready = { null };
		// The proxy answers only getVersion and getDMSEnvironment; anything else fails with
		// AssertionError.
		Client runningClient = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class }, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getVersion":
					return new Version();
				case "getDMSEnvironment":
					return ready[0];
				default:
					throw new AssertionError("Unerwarteter Aufruf: " + method);
			}
		});
		// The single-instance lock on the local path is held here, so the Starter calls below find
		// a running client.
		SocketControllerEngine controllerEngine = new SocketControllerEngine(runningClient, new SingleInstance(Files.createDirectory(dir.resolve("local")).toFile()).createLock());
		controllerEngine.startEngine();
		try
		{
			// noch ohne DMS-Umgebung: der zweite Start endet still
			assertTrue(secondStart());
			ready[0] = dmsEnvironment;
			// Without login arguments the running client opens the login dialog, recorded as
			// "Anmeldedialog".
			assertTrue(secondStart());
			// User, password, company code and application arrive as one entry, "MMU Größe 12
			// Hauptmenü", umlauts included.
			assertTrue(secondStart("-ld", "MMU", "Größe", "12", "-dr", "Hauptmenü"));

			// Waits up to five seconds for both entries.
			for (int i = 0; i < 50 && started.size() < 2; i++)
			{
				Thread.sleep(100);
			}
			// Sorted, because the order in which the two starts arrive isn't fixed.
			assertEquals(List.of("Anmeldedialog", "MMU Größe 12 Hauptmenü"), started.stream().sorted().toList());
		}
		finally
		{
			controllerEngine.shutdownEngine();
		}
	}

	private boolean secondStart(String... autologin) throws Exception
	{
		// The local client path is the one locked above, so this Starter sees the running
		// instance.
		List<String> args = new ArrayList<>(List.of("--dmsBasePath", dir.toString(), "--clientBasePath", dir.resolve("roaming").toString(),
				"--localClientBasePath", dir.resolve("local").toString()));
		args.addAll(List.of(autologin));
		String[] argsArray = args.toArray(new String[0]);
		return new Starter(argsArray, new StarterParams(new RelaxedParser().parse(StarterParams.createCLIOptions(), argsArray))).start();
	}
}
