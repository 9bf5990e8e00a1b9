package de.bravania.client.tools;

import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

/**
 * Empfänger des Generic-Ziels "Core::Format".
 */
public class GenericFormatService implements GenericMessageReceiver
{
	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
