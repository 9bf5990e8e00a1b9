// stands in (off Windows) for Jacob's com.jacob.com.Variant, the COM bridge's VARIANT
package com.jacob.com;

/**
 * Ein Wert, der über die COM-Brücke geht: ein Dispatch, ein Text, eine Zahl oder ein Wahrheitswert.
 */
public class Variant
{
	private final Object	value;

	public Variant(boolean value)
	{
		this.value = value;
	}

	public Variant(Object value)
	{
		this.value = value instanceof Variant ? ((Variant) value).value : value;
	}

	/** @return der Wert ohne Hülle, aus einem Feld (wie Jacob es als einziges Argument weitergibt) dessen erstes Element */
	public Object toJavaObject()
	{
		return value instanceof Object[] && ((Object[]) value).length > 0 ? new Variant(((Object[]) value)[0]).value : value;
	}

	public Dispatch toDispatch()
	{
		if (!(value instanceof Dispatch))
		{
			throw new ComFailException("Variant ist kein Dispatch: " + value);
		}
		return (Dispatch) value;
	}

	public int getInt()
	{
		return ((Number) value).intValue();
	}

	public boolean getBoolean()
	{
		return Boolean.TRUE.equals(toJavaObject());
	}

	public String getString()
	{
		return value == null ? null : value.toString();
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
