package de.bravania.shared.db.file;

import de.bravania.shared.db.Database;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.File;
import java.time.Duration;

/**
 * Legt Dateien eines Dienstes (z.B. Trace- und Archivdateien einer Schnittstelle) in der Datenbank ab.
 */
public class DatabaseFileServer
{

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
	 * @return	Die Anzahl Tage, die Tracedateien dieses Dienstes aufbewahrt werden
	 */
	public long getTracefilesKeepDays()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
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
		private int companyCode;
		private Metadata metadata;

		/**
		 * Der Inhalt ist der Text.
		 */
		public DatabaseFileBuilder from(String content)
		{
			this.content = content;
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
			throw new UnsupportedOperationException("Noch nicht umgesetzt");
		}
	}

}
