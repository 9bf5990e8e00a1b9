package de.bravania.shared.db;

import de.renvofen.commons.config.provider.StringConfigPropertyProvider;
import de.kfz3000.globals.Interface;

/**
 * Die Einstellungen eines Mitarbeiters einer Firma in der Datenbank, optional gebunden an einen Host und
 * eine Schnittstelle.
 */
public class DatabaseUserStringConfigPropertyProvider implements StringConfigPropertyProvider
{

	private final Database database;
	private final short company;
	private final int employeeId;
	private final String hostname;
	private final Interface iface;

	/**
	 * @param hostname	Der Host, an den die Einstellungen gebunden sind, oder null
	 * @param iface	Die Schnittstelle, an die die Einstellungen gebunden sind, oder null
	 */
	public DatabaseUserStringConfigPropertyProvider(Database database, short company, int employeeId, String hostname, Interface iface)
	{
		this.database = database;
		this.company = company;
		this.employeeId = employeeId;
		this.hostname = hostname;
		this.iface = iface;
	}

	@Override
	public String getProperty(String key)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	@Override
	public String setProperty(String key, String value)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	@Override
	public String deleteProperty(String key)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

}
