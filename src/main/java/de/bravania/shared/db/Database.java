package de.bravania.shared.db;

import de.renvofen.commons.config.Config;
import de.kfz3000.globals.Interface;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.utils.Sequencer;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Zugriff auf die Datenbank des DMS.
 */
public interface Database
{

	/**
	 * @return	Eine Verbindung aus dem Pool, ohne Auto-Commit
	 */
	public Connection getConnection() throws SQLException;

	/**
	 * @return	Der Dateiserver des Standarddienstes ""
	 */
	public DatabaseFileServer getFileServer();

	public DatabaseFileServer getFileServer(String serviceName);

	/**
	 * Schließt Connections, PreparedStatements und ResultSets; null und andere Objekte werden übergangen.
	 */
	public void closeResources(Object... resources);

	/**
	 * Wie {@link #closeResources(Object...)}, Connections werden vorher committet. Ein fehlgeschlagener Commit wird danach als
	 * IllegalStateException geworfen.
	 */
	public void commitAndCloseResources(Object... resources);

	/**
	 * Wie {@link #closeResources(Object...)}, Connections werden vorher zurückgerollt.
	 */
	public void rollbackAndCloseResources(Object... resources);

	public String getProperty(String module, String key) throws DatabaseException;

	public String getProperty(String plugin, String key, String defaultValue) throws DatabaseException;

	public void setProperty(String module, String key, String value) throws DatabaseException;

	public void deleteProperty(String module, String key) throws DatabaseException;

	public Sequencer getSequencer(String name);

	public Sequencer getSequencer(String name, int startValue);

	public int getNextSerial(String name) throws DatabaseException;

	public DatabaseConfig getDatabaseConfig();

	public DatabaseConfig getDatabaseConfig(String moduleName);

	public Config getDatabaseConfig(String module, Interface iface, Short companyCode);

}
