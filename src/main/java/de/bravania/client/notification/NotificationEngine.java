package de.bravania.client.notification;

import de.bravania.client.ui.IconUtils;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Shows notifications at the edge of the screen. May be called from any thread.
 * <p>
 * timeout: milliseconds until a notification closes by itself; 0 = stays until closed, -1 = the
 * default time.
 * <p>
 * keepVisible: the notification stays on screen while the engine is minimized (connection loss,
 * transfers, countdowns); the others are hidden by minimize() until restore().
 */
public class NotificationEngine
{
	public enum NotificationType
	{
		Information, Error, Ok, Warning
	}

	/** Time of timeout -1 in milliseconds */
	static final long					DEFAULT_TIMEOUT	= 8000;

	private static final int			WIDTH			= 450;
	private static final int			GAP				= 8;

	/** Oldest first, at the bottom of the stack; only used on the event thread */
	private final List<Notification>	notifications	= new ArrayList<>();
	private boolean						minimized		= false;

	public Notification addNotification(NotificationType notificationType, String title, String message, long timeout, boolean closeable)
	{
		return addNotification(notificationType, title, message, timeout, closeable, false);
	}

	public Notification addNotification(NotificationType notificationType, String title, String message, long timeout, boolean closeable,
			boolean keepVisible)
	{
		return add(new Notification(this, notificationType, null, title, message, null, timeout, closeable, keepVisible));
	}

	public Notification addNotification(NotificationType notificationType, String title, JComponent content, long timeout, boolean closeable,
			boolean keepVisible)
	{
		return add(new Notification(this, notificationType, null, title, null, content, timeout, closeable, keepVisible));
	}

	public Notification addNotification(Icon icon, String title, String message, long timeout, boolean closeable)
	{
		return addNotification(icon, title, message, timeout, closeable, false);
	}

	public Notification addNotification(Icon icon, String title, String message, long timeout, boolean closeable, boolean keepVisible)
	{
		return add(new Notification(this, null, icon, title, message, null, timeout, closeable, keepVisible));
	}

	/**
	 * Hides all notifications until restore(), except those added with keepVisible.
	 */
	public void minimize()
	{
		runOnEventThread(() -> {
			minimized = true;
			layoutNotifications();
		});
	}

	public void restore()
	{
		runOnEventThread(() -> {
			minimized = false;
			layoutNotifications();
		});
	}

	private Notification add(Notification notification)
	{
		runOnEventThread(() -> {
			if (notification.isDisplayed())
			{
				notification.createWindow();
				notifications.add(notification);
				layoutNotifications();
			}
		});
		return notification;
	}

	void removeNotification(Notification notification)
	{
		notifications.remove(notification);
		layoutNotifications();
	}

	/**
	 * Stacks the shown notifications upwards from the bottom-right corner of the screen.
	 */
	void layoutNotifications()
	{
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		int bottom = screen.y + screen.height - GAP;
		for (Notification notification : notifications)
		{
			JWindow window = notification.getWindow();
			boolean visible = !minimized || notification.isKeepVisible();
			if (visible)
			{
				int width = Math.max(WIDTH, window.getPreferredSize().width);
				int height = window.getPreferredSize().height;
				window.setBounds(screen.x + screen.width - GAP - width, bottom - height, width, height);
				window.validate();
				bottom -= height + GAP;
			}
			if (window.isVisible() != visible)
				window.setVisible(visible);
		}
	}

	static Icon getIcon(NotificationType notificationType)
	{
		switch (notificationType)
		{
			case Error:
				return IconUtils.loadIcon("/icons/48x48/status/dialog-error.png");
			case Ok:
				return IconUtils.loadIcon("/icons/48x48/status/dialog-ok.png");
			case Warning:
				return IconUtils.loadIcon("/icons/48x48/status/dialog-warning.png");
			default:
				return IconUtils.loadIcon("/icons/48x48/status/dialog-information.png");
		}
	}

	static void runOnEventThread(Runnable runnable)
	{
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}
}
