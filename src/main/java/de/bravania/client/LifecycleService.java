package de.bravania.client;

/**
 * Reference counter of the client: it shuts down when the last reference is released.
 */
public interface LifecycleService
{
	public void incrementLifecycleReference();

	public void decrementLifecycleReference();
}
