package de.bravania.client.dms.tools.dat3;

/**
 * Einschränkung der Fahrzeugdaten bei Abfragen an die Selektions- und Identifikationsdienste der
 * DAT.
 */
public enum Restriction
{
	ALL, REPAIR
}
