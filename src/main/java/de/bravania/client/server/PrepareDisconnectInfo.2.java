package de.bravania.client.server;

/**
 * Holds the flags and the reason for a coming disconnect. Until set, both flags are false and the
 * reason is null.
 */
class PrepareDisconnectInfo {

	// Shutdown-Hook?
	private boolean shutdownHook;

	// Neustart des Servers?
	private boolean restart;

	// Grund für den Neustart / Herunterfahren (zur Anzeige)
	private String reason;

	/**
	 * Returns the reason
	 *
	 * @return
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * Returns true if restart
	 *
	 * @return
	 */
	public boolean isRestart() {
		return restart;
	}

	/**
	 * Returns true if this an Shutdown Hook
	 *
	 * @return
	 */
	public boolean isShutdownHook() {
		return shutdownHook;
	}

	/**
	 * Sets the reason
	 *
	 * @param reason
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * Set restart
	 *
	 * @param restart
	 */
	public void setRestart(boolean restart) {
		this.restart = restart;
	}

	/**
	 * Sets shutdownHook
	 *
	 * @param shutdownHook
	 */
	public void setShutdownHook(boolean shutdownHook) {
		this.shutdownHook = shutdownHook;
	}

	@Override
	public String toString() {
		// shutdownHook is not part of the text. restart false prints as "Herunterfahren", and a
		// null reason prints as "Keine".
		return "Grund: " + (restart ? "Neustart" : "Herunterfahren") + ", Details: " + (reason != null ? reason : "Keine");
	}
}
