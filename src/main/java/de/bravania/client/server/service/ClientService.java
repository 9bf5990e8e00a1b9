package de.bravania.client.server.service;

import de.dmsserver.api.comm.endpoint.CommEngine;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.dmsserver.api.comm.endpoint.message.InflowMessage;
import de.dmsserver.api.comm.endpoint.service.Service;
import de.dmsserver.api.comm.endpoint.service.ServiceMethod;
import de.bravania.client.server.ChannelProgressListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lokaler Dienst "ClientService": der Server meldet hierüber den Fortschritt einer Übertragung auf einem
 * Channel, der an die Listener des Channels weitergegeben wird.
 */
public class ClientService implements Service
{

	private final AtomicInteger nextChannelId = new AtomicInteger(1);
	private final Map<Integer, List<ChannelProgressListener>> channels = new ConcurrentHashMap<>();

	/**
	 * Legt einen neuen Channel mit den angegebenen Listenern an.
	 *
	 * @return	Die ID des Channels
	 */
	public int createNewChannelAndAddListeners(List<ChannelProgressListener> listeners)
	{
		int channelId = nextChannelId.getAndIncrement();
		channels.put(channelId, new CopyOnWriteArrayList<>(listeners));
		return channelId;
	}

	@Override
	public String getServiceName()
	{
		return "ClientService";
	}

	@Override
	public ServiceMethod[] getServiceMethods()
	{
		return new ServiceMethod[] { new ServiceMethod(1, "startProgress", "Beginn einer Übertragung auf einem Channel"),
				new ServiceMethod(2, "setProgress", "Fortschritt einer Übertragung auf einem Channel"),
				new ServiceMethod(3, "endProgress", "Ende einer Übertragung auf einem Channel") };
	}

	@Override
	public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message)
			throws ServiceException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

}
