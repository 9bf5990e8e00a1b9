/*
 * Holds one notification's state and its popup window. The public setters and close() hop onto the
 * Swing event thread through NotificationEngine.runOnEventThread, so the fields and Swing
 * components are only touched there. The engine calls createWindow once and then places and shows
 * the window. Each setter stores its value and calls refresh, which redraws the labels and asks
 * the engine to restack. close first lets every CloseListener veto through notificationClosing,
 * then stops the timer, disposes the window, removes it from the engine and calls
 * notificationClosed.
 */
package de.bravania.client.notification;

import de.bravania.client.notification.CloseEvent.CloseOriginator;
import de.bravania.client.notification.NotificationEngine.NotificationType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * A notification shown by the NotificationEngine. The setters change a displayed notification.
 */
public class Notification
{
	private static final int				TEXT_WIDTH		= 260;

	private final NotificationEngine		engine;
	private final boolean					keepVisible;
	/**
	 * Copy-on-write lists let listeners be added from any thread while the event thread iterates
	 * them in close or on a mouse click.
	 */
	private final List<CloseListener>		closeListeners	= new CopyOnWriteArrayList<>();
	private final List<ClickListener>		clickListeners	= new CopyOnWriteArrayList<>();
	/** From the creation until it has been closed */
	private volatile boolean				displayed		= true;

	// Only used on the event thread after the construction
	private NotificationType				notificationType;
	private Icon							icon;
	private String							title;
	private String							message;
	private JComponent						content;
	private long							timeout;
	private boolean							closeable;

	private JWindow							window;
	private JLabel							iconLabel;
	private JLabel							titleLabel;
	private JLabel							messageLabel;
	private JPanel							bodyPanel;
	private JButton							closeButton;
	private Timer							closeTimer;

	/**
	 * Only the engine constructs notifications. When content is non-null, update shows it in place
	 * of the message.
	 */
	Notification(NotificationEngine engine, NotificationType notificationType, Icon icon, String title, String message, JComponent content, long timeout,
			boolean closeable, boolean keepVisible)
	{
		this.engine = engine;
		this.notificationType = notificationType;
		this.icon = icon;
		this.title = title;
		this.message = message;
		this.content = content;
		this.timeout = timeout;
		this.closeable = closeable;
		this.keepVisible = keepVisible;
	}

	/**
	 * Closes the notification, unless a CloseListener vetoes.
	 */
	public void close()
	{
		NotificationEngine.runOnEventThread(() -> close(CloseOriginator.PROGRAM));
	}

	public boolean isDisplayed()
	{
		return displayed;
	}

	public void setTitle(String title)
	{
		NotificationEngine.runOnEventThread(() -> {
			this.title = title;
			refresh();
		});
	}

	public void setMessage(String message)
	{
		NotificationEngine.runOnEventThread(() -> {
			this.message = message;
			// Clearing content lets update put the message label back in the centre slot.
			this.content = null;
			refresh();
		});
	}

	public void setIcon(Icon icon)
	{
		NotificationEngine.runOnEventThread(() -> {
			this.icon = icon;
			refresh();
		});
	}

	public void setNotificationType(NotificationType notificationType)
	{
		NotificationEngine.runOnEventThread(() -> {
			this.notificationType = notificationType;
			// Clearing the icon makes update fall back to the icon for the new type.
			this.icon = null;
			refresh();
		});
	}

	public void setCloseable(boolean closeable)
	{
		NotificationEngine.runOnEventThread(() -> {
			this.closeable = closeable;
			refresh();
		});
	}

	/**
	 * @param timeout milliseconds until it closes by itself; 0 = stays open, -1 = the default time
	 */
	public void setCloseTimer(long timeout)
	{
		NotificationEngine.runOnEventThread(() -> {
			this.timeout = timeout;
			// Before createWindow the new timeout is simply stored and used when the window is
			// built. Afterwards startCloseTimer drops the old timer, so the time counts from this
			// call.
			if (window != null && displayed)
				startCloseTimer();
		});
	}

	public void addCloseListener(CloseListener listener)
	{
		closeListeners.add(listener);
	}

	public void addClickListener(ClickListener listener)
	{
		clickListeners.add(listener);
	}

	boolean isKeepVisible()
	{
		return keepVisible;
	}

	JWindow getWindow()
	{
		return window;
	}

