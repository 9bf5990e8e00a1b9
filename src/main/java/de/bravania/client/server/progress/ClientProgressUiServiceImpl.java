/*
 * Shows server-driven job progress in Swing dialogs, one per progress id, kept in a map. start
 * creates or reuses a dialog, resets its stage display and wires its cancel button to a remote
 * cancel call. update applies only the non-null fields of a message to an existing dialog. finish
 * removes the dialog and either closes it or leaves it open with a hint. All dialog and map work
 * goes through runOnEdt, so it runs on the event dispatch thread.
 */
package de.bravania.client.server.progress;

import com.sun.jna.platform.win32.WinDef;

import de.renvofen.jgeneric.JGenericRequestContext;
import de.renvofen.jgeneric.RemoteException;
import de.kfz3000.jgeneric.api.progress.ClientProgressUiService;
import de.kfz3000.jgeneric.api.progress.ProgressCancelRequest;
import de.kfz3000.jgeneric.api.progress.ProgressFinish;
import de.kfz3000.jgeneric.api.progress.ProgressFinishResponse;
import de.kfz3000.jgeneric.api.progress.ProgressOutcome;
import de.kfz3000.jgeneric.api.progress.ProgressStart;
import de.kfz3000.jgeneric.api.progress.ProgressStartResponse;
import de.kfz3000.jgeneric.api.progress.ProgressUpdate;
import de.kfz3000.jgeneric.api.progress.ServerJobControlService;
import de.bravania.client.server.LoginSession;

import java.awt.Window;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

public final class ClientProgressUiServiceImpl implements ClientProgressUiService {

	/**
	 * Runs inline when already on the event dispatch thread, otherwise queues the task, so callers
	 * on other threads return before the UI has changed.
	 */
	private static void runOnEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeLater(r);
	}

	/**
	 * Keyed by progress id; every read and write happens inside runOnEdt.
	 */
	private final ConcurrentHashMap<String, ProgressDialog> dialogs = new ConcurrentHashMap<>();
	private final Window owner; // optional: falls du ein Parent-Window hast

	public ClientProgressUiServiceImpl(Window owner) {
		this.owner = owner;
	}

	@Override
	public ProgressFinishResponse finish(ProgressFinish finish) throws RemoteException {
		runOnEdt(() -> {
			// Removing before anything else means later updates for this id find no dialog, and a
			// later start with the same id builds a fresh one.
			final ProgressDialog dlg = dialogs.remove(finish.progressId());
			if (dlg == null) return;

			dlg.applyFinish(finish);

			// Erfolgreicher Abschluss -> Dialog schließen
			boolean hasError = finish.error() != null;
			// Either a non-null error or a FAILED outcome keeps the dialog open.
			boolean failed = finish.outcome() == ProgressOutcome.FAILED;
			if (!hasError && !failed) {
				dlg.closeDialog();
			} else {
				// Dialog offen lassen, damit Nutzer Details lesen kann
				dlg.appendDetailLine("Bitte Details prüfen und mit \"Schließen\" beenden.");
			}
		});

		// Returned right away, even when no dialog exists for the id or the queued task has not
		// run yet.
		return ProgressFinishResponse.ok();
	}

	@Override
	public ProgressStartResponse start(ProgressStart start) throws RemoteException {
		// Uses the login session's service when the request carries one, otherwise a proxy from
		// the current endpoint.
		LoginSession loginSession = (LoginSession) JGenericRequestContext.getAttribute("de.kfz3000.LoginSession");
		ServerJobControlService svc;
		if (loginSession != null)
			svc = loginSession.getRemoteService(ServerJobControlService.class);
		else
			svc = JGenericRequestContext.getEndpoint().createProxy(ServerJobControlService.class);

		// Read here, on the calling thread, and captured for the dialog as its native parent.
		WinDef.HWND handleParent = (WinDef.HWND) JGenericRequestContext.getAttribute("com.sun.jna.platform.win32.HWND");

		// Built before the EDT hop so the lambda holds the service and progress id chosen for this
		// request.
		RemoteAction cancelAction = () -> svc.cancel(
				new ProgressCancelRequest(start.progressId(), "User clicked cancel")
		);

		runOnEdt(() -> {
			// A repeated start with the same id reuses the open dialog, and the steps below reset
			// it.
			ProgressDialog dlg = dialogs.computeIfAbsent(start.progressId(),
					id -> new ProgressDialog(handleParent, owner, id));

			dlg.setTitleText(start.title());
			dlg.setMessage(start.message());

			if (start.plan() != null) {
				dlg.setOverallIndeterminate(start.plan().indeterminate());
				dlg.setOverallTotalWork(start.plan().totalWork());
			} else {
				// Without a plan the overall bar is indeterminate and has no total.
				dlg.setOverallIndeterminate(true);
				dlg.setOverallTotalWork(null);
			}

			dlg.setCancellable(start.cancellable());
			dlg.setCancelAction(cancelAction);

			// Stage reset (wird durch Updates überschrieben)
			dlg.setStageInfo(null, null, null);
			dlg.setStageIndeterminate(false);
			dlg.setStageTotalWork(null);
			dlg.setStageWorkDone(0L);
			dlg.setStagePercent(0);

			dlg.showDialog();
		});

		return ProgressStartResponse.ok(true);
	}

	@Override
	public void update(ProgressUpdate update) throws RemoteException {
		// Updates without an id are dropped, since there is no dialog to match.
		if (update == null || update.progressId() == null) return;

		runOnEdt(() -> {
			ProgressDialog dlg = dialogs.get(update.progressId());
			if (dlg == null) return; // evtl. nicht gestartet oder schon geschlossen

			if (update.message() != null) dlg.setMessage(update.message());
			if (update.detail() != null) dlg.setDetail(update.detail());

			// Overall
			if (update.totalWork() != null) dlg.setOverallTotalWork(update.totalWork());
			if (update.workDone() != null) dlg.setOverallWorkDone(update.workDone());
			if (update.percent() != null) dlg.setOverallPercent(update.percent());

			// Stage
			if (update.stageIndex() != null || update.stageCount() != null || update.stageName() != null)
				dlg.setStageInfo(update.stageIndex(), update.stageCount(), update.stageName());

			if (update.stageTotalWork() != null) dlg.setStageTotalWork(update.stageTotalWork());
			if (update.stageWorkDone() != null) dlg.setStageWorkDone(update.stageWorkDone());

			// An explicit stage percent wins; otherwise it is derived. With done 30 and total 120,
			// 3000 / 120 gives 25, and the result is capped at 100. The total > 0 check avoids a
			// division by zero.
			if (update.stagePercent() != null) {
				dlg.setStagePercent(update.stagePercent());
			} else if (update.stageWorkDone() != null && update.stageTotalWork() != null && update.stageTotalWork() > 0) {
				long done = update.stageWorkDone();
				long total = update.stageTotalWork();
				int p = (int) Math.min(100, (done * 100L) / total);
				dlg.setStagePercent(p);
			}

			// Optional: UI reagiert zukünftig auf update.state()
			if (update.state() != null && update.state().name() != null) {}
		});
	}
}
