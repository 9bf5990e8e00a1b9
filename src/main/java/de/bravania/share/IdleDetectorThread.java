package de.bravania.share;

import com.sun.jna.platform.win32.Kernel32;

import de.renvofen.jna.User32;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ermittelt, wie lange der Benutzer keine Eingabe gemacht hat, und meldet jedem
 * UserIdleListener den Wechsel zwischen ONLINE, IDLE und AWAY. Die Timeouts sind in Sekunden
 * angegeben, ein Timeout &lt;= 0 schaltet die jeweilige Stufe ab.
 * <p>
 * Unter Windows liefert user32 GetLastInputInfo die letzte Eingabe im ganzen System, sonst zählen
 * nur Tastatur- und Mauseingaben in den Fenstern dieses Programms. Der Thread ist ein Daemon und
 * startet erst mit dem ersten Listener.
 */
public class IdleDetectorThread extends Thread
{
	private static final Logger						LOG				= LoggerFactory.getLogger(IdleDetectorThread.class);

	private static final long						POLL_INTERVAL	= 1000;

	private static final long						INPUT_EVENTS	= AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
			| AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK;

	private final List<UserIdleListenerContext>	contexts		= new ArrayList<>();

	private final boolean							windows			= Utils.getOS() == 2;

	/** Zeitpunkt der letzten Eingabe (System.currentTimeMillis), außerhalb von Windows */
	private volatile long							lastInputTime	= System.currentTimeMillis();

	public IdleDetectorThread()
	{
		super("IdleDetectorThread");
		setDaemon(true);
	}

	public void addUserIdleListenerContext(UserIdleListener listener, int idleTimeout, int awayTimeout)
	{
		synchronized (contexts)
		{
			contexts.add(new UserIdleListenerContext(listener, idleTimeout, awayTimeout));
			if (getState() == State.NEW)
			{
				if (!windows)
				{
					lastInputTime = System.currentTimeMillis();
					Toolkit.getDefaultToolkit().addAWTEventListener(event -> lastInputTime = System.currentTimeMillis(), INPUT_EVENTS);
				}
				start();
			}
		}
	}

	public void removeUserIdleListenerContext(UserIdleListener listener)
	{
		synchronized (contexts)
		{
			contexts.removeIf(context -> context.getListener() == listener);
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				Thread.sleep(POLL_INTERVAL);
				updateIdleStates(getIdleTime());
			}
			catch (InterruptedException e)
			{
				return;
			}
			catch (RuntimeException e)
			{
				LOG.error("Fehler bei der Erkennung der Benutzeraktivität", e);
			}
		}
	}

	/**
	 * Millisekunden seit der letzten Eingabe des Benutzers.
	 */
	private long getIdleTime()
	{
		if (windows)
		{
			User32.LASTINPUTINFO lastInputInfo = new User32.LASTINPUTINFO();
			if (!User32.INSTANCE.GetLastInputInfo(lastInputInfo))
			{
				return 0;
			}
			// beide Werte sind Millisekunden seit Systemstart als 32-Bit-Zähler mit Überlauf
			return (Kernel32.INSTANCE.GetTickCount() - lastInputInfo.dwTime) & 0xFFFFFFFFL;
		}
		return System.currentTimeMillis() - lastInputTime;
	}

	private void updateIdleStates(long idleTime)
	{
		List<UserIdleListenerContext> changed = new ArrayList<>();
		synchronized (contexts)
		{
			for (UserIdleListenerContext context : contexts)
			{
				IdleState idleState = IdleState.ONLINE;
				if (context.getAwayTimeout() > 0 && idleTime >= context.getAwayTimeout() * 1000L)
				{
					idleState = IdleState.AWAY;
				}
				else if (context.getIdleTimeout() > 0 && idleTime >= context.getIdleTimeout() * 1000L)
				{
					idleState = IdleState.IDLE;
				}
				if (idleState != context.getIdleState())
				{
					context.setIdleState(idleState);
					changed.add(context);
				}
			}
		}
		for (UserIdleListenerContext context : changed)
		{
			LOG.debug("Benutzerstatus: " + context.getIdleState());
			context.getListener().idleStateChanged(context.getIdleState());
		}
	}
}
