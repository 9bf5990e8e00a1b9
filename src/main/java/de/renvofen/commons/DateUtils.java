/*
 * Shared date-time formatters and conversions to LocalDateTime in the system default zone. The
 * Date overload delegates to the epoch-millisecond one.
 */
package de.renvofen.commons;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public final class DateUtils
{
	public static final DateTimeFormatter	dateTimeFormatter_HH_mm_ss						= DateTimeFormatter.ofPattern("HH:mm:ss");
	public static final DateTimeFormatter	dateTimeFormatter_DefaultFullDateWithTime		= DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
	public static final DateTimeFormatter	dateTimeFormatter_yyyyMMddHHmmss				= DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	/**
	 * The X letter prints a zone offset, so formatting a LocalDateTime with this pattern throws.
	 * The value needs an offset, such as an OffsetDateTime.
	 */
	public static final DateTimeFormatter	dateTimeFormatter_yyyy_MM_dd_T_HH_mm_ss_SSSX	= DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");

	private DateUtils()
	{
	}

	/**
	 * @param epochMillis Millisekunden seit 1970-01-01T00:00:00Z
	 * @return Datum/Uhrzeit in der Zeitzone des Systems
	 */
	public static LocalDateTime asLocalDateTime(long epochMillis)
	{
		// Example: epochMillis 0 in a system zone of UTC+1 gives 1970-01-01T01:00.
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
	}

	public static LocalDateTime asLocalDateTime(Date date)
	{
		// date must not be null, because getTime is called on it directly.
		return asLocalDateTime(date.getTime());
	}
}
