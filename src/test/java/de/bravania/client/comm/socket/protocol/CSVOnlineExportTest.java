package de.bravania.client.comm.socket.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.bravania.client.Client;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.server.StandInServerClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CSVTOOLS und der Online-CSV-Export über den Controller-Socket eines Test-Clients (unter Xvfb: Dateiauswahl und
 * Fortschrittsfenster werden wie vom Benutzer bedient).
 */
class CSVOnlineExportTest
{
	@TempDir
	Path	dir;

	@Test
	void exportSavesLinesAndCancelRefusesNextLine() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		Client client = StandInServerClient.createClient(dir, null);
		SocketControllerEngine controllerEngine = client.getControllerEngine();
		controllerEngine.startEngine();
		try
		{
			try (Peer peer = new Peer(controllerEngine))
			{
				assertEquals("-ERR Wrong number of arguments", peer.send("CSVTOOLS open liste.csv 1"));
			}

			Path target = dir.resolve("liste.csv");
			try (Peer peer = new Peer(controllerEngine))
			{
				CompletableFuture<String> start = CompletableFuture.supplyAsync(() -> peer.sendUnchecked("STARTCSVONLINEEXPORT 1 2"));
				JFileChooser chooser = (JFileChooser) find(component -> component instanceof JFileChooser);
				SwingUtilities.invokeAndWait(() -> {
					chooser.setSelectedFile(target.toFile());
					chooser.approveSelection();
				});
				assertEquals("+OK", start.get(20, TimeUnit.SECONDS));
				assertEquals("+OK", peer.send("EXPORTLINE a;b"));
				assertEquals("+OK", peer.send("EXPORTLINE c;d"));
				assertEquals("+OK", peer.send("CLOSE"));
			}
			assertEquals("a;b\r\nc;d\r\n", Files.readString(target));

			try (Peer peer = new Peer(controllerEngine))
			{
				assertEquals("+OK", peer.send("STARTCSVONLINEEXPORT 0 -1"));
				assertEquals("+OK", peer.send("EXPORTLINE x;y"));
				Window progress = SwingUtilities.getWindowAncestor(find(component -> component instanceof JLabel label && "Datensatz 1".equals(label.getText())));
				AbstractButton cancel = (AbstractButton) find(progress, component -> component instanceof AbstractButton button && "Abbrechen".equals(button.getText()));
				SwingUtilities.invokeAndWait(cancel::doClick);
				assertEquals("-ERR Vorgang vom Benutzer abgebrochen", peer.send("EXPORTLINE z;w"));
			}
		}
		finally
		{
			controllerEngine.shutdownEngine();
		}
	}

	private static Component find(Predicate<Component> match) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window window : Window.getWindows())
			{
				Component found = window.isShowing() ? find(window, match) : null;
				if (found != null)
					return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Nicht gefunden");
	}

	private static Component find(Component component, Predicate<Component> match)
	{
		if (match.test(component))
			return component;
		if (component instanceof Container container)
		{
			for (Component child : container.getComponents())
			{
				Component found = find(child, match);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Eine Verbindung zum Controller-Socket; sie beginnt mit +OK. */
	private static class Peer implements AutoCloseable
	{
		final Socket			socket;
		final BufferedReader	in;
		final Writer			out;

		Peer(SocketControllerEngine controllerEngine) throws IOException
		{
			socket = new Socket("127.0.0.1", controllerEngine.getLocalPort());
			socket.setSoTimeout(20000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
			assertEquals("+OK", in.readLine());
		}

		String send(String line) throws IOException
		{
			out.write(line + "\r\n");
			out.flush();
			return in.readLine();
		}

		String sendUnchecked(String line)
		{
			try
			{
				return send(line);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}

		@Override
		public void close() throws IOException
		{
			socket.close();
		}
	}
}
