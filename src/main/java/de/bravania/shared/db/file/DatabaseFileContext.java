/*
 * Caches one DatabaseFileServer per service name, created on first request and reused afterwards.
 */
package de.bravania.shared.db.file;

import de.bravania.shared.db.Database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hält je Dienst einen {@link DatabaseFileServer}.
 */
public class DatabaseFileContext
{

	private final Database database;
	private final Map<String, DatabaseFileServer> fileServers = new ConcurrentHashMap<>();

	public DatabaseFileContext(Database database)
	{
		this.database = database;
	}

	public DatabaseFileServer getFileServer(String serviceName)
	{
		// computeIfAbsent on a ConcurrentHashMap creates at most one server per name, even under
		// concurrent calls; a null name throws.
		return fileServers.computeIfAbsent(serviceName, name -> new DatabaseFileServer(database, name));
	}

}
