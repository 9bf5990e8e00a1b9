package de.bravania.client.dms.cobol;

/**
 * Die Parameter eines Cobol-Aufrufs. Der Aufruf ersetzt die Einträge des Arrays durch die
 * Rückgabewerte.
 */
public class CobolParameterList
{
	private final Object[]	parameter;

	public CobolParameterList(Object... parameter)
	{
		this.parameter = parameter;
	}

	/**
	 * @return das Array selbst, keine Kopie
	 */
	public Object[] getParameter()
	{
		return parameter;
	}
}
