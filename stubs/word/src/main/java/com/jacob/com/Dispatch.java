// stands in (off Windows) for Jacob's com.jacob.com.Dispatch, the COM bridge's IDispatch; the objects behind it are the Word stand-in's
package com.jacob.com;

/**
 * Ein Objekt hinter der COM-Brücke: Eigenschaften und Methoden werden über ihren Namen aufgerufen.
 * Hier beantwortet sie der Ersatz für Word (de.bravania.stub.word) statt eines COM-Servers.
 */
public class Dispatch
{
	public static final int	Method	= 1;
	public static final int	Get		= 2;
	public static final int	Put		= 4;

	/** Die Mitglieder eines Objekts: liefert das Ergebnis des Aufrufs (ein Dispatch, ein Wert oder null) */
	public interface Members
	{
		Object invoke(String name, int wFlags, Object[] args);
	}

	/** die Mitglieder, an die die Aufrufe gehen */
	final Members	members;

	public Dispatch(Members members)
	{
		this.members = members;
	}

	public static Variant invoke(Dispatch dispatchTarget, String name, int wFlags, Object[] oArg, int[] uArgErr)
	{
		if (dispatchTarget == null)
		{
			throw new IllegalStateException("Dispatch not hooked to windows memory");
		}
		Object result = dispatchTarget.members.invoke(name, wFlags, oArg == null ? new Object[0] : oArg);
		return result instanceof Variant ? (Variant) result : new Variant(result);
	}

	public static Variant get(Dispatch dispatchTarget, String name)
	{
		return invoke(dispatchTarget, name, Get, new Object[0], new int[1]);
	}

	public static void put(Dispatch dispatchTarget, String name, Object value)
	{
		invoke(dispatchTarget, name, Put, new Object[] { value }, new int[1]);
	}

	public static Variant call(Dispatch dispatchTarget, String name, Object attribute)
	{
		return invoke(dispatchTarget, name, Method, new Object[] { attribute }, new int[1]);
	}
}
