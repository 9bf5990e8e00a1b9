/*
 * Holds the details of an announced server disconnect: a restart flag, a shutdown-hook flag and a
 * reason for display, set and read through plain accessors.
 */
package de.bravania.client.server;

class PrepareDisconnectInfo
{
	// Neustart des Servers?
	private boolean restart;
	// Shutdown-Hook?
	private boolean shutdownHook;
	// Grund für den Neustart / Herunterfahren (zur Anzeige)
	private String reason;

	public String getReason()
	{
		return reason;
	}

	public boolean isRestart()
	{
		return restart;
	}

	public boolean isShutdownHook()
	{
		return shutdownHook;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}

	public void setRestart(boolean restart)
	{
		this.restart = restart;
	}

	public void setShutdownHook(boolean shutdownHook)
	{
		this.shutdownHook = shutdownHook;
	}

	@Override
	public String toString()
	{
		// The shutdown-hook flag is left out, any non-restart reads as shutdown, and a null reason
		// prints as "Keine".
		return "Grund: " + (restart ? "Neustart" : "Herunterfahren") + ", Details: " + (reason != null ? reason : "Keine");
	}
}
