package de.bravania.client;

import de.bravania.client.Engine.EngineState;

/**
 * Is told about every state change of an engine it was added to.
 */
public interface EngineListener
{
	public void engineStateChanged(Engine engine, EngineState oldState, EngineState newState);
}
