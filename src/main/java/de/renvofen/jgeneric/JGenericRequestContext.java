package de.renvofen.jgeneric;

import java.util.HashMap;
import java.util.Map;

/**
 * Zugriff auf die gerade verarbeitete eingehende Anfrage; gilt nur im Thread, der sie verarbeitet.
 */
public final class JGenericRequestContext
{

	private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

	private JGenericRequestContext()
	{
	}

	/**
	 * Setzt ein Attribut der aktuellen Anfrage.
	 */
	public static void setAttribute(String name, Object value)
	{
		Frame frame = CURRENT.get();
		if (frame == null)
			throw new IllegalStateException("Keine JGeneric-Anfrage in Bearbeitung");
		frame.attributes().put(name, value);
	}

	/**
	 * @return	Das Attribut der aktuellen Anfrage oder null
	 */
	public static Object getAttribute(String name)
	{
		Frame frame = CURRENT.get();
		return frame == null ? null : frame.attributes().get(name);
	}

	/**
	 * @return	Der Client, über den die Gegenstelle der aktuellen Anfrage gerufen werden kann
	 */
	public static JGenericClient getEndpoint()
	{
		Frame frame = CURRENT.get();
		return frame == null ? null : frame.endpoint();
	}

	/**
	 * Bindet eine neue Anfrage an den Thread.
	 *
	 * @return	Der Kontext einer umschließenden Anfrage oder null; wird an {@link #leave(Frame)} übergeben
	 */
	static Frame enter(JGenericClient endpoint)
	{
		Frame previous = CURRENT.get();
		CURRENT.set(new Frame(endpoint, new HashMap<>()));
		return previous;
	}

	static void leave(Frame previous)
	{
		if (previous == null)
			CURRENT.remove();
		else
			CURRENT.set(previous);
	}

	record Frame(JGenericClient endpoint, Map<String, Object> attributes)
	{
	}

}
