/*
 * Protocols that "protocol" can name; the parser upper-cases the value first.
 */
package de.bravania.client.microservices.filetransfer;

/**
 * Übertragungsprotokoll.
 */
public enum Protocol
{
	FTP,
	FTPS,
	SFTP
}
