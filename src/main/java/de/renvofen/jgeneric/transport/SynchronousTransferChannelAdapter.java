package de.renvofen.jgeneric.transport;

import de.renvofen.jgeneric.handler.RequestContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Verbindet JGeneric mit einem synchronen Übertragungskanal: ausgehende Anfragen gehen über den
 * {@link RequestSender}, eingehende Anfragen werden mit {@link #receiveRequest(String)} übergeben.
 */
public class SynchronousTransferChannelAdapter
{

	private final RequestSender requestSender;
	private final List<Consumer<RequestContext>> serverInHandlers = new CopyOnWriteArrayList<>();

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
	 * Verarbeitet eine eingehende Anfrage.
	 *
	 * @param json	Die Anfrage
	 * @return	Die Antwort oder null
	 */
	public String receiveRequest(String json)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

}
