package de.renvofen.jgeneric.transport;

import de.renvofen.jgeneric.JGenericClient;
import de.renvofen.jgeneric.JGenericServer;
import de.renvofen.jgeneric.handler.RequestContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Verbindet JGeneric mit einem synchronen Übertragungskanal: ausgehende Anfragen gehen über den
 * {@link RequestSender}, eingehende Anfragen werden mit {@link #receiveRequest(String)} übergeben.
 */
public class SynchronousTransferChannelAdapter
{

	private static final Logger LOG = LoggerFactory.getLogger(SynchronousTransferChannelAdapter.class);

	private final RequestSender requestSender;
	private final List<Consumer<RequestContext>> serverInHandlers = new CopyOnWriteArrayList<>();
	private volatile JGenericServer server;
	private volatile JGenericClient endpoint;

	public SynchronousTransferChannelAdapter(RequestSender requestSender)
	{
		this.requestSender = requestSender;
	}

	/**
	 * Der Handler wird für jede eingehende Anfrage vor dem Aufruf des Providers gerufen.
	 */
	public void addServerInHandler(Consumer<RequestContext> handler)
	{
		serverInHandlers.add(handler);
	}

	/**
	 * Bindet den Kanal an den Server, der eingehende Anfragen ausführt, und an den Client, über den
	 * die Provider die Gegenstelle rufen.
	 */
	public void bind(JGenericServer server, JGenericClient endpoint)
	{
		this.endpoint = endpoint;
		this.server = server;
	}

	/**
	 * Sendet eine Anfrage über den {@link RequestSender}.
	 *
	 * @return	Die Antwort der Gegenstelle
	 */
	public String sendRequest(String json) throws IOException
	{
		return requestSender.sendRequest(json);
	}

	/**
	 * Verarbeitet eine eingehende Anfrage.
	 *
	 * @param json	Die Anfrage
	 * @return	Die Antwort oder null, wenn kein Server an den Kanal gebunden ist
	 */
	public String receiveRequest(String json)
	{
		JGenericServer boundServer = server;
		if (boundServer == null)
		{
			LOG.warn("Anfrage auf einem Kanal ohne Server verworfen");
			return null;
		}
		return boundServer.processRequest(json, endpoint, serverInHandlers);
	}

}
