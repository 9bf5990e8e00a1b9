package de.bravania.client.microservices.filetransfer;

/**
 * Verhalten, wenn die Zieldatei schon existiert.
 */
public enum OverrideMode
{
	/** Die Zieldatei wird überschrieben. */
	OVERRIDE,
	/** Die Datei wird nicht übertragen. */
	SKIP
}
