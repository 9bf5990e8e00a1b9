/*
 * Immutable description of a file stored in the database, built through the nested Builder.
 * Callers chain the setters and flag methods, then call build(), which copies the builder's
 * current values into a new Metadata. Fields that were never set stay null or false, and the
 * direction enum offers only Local.
 */
package de.bravania.shared.db.file.metadata;

import de.kfz3000.globals.Interface;

/**
 * Zusatzangaben zu einer in der Datenbank abgelegten Datei.
 */
public class Metadata
{

	/**
	 * Die Seite, auf der die Datei entstanden ist.
	 */
	public enum Direction
	{
		Local
	}

	/**
	 * Stays null if the builder never received setDirection; the same holds for iface and
	 * description.
	 */
	private final Direction direction;
	private final boolean traceFile;
	private final boolean archiveFile;
	private final Interface iface;
	private final String description;

	/**
	 * The constructor is private, so the Builder is the only way to create an instance. Values are
	 * copied at this point, so changing the builder afterwards does not alter instances already
	 * built.
	 */
	private Metadata(Builder builder)
	{
		this.direction = builder.direction;
		this.traceFile = builder.traceFile;
		this.archiveFile = builder.archiveFile;
		this.iface = builder.iface;
		this.description = builder.description;
	}

	public Direction getDirection()
	{
		return direction;
	}

	public boolean isTraceFile()
	{
		return traceFile;
	}

	public boolean isArchiveFile()
	{
		return archiveFile;
	}

	public Interface getInterface()
	{
		return iface;
	}

	public String getDescription()
	{
		return description;
	}

	public static class Builder
	{
		private Direction direction;
		private boolean traceFile;
		private boolean archiveFile;
		private Interface iface;
		private String description;

		public Builder setDirection(Direction direction)
		{
			this.direction = direction;
			return this;
		}

		/**
		 * Kennzeichnet die Datei als Tracedatei.
		 */
		public Builder isTraceFile()
		{
			// This method only ever sets the flag and offers no way to clear it, so a flag that is
			// never called stays false; the same holds for isArchiveFile.
			this.traceFile = true;
			return this;
		}

		/**
		 * Kennzeichnet die Datei als Archivdatei.
		 */
		public Builder isArchiveFile()
		{
			this.archiveFile = true;
			return this;
		}

		public Builder setInterface(Interface iface)
		{
			this.iface = iface;
			return this;
		}

		public Builder withDescription(String description)
		{
			this.description = description;
			return this;
		}

		public Metadata build()
		{
			// Each call creates a new instance, so one builder can yield several Metadata objects,
			// each holding the values set up to that call.
			return new Metadata(this);
		}
	}

}
