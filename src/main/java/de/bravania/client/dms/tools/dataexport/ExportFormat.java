package de.bravania.client.dms.tools.dataexport;

/**
 * Die Formate, in die exportiert werden kann
 */
public enum ExportFormat {
	TXT,
	CSV,
	XLS,
	XLSX
}
