/*
 * Stores files for one service as rows in db_file, and reads that service's trace-file retention
 * from server_property. A caller takes a DatabaseFileBuilder from createDatabaseFileBuilder and
 * sets content, name, media type, company, metadata and an optional expiry. build then reads the
 * bytes and inserts them in one committed transaction, returning the generated id. The inner
 * builder uses the enclosing server's database and service name.
 */
package de.bravania.shared.db.file;

import de.bravania.shared.db.Database;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Legt Dateien eines Dienstes (z.B. Trace- und Archivdateien einer Schnittstelle) in der Datenbank ab.
 */
public class DatabaseFileServer
{

	private static final Logger LOG = LoggerFactory.getLogger(DatabaseFileServer.class);

	/** Schlüssel in server_property (plugin = Dienst) */
	private static final String TRACEFILES_KEEP_DAYS_KEY = "tracefiles.keep-days";

	/** Gilt, wenn für den Dienst nichts hinterlegt ist */
	private static final long DEFAULT_TRACEFILES_KEEP_DAYS = 30;

	private final Database database;
	private final String serviceName;

	public DatabaseFileServer(Database database, String serviceName)
	{
		this.database = database;
		this.serviceName = serviceName;
	}

	public DatabaseFileBuilder createDatabaseFileBuilder()
	{
		return new DatabaseFileBuilder();
	}

	public Metadata.Builder createMetadataBuilder()
	{
		return new Metadata.Builder();
	}

	/**
	 * @return	Die Anzahl Tage, die Tracedateien dieses Dienstes aufbewahrt werden (server_property
	 * 			"tracefiles.keep-days" des Dienstes, sonst 30)
	 */
	public long getTracefilesKeepDays()
	{
		// SQL errors and non-numeric values are logged and fall back to the default instead of
		// propagating.
		try (Connection con = this.database.getConnection())
		{
			try (PreparedStatement ps = con.prepareStatement("SELECT property_value FROM server_property WHERE plugin = ? AND property_key = ?"))
			{
				ps.setString(1, this.serviceName);
				ps.setString(2, TRACEFILES_KEEP_DAYS_KEY);
				try (ResultSet rs = ps.executeQuery())
				{
					String value = rs.next() ? rs.getString(1) : null;
					// Commits the read, because pooled connections have no auto-commit.
					con.commit();
					// The value is trimmed before parsing, so " 14 " gives 14; a missing row gives
					// 30.
					return value == null ? DEFAULT_TRACEFILES_KEEP_DAYS : Long.parseLong(value.trim());
				}
			}
		}
		catch (SQLException | NumberFormatException e)
		{
			LOG.error("Aufbewahrungsdauer der Tracedateien für Dienst '" + this.serviceName + "' nicht lesbar, es gelten "
					+ DEFAULT_TRACEFILES_KEEP_DAYS + " Tage", e);
			return DEFAULT_TRACEFILES_KEEP_DAYS;
		}
	}

	/**
	 * Beschreibt eine abzulegende Datei; {@link #build()} legt sie ab.
	 */
	public class DatabaseFileBuilder
	{
		private String content;
		private File file;
		private String name;
		private String mediaType;
		private Duration autoDelete;
		/**
		 * Stays 0 when setCompanyCode is never called.
		 */
		private int companyCode;
		private Metadata metadata;

		/**
		 * Der Inhalt ist der Text.
		 */
		public DatabaseFileBuilder from(String content)
		{
			this.content = content;
			// Setting one source clears the other, so the last from call decides which one is
			// used.
			this.file = null;
			return this;
		}

		/**
		 * Der Inhalt wird aus der Datei gelesen.
		 */
		public DatabaseFileBuilder from(File file)
		{
			this.file = file;
			this.content = null;
			return this;
		}

		public DatabaseFileBuilder setName(String name)
		{
			this.name = name;
			return this;
		}

		public DatabaseFileBuilder setMediaType(String mediaType)
		{
			this.mediaType = mediaType;
			return this;
		}

		/**
		 * Die Datei wird nach Ablauf der Dauer gelöscht.
		 */
		public DatabaseFileBuilder autoDeleteIn(Duration autoDelete)
		{
			this.autoDelete = autoDelete;
			return this;
		}

		public DatabaseFileBuilder setCompanyCode(int companyCode)
		{
			this.companyCode = companyCode;
			return this;
		}

		public DatabaseFileBuilder withMetadata(Metadata metadata)
		{
			this.metadata = metadata;
			return this;
		}

		/**
		 * Legt die Datei in der Datenbank ab.
		 *
		 * @return	Die ID der abgelegten Datei
		 */
		public long build() throws DatabaseFileException
		{
			byte[] data;
			// Because from keeps only one source, at most one of these branches applies.
			if (this.content != null)
			{
				data = this.content.getBytes(StandardCharsets.UTF_8);
			}
			else if (this.file != null)
			{
				try
				{
					data = Files.readAllBytes(this.file.toPath());
				}
				catch (IOException e)
				{
					throw new DatabaseFileException("Datei " + this.file + " nicht lesbar", e);
				}
			}
			else
			{
				// Without any from call, build fails before touching the database.
				throw new DatabaseFileException("Kein Inhalt für die Datei angegeben");
			}

			try (Connection con = database.getConnection())
			{
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO db_file (service, company_code, name, media_type, direction, trace_file,"
						+ " archive_file, interface, description, delete_after, data) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id"))
				{
					ps.setString(1, serviceName);
					ps.setInt(2, this.companyCode);
					ps.setString(3, this.name);
					ps.setString(4, this.mediaType);
					// Without metadata, direction, interface and description are stored as null
					// and both flags as false.
					ps.setString(5, this.metadata == null || this.metadata.getDirection() == null ? null : this.metadata.getDirection().name());
					ps.setBoolean(6, this.metadata != null && this.metadata.isTraceFile());
					ps.setBoolean(7, this.metadata != null && this.metadata.isArchiveFile());
					ps.setString(8, this.metadata == null || this.metadata.getInterface() == null ? null : this.metadata.getInterface().name());
					ps.setString(9, this.metadata == null ? null : this.metadata.getDescription());
					// The expiry is fixed when build runs: autoDeleteIn of seven days stores now
					// plus seven days, and null leaves delete_after empty.
					ps.setTimestamp(10, this.autoDelete == null ? null : Timestamp.from(Instant.now().plus(this.autoDelete)));
					ps.setBytes(11, data);
					// executeQuery is needed because RETURNING id yields a result row.
					try (ResultSet rs = ps.executeQuery())
					{
						rs.next();
						long id = rs.getLong(1);
						con.commit();
						return id;
					}
				}
				catch (SQLException e)
				{
					// Rolls back before try-with-resources closes the connection; the outer catch
					// then wraps the error in a DatabaseFileException.
					con.rollback();
					throw e;
				}
			}
			catch (SQLException e)
			{
				throw new DatabaseFileException("Datei " + this.name + " konnte nicht in der Datenbank abgelegt werden", e);
			}
		}
	}

}
