/*
 * Holds one log record's employee data, time, logger, thread, level, text, stack trace and MDC
 * values for storage in the database. Subclasses assign the protected fields, and the class
 * exposes them only through getters, with no setters.
 */
package de.kfz3000.data.types;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;

/**
 * Ein Protokolleintrag, wie er in die Datenbank geschrieben wird. Unterklassen füllen die Felder.
 */
public abstract class LogEntry implements Serializable
{
	private static final long		serialVersionUID	= 1L;

	protected int					employeeId;
	protected int					companyCode;
	protected String				employeeLogin;
	protected String				employeeName;
	protected LocalDateTime			time;
	protected String				loggerName;
	protected String				threadName;
	protected String				levelName;
	protected String				message;
	protected String				stackTrace;
	/**
	 * Mapped diagnostic context values captured at log time; getMdc returns this same map object,
	 * not a copy.
	 */
	protected Map<String, Object>	mdc;

	/**
	 * The constructor is protected, so entries can only be created through a subclass.
	 */
	protected LogEntry()
	{
	}

	public int getEmployeeId()
	{
		return employeeId;
	}

	public int getCompanyCode()
	{
		return companyCode;
	}

	public String getEmployeeLogin()
	{
		return employeeLogin;
	}

	public String getEmployeeName()
	{
		return employeeName;
	}

	public LocalDateTime getTime()
	{
		return time;
	}

	public String getLoggerName()
	{
		return loggerName;
	}

	public String getThreadName()
	{
		return threadName;
	}

	public String getLevelName()
	{
		return levelName;
	}

	public String getMessage()
	{
		return message;
	}

	public String getStackTrace()
	{
		return stackTrace;
	}

	public Map<String, Object> getMdc()
	{
		return mdc;
	}
}
