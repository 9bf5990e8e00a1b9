package de.bravania.client;

/**
 * A part of the client with its own start and shutdown (server, database, COBOL, updater, ...).
 */
public interface Engine
{
	public enum EngineState
	{
		INITIALIZED, STARTING, STARTED, STOPPING, STOPPED
	}

	public void startEngine() throws EngineException;

	/**
	 * @param wait <code>true</code> returns only after the engine has stopped
	 */
	public void shutdownEngine(boolean wait) throws EngineException;

	public EngineState getEngineState();

	public void addEngineListener(EngineListener listener);

	public void removeEngineListener(EngineListener listener);
}
