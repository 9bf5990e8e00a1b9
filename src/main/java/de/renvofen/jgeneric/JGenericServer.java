package de.renvofen.jgeneric;

import de.renvofen.jgeneric.transport.SynchronousTransferChannelAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hält die lokalen Provider, deren Methoden die Gegenstelle aufrufen kann.
 */
public class JGenericServer
{

	private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

	/**
	 * Registriert die Implementierung einer Schnittstelle; eine frühere Registrierung wird ersetzt.
	 */
	public <T> void registerProvider(Class<T> apiInterface, T provider)
	{
		providers.put(apiInterface, provider);
	}

	/**
	 * Erzeugt einen Client, der über den angegebenen Kanal sendet.
	 */
	public JGenericClient createClient(SynchronousTransferChannelAdapter channelAdapter)
	{
		return new JGenericClient(this, channelAdapter);
	}

}
