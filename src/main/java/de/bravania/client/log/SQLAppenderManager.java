package de.bravania.client.log;

import de.bravania.shared.db.Database;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.logging.log4j.core.LogEvent;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the entries of the SQLAppender for the log table of the DMS database. Entries are kept
 * in memory until they can be written. While no database is set, a background thread keeps the
 * queue in the persistence file (rewritten at most once per second); once a database is set, it
 * batch-inserts the queue into the table logs. Nothing touches a file or the database before
 * setPersistenceFile or setDatabase is called.
 */
public class SQLAppenderManager
{
	private static final Logger				LOG						= LoggerFactory.getLogger(SQLAppenderManager.class);

	private static final SQLAppenderManager	instance				= new SQLAppenderManager();

	/** Beyond this the oldest entries are dropped */
	private static final int				MAX_BUFFERED_ENTRIES	= 10000;

	/** Entries per insert batch */
	private static final int				BATCH_SIZE				= 500;

	/** Pause after rewriting the persistence file or after a failed database write */
	private static final long				WRITER_PAUSE_MS			= 1000;

	/** Value of logs.origin for entries of the client */
	private static final int				ORIGIN_CLIENT			= 2;

	private static final String				INSERT_SQL				= "INSERT INTO logs (log_timestamp, origin, level, logger, thread, message, exception, mdc,"
			+ " employee_id, company_code, employee_login, employee_name, hostname, client_uuid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/** Set on threads that are writing; events logged by them are dropped */
	private static final ThreadLocal<Boolean>	WRITING				= ThreadLocal.withInitial(() -> Boolean.FALSE);

	private final Deque<ClientSQLLogEntry>	entries					= new ArrayDeque<ClientSQLLogEntry>();
	/** Guarded by entries: the queue changed since the writer last looked */
	private boolean							changed					= false;
	private volatile String					hostname;
	private volatile String					clientUUID;
	private volatile long					adjustTimestamps		= 0;
	private volatile Path					persistenceFile;
	private volatile Database				database;
	/** Held while the queue is written, so flush and the writer thread do not write at the same time */
	private final Object					writeLock				= new Object();
	private Thread							writer;

	private SQLAppenderManager()
	{
	}

	public static SQLAppenderManager GetInstance()
	{
		return instance;
	}

	/**
	 * @param hostname the computer the entries come from
	 */
	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public void setClientUUID(String clientUUID)
	{
		this.clientUUID = clientUUID;
	}

	/**
	 * @param adjustTimestamps milliseconds added to the time of each following entry (difference
	 *            to the server time)
	 */
	public void setAdjustTimestamps(long adjustTimestamps)
	{
		this.adjustTimestamps = adjustTimestamps;
	}

