package de.renvofen.jgeneric;

import de.renvofen.jgeneric.handler.RequestContext;
import de.renvofen.jgeneric.transport.SynchronousTransferChannelAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Ruft die Dienste der Gegenstelle über typisierte Proxies auf.
 */
public class JGenericClient
{

	private final JGenericServer server;
	private final SynchronousTransferChannelAdapter channelAdapter;
	private final List<Consumer<RequestContext>> clientOutHandlers = new CopyOnWriteArrayList<>();

	JGenericClient(JGenericServer server, SynchronousTransferChannelAdapter channelAdapter)
	{
		this.server = server;
		this.channelAdapter = channelAdapter;
	}

	/**
	 * Der Handler wird für jede ausgehende Anfrage vor dem Senden gerufen.
	 */
	public void addClientOutHandler(Consumer<RequestContext> handler)
	{
		clientOutHandlers.add(handler);
	}

	/**
	 * @return	Ein Proxy, dessen Methoden die gleichnamigen Methoden der Gegenstelle aufrufen
	 */
	public <T> T createProxy(Class<T> apiInterface)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

}
