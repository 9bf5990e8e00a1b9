/*
 * Opens a TCP connection to the local port of a client's controller engine and checks the +OK
 * greeting. Each send() then writes one line ending in CRLF and reads one reply line, in
 * ISO-8859-1 in both directions.
 */
package de.bravania.client.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bravania.client.Client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Testhilfe: eine Verbindung zum Controller-Socket eines Clients; sie beginnt mit +OK.
 */
public class ControllerPeer implements AutoCloseable
{
	public final Socket			socket;
	public final BufferedReader	in;
	public final Writer			out;

	public ControllerPeer(Client client) throws IOException
	{
		socket = new Socket("127.0.0.1", client.getControllerEngine().getLocalPort());
		// The 20 s read timeout turns a missing reply into an exception instead of a hanging test.
		socket.setSoTimeout(20000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
		assertEquals("+OK", in.readLine());
	}

	/**
	 * @return	Die Antwortzeile
	 */
	public String send(String line) throws IOException
	{
		out.write(line + "\r\n");
		// The writer buffers, so without flush the line might never reach the controller and
		// readLine would wait.
		out.flush();
		return in.readLine();
	}

	@Override
	public void close() throws IOException
	{
		socket.close();
	}
}
