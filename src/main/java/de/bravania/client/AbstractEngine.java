package de.bravania.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the state of an engine and tells the listeners about each change.
 */
public abstract class AbstractEngine implements Engine
{
	protected volatile EngineState		currentEngineState	= EngineState.INITIALIZED;

	private final List<EngineListener>	engineListeners		= new CopyOnWriteArrayList<EngineListener>();

	@Override
	public EngineState getEngineState()
	{
		return currentEngineState;
	}

	/**
	 * Setting the current state again notifies nobody.
	 */
	protected void setEngineState(EngineState newState)
	{
		EngineState oldState = currentEngineState;
		currentEngineState = newState;
		if (oldState != newState)
		{
			for (EngineListener listener : engineListeners)
			{
				listener.engineStateChanged(this, oldState, newState);
			}
		}
	}

	@Override
	public void addEngineListener(EngineListener listener)
	{
		engineListeners.add(listener);
	}

	@Override
	public void removeEngineListener(EngineListener listener)
	{
		engineListeners.remove(listener);
	}
}
