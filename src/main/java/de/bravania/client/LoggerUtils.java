/*
 * Static helpers that build a message with java.text.MessageFormat and pass it to an SLF4J logger
 * at the matching level, with or without a Throwable to log alongside it.
 */
package de.bravania.client;

import java.text.MessageFormat;

import org.slf4j.Logger;

public class LoggerUtils
{
	/**
	 * The message is formatted before the logger checks its level, so the formatting cost is paid
	 * even when the level is disabled. Placeholders are {0}, {1} and so on: format "Datei {0}
	 * fehlt" with "a.xml" gives "Datei a.xml fehlt". A single quote starts a quoted section, so a
	 * literal quote has to be written as two.
	 */
	public static final void info(Logger logger, Throwable t, String format,
			Object... arguments)
	{
		// MessageFormat formats numbers for the default locale, so 1234 may appear as "1,234" or
		// "1.234".
		logger.info(MessageFormat.format(format, arguments), t);
	}

	public static final void info(Logger logger, String format, Object... arguments)
	{
		logger.info(MessageFormat.format(format, arguments));
	}

	public static final void error(Logger logger, Throwable t, String format,
			Object... arguments)
	{
		logger.error(MessageFormat.format(format, arguments), t);
	}

	public static final void error(Logger logger, String format, Object... arguments)
	{
		logger.error(MessageFormat.format(format, arguments));
	}

	/**
	 * SLF4J has no fatal level, so fatal logs at error level.
	 */
	public static final void fatal(Logger logger, Throwable t, String format,
			Object... arguments)
	{
		error(logger, t, format, arguments);
	}

	public static final void fatal(Logger logger, String format, Object... arguments)
	{
		error(logger, format, arguments);
	}

	public static final void debug(Logger logger, Throwable t, String format,
			Object... arguments)
	{
		logger.debug(MessageFormat.format(format, arguments), t);
	}

	public static final void debug(Logger logger, String format, Object... arguments)
	{
		logger.debug(MessageFormat.format(format, arguments));
	}

	public static final void trace(Logger logger, Throwable t, String format,
			Object... arguments)
	{
		logger.trace(MessageFormat.format(format, arguments), t);
	}

	public static final void trace(Logger logger, String format, Object... arguments)
	{
		logger.trace(MessageFormat.format(format, arguments));
	}

	public static final void warn(Logger logger, Throwable t, String format,
			Object... arguments)
	{
		logger.warn(MessageFormat.format(format, arguments), t);
	}

	public static final void warn(Logger logger, String format, Object... arguments)
	{
		logger.warn(MessageFormat.format(format, arguments));
	}
}
