package de.bravania.share;

/**
 * Activity state of the user: ONLINE while input arrives, IDLE after the idle timeout, AWAY after
 * the away timeout.
 */
public enum IdleState
{
	ONLINE, IDLE, AWAY
}
