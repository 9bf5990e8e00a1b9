// Stands in for the maker's DMS server: its JSON-RPC provider of the HelloWorldService.
package de.bravania.stub.dmsserver;

import de.kfz3000.jgeneric.api.HelloWorldService;
import de.renvofen.jgeneric.RemoteException;

/**
 * Beantwortet eine Nachricht mit einem Gruß, der die Nachricht und ihre Länge nennt. Ohne Nachricht wird ein Fehler gemeldet.
 */
public class HelloWorldServiceImpl implements HelloWorldService
{
	@Override
	public HelloOut hello(HelloIn in) throws RemoteException
	{
		if (in == null || in.message() == null || in.message().isBlank())
			throw new RemoteException(-32602, "Keine Nachricht angegeben");
		return HelloOut.builder().response("Hallo vom DMSServer: '" + in.message() + "' (" + in.message().length() + " Zeichen)").build();
	}
}
