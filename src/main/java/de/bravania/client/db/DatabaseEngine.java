/*
 * Gives the client JDBC access to a PostgreSQL database whose host, port, name, user and encrypted
 * password come from the server's properties. startEngine registers the engine as a server
 * connection listener. The first serverConnected call then builds a HikariCP pool through
 * configureConnectionPool and reads the stored db_version. Until a pool exists, getConnection
 * throws SQLException. The connections it hands out have autocommit off and are finished by the
 * commit, rollback or close helpers. Property, sequencer, serial and config lookups from the
 * Database interface are not supported here and throw. Each pool rebuild also points the SQL log
 * appender at this engine.
 */
package de.bravania.client.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.renvofen.commons.config.Config;
import de.kfz3000.globals.Interface;
import de.bravania.client.AbstractEngine;
import de.bravania.client.Client;
import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.LoggerUtils;
import de.bravania.client.log.SQLAppenderManager;
import de.bravania.client.server.ServerConnectionListener;
import de.bravania.shared.db.Database;
import de.bravania.shared.db.DatabaseConfig;
import de.bravania.shared.db.DatabaseException;
import de.bravania.shared.db.DatabaseUserStringConfigPropertyProvider;
import de.bravania.shared.db.file.DatabaseFileContext;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.utils.Crypter;
import de.bravania.shared.utils.CrypterException;
import de.bravania.shared.utils.Sequencer;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsuliert die Datenbankverbindung
 * 
 */
public class DatabaseEngine extends AbstractEngine implements ServerConnectionListener, Database {

  private static final Logger LOG = LoggerFactory.getLogger(DatabaseEngine.class);

  /**
   * Source of the server engine that supplies the connection properties and the connection events.
   */
  private Client client;

  /**
   * Connection settings are copied here on the first successful connect and read by
   * configureConnectionPool; tryPostgresUser replaces only user and password.
   */
  private String dbHost;

  private String dbPassword;

  private String dbUser;

  private String dbName;

  private String dbPort;

  /**
   * Rebuilt on every configureConnectionPool call.
   */
  private HikariConfig config;

  /**
   * Stays null until a pool has been built; isConnected and getConnection depend on this.
   */
  private HikariDataSource ds;

  private DatabaseFileContext databaseFileContext;

  /**
   * Stays -1 when no db_version row exists or when pool setup failed before the query.
   */
  private int currentTableVersion = -1;

  public DatabaseEngine(Client client) {
    this.client = client;
    this.databaseFileContext = new DatabaseFileContext(this);
  }

  @Override
  public void startEngine() throws EngineException {
    setEngineState(Engine.EngineState.STARTING);
    // The pool is built only after this registration, when the server engine reports a connection.
    this.client.getServerEngine().addServerConnectionListener(this);
    setEngineState(Engine.EngineState.STARTED);
  }

  @Override
  public void shutdownEngine(boolean wait) throws EngineException {
    // Only flushes the SQL appender; the engine state and the pool are left as they are.
    SQLAppenderManager.GetInstance().flush();
  }

