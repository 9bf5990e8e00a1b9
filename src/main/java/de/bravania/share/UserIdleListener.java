package de.bravania.share;

public interface UserIdleListener
{
	/**
	 * Called from the IdleDetectorThread (not the EDT) whenever this listener's state changes.
	 */
	void idleStateChanged(IdleState idleState);
}