	/**
	 * Builds the undecorated, non-focusable window; the engine places and shows it.
	 */
	void createWindow()
	{
		window = new JWindow();
		window.setAlwaysOnTop(true);
		// A non-focusable window pops up without taking keyboard focus from the window the user is
		// working in.
		window.setFocusableWindowState(false);
		window.setAutoRequestFocus(false);

		JPanel panel = new JPanel(new BorderLayout(10, 0));
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(8, 8, 8, 6)));

		iconLabel = new JLabel();
		iconLabel.setVerticalAlignment(SwingConstants.TOP);
		panel.add(iconLabel, BorderLayout.WEST);

		titleLabel = new JLabel();
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 1));
		messageLabel = new JLabel();
		messageLabel.setFont(messageLabel.getFont().deriveFont(Font.PLAIN));
		messageLabel.setVerticalAlignment(SwingConstants.TOP);
		bodyPanel = new JPanel(new BorderLayout(0, 6));
		bodyPanel.setOpaque(false);
		// The CENTER slot of bodyPanel is filled by update, with either messageLabel or content.
		bodyPanel.add(titleLabel, BorderLayout.NORTH);
		panel.add(bodyPanel, BorderLayout.CENTER);

		closeButton = new JButton("\u00d7");
		closeButton.setFocusable(false);
		closeButton.setMargin(new Insets(0, 4, 0, 4));
		// The close button goes through close(USER), so CloseListeners can still veto it.
		closeButton.addActionListener(e -> close(CloseOriginator.USER));
		JPanel closePanel = new JPanel(new BorderLayout());
		closePanel.setOpaque(false);
		closePanel.add(closeButton, BorderLayout.NORTH);
		panel.add(closePanel, BorderLayout.EAST);

		panel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				for (ClickListener listener : clickListeners)
					listener.mouseClicked(Notification.this, e);
			}
		});

		window.setContentPane(panel);
		// The labels must be filled before the engine asks for the window's preferred size. The
		// close timer starts when the window is built, not when the engine shows it.
		update();
		startCloseTimer();
	}

	private void update()
	{
		// An explicit icon wins. Without one, the type's icon is used. If both icon and type are
		// null, no icon is shown.
		iconLabel.setIcon(icon != null || notificationType == null ? icon : NotificationEngine.getIcon(notificationType));
		// The fixed CSS width makes the JLabel wrap its HTML at TEXT_WIDTH pixels.
		titleLabel.setText("<html><body style='width: " + TEXT_WIDTH + "px'>" + (title == null ? "" : title) + "</body></html>");
		messageLabel.setText(toHtml(message));

		JComponent center = content != null ? content : messageLabel;
		// The centre is only swapped when it changes. For example, setMessage after a content
		// notification removes the content and adds messageLabel.
		if (center.getParent() != bodyPanel)
		{
			BorderLayout layout = (BorderLayout) bodyPanel.getLayout();
			if (layout.getLayoutComponent(BorderLayout.CENTER) != null)
				bodyPanel.remove(layout.getLayoutComponent(BorderLayout.CENTER));
			bodyPanel.add(center, BorderLayout.CENTER);
		}
		closeButton.setVisible(closeable);
		// Revalidating recomputes the preferred size before the engine restacks the windows with
		// it.
		bodyPanel.revalidate();
	}

	private void refresh()
	{
		// Changes made before createWindow are picked up when the window is built. Changes made
		// after close are ignored.
		if (window != null && displayed)
		{
			update();
			engine.layoutNotifications();
		}
	}

	/**
	 * A message not starting with &lt;html&gt; is taken as HTML body text with \n as line breaks.
	 */
	private static String toHtml(String message)
	{
		if (message == null)
			return "";
		// This is a case-insensitive prefix test, so "<HTML>..." also passes unchanged. For
		// example, "a\nb" becomes "<html><body style='width: 260px'>a<br>b</body></html>".
		if (message.regionMatches(true, 0, "<html", 0, 5))
			return message;
		return "<html><body style='width: " + TEXT_WIDTH + "px'>" + message.replace("\n", "<br>") + "</body></html>";
	}

	private void startCloseTimer()
	{
		if (closeTimer != null)
		{
			closeTimer.stop();
			closeTimer = null;
		}
		// A timeout of 0 leaves no timer. A negative timeout uses DEFAULT_TIMEOUT (8000 ms). The
		// cast is there because the Swing Timer delay is an int.
		if (timeout != 0)
		{
			closeTimer = new Timer((int) (timeout < 0 ? NotificationEngine.DEFAULT_TIMEOUT : timeout), e -> close(CloseOriginator.TIMER));
			// The timer fires once. If a listener vetoes a TIMER close, the notification stays
			// open until it is closed another way.
			closeTimer.setRepeats(false);
			closeTimer.start();
		}
	}

	private void close(CloseOriginator closeOriginator)
	{
		// Makes a second close a no-op, for example when a timer close and a user close both reach
		// here.
		if (!displayed)
			return;
		CloseEvent event = new CloseEvent(closeOriginator);
		for (CloseListener listener : closeListeners)
			listener.notificationClosing(event);
		// A veto leaves the notification fully open, with displayed still true and the window
		// kept.
		if (event.isEventConsumed())
			return;

		displayed = false;
		if (closeTimer != null)
			closeTimer.stop();
		// The window is null when close runs before the engine's add task. add then sees
		// isDisplayed false and never builds the window.
		if (window != null)
		{
			window.dispose();
			engine.removeNotification(this);
		}
		for (CloseListener listener : closeListeners)
			listener.notificationClosed(event);
	}
}
