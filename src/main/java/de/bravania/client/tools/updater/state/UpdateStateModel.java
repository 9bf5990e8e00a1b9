/*
 * Holds the UI updater, the server connection and the user given to the constructor, none of which
 * change later. It fans each state change out to every registered listener in the order they were
 * added. A listener added twice is called twice per state.
 */
package de.bravania.client.tools.updater.state;

import de.bravania.client.beans.user.User;
import de.bravania.client.tools.updater.ServerConnection;
import de.bravania.client.tools.updater.state.UpdateStateListener.UpdateProcessState;
import de.bravania.client.tools.updater.ui.UIUpdater;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Zustand eines Update-Vorgangs: Oberfläche, Serververbindung, Benutzer und die Listener der
 * Zustandswechsel.
 */
public class UpdateStateModel
{
	private final UIUpdater					uiUpdater;
	private final ServerConnection			serverConnection;
	private final User						user;
	/**
	 * The copy-on-write list lets setCurrentState iterate a snapshot while addUpdateStateListener
	 * runs on another thread, without a ConcurrentModificationException. A listener added during a
	 * broadcast misses that state.
	 */
	private final List<UpdateStateListener>	listeners	= new CopyOnWriteArrayList<>();

	public UpdateStateModel(UIUpdater uiUpdater, ServerConnection serverConnection, User user)
	{
		this.uiUpdater = uiUpdater;
		this.serverConnection = serverConnection;
		this.user = user;
	}

	public void addUpdateStateListener(UpdateStateListener listener)
	{
		this.listeners.add(listener);
	}

	/**
	 * Meldet den neuen Zustand allen Listenern.
	 */
	public void setCurrentState(UpdateProcessState state)
	{
		for (UpdateStateListener listener : this.listeners)
			listener.setCurrentUpdateProcessState(state);
	}

	public UIUpdater getUIUpdater()
	{
		return this.uiUpdater;
	}

	public ServerConnection getServerConnection()
	{
		return this.serverConnection;
	}

	public User getUser()
	{
		return this.user;
	}
}
