package de.bravania.client.notification;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Shows notifications at the edge of the screen. May be called from any thread.
 * <p>
 * timeout: milliseconds until a notification closes by itself; 0 = stays until closed, -1 = the
 * default time.
 */
public class NotificationEngine
{
	public enum NotificationType
	{
		Information, Error, Ok, Warning
	}

	public Notification addNotification(NotificationType notificationType, String title, String message, long timeout, boolean closeable)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public Notification addNotification(NotificationType notificationType, String title, String message, long timeout, boolean closeable,
			boolean keepVisible)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public Notification addNotification(NotificationType notificationType, String title, JComponent content, long timeout, boolean closeable,
			boolean keepVisible)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public Notification addNotification(Icon icon, String title, String message, long timeout, boolean closeable)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public Notification addNotification(Icon icon, String title, String message, long timeout, boolean closeable, boolean keepVisible)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Hides all notifications until restore().
	 */
	public void minimize()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public void restore()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
