package de.bravania.client.tools.updater.state;

/**
 * Empfängt die Zustandswechsel des Update-Vorgangs.
 */
public interface UpdateStateListener
{
	/**
	 * Zustände des Update-Vorgangs: läuft, abgebrochen, abgeschlossen.
	 */
	public enum UpdateProcessState
	{
		Processing,
		Aboard,
		Finished
	}

	public void setCurrentUpdateProcessState(UpdateProcessState state);
}
