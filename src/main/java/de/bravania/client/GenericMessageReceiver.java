package de.bravania.client;

import de.bravania.client.dms.session.DMSSession;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

/**
 * Handles the generic requests of one target (see Client.addGenericMessageReceiver).
 */
@FunctionalInterface
public interface GenericMessageReceiver
{
	/**
	 * @param dmsSession the session the request came from, or null
	 * @return the answer, or null for none
	 */
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException;
}
