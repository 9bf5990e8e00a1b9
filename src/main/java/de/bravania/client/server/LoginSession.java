package de.bravania.client.server;

import de.renvofen.commons.config.Config;
import de.kfz3000.globals.Interface;
import de.bravania.client.beans.user.User;
import de.bravania.shared.dto.EmployeeDto;

/**
 * Login of one user within a program session. It holds the user and host configuration, typed
 * access to remote services and the listeners told about this session. The employee may be null
 * even when a user is set, so callers must check it.
 */
public interface LoginSession {

	/**
	 * Fügt einen LoginSessionListener dieser LoginSession hinzu
	 * 
	 * @param listener
	 */
	public void addLoginSessionListener(LoginSessionListener listener);

	/**
	 * Entfernt einen LoginSessionListener dieser LoginSession
	 * 
	 * @param listener
	 */
	public void removeLoginSessionListener(LoginSessionListener listener);

	/**
	 * Config-Objekt, welches anwendungsspezifische Benutzerkonfigurationsparameter enthält.
	 * 
	 * @return Config-Objekt
	 */
	public Config getConfig();

	/**
	 * Gibt die Konfiguration zur angegebenen Konfigurationsangabe zurück
	 * 
	 * @param configEntry
	 *            Konfigurationsangabe
	 * @return Der Konfigurations-Store der Konfiguration
	 */
	public Config getConfig(Interface configEntry);

	/**
	 * Config-Objekt, welches anwendungsspezifische Hostkonfigurationsparameter enthält.
	 * 
	 * @return Config-Objekt
	 */
	public Config getHostConfig();

	/**
	 * Gibt die Hostkonfiguration zur angegebenen Konfigurationsangabe zurück
	 * 
	 * @param configEntry
	 *            Konfigurationsangabe
	 * @return Der Konfigurations-Store der Konfiguration
	 */
	public Config getHostConfig(Interface configEntry);

	/**
	 * SessionID dieser LoginSession
	 * 
	 * @return The Session Id
	 */
	public int getSessionId();

	/**
	 * Program, welches diese LoginSession erzeugt hat
	 * 
	 * @return
	 */
	public int getProgramId();

	/**
	 * Programmsession, welches diese LoginSession erzeugt hat
	 * 
	 * @return Die SessionId
	 */
	public int getApplicationSessionId();

	/**
	 * Aktueller Benutzer dieser Loginsession
	 * 
	 * @return The user
	 */
	public User getUser();

	/**
	 * Mitarbeiter, welcher Benutzer dieser Loginsession ist, kann null sein!
	 * 
	 * @return Den Mitarbeiter
	 */
	public EmployeeDto getMitarbeiter();

	/**
	 * Liefert den Remote-Service des angegebenen Typs für diese LoginSession.
	 * 
	 * @param type
	 * @return
	 */
	public <T> T getRemoteService(Class<T> type);
}