	/**
	 * File that keeps the entries not yet written over a restart. Entries found in it are put in
	 * front of the queue.
	 */
	@SuppressWarnings("unchecked")
	public void setPersistenceFile(Path persistenceFile)
	{
		List<ClientSQLLogEntry> persisted = null;
		if (Files.exists(persistenceFile))
		{
			try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(persistenceFile)))
			{
				persisted = (List<ClientSQLLogEntry>) in.readObject();
			}
			catch (IOException | ClassNotFoundException | ClassCastException e)
			{
				LOG.error("Gespeicherte SQL-Logeinträge aus " + persistenceFile + " nicht lesbar", e);
			}
		}
		synchronized (entries)
		{
			this.persistenceFile = persistenceFile;
			if (persisted != null)
			{
				for (int i = persisted.size() - 1; i >= 0; i--)
				{
					entries.addFirst(persisted.get(i));
				}
			}
			markChanged();
		}
		startWriter();
	}

	/**
	 * From now on the entries are written to this database.
	 */
	public void setDatabase(Database database)
	{
		synchronized (entries)
		{
			this.database = database;
			markChanged();
		}
		startWriter();
	}

	/**
	 * Writes the collected entries: to the database if one is set, otherwise (or if that fails) to
	 * the persistence file.
	 */
	public void flush()
	{
		WRITING.set(Boolean.TRUE);
		try
		{
			writeOut();
		}
		finally
		{
			WRITING.set(Boolean.FALSE);
		}
	}

	/**
	 * Takes a copy of the event, as log4j may reuse it. Events logged while writing are dropped.
	 */
	void append(LogEvent event)
	{
		if (WRITING.get())
		{
			return;
		}
		ClientSQLLogEntry entry = ClientSQLLogEntry.ToImmutable(event, adjustTimestamps);
		synchronized (entries)
		{
			if (entries.size() >= MAX_BUFFERED_ENTRIES)
			{
				entries.removeFirst();
			}
			entries.addLast(entry);
			markChanged();
		}
	}

	/** Caller holds the lock of entries */
	private void markChanged()
	{
		changed = true;
		entries.notifyAll();
	}

	private synchronized void startWriter()
	{
		if (writer != null)
		{
			return;
		}
		writer = new Thread(this::runWriter, "SQLAppenderManager");
		writer.setDaemon(true);
		writer.start();
	}

	private void runWriter()
	{
		WRITING.set(Boolean.TRUE);
		try
		{
			while (true)
			{
				synchronized (entries)
				{
					while (!changed)
					{
						entries.wait();
					}
					changed = false;
				}
				if (!writeOut())
				{
					if (database != null)
					{
						synchronized (entries)
						{
							changed = true;
						}
					}
					Thread.sleep(WRITER_PAUSE_MS);
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * @return true if the queue went to the database, false if it was kept in the persistence file
	 */
	private boolean writeOut()
	{
		synchronized (writeLock)
		{
			if (database != null && writeToDatabase())
			{
				Path file = persistenceFile;
				if (file != null)
				{
					try
					{
						Files.deleteIfExists(file);
					}
					catch (IOException e)
					{
						LOG.error("SQL-Log-Persistenzdatei " + file + " nicht löschbar", e);
					}
				}
				return true;
			}
			persist();
			return false;
		}
	}

	/**
	 * Inserts the queue batch by batch. A failed batch goes back to the front of the queue.
	 */
	private boolean writeToDatabase()
	{
		while (true)
		{
			List<ClientSQLLogEntry> batch = new ArrayList<ClientSQLLogEntry>();
			synchronized (entries)
			{
				while (batch.size() < BATCH_SIZE && !entries.isEmpty())
				{
					batch.add(entries.removeFirst());
				}
			}
			if (batch.isEmpty())
			{
				return true;
			}
			try
			{
				insert(batch);
			}
			catch (SQLException e)
			{
				synchronized (entries)
				{
					for (int i = batch.size() - 1; i >= 0; i--)
					{
						entries.addFirst(batch.get(i));
					}
				}
				LOG.error("SQL-Logeinträge konnten nicht in die Datenbank geschrieben werden", e);
				return false;
			}
		}
	}

	private void insert(List<ClientSQLLogEntry> batch) throws SQLException
	{
		try (Connection con = database.getConnection())
		{
			try (PreparedStatement ps = con.prepareStatement(INSERT_SQL))
			{
				for (ClientSQLLogEntry entry : batch)
				{
					ps.setTimestamp(1, Timestamp.valueOf(entry.getTime()));
					ps.setInt(2, ORIGIN_CLIENT);
					ps.setString(3, entry.getLevelName());
					ps.setString(4, entry.getLoggerName());
					ps.setString(5, entry.getThreadName());
					ps.setString(6, entry.getMessage());
					ps.setString(7, entry.getStackTrace());
					ps.setString(8, entry.getMdc() == null ? null : new JSONObject(entry.getMdc()).toString());
					setIntOrNull(ps, 9, entry.getEmployeeId());
					setIntOrNull(ps, 10, entry.getCompanyCode());
					ps.setString(11, entry.getEmployeeLogin());
					ps.setString(12, entry.getEmployeeName());
					ps.setString(13, hostname);
					ps.setString(14, clientUUID);
					ps.addBatch();
				}
				ps.executeBatch();
				con.commit();
			}
			catch (SQLException e)
			{
				con.rollback();
				throw e;
			}
		}
	}

	/** 0 means not set in the entry */
	private static void setIntOrNull(PreparedStatement ps, int index, int value) throws SQLException
	{
		if (value == 0)
		{
			ps.setNull(index, Types.INTEGER);
		}
		else
		{
			ps.setInt(index, value);
		}
	}

	/**
	 * Rewrites the persistence file with the current queue; an empty queue removes the file.
	 */
	private void persist()
	{
		Path file = persistenceFile;
		if (file == null)
		{
			return;
		}
		List<ClientSQLLogEntry> snapshot;
		synchronized (entries)
		{
			snapshot = new ArrayList<ClientSQLLogEntry>(entries);
		}
		try
		{
			if (snapshot.isEmpty())
			{
				Files.deleteIfExists(file);
				return;
			}
			// written beside it and then moved, so a crash while writing never leaves a broken file
			Path written = file.resolveSibling(file.getFileName() + ".tmp");
			try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(written)))
			{
				out.writeObject(snapshot);
			}
			Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e)
		{
			LOG.error("SQL-Logeinträge konnten nicht in " + file + " gespeichert werden", e);
		}
	}
}
