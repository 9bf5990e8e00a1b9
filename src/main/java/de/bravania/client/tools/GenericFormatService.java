package de.bravania.client.tools;

import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;
import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

/**
 * Empfänger des Generic-Ziels "Core::Format". Es ist keine Methode bekannt, jede Anfrage wird mit NO_SUCH_METHOD beantwortet.
 */
public class GenericFormatService implements GenericMessageReceiver
{
	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException
	{
		throw new GenericException(ErrorCode.NO_SUCH_METHOD, request.getMethod());
	}
}
