/*
 * Stores one employee's string settings for a company as rows in user_property, keyed by company,
 * employee, hostname, interface and property key. getProperty, setProperty and deleteProperty each
 * take their own connection from Database and run in one transaction: they commit on success, roll
 * back on SQLException, and rethrow the error wrapped in a RuntimeException. setKeyParameters
 * binds the same five key columns for every statement.
 */
package de.bravania.shared.db;

import de.renvofen.commons.config.provider.StringConfigPropertyProvider;
import de.kfz3000.globals.Interface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Die Einstellungen eines Mitarbeiters einer Firma in der Datenbank, optional gebunden an einen Host und
 * eine Schnittstelle. Die Werte liegen in der Tabelle user_property; ein fehlender Host bzw. eine fehlende
 * Schnittstelle wird dort als '' abgelegt.
 */
public class DatabaseUserStringConfigPropertyProvider implements StringConfigPropertyProvider
{

	/**
	 * Five placeholders, in exactly the order setKeyParameters binds them.
	 */
	private static final String	WHERE_KEY	= " WHERE company_code = ? AND employee_id = ? AND hostname = ? AND interface = ? AND property_key = ?";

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
		// Even a read commits, since the pooled connections have no auto-commit.
		try (Connection con = this.database.getConnection())
		{
			try
			{
				String value = selectValue(con, key, false);
				con.commit();
				return value;
			}
			catch (SQLException e)
			{
				con.rollback();
				throw e;
			}
		}
		catch (SQLException e)
		{
			throw new RuntimeException("Fehler beim Lesen der Benutzereinstellung " + key, e);
		}
	}

	@Override
	public String setProperty(String key, String value)
	{
		// A null value means deletion, and the removed value is returned just as deleteProperty
		// returns it.
		if (value == null)
		{
			return deleteProperty(key);
		}
		try (Connection con = this.database.getConnection())
		{
			try
			{
				// FOR UPDATE locks an existing row until commit, so the returned previous value is
				// the one the upsert overwrites; it is null when no row existed.
				String previous = selectValue(con, key, true);
				// Inserts a new row, or overwrites only the value when the five key columns
				// already exist.
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO user_property (company_code, employee_id, hostname, interface, property_key, property_value)"
						+ " VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT (company_code, employee_id, hostname, interface, property_key)"
						+ " DO UPDATE SET property_value = EXCLUDED.property_value"))
				{
					setKeyParameters(ps, key);
					ps.setString(6, value);
					ps.executeUpdate();
				}
				con.commit();
				return previous;
			}
			catch (SQLException e)
			{
				con.rollback();
				throw e;
			}
		}
		catch (SQLException e)
		{
			throw new RuntimeException("Fehler beim Speichern der Benutzereinstellung " + key, e);
		}
	}

	@Override
	public String deleteProperty(String key)
	{
		try (Connection con = this.database.getConnection())
		{
			try
			{
				String previous = null;
				// RETURNING gives the deleted value in the same statement; that conflict key
				// allows at most one matching row.
				try (PreparedStatement ps = con.prepareStatement("DELETE FROM user_property" + WHERE_KEY + " RETURNING property_value"))
				{
					setKeyParameters(ps, key);
					try (ResultSet rs = ps.executeQuery())
					{
						if (rs.next())
						{
							previous = rs.getString(1);
						}
					}
				}
				con.commit();
				return previous;
			}
			catch (SQLException e)
			{
				con.rollback();
				throw e;
			}
		}
		catch (SQLException e)
		{
			throw new RuntimeException("Fehler beim Löschen der Benutzereinstellung " + key, e);
		}
	}

	private String selectValue(Connection con, String key, boolean forUpdate) throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement("SELECT property_value FROM user_property" + WHERE_KEY + (forUpdate ? " FOR UPDATE" : "")))
		{
			setKeyParameters(ps, key);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private void setKeyParameters(PreparedStatement ps, String key) throws SQLException
	{
		ps.setShort(1, this.company);
		ps.setInt(2, this.employeeId);
		// An empty string stands for "not bound", so unbound settings match only lookups that are
		// also unbound.
		ps.setString(3, this.hostname == null ? "" : this.hostname);
		ps.setString(4, this.iface == null ? "" : this.iface.name());
		ps.setString(5, key);
	}

}
