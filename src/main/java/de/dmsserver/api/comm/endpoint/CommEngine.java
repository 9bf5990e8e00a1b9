package de.dmsserver.api.comm.endpoint;

/**
 * Gemeinsame Sicht auf eine Kommunikations-Engine (Client- oder Serverseite).
 */
public interface CommEngine
{

	public void startEngine();

	public void stopEngine();

	/**
	 * @return	Die Registrierung der lokalen Dienste, die von der Gegenstelle gerufen werden können
	 */
	public ProtocolServer getProtocolServer();

}
