/*
 * Tests the process lifetime and clock watchdog of ClientImpl. The first test starts
 * LifecycleClient in a separate JVM, because the client ends its process once the last lifecycle
 * reference is released; it checks exit code and the ".lock" file in the local directory. The
 * second connects the ClientImpl instance to a test server without a maximum clock deviation,
 * back-dates the watchdog's lastTime by two minutes and expects the jump to be accepted. Private
 * fields are set through setField and restored in finally.
 */
package de.bravania.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientImplTest
{
	/**
	 * Ein Client in eigener VM: der Starter und eine Session nehmen je eine Lifecycle-Referenz, der Starter gibt seine gleich zurück,
	 * die Session ihre mit jeder Zeile auf stdin.
	 */
	public static class LifecycleClient
	{
		/**
		 * args[0] is the local and args[1] the roaming directory; "bereit" on stdout tells the
		 * parent the references are taken, and read returning -1 once stdin closes ends the loop.
		 */
		public static void main(String[] args) throws Exception
		{
			ClientImpl client = ClientImpl.getInstance();
			client.initSystem(new File(args[0]), new File(args[1]));
			client.incrementLifecycleReference();
			client.incrementLifecycleReference();
			client.decrementLifecycleReference();
			System.out.println("bereit");
			while (System.in.read() != -1)
			{
				client.decrementLifecycleReference();
			}
		}
	}

	@Test
	void endsWhenTheLastLifecycleReferenceIsReleasedAndNotBefore(@TempDir Path dir) throws Exception
	{
		Path local = Files.createDirectory(dir.resolve("local"));
		// The child JVM needs the test classes too, so the URLs of a URLClassLoader, when the test
		// runs under one, are appended to java.class.path.
		StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
		if (getClass().getClassLoader() instanceof URLClassLoader loader)
		{
			for (URL url : loader.getURLs())
			{
				classPath.append(File.pathSeparator).append(Paths.get(url.toURI()));
			}
		}
		Path output = dir.resolve("client.out");
		// stdout and stderr go to one file, which the loop below polls for "bereit" and whose path
		// is shown if the child dies early.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath.toString(),
				LifecycleClient.class.getName(), local.toString(), Files.createDirectory(dir.resolve("roaming")).toString()).redirectErrorStream(true)
				.redirectOutput(output.toFile()).start();
		try
		{
			// Waits at most 300 × 100 ms = 30 s, failing at once if the child exits before it is
			// ready.
			for (int i = 0; i < 300 && !Files.readString(output).contains("bereit"); i++)
			{
				assertTrue(process.isAlive(), () -> output.toString());
				Thread.sleep(100);
			}
			// One reference is still held, so the child must still be running after 2 s and its
			// lock file must exist.
			assertFalse(process.waitFor(2, TimeUnit.SECONDS));
			assertTrue(Files.exists(local.resolve(".lock")));

			// A single byte makes the child release its last reference, after which it must exit
			// with 0 within 30 s and remove the lock file.
			process.getOutputStream().write('\n');
			process.getOutputStream().flush();
			assertTrue(process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
			assertFalse(Files.exists(local.resolve(".lock")));
		}
		finally
		{
			// Kills the child if an assertion failed while it was still running.
			process.destroyForcibly();
		}
	}

	@Test
	void watchdogWithoutMaxDeviationAcceptsAClockJumpTheServerConfirms(@TempDir Path dir) throws Exception
	{
		// Removing "client.localtime.diff.max-deviation" from the server properties selects the
		// case in which the server must confirm the clock jump.
		DMSServer server = StandInServerClient.startServer("dmsserver_test_watchdog");
		Client clientDouble = StandInServerClient.startClient(server, dir);
		ClientImpl client = ClientImpl.getInstance();
		try
		{
			clientDouble.getServerEngine().getServerProperties().remove("client.localtime.diff.max-deviation");
			setField(client, "serverEngine", clientDouble.getServerEngine());
			// ein Fehlschlag darf die Test-VM nicht beenden
			setField(client, "isStopping", true);
			ClientImpl.DiscoverTimeManipulationThread watchdog = client.new DiscoverTimeManipulationThread();
			watchdog.start();
			// lastTime is changed only once the watchdog sits in a timed wait, between two checks.
			while (watchdog.getState() != Thread.State.TIMED_WAITING)
			{
				Thread.sleep(10);
			}
			Field lastTime = ClientImpl.DiscoverTimeManipulationThread.class.getDeclaredField("lastTime");
			lastTime.setAccessible(true);
			// 120000 ms puts the last seen time two minutes in the past.
			long jumpedFrom = System.currentTimeMillis() - 120000L;
			synchronized (watchdog)
			{
				lastTime.setLong(watchdog, jumpedFrom);
			}

			// Polls up to 150 × 100 ms = 15 s and stops early when the watchdog dies, records a
			// new time or the client reports a forced shutdown.
			for (int i = 0; i < 150 && watchdog.isAlive() && lastTime.getLong(watchdog) == jumpedFrom && !client.isShutdownForcedByUser(); i++)
			{
				Thread.sleep(100);
			}
			// Accepted means: the watchdog lives on, no shutdown was forced and lastTime has moved
			// past the back-dated value.
			assertTrue(watchdog.isAlive());
			assertFalse(client.isShutdownForcedByUser());
			assertTrue(lastTime.getLong(watchdog) > jumpedFrom);
			watchdog.interrupt();
		}
		finally
		{
			// Resets both fields written by reflection so later code using the same instance does
			// not see the test server.
			setField(client, "serverEngine", null);
			setField(client, "isStopping", false);
			StandInServerClient.stopClient(clientDouble);
			server.stop();
		}
	}

	/**
	 * getDeclaredField finds only fields declared in ClientImpl itself, not inherited ones.
	 */
	private static void setField(Object target, String name, Object value) throws Exception
	{
		Field field = ClientImpl.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
