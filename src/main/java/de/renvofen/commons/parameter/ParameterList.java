package de.renvofen.commons.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameter einer Kommandozeile: "--name" beginnt einen Parameter, die folgenden Argumente ohne
 * "--" sind seine Werte. Ein Name darf mehrfach vorkommen.
 */
public class ParameterList
{
	private final List<Parameter>	parameters	= new ArrayList<>();

	/**
	 * @param arguments die Argumente; Werte vor dem ersten "--name" gehören zu keinem Parameter und werden übergangen
	 */
	public ParameterList(String[] arguments)
	{
		String name = null;
		List<String> values = new ArrayList<>();
		for (String argument : arguments)
		{
			if (argument.startsWith("--"))
			{
				if (name != null)
					parameters.add(new Parameter(name, values.toArray(new String[0])));
				name = argument.substring(2);
				values.clear();
			}
			else if (name != null)
				values.add(argument);
		}
		if (name != null)
			parameters.add(new Parameter(name, values.toArray(new String[0])));
	}

	public boolean containsParameter(String name)
	{
		return getParameter(name) != null;
	}

	/**
	 * @return das erste Vorkommen oder null
	 */
	public Parameter getParameter(String name)
	{
		for (Parameter parameter : parameters)
		{
			if (parameter.getName().equals(name))
				return parameter;
		}
		return null;
	}

	/**
	 * @return alle Parameter in ihrer Reihenfolge
	 */
	public Parameter[] getParameters()
	{
		return parameters.toArray(new Parameter[0]);
	}

	/**
	 * @return alle Vorkommen in ihrer Reihenfolge, ein leeres Array, wenn es keines gibt
	 */
	public Parameter[] getParameters(String name)
	{
		List<Parameter> found = new ArrayList<>();
		for (Parameter parameter : parameters)
		{
			if (parameter.getName().equals(name))
				found.add(parameter);
		}
		return found.toArray(new Parameter[0]);
	}

	/**
	 * @return der erste Wert des ersten Vorkommens oder null
	 */
	public String getParameterValue(String name)
	{
		Parameter parameter = getParameter(name);
		return parameter == null ? null : parameter.getValue();
	}

	/**
	 * @return true, wenn jeder genannte Parameter vorhanden ist und einen nicht leeren Wert hat
	 */
	public boolean notEmpty(String... names)
	{
		for (String name : names)
		{
			String value = getParameterValue(name);
			if (value == null || value.isEmpty())
				return false;
		}
		return true;
	}
}
