package de.bravania.shared.dto;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Eine von einer Cobol-Anwendung geöffnete Datei, wie sie das IO-Log meldet. Jede Instanz bekommt eine
 * neue Handle-Nummer; der Handle-String ist diese Nummer als genau acht Hex-Ziffern.
 * String-Getter liefern nie null, weil ihre Werte in Protobuf-Nachrichten übernommen werden.
 */
public class FileHandleDto
{
	private static final AtomicInteger	nextHandleNumber	= new AtomicInteger(1);

	private final int					handleNumber;
	private final String				file;
	private final int					openMode;
	private final boolean				withLock;
	private int							operation;
	private String						primaryKey;
	private String						statusCodeA;

	public FileHandleDto(String file, int openMode, boolean withLock)
	{
		this.handleNumber = nextHandleNumber.getAndIncrement();
		this.file = file;
		this.openMode = openMode;
		this.withLock = withLock;
	}

	public int getHandleNumber()
	{
		return handleNumber;
	}

	public String getHandleString()
	{
		return String.format("%08X", handleNumber);
	}

	public String getFile()
	{
		return nonNull(file);
	}

	public int getOpenMode()
	{
		return openMode;
	}

	public boolean withLock()
	{
		return withLock;
	}

	public int getOperation()
	{
		return operation;
	}

	public void setOperation(int operation)
	{
		this.operation = operation;
	}

	public String getPrimaryKey()
	{
		return nonNull(primaryKey);
	}

	public void setPrimaryKey(String primaryKey)
	{
		this.primaryKey = primaryKey;
	}

	public String getStatusCodeA()
	{
		return nonNull(statusCodeA);
	}

	public void setStatusCodeA(String statusCodeA)
	{
		this.statusCodeA = statusCodeA;
	}

	/**
	 * @return immer "", das IO-Log meldet nur Statuscode A
	 */
	public String getStatusCodeB()
	{
		return "";
	}

	private static String nonNull(String value)
	{
		return value != null ? value : "";
	}

	@Override
	public String toString()
	{
		return "FileHandle [handle=" + getHandleString() + ", file=" + file + ", openMode=" + openMode + ", withLock=" + withLock
				+ ", operation=" + operation + ", primaryKey=" + primaryKey + ", statusCodeA=" + statusCodeA + "]";
	}
}
