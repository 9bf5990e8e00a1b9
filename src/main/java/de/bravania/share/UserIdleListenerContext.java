/*
 * Holds one listener together with its two timeout values and the idle state last recorded for it;
 * each field can be changed through its setter.
 */
package de.bravania.share;

class UserIdleListenerContext {

	private UserIdleListener listener;
	/**
	 * Starts as ONLINE, so a new context counts the user as active until setIdleState changes it.
	 */
	private IdleState idleState = IdleState.ONLINE;
	private int idleTimeout;
	private int awayTimeout;

	public UserIdleListenerContext(UserIdleListener listener, int idleTimeout, int awayTimeout) {
		this.listener = listener;
		this.idleTimeout = idleTimeout;
		this.awayTimeout = awayTimeout;
	}
	
	public int getAwayTimeout() {
		return awayTimeout;
	}

	public IdleState getIdleState() {
		return idleState;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public UserIdleListener getListener() {
		return listener;
	}

	public void setAwayTimeout(int awayTimout) {
		this.awayTimeout = awayTimout;
	}

	public void setIdleState(IdleState idleState) {
		this.idleState = idleState;
	}

	public void setIdleTimeout(int idleTimout) {
		this.idleTimeout = idleTimout;
	}

	public void setListener(UserIdleListener listener) {
		this.listener = listener;
	}

}
