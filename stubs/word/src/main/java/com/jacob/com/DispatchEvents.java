// stands in (off Windows) for Jacob's com.jacob.com.DispatchEvents, which delivers a COM object's events to a Java sink
package com.jacob.com;

import de.bravania.stub.word.WordApplication;

/**
 * Meldet den Empfänger bei der Quelle an; die Ereignisse ruft die Quelle als Methoden
 * name(Variant[]) des Empfängers auf. Quelle kann hier nur der Ersatz für Word sein.
 */
public class DispatchEvents
{
	public DispatchEvents(Dispatch sourceOfEvent, Object eventSink, String progId)
	{
		if (!(sourceOfEvent.members instanceof WordApplication))
		{
			throw new ComFailException("Das Objekt meldet keine Ereignisse");
		}
		((WordApplication) sourceOfEvent.members).addEventSink(eventSink);
	}
}
