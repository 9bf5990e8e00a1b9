package de.bravania.client;

/**
 * COBOL runtime of a DMS installation: ACUCobol (wrun32.exe, cblconfi) or ISCobol
 * (iscobol.properties).
 */
public enum CobolEnvironmentType
{
	ACUCobol, ISCobol
}
