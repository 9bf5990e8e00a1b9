/*
 * Keeps a registry of progress channels, each mapping an id to its listeners. Client code creates
 * a channel with createNewChannelAndAddListeners before a transfer. The server then calls methods
 * 1 to 3, which processMessage parses from protobuf and passes on to that channel's listeners.
 * Method 3 and endChannel both remove the channel, and the first to remove it delivers
 * endProgress.
 */
package de.bravania.client.server.service;

import com.google.protobuf.InvalidProtocolBufferException;

import de.dmsserver.api.comm.endpoint.CommEngine;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.dmsserver.api.comm.endpoint.message.InflowMessage;
import de.dmsserver.api.comm.endpoint.service.Service;
import de.dmsserver.api.comm.endpoint.service.ServiceMethod;
import de.bravania.client.server.ChannelProgressListener;
import de.bravania.client.server.ProgressFault;
import de.bravania.shared.communication.service.client.ClientServiceMessages;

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

	/**
	 * Ids start at 1. getAndIncrement hands each id out once, even with concurrent callers.
	 */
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
		// The caller's list is copied into a thread-safe list, so later changes to it do not reach
		// the channel.
		channels.put(channelId, new CopyOnWriteArrayList<>(listeners));
		return channelId;
	}

	/**
	 * Beendet den Channel mit dem Fehler, falls der Server ihn nicht schon beendet hat.
	 */
	public void endChannel(int channelId, ProgressFault fault)
	{
		// remove returns the listeners to only one caller, so this path never delivers endProgress
		// twice.
		List<ChannelProgressListener> listeners = channels.remove(channelId);
		if (listeners != null)
		{
			for (ChannelProgressListener listener : listeners)
				listener.endProgress(channelId, fault);
		}
	}

	@Override
	public String getServiceName()
	{
		return "ClientService";
	}

	@Override
	public ServiceMethod[] getServiceMethods()
	{
		// The ids 1 to 3 match the cases in processMessage.
		return new ServiceMethod[] { new ServiceMethod(1, "startProgress", "Beginn einer Übertragung auf einem Channel"),
				new ServiceMethod(2, "setProgress", "Fortschritt einer Übertragung auf einem Channel"),
				new ServiceMethod(3, "endProgress", "Ende einer Übertragung auf einem Channel") };
	}

	@Override
	public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message)
			throws ServiceException
	{
		try
		{
			switch (targetMethod)
			{
				case 1:
					ClientServiceMessages.StartProgressRequest start = ClientServiceMessages.StartProgressRequest.parseFrom(message.getData());
					for (ChannelProgressListener listener : getListeners(start.getChannelId()))
						listener.startProgress(start.getChannelId(), start.getSteps());
					return null;

				case 2:
					ClientServiceMessages.SetProgressRequest set = ClientServiceMessages.SetProgressRequest.parseFrom(message.getData());
					for (ChannelProgressListener listener : getListeners(set.getChannelId()))
						listener.setProgress(set.getChannelId(), set.getStep(), set.getStepDescription(), set.getIndeterminate(), set.getMinimum(),
								set.getMaximum(), set.getValue(), set.getValueText());
					return null;

				case 3:
					ClientServiceMessages.EndProgressRequest end = ClientServiceMessages.EndProgressRequest.parseFrom(message.getData());
					// The listeners are looked up before removal, so an unknown channel throws
					// before anything changes.
					List<ChannelProgressListener> listeners = getListeners(end.getChannelId());
					channels.remove(end.getChannelId());
					// Without a fault message the fault is null, which the listener interface
					// treats as success.
					ProgressFault fault = end.hasFaultMessage() ? new ProgressFault(end.getFaultMessage()) : null;
					for (ChannelProgressListener listener : listeners)
						listener.endProgress(end.getChannelId(), fault);
					return null;

				default:
					// Error codes: -10 marks an unknown method, and -20 marks bad parameters or an
					// unknown channel.
					throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
			}
		}
		catch (InvalidProtocolBufferException e)
		{
			throw new ServiceException(-20, "Falscher oder unbekannter Parameter: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Throws rather than returning an empty list, so the server learns that the channel id is
	 * unknown.
	 */
	private List<ChannelProgressListener> getListeners(int channelId) throws ServiceException
	{
		List<ChannelProgressListener> listeners = channels.get(channelId);
		if (listeners == null)
			throw new ServiceException(-20, "Unbekannter Channel: " + channelId);
		return listeners;
	}

}
