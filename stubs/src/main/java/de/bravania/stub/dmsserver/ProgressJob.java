// Stands in for the maker's DMS server: a server job that shows its progress on a client (ClientProgressUiService over JSON-RPC) and can be cancelled.
package de.bravania.stub.dmsserver;

import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.kfz3000.jgeneric.api.progress.ClientProgressUiService;
import de.kfz3000.jgeneric.api.progress.ProgressFinish;
import de.kfz3000.jgeneric.api.progress.ProgressOutcome;
import de.kfz3000.jgeneric.api.progress.ProgressStart;
import de.kfz3000.jgeneric.api.progress.ProgressUpdate;
import de.renvofen.jgeneric.JGenericClient;
import de.renvofen.jgeneric.JGenericEndpointFactory;
import de.renvofen.jgeneric.RemoteException;
import de.renvofen.jgeneric.transport.SynchronousTransferChannelAdapter;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Ein Auftrag, der Schritt für Schritt abgearbeitet wird und dem Client seinen Fortschritt meldet: start, nach jedem Schritt update,
 * am Ende finish (OK oder CANCELED). Solange er läuft, kann er über {@link #cancel(String, String)} abgebrochen werden.
 */
public class ProgressJob
{
	/** Die laufenden Aufträge nach Fortschritts-ID */
	private static final Map<String, ProgressJob>	RUNNING			= new ConcurrentHashMap<>();

	private final String							progressId		= UUID.randomUUID().toString();
	private final ClientProgressUiService			clientUi;
	private final String							title;
	private final int								steps;
	private final boolean							cancellable;
	private final long								stepMillis;
	private final CountDownLatch					cancelRequested	= new CountDownLatch(1);
	private volatile String							cancelReason;

	/**
	 * @param loginSessionId	Wird als Kontext "login-session-id" mitgesendet, falls nicht null
	 * @param windowHandle	Wird als Kontext "native-window-handle" (0x…) mitgesendet, falls nicht null
	 * @param stepMillis	Die Dauer eines Schritts
	 */
	public ProgressJob(DMSServer server, ConnectionSession session, Integer loginSessionId, String windowHandle, String title, int steps, boolean cancellable,
			long stepMillis)
	{
		if (steps < 1)
			throw new IllegalArgumentException("Mindestens ein Schritt");
		SynchronousTransferChannelAdapter channelAdapter = new SynchronousTransferChannelAdapter(json -> {
			try
			{
				return server.sendJsonRpc(session, json);
			}
			catch (de.dmsserver.api.comm.endpoint.RemoteException | InterruptedException e)
			{
				throw new IOException("Fehler beim Senden an den Client", e);
			}
		});
		JGenericClient client = JGenericEndpointFactory.createServer().createClient(channelAdapter);
		client.addClientOutHandler(context -> {
			if (loginSessionId != null)
				context.appendCtxParameter("login-session-id", loginSessionId.toString());
			if (windowHandle != null)
				context.appendCtxParameter("native-window-handle", windowHandle);
		});
		this.clientUi = client.createProxy(ClientProgressUiService.class);
		this.title = title;
		this.steps = steps;
		this.cancellable = cancellable;
		this.stepMillis = stepMillis;
	}

	/**
	 * Bricht den laufenden Auftrag ab: er wartet den laufenden Schritt nicht ab und meldet dem Client das Ende (CANCELED).
	 *
	 * @return	False, wenn kein Auftrag mit dieser ID läuft oder er nicht abgebrochen werden kann
	 */
	public static boolean cancel(String progressId, String reason)
	{
		ProgressJob job = progressId != null ? RUNNING.get(progressId) : null;
		if (job == null || !job.cancellable)
			return false;
		job.cancelReason = reason;
		job.cancelRequested.countDown();
		return true;
	}

	public String getProgressId()
	{
		return progressId;
	}

	/**
	 * Arbeitet die Schritte ab.
	 *
	 * @return	OK oder CANCELED
	 * @throws RemoteException	Der Client hat einen Aufruf abgelehnt oder ist nicht erreichbar
	 */
	public ProgressOutcome execute() throws RemoteException, InterruptedException
	{
		RUNNING.put(progressId, this);
		try
		{
			clientUi.start(new ProgressStart(progressId, title, "Der Server arbeitet " + steps + " Schritte ab", new ProgressStart.Plan(false, (long) steps),
					cancellable));
			int step = 0;
			while (step < steps && !cancelRequested.await(stepMillis, TimeUnit.MILLISECONDS))
			{
				step++;
				clientUi.update(new ProgressUpdate(progressId, "Schritt " + step + " von " + steps, null, (long) steps, (long) step, step * 100 / steps,
						null, null, null, null, null, null, ProgressUpdate.State.RUNNING));
			}
			ProgressOutcome result = cancelReason != null ? ProgressOutcome.CANCELED : ProgressOutcome.OK;
			String summary = result == ProgressOutcome.OK ? title + " ist abgeschlossen"
					: "Abgebrochen nach " + step + " von " + steps + " Schritten (" + cancelReason + ")";
			clientUi.finish(new ProgressFinish(progressId, result, summary, null));
			return result;
		}
		finally
		{
			RUNNING.remove(progressId);
		}
	}
}
