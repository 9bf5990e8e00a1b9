// stands in (off Windows) for Jacob's com.jacob.activeX.ActiveXComponent, which starts a COM server by its ProgID
package com.jacob.activeX;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import de.bravania.stub.word.WordApplication;

/**
 * Startet den COM-Server zur ProgID. Hier gibt es nur "Word.Application", den Ersatz für MS Word.
 */
public class ActiveXComponent extends Dispatch
{
	private final Dispatch	object;

	public ActiveXComponent(String programId)
	{
		this(create(programId));
	}

	private ActiveXComponent(Dispatch object)
	{
		super((name, wFlags, args) -> Dispatch.invoke(object, name, wFlags, args, new int[1]));
		this.object = object;
	}

	private static Dispatch create(String programId)
	{
		if (!"Word.Application".equals(programId))
		{
			throw new ComFailException("Can't get object clsid from progid " + programId);
		}
		return new WordApplication().getDispatch();
	}

	public Dispatch getObject()
	{
		return object;
	}

	public Variant getProperty(String propertyName)
	{
		return Dispatch.get(object, propertyName);
	}

	public void setProperty(String propertyName, Variant propertyValue)
	{
		Dispatch.put(object, propertyName, propertyValue);
	}
}
