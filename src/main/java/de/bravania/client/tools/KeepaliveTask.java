package de.bravania.client.tools;

import de.bravania.client.Client;

import java.util.TimerTask;

/**
 * Hält die Verbindung zum DMSServer in einem festen Intervall aktiv.
 */
public class KeepaliveTask extends TimerTask
{
	private final Client	client;

	public KeepaliveTask(Client client)
	{
		this.client = client;
	}

	@Override
	public void run()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
