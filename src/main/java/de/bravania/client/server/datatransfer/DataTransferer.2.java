package de.bravania.client.server.datatransfer;

import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.RemoteException;
import de.bravania.client.Client;
import de.bravania.client.server.ChannelProgressListener;
import de.bravania.client.server.DefaultNotificationListener;
import de.bravania.client.server.service.ClientService;
import de.bravania.shared.communication.service.server.DMSServiceMessages;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kapselt die Datentransferfunktionalität zum Server
 */
public class DataTransferer {

	// Der Logger
	private static final Logger LOG = LoggerFactory.getLogger(DataTransferer.class);

	// Der Client der Applikation
	private Client client;

	// Die ConnectionSession
	private ConnectionSession session;

	// Der ClientService
	private ClientService clientService;

	// Die Fortschritts-Listener
	private List<ChannelProgressListener> listeners = new ArrayList<ChannelProgressListener>();

	// Die zu sendenden Dateien
	private List<String> filesToTransfer = new ArrayList<String>();

	// Sollen die gesendeten KDateien gelöscht werden?
	private boolean deleteOnFinish = false;

	// Der Base-Path
	private String basePath = null;

	// Die Standard-Benachrichtigungsleiste anzeigen?
	private boolean displayDefaultProgressNotification = false;

	// Asynchron versenden?
	private boolean asynchronousTransfer = false;

	/**
	 * CTOR.
	 */
	public DataTransferer(Client client, ConnectionSession session, ClientService clientService) {
		super();
		this.client = client;
		this.session = session;
		this.clientService = clientService;
	}

	/**
	 * Fügt eine zu sendende Datei hinzu
	 * @param file
	 */
	public void addFile(String file) {
		filesToTransfer.add(file);
	}

	/**
	 * Fügt dem DataTransferer einen Listener hinzu, der vom
	 * Channel aufgerufen wird, wenn Fortschritte o.ä. protokoliert wird.
	 * @param listsner
	 */
	public void addChannelProgressListener(ChannelProgressListener listsner) {
		listeners.add(listsner);
	}

	/**
	 * Entfernt einen Kanal-Listener
	 * @param listener
	 */
	public void removeChannelProgressListener(ChannelProgressListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns true if on finish all files should be delete
	 *
	 * @return
	 */
	public boolean isDeleteOnFinish() {
		return deleteOnFinish;
	}

	/**
	 * Set wether to delete all files after sending
	 *
	 * @param deleteOnFinish
	 */
	public void setDeleteOnFinish(boolean deleteOnFinish) {
		this.deleteOnFinish = deleteOnFinish;
	}

	/**
	 * Returns the base path
	 *
	 * @return
	 */
	public String getBasePath() {
		return basePath;
	}

	/**
	 * Set the base path
	 *
	 * @param basePath
	 */
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * Returns True if DefaultNotificationproMessage is shown
	 *
	 * @return
	 */
	public boolean isDisplayDefaultProgressNotification() {
		return displayDefaultProgressNotification;
	}

	/**
	 * Set wether to show the default progress notification.
	 *
	 * @param displayDefaultProgressNotification
	 */
	public void setDisplayDefaultProgressNotification(
			boolean displayDefaultProgressNotification) {
		this.displayDefaultProgressNotification = displayDefaultProgressNotification;
	}

	/**
	 * Returns true if should be sent asynchron
	 *
	 * @return
	 */
	public boolean isAsynchronousTransfer() {
		return asynchronousTransfer;
	}

	/**
	 * Set wether to send asynchron
	 *
	 * @param asynchronousTransfer
	 */
	public void setAsynchronousTransfer(boolean asynchronousTransfer) {
		this.asynchronousTransfer = asynchronousTransfer;
	}

	/**
	 * Startet den Datentransfer basierend auf den vorher gegebenen Parametern
	 * @throws TransferException Falls beim Versenden ein Fehler aufgetreten ist
	 */
	public void startTransfer() throws TransferException {
		// Erstelle DTO
		DMSServiceMessages.UploadVariousDataRequest.Builder request = DMSServiceMessages.UploadVariousDataRequest.newBuilder().addAllFiles(filesToTransfer);
		// The added listener stays in the list after this call, so each further call of
		// startTransfer adds another notification.
		if (displayDefaultProgressNotification) {
			listeners.add(new DefaultNotificationListener(client));
		}


		// A progress channel is only created when at least one listener exists. Without one, no
		// channel id is put on the request.
		if (listeners.size() > 0) {
			// Erstelle Channel & Daten
			int channelId = clientService.createNewChannelAndAddListeners(listeners);
			request.setProgressChannelId(channelId);
		}

		// Basispfad?
		if (basePath != null) {
			request.setBasePath(basePath);
		}

		// The delete flag is always sent, false unless it was set.
		request.setDeleteOnFinish(deleteOnFinish);

		try {
			if (asynchronousTransfer) {
				// The asynchronous call gets no callback, so this method returns without waiting.
				// Only errors raised while issuing the call reach the catch blocks.
				session.callRemoteMethodAsync("DMSService", (short) 10, request.build().toByteArray(), null);
			} else {
				session.callRemoteMethod("DMSService", (short) 10, request.build().toByteArray());
			}
		} catch (RemoteException e) {
			// Remote errors and interruptions both reach the caller as TransferException.
			throw new TransferException(e);
		} catch (InterruptedException e) {
			throw new TransferException(e);
		}

	}
}
