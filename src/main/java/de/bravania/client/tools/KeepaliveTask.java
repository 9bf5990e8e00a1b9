package de.bravania.client.tools;

import de.dmsserver.api.comm.endpoint.ServiceException;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.bravania.client.Client;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hält die Verbindung zum DMSServer in einem festen Intervall aktiv.
 */
public class KeepaliveTask extends TimerTask
{
	private static final Logger	LOG	= LoggerFactory.getLogger(KeepaliveTask.class);

	private final Client		client;

	public KeepaliveTask(Client client)
	{
		this.client = client;
	}

	/**
	 * Sendet core/keepalive ohne Antwort an den DMSServer; ohne Verbindung wird nichts gesendet.
	 */
	@Override
	public void run()
	{
		try
		{
			client.getServerEngine().getGenericService().sendMessageWithVoidReturn(null, new GenericRequest("core", "keepalive"));
		}
		catch (GenericException | ServiceException e)
		{
			LOG.warn("Keepalive an den DMSServer fehlgeschlagen: " + e.getLocalizedMessage());
		}
	}
}
