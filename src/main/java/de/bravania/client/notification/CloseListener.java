package de.bravania.client.notification;

/**
 * Is told before a notification closes (and may veto it) and after it has closed.
 */
public interface CloseListener
{
	/**
	 * event.comsumeEvent(true) keeps the notification open.
	 */
	public void notificationClosing(CloseEvent event);

	public void notificationClosed(CloseEvent event);
}
