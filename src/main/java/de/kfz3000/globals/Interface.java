package de.kfz3000.globals;

/**
 * Schnittstellen, unter deren Id Konfigurationen und Dateien abgelegt werden
 */
public enum Interface
{
	/** DAT3 */
	ID0426(426),
	/** Subaru ASP */
	ID0446(446);

	private final int id;

	private Interface(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}
}
