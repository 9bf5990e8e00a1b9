/*
 * Checked exception reported when a calendar entry cannot be built; it carries a message and,
 * optionally, the underlying cause.
 */
package de.bravania.client.dms.tools;

/**
 * Fehler beim Erzeugen eines Kalendereintrags (iCalendar)
 */
public class CalendarException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public CalendarException(String message)
	{
		super(message);
	}
	
	public CalendarException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
}
