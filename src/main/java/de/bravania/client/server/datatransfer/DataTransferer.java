package de.bravania.client.server.datatransfer;

import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.RemoteException;
import de.bravania.client.Client;
import de.bravania.client.server.ChannelProgressListener;
import de.bravania.client.server.DefaultNotificationListener;
import de.bravania.client.server.ProgressFault;
import de.bravania.client.server.service.ClientService;
import de.bravania.shared.communication.service.server.DMSServiceMessages;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der DataTransferer dient dazu, Dateien zum Server zu übertragen.
 */
public class DataTransferer
{

	private final static Logger LOG = LoggerFactory.getLogger(DataTransferer.class);
	private Client client;
	private ConnectionSession session;
	private ClientService clientService;
	private List<ChannelProgressListener> listeners = new ArrayList<ChannelProgressListener>();
	private List<String> filesToTransfer = new ArrayList<String>();
	private boolean deleteOnFinish = false;
	private String basePath = null;
	private boolean displayDefaultProgressNotification = false;
	private boolean asynchronousTransfer = false;

	public DataTransferer(Client client, ConnectionSession session, ClientService clientService)
	{
		this.client = client;
		this.session = session;
		this.clientService = clientService;
	}

	/**
	 * Datei, die vom Client zum Server übertragen werden soll.
	 * 
	 * @param file
	 */
	public void addFile(String file)
	{
		// Files are sent in the order added, all in one request. Null or duplicate entries are
		// passed on unchanged, and an empty list still sends a request.
		filesToTransfer.add(file);
	}

	/**
	 * Callback welches über den Transferstatus informiert wird
	 * Fügt dem DataTransferer einen Listener hinzu, der vom
	 * Channel aufgerufen wird, wenn Fortschritte o.ä. protokoliert wird.
	 * 
	 * @param listsner
	 */
	public void addChannelProgressListener(ChannelProgressListener listsner)
	{
		listeners.add(listsner);
	}
	
	/**
	 * Entfernt einen Callback
	 * 
	 * @param listener
	 */
	public void removeChannelProgressListener(ChannelProgressListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Sollen die lokalen Dateien am Ende gelöscht werden?
	 * 
	 * @return
	 */
	public boolean isDeleteOnFinish()
	{
		return deleteOnFinish;
	}

	/**
	 * Sollen die lokalen Dateien am Ende gelöscht werden? (standard: false)
	 * 
	 * @param deleteOnFinish
	 */
	public void setDeleteOnFinish(boolean deleteOnFinish)
	{
		this.deleteOnFinish = deleteOnFinish;
	}

	/**
	 * Gibt den Basisverzeichnispfad an, falls die zu uploadenden Dateinamen keine absoluten Pfade sein sollen, sondern
	 * relativ zum hier angegebenen Basisverzeichnis sind
	 * 
	 * @return
	 */
	public String getBasePath()
	{
		return basePath;
	}

	/**
	 * Setzt den Basisverzeichnispfad
	 * 
	 * @param basePath
	 */
	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	/**
	 * Soll die Standard-Progress-Notification im Client angezeigt werden?
	 * 
	 * @return
	 */
	public boolean isDisplayDefaultProgressNotification()
	{
		return displayDefaultProgressNotification;
	}

	/**
	 * Bestimmt, ob die Standard-Progress-Notification im Client angezeigt werden soll (standard: false)
	 * 
	 * @param displayDefaultProgressNotification
	 */
	public void setDisplayDefaultProgressNotification(boolean displayDefaultProgressNotification)
	{
		this.displayDefaultProgressNotification = displayDefaultProgressNotification;
	}

	/**
	 * Soll der Transfer asynchron erfolgen (standard: false)
	 * 
	 * @return
	 */
	public boolean isAsynchronousTransfer()
	{
		return asynchronousTransfer;
	}

	/**
	 * Soll der Transfer asynchron erfolgen? Standard: false
	 * 
	 * @param asynchronousTransfer
	 */
	public void setAsynchronousTransfer(boolean asynchronousTransfer)
	{
		this.asynchronousTransfer = asynchronousTransfer;
	}

	/**
	 * Startet den konfigurierten Transfer
	 * 
	 * @throws de.bravania.client.server.datatransfer.TransferException
	 *             Falls beim Versenden ein Fehler aufgetreten ist
	 */
	public void startTransfer() throws TransferException
	{
		// *** Dateien übertragen ***
		DMSServiceMessages.UploadVariousDataRequest.Builder request = DMSServiceMessages.UploadVariousDataRequest.newBuilder().addAllFiles(filesToTransfer);

		// Darf die Standard-Notification erzeugt werden?
		List<ChannelProgressListener> channelListeners = new ArrayList<ChannelProgressListener>(listeners);
		if (displayDefaultProgressNotification)
			channelListeners.add(new DefaultNotificationListener(client));

		// Falls mind. ein Listener aktiv ist, erzeugen wir einen neuen Channel
		if (channelListeners.size() > 0)
		{
			// A progress channel is created only when at least one listener exists, including the
			// default notification. Without a channel the request carries no progress channel id
			// and nobody is told about the transfer.
			int channelId = clientService.createNewChannelAndAddListeners(channelListeners);
			request.setProgressChannelId(channelId);
		}

		// Basisverzeichnis angegeben?
		if (basePath != null)
			request.setBasePath(basePath);

		// Löschen nach dem Uploadvorgang
		// The delete flag is always sent, false unless it was set.
		request.setDeleteOnFinish(deleteOnFinish);

		// Both branches send the same request to the same remote method. Only the synchronous call
		// waits until the remote method has finished.
		try
		{
			// Asynchroner Aufruf der Transfer-Methode
			if (asynchronousTransfer)
			{
				// The asynchronous call gets no callback, so this method returns without waiting.
				// Only errors raised while issuing the call reach the catch blocks.
				session.callRemoteMethodAsync("DMSService", 
						(short) 10, request.build().toByteArray(), null);
			}
			else
			{
				// Synchroner Aufruf der Transfer-Methode, es wird auf das Ende der Remote-Methode gewartet
				session.callRemoteMethod("DMSService", 
						(short) 10, request.build().toByteArray());
			}
		}
		catch (RemoteException e)
		{
			// Remote and interrupt failures both reach the caller as TransferException, with the
			// original exception as its cause. A channel the server did not end is ended here.
			if (request.hasProgressChannelId())
				clientService.endChannel(request.getProgressChannelId(), new ProgressFault(e.getLocalizedMessage()));
			throw new TransferException(e);
		}

		catch (InterruptedException e)
		{
			throw new TransferException(e);
		}
	}
}
