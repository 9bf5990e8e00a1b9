package de.bravania.client.microservices.filetransfer;

import java.nio.file.Path;

/**
 * Eine hochzuladende lokale Datei. Nicht gesetzte Angaben (null) werden aus den
 * {@link SimpleFileUploadParameter} übernommen.
 */
public class UploadFile
{

	private final Path file;
	private String remoteName;
	private String remotePath;
	private Boolean delete;
	private OverrideMode overrideMode;

	public UploadFile(Path file)
	{
		this.file = file;
	}

	public Path getFile()
	{
		return file;
	}

	/**
	 * @return	Die Größe der Datei in Bytes, 0 wenn sie nicht existiert
	 */
	public long getSize()
	{
		return file.toFile().length();
	}

	/**
	 * @return	Der Name auf der Gegenstelle, ohne Angabe der Name der lokalen Datei
	 */
	public String getRemoteName()
	{
		return remoteName != null ? remoteName : file.getFileName().toString();
	}

	public void setRemoteName(String remoteName)
	{
		this.remoteName = remoteName;
	}

	public String getRemotePath()
	{
		return remotePath;
	}

	public void setRemotePath(String remotePath)
	{
		this.remotePath = remotePath;
	}

	public Boolean getDelete()
	{
		return delete;
	}

	public void setDelete(Boolean delete)
	{
		this.delete = delete;
	}

	public OverrideMode getOverrideMode()
	{
		return overrideMode;
	}

	public void setOverrideMode(OverrideMode overrideMode)
	{
		this.overrideMode = overrideMode;
	}

}
