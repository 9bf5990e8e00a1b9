package de.bravania.client.microservices.filetransfer;

/**
 * Übertragungsart bei FTP.
 */
public enum FTPFileType
{
	BINARY,
	ASCII
}
