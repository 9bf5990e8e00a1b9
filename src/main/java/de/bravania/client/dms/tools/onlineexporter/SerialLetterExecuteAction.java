package de.bravania.client.dms.tools.onlineexporter;

/**
 * Was nach dem Erzeugen des Serienbriefs mit ihm geschieht
 */
public enum SerialLetterExecuteAction {
	SerienbriefÖffnen,
	SerienbriefDrucken
}
