package de.renvofen.commons.parameter;

import java.util.Arrays;

/**
 * Ein Parameter "--name wert1 wert2 ..." mit seinen Werten (ein Schalter hat keine).
 */
public class Parameter
{
	private final String	name;
	private final String[]	values;

	public Parameter(String name, String[] values)
	{
		this.name = name;
		this.values = values;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return der erste Wert oder null, wenn der Parameter keinen hat
	 */
	public String getValue()
	{
		return values.length > 0 ? values[0] : null;
	}

	public String[] getValues()
	{
		return values.clone();
	}

	@Override
	public String toString()
	{
		return name + "=" + Arrays.toString(values);
	}
}
