package de.bravania.client.dms.tools.ford.vlm;

import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.bravania.client.Client;
import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;

/**
 * Empfaenger der Route "Ford::VLM"
 */
public class VLMMessageReceiver implements GenericMessageReceiver
{
	private Client client;

	public VLMMessageReceiver(Client client)
	{
		this.client = client;
	}

	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
