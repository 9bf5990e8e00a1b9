package de.bravania.client.server;

import de.renvofen.commons.config.Config;
import de.kfz3000.globals.Interface;
import de.bravania.client.beans.user.User;
import de.bravania.shared.dto.EmployeeDto;

/**
 * Represents all Information of a login session.
 */
public interface LoginSession {

	/**
	 * Fügt dieser Session das übergebene Listener hinzu
	 * @param listener
	 */
	public void addLoginSessionListener(LoginSessionListener listener);

	/**
	 * Entfernt das übergebene Listener wieder
	 * @param listener
	 */
	public void removeLoginSessionListener(LoginSessionListener listener);

	/**
	 * Die Client-Konfiguration
	 *
	 * @return
	 */
	public Config getConfig();

	/**
	 * Gibt die Konfiguration unter dem angegebenen GUID zurück
	 * @param guid Der Konfigurations-GUID
	 * @return Der Konfigurations-Store der Konfiguration
	 */
	public Config getConfig(Interface guid);

	/**
	 * Die Host-Konfiguration
	 *
	 * @return
	 */
	public Config getHostConfig();

	/**
	 * Gibt die Host-Konfiguration unter dem angegebenen GUID zurück
	 * @param guid Der Konfigurations-GUID
	 * @return Der Konfigurations-Store der Konfiguration
	 */
	public Config getHostConfig(Interface guid);

	/**
	 * @return The Session Id
	 */
	public int getSessionId();

	/**
	 * Returns the program id of the current client
	 */
	public int getProgramId();

	/**
	 * Liefert die Client Session Id
	 * @return Die SessionId
	 */
	public int getApplicationSessionId();

	/**
	 * @return The user
	 */
	public User getUser();

	/**
	 * @return Den Mitarbeiter
	 */
	public EmployeeDto getMitarbeiter();

	/**
	 * Liefert das Fernservice mit de Angegebenen Interface
	 * @param serviceClass
	 * @return
	 */
	public <T> T getRemoteService(Class<T> serviceClass);

}
