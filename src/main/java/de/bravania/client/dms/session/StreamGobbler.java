package de.bravania.client.dms.session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Liest einen Ausgabestrom eines Prozesses bis zu seinem Ende und hängt jede Zeile an den Puffer an.
 * So blockiert der Prozess nie an einer vollen Pipe.
 */
public class StreamGobbler extends Thread
{
	private static final Logger	LOG	= LoggerFactory.getLogger(StreamGobbler.class);

	private final InputStream	inputStream;
	private final StringBuffer	output;

	public StreamGobbler(InputStream inputStream, StringBuffer output)
	{
		super("StreamGobbler");
		setDaemon(true);

		this.inputStream = inputStream;
		this.output = output;
	}

	@Override
	public void run()
	{
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)))
		{
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				output.append(line).append(System.lineSeparator());
			}
		}
		catch (IOException e)
		{
			LOG.warn("Fehler beim Lesen der Prozessausgabe", e);
		}
	}
}
