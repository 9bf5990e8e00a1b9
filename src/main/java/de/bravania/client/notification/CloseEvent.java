package de.bravania.client.notification;

/**
 * Closing of a notification, handed to the CloseListeners.
 */
public class CloseEvent
{
	/**
	 * Who closes the notification.
	 */
	public enum CloseOriginator
	{
		/** the user with the close button */
		USER,
		/** the close timer ran out */
		TIMER,
		/** the program called close() */
		PROGRAM
	}

	private final CloseOriginator	closeOriginator;
	private boolean					consumed	= false;

	public CloseEvent(CloseOriginator closeOriginator)
	{
		this.closeOriginator = closeOriginator;
	}

	public CloseOriginator getCloseOriginator()
	{
		return closeOriginator;
	}

	/**
	 * @param consume <code>true</code> in notificationClosing keeps the notification open
	 */
	public void comsumeEvent(boolean consume)
	{
		this.consumed = consume;
	}

	/**
	 * Read by the engine after notificationClosing.
	 */
	public boolean isEventConsumed()
	{
		return consumed;
	}
}
