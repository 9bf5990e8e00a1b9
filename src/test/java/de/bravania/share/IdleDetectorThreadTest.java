package de.bravania.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.event.MouseEvent;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class IdleDetectorThreadTest
{
	/** Off Windows the last input is taken from AWT events; no display is needed to dispatch one. */
	@Test
	void goesIdleWithoutInputAndOnlineAgainOnInput() throws Exception
	{
		assumeFalse(Utils.getOS() == 2);
		BlockingQueue<IdleState> states = new LinkedBlockingQueue<>();
		new IdleDetectorThread().addUserIdleListenerContext(states::add, 1, 3600);

		assertEquals(IdleState.IDLE, states.poll(5, TimeUnit.SECONDS));

		JPanel panel = new JPanel();
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 1, 1, 0, false));
		assertEquals(IdleState.ONLINE, states.poll(5, TimeUnit.SECONDS));
	}
}