  /**
   * Bei neuer Verbindung einen Verbindungspool aufbauen
   */
  @Override
  public void serverConnected(String remoteHost) {
    try {
      Properties serverProperties = this.client.getServerEngine().getServerProperties();
      String dbHost = serverProperties.getProperty("db.host");
      // Vorangestellte / entfernen
      dbHost = dbHost.replaceAll("^\\/+", "");
      // Wenn die Datenbank auf dem gleichen Rechner wie der Server liegt,
      // ist localhost in der Datenbankkonfiguration eingetragen.
      // Hier dann besser den Host, zu dem wir mit unserer Socket-Verbindung
      // verbunden sind
      // (Son IPV6-Kram ignorieren wir hier)
      if ("localhost".equalsIgnoreCase(dbHost) || "127.0.0.1".equals(dbHost)) {
        // The host reached by the socket connection stands in for a loopback database address.
        dbHost = remoteHost;
      }
      String dbName = serverProperties.getProperty("db.database");
      String dbPort = serverProperties.getProperty("db.port");
      String dbUser = serverProperties.getProperty("db.user");
      String dbPassCrypted = serverProperties.getProperty("db.pass");

      // The password is decrypted before the pool check, so a decryption failure is logged and no
      // pool is built.
      String dbPassword = Crypter.decrypt(dbPassCrypted, Charset.forName("UTF-8"));

      // Only the first connect that reaches this point builds a pool; on later connects the values
      // read above are discarded, so changed server settings are not applied while a pool exists.
      if (this.ds == null) {
        this.dbHost = dbHost;
        this.dbName = dbName;
        this.dbPort = dbPort;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;

        configureConnectionPool();


        // table_version laden
        try (Connection c = getConnection()) {
          try (Statement stmt = c.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(
                "SELECT property_value FROM server_property WHERE property_key = 'db_version' AND plugin = ''\n")) {
              if (rs.next()) {
                this.currentTableVersion = Integer.parseInt(rs.getString(1));
              }
            }
          }
        }


      }
    } catch (SQLException | CrypterException e) {
      // If configureConnectionPool throws before a pool exists, ds stays null and the next connect
      // tries again; a failure in the version query leaves the new pool in place.
      LOG.error("Fehler bei der Initialisierung des ConnectionPools", e);
    }
  }

  /**
   * Needs host, name and port from an earlier connect; it switches the credentials to the postgres
   * user and rebuilds the pool, closing the old one.
   */
  public void tryPostgresUser() throws SQLException {
    if (dbHost == null || dbName == null || dbPort == null) {
      throw new SQLException("Host-Angaben nicht gesetzt");
    }

    this.dbUser = "postgres";
    this.dbPassword = "<POSTGRES_PASSWORD>";
    configureConnectionPool();
  }

  public int getCurrentTableVersion() {
    return currentTableVersion;
  }

  @Override
  public void serverDisconnected(String remoteHost) {
  }

  /**
   * Only reports that a pool exists, not that the database is reachable.
   */
  public boolean isConnected() {
    return this.ds != null;
  }

  @Override
  public Connection getConnection() throws SQLException {
    if (this.ds == null) {
      // Das sollte eigentlich nicht sein
      LOG.error(
          "Abfrage einer Connection, der DataSource ist jedoch null. Datenbankverbindung konnte offensichtlich "
              + "nicht hergestellt werden");
      throw new SQLException("Datenbankverbindung konnte nicht hergestellt werden");
    }
    Connection c = this.ds.getConnection();
    // Autocommit is off, so callers must commit, e.g. through commitAndCloseResources, for their
    // changes to persist.
    c.setAutoCommit(false);
    return c;
  }

  @Override
  public DatabaseFileServer getFileServer() {
    return getFileServer("");
  }

  @Override
  public DatabaseFileServer getFileServer(String serviceName) {
    // Null is treated like the no-argument variant.
    if (serviceName == null) {
      serviceName = "";
    }

    return this.databaseFileContext.getFileServer(serviceName);
  }

  @Override
  public void closeResources(Object... resources) {
    closeResources(0, resources);
  }

  @Override
  public void commitAndCloseResources(Object... resources) {
    closeResources(1, resources);
  }

  @Override
  public void rollbackAndCloseResources(Object... resources) {
    closeResources(2, resources);
  }

  /**
   * Flag 0 only closes, 1 commits first and 2 rolls back first; the flag affects Connections only.
   * Resources are handled in the given order. Nulls and other types are skipped. SQLExceptions are
   * ignored so the remaining resources still get closed; a failed commit is then thrown as
   * IllegalStateException.
   */
  private void closeResources(int commitRollbackFlag, Object... resources) {
    if (commitRollbackFlag < 0 || commitRollbackFlag > 2) {
      throw new IllegalArgumentException(
          "commitRollbackFlag darf nur 0, 1 oder 2 sein. Es ist jedoch " + commitRollbackFlag);
    }
    // A commit failure is kept so the remaining resources are still closed; if several connections
    // fail, only the last exception is rethrown.
    SQLException commitException = null;
    for (Object object : resources) {
      if (object != null) {
        if (object instanceof Connection) {
          Connection con = (Connection) object;
          try {
            // Connections that are already closed get no commit, rollback or close.
            if (!con.isClosed()) {
              switch (commitRollbackFlag) {
                case 1:
                  try {
                    con.commit();
                  } catch (SQLException e) {
                    // Caught here rather than by the outer catch, so the connection is still
                    // closed below.
                    commitException = e;
                  }
                  break;
                case 2:
                  con.rollback();
                  break;
              }
              con.close();
            }
          } catch (SQLException e) {
          }
        } else if (object instanceof PreparedStatement) {
          PreparedStatement ps = (PreparedStatement) object;
          try {
            if (!ps.isClosed()) {
              ps.close();
            }
          } catch (SQLException e) {
          }
        } else if (object instanceof ResultSet) {
          ResultSet rs = (ResultSet) object;
          try {
            if (!rs.isClosed()) {
              rs.close();
            }
          } catch (SQLException e) {
          }
        }
      }
    }
    if (commitException != null) {
      throw new IllegalStateException("Commit fehlgeschlagen", commitException);
    }
  }

  @Override
  public String getProperty(String module, String key) throws DatabaseException {
    // Wird hier nicht supported
    throw new DatabaseException("Im Client nicht implementiert");
  }

  @Override
  public String getProperty(String plugin, String key, String defaultValue) throws DatabaseException {
    // Wird hier nicht supported
    throw new DatabaseException("Im Client nicht implementiert");
  }

  @Override
  public synchronized void setProperty(String module, String key, String value) throws DatabaseException {
    // Wird hier nicht supported
    throw new DatabaseException("Im Client nicht implementiert");
  }

  @Override
  public void deleteProperty(String module, String key) throws DatabaseException {
    // Wird hier nicht supported
    throw new DatabaseException("Im Client nicht implementiert");
  }

  /**
   * Sequencer and config lookups signal with an unchecked RuntimeException, while the property and
   * serial methods throw the checked DatabaseException.
   */
  @Override
  public Sequencer getSequencer(String name) {
    // Wird hier nicht supported
    throw new RuntimeException("Im Client nicht implementiert");
  }

  @Override
  public Sequencer getSequencer(String name, int startValue) {
    // Wird hier nicht supported
    throw new RuntimeException("Im Client nicht implementiert");
  }

  @Override
  public int getNextSerial(String name) throws DatabaseException {
    // Wird hier nicht supported
    throw new DatabaseException("Im Client nicht implementiert");
  }

  @Override
  public DatabaseConfig getDatabaseConfig() {
    // Wird hier nicht supported
    throw new RuntimeException("Im Client nicht implementiert");
  }

  @Override
  public DatabaseConfig getDatabaseConfig(String moduleName) {
    // Wird hier nicht supported
    throw new RuntimeException("Im Client nicht implementiert");
  }

  @Override
  public Config getDatabaseConfig(String module, Interface iface, Short companyCode) {
    // Wird hier nicht supported
    throw new RuntimeException("Im Client nicht implementiert");
  }

  public DatabaseUserStringConfigPropertyProvider getDatabaseUserStringPropertyProvider(int employeeId, short company,
      String hostname, Interface iface) {
    // The provider takes company before employeeId, the reverse of this method's parameter order.
    return new DatabaseUserStringConfigPropertyProvider(this, company, employeeId, hostname, iface);
  }

  private void configureConnectionPool() throws SQLException {
    LoggerUtils.debug(LOG,
        "Konfiguiere Connection-Pool. dbHost={0}, dbPort={1}, dbUser={2}, dbName={3} ",
        this.dbHost, this.dbPort, this.dbUser, this.dbName);
    String driverUrl = "jdbc:postgresql";
    if (this.dbHost == null || this.dbUser == null || this.dbPassword == null || this.dbPort == null) {
      throw new SQLException("Fehlende Angaben f\u00fcr den Verbindungsaufbau");
    }
    StringBuilder jdbcDriverUrl = new StringBuilder(driverUrl);
    jdbcDriverUrl.append("://").append(dbHost);
    jdbcDriverUrl.append(':').append(this.dbPort);
    jdbcDriverUrl.append('/').append(this.dbName);

    this.config = new HikariConfig();

    this.config.setJdbcUrl(jdbcDriverUrl.toString());
    this.config.setUsername(this.dbUser);
    this.config.setPassword(this.dbPassword);

    // Handed to the driver unchanged as data source properties.
    this.config.addDataSourceProperty("cachePrepStmts", "true");
    this.config.addDataSourceProperty("prepStmtCacheSize", "250");
    this.config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
    // With at most two pooled connections, a third concurrent getConnection waits until one is
    // returned or Hikari's connection timeout elapses.
    this.config.setMaximumPoolSize(2);

    // The new pool is created before the old one is closed, so ds never refers to a closed pool,
    // and if creation throws, the previous pool stays in use.
    HikariDataSource previous = this.ds;
    this.ds = new HikariDataSource(this.config);
    if (previous != null) {
      previous.close();
    }

    LOG.info("Connection-Pool auf Host " + this.dbHost + " konfiguriert");

    // SQLAppender auf die Datenbank schalten
    SQLAppenderManager.GetInstance().setDatabase(this);
  }

}
