package de.bravania.client.notification;

import de.bravania.client.notification.NotificationEngine.NotificationType;

import javax.swing.Icon;

/**
 * A notification shown by the NotificationEngine. The setters change a displayed notification.
 */
public class Notification
{
	/**
	 * Closes the notification, unless a CloseListener vetoes.
	 */
	public void close()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public boolean isDisplayed()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public void setTitle(String title)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public void setMessage(String message)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public void setIcon(Icon icon)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public void setNotificationType(NotificationType notificationType)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public void setCloseable(boolean closeable)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * @param timeout milliseconds until it closes by itself; 0 = stays open, -1 = the default time
	 */
	public void setCloseTimer(long timeout)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public void addCloseListener(CloseListener listener)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public void addClickListener(ClickListener listener)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
