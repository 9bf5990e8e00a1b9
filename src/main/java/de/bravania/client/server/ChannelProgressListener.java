package de.bravania.client.server;

/**
 * Empfängt den Fortschritt einer Übertragung, die der Server auf einem Channel meldet.
 */
public interface ChannelProgressListener
{

	/**
	 * @param steps	Die Anzahl der Schritte der Übertragung
	 */
	public void startProgress(int channelId, int steps);

	public void setProgress(int channelId, int step, String stepDescription, boolean currentStepIndeterminate, long currentStepMinimum,
			long currentStepMaximum, long currentStepValue, String currentStepValueText);

	/**
	 * @param fault	Der Fehler oder null, wenn die Übertragung erfolgreich war
	 */
	public void endProgress(int channelId, ProgressFault fault);

}
