package de.bravania.client.log;

import de.bravania.shared.db.Database;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.logging.log4j.core.LogEvent;

/**
 * Collects the entries of the SQLAppender for the log table of the DMS database. Entries are kept
 * in memory until they can be written.
 */
public class SQLAppenderManager
{
	private static final SQLAppenderManager	instance				= new SQLAppenderManager();

	/** Beyond this the oldest entries are dropped */
	private static final int				MAX_BUFFERED_ENTRIES	= 10000;

	private final Deque<ClientSQLLogEntry>	entries					= new ArrayDeque<ClientSQLLogEntry>();
	private volatile String					hostname;
	private volatile String					clientUUID;
	private volatile long					adjustTimestamps		= 0;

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
	 * File that keeps the entries not yet written over a restart.
	 */
	public void setPersistenceFile(Path persistenceFile)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * From now on the entries are written to this database.
	 */
	public void setDatabase(Database database)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Writes the collected entries.
	 */
	public void flush()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Takes a copy of the event, as log4j may reuse it.
	 */
	void append(LogEvent event)
	{
		ClientSQLLogEntry entry = ClientSQLLogEntry.ToImmutable(event, adjustTimestamps);
		synchronized (entries)
		{
			if (entries.size() >= MAX_BUFFERED_ENTRIES)
			{
				entries.removeFirst();
			}
			entries.addLast(entry);
		}
	}
}
