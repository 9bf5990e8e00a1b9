package de.bravania.client.tools.filetransfer;

import de.bravania.client.Client;

/**
 * Dialog zum Übertragen von Dateien zwischen Client und DMSServer.
 */
public class FileTransferPane
{
	public static void ShowFileTransferPane(Client client)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
