package de.bravania.client.dms.tools.dataexport;

/**
 * Was nach dem Erzeugen des Serienbriefs mit ihm geschieht
 */
public enum SerialLetterExecuteAction {
	SerienbriefÖffnen,
	SerienbriefDrucken
}
