package de.bravania.share;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daemon thread that copies an InputStream (e.g. the output of a child process) to a target stream
 * until EOF. It starts with {@link #setInputStream(InputStream)}; the target is not closed.
 */
public class PrintStreamProxy extends Thread
{
	private static final Logger	LOG	= LoggerFactory.getLogger(PrintStreamProxy.class);

	private final OutputStream	target;
	private InputStream			inputStream;

	public PrintStreamProxy(String threadName, OutputStream target)
	{
		super(threadName);
		this.target = target;
		setDaemon(true);
	}

	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
		start();
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[4096];
		try (InputStream in = inputStream)
		{
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				target.write(buffer, 0, read);
				target.flush();
			}
		}
		catch (IOException e)
		{
			LOG.error("Fehler beim Weiterleiten des Streams in " + getName(), e);
		}
	}
}
