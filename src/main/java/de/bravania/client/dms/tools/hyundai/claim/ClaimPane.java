/*
 * Shows the result of a recall-campaign lookup for one VIN in a small window owned by this panel.
 * A caller gets a pane from a factory method and calls checkClaimsForVin, which runs the query on
 * the calling thread while a timer task may open the window early with the loading card. The
 * uiLock monitor and the loadingTask field decide whether that early showing still happens once a
 * result exists. The displayControl bit mask picks which outcomes (hits, no hit, errors) are
 * rendered as HTML into the results card; for an outcome that is not selected, the window is
 * disposed if it is visible. A native Windows parent gets a modeless dialog made pseudo-modal to
 * it, and other callers get a frame.
 */
package de.bravania.client.dms.tools.hyundai.claim;

import com.sun.jna.platform.win32.WinDef;

import de.renvofen.commons.DateUtils;
import de.renvofen.commons.FormatException;
import de.renvofen.jgeneric.JGenericRequestContext;
import de.renvofen.jgeneric.RemoteException;
import de.renvofen.jna.Modalizer;
import de.renvofen.jna.RECT;
import de.renvofen.jna.User32;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.ClaimService;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.RecallCampaign;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.Utils;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClaimPane extends ClaimPanel {

	/**
	 * Entry point for the remote ClaimService call: takes the login session and the native window
	 * handle from the request context attributes and opens the Hyundai variant; a null handle
	 * leads to a frame instead of a dialog.
	 */
	public static class ClaimServiceHandler implements ClaimService {
		@Override
		public void checkClaimsForVin(ClaimService.CheckClaimsForVinRequest request) throws RemoteException {
			LoginSession loginSession = (LoginSession) JGenericRequestContext
					.getAttribute("de.kfz3000.LoginSession");

			WinDef.HWND hp = (WinDef.HWND) JGenericRequestContext.getAttribute("com.sun.jna.platform.win32.HWND");

			ClaimPane pane = ClaimPane.checkClaimsForVinPane(loginSession, hp);
			pane.checkClaimsForVin(request.vin(), request.auftrag(), request.displayControl(), request.sendResult());
		}
	}

	/**
	 * The query behind the window: the open campaigns of a VIN.
	 */
	@FunctionalInterface
	public interface CampaignQuery {
		List<RecallCampaign> queryCampaigns(String vin) throws RemoteException;
	}

	private static final Logger LOG = LoggerFactory.getLogger(ClaimPane.class);

	/**
	 * Bits of displayControl that can be combined, e.g. 0b101 (5) shows errors and hits but closes
	 * the window on an empty result.
	 */
	public final static int DISPLAY_ERRORS = 0b00000001;
	public final static int DISPLAY_NO_HIT = 0b00000010;
	public final static int DISPLAY_HITS = 0b00000100;

	private final String manufacturer;
	private final CampaignQuery campaignQuery;
	private String vin;
	private int orderNr;
	private int displayControl;
	private boolean writeToOrder;
	private final WinDef.HWND nativeParent;
	private CardLayout cardLayout;
	private Window window;
	/**
	 * Pending task that opens the window with the loading card; it is set to null under uiLock
	 * once a result has been handled, which tells a late-running task to do nothing.
	 */
	private TimerTask loadingTask;

	public static ClaimPane checkClaimsForVinPane(LoginSession loginSession, WinDef.HWND nativeParent) {
		// Binds the login session into the query, so every lookup of this pane uses that session's
		// company code.
		return new ClaimPane(nativeParent, "Hyundai", vin -> queryRecallCampaigns(loginSession, vin));
	}

	/**
	 * A window of the same kind for another manufacturer, titled with its name and showing
	 * /pics/&lt;manufacturer in lower case&gt;-logo.png.
	 */
	public static ClaimPane checkClaimsForVinPane(WinDef.HWND nativeParent, String manufacturer, CampaignQuery campaignQuery) {
		return new ClaimPane(nativeParent, manufacturer, campaignQuery);
	}

	/**
	 * Asks the ServiceMaster remote service for the campaigns of the VIN, scoped to the logged-in
	 * user's company; the user must be a KFZUser or the cast fails, and a RemoteException passes
	 * to the caller.
	 */
	private static List<RecallCampaign> queryRecallCampaigns(LoginSession loginSession, String vin) throws RemoteException {
		int companyCode = ((KFZUser) loginSession.getUser()).getFirma().getCompanyCode();

		ServiceMaster serviceMaster = loginSession.getRemoteService(ServiceMaster.class);

		ServiceMaster.QueryRecallCampaignResponse response = serviceMaster
				.queryRecallCampaign(ServiceMaster.QueryRecallCampaignRequest.builder()
						.companyCode(companyCode)
						.vin(vin)
						.build());

		return response.campaigns();
	}

	/**
	 * Orders the hand-off between the timer task and checkClaimsForVin: the task is either
	 * skipped, or it has already queued showWindow before any result rendering is queued.
	 */
	private Object uiLock = new Object();

	private ClaimPane(WinDef.HWND nativeParent, String manufacturer, CampaignQuery campaignQuery) {
		this.nativeParent = nativeParent;
		this.manufacturer = manufacturer;
		this.campaignQuery = campaignQuery;

		// initUI reads nativeParent and manufacturer, so it runs after they are set; the
		// components it configures already exist because the ClaimPanel constructor built them.
		initUI();
	}

	/**
	 * Blocks the calling thread for the whole query and passes only the window updates to the
	 * event thread. The header labels are filled and the loading card selected, a 500 ms timer may
	 * reveal the window, and then the query runs. One outcome (campaigns, remote error, bad VIN
	 * format) is then rendered, or the window is closed.
	 */
	public void checkClaimsForVin(String vin, int orderNr, int displayControl, boolean writeToOrder) {

		this.vin = vin;
		this.orderNr = orderNr;
		this.displayControl = displayControl;
		this.writeToOrder = writeToOrder;

		// The card panel is built with a CardLayout; this field must be set before any show method
		// runs, because they switch cards through it.
		cardLayout = (CardLayout) cardPanel.getLayout();

		LOG.info("Starte Serviceaktionen Prüfung für VIN {}", vin);
		LOG.debug("Auftragsnummer: {}, DisplayControl: {}, WriteToOrder: {}",
				orderNr, displayControl, writeToOrder);

		datumLabel.setText(LocalDateTime.now()
				.format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime) + " Uhr");

		finLabel.setText(vin);
		auftragLabel.setText("" + orderNr);

		// Selected before the timer starts, so an early-shown window displays the loading card and
		// not an empty results pane.
		cardLayout.show(cardPanel, "loading");

		// Laden-Fenster erst nach kurzer Verzögerung anzeigen
		loadingTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (uiLock) {
					if (loadingTask == null) {
						// das Laden-Fenster wird nicht mehr gebraucht,
						// weil schon ein Ergebnis da ist
						return;
					}
					SwingUtilities.invokeLater(() -> showWindow());
					try {
						// waits without holding the lock, so a result that arrives meanwhile is not held up
						uiLock.wait(200);
					} catch (InterruptedException e) {
					}
					return;
				}
			}
		};

		// An answer that arrives within 500 ms never shows the loading window, because the result
		// branch cancels the task and nulls the field first.
		Utils.getTimer().schedule(loadingTask, 500);

		AtomicBoolean displaySomething = new AtomicBoolean(false);

		try {
			// A malformed VIN throws FormatException here, before any remote call is made.
			Utils.checkVinFormat(vin);

			List<RecallCampaign> campaigns = campaignQuery.queryCampaigns(vin);

			synchronized (uiLock) {
				loadingTask.cancel();
				loadingTask = null;
				// Null and empty lists both count as no hit. For example, with displayControl
				// 0b100 an empty list leaves displaySomething false, and the finally block closes
				// the window.
				if (campaigns != null && campaigns.size() > 0) {
					if ((this.displayControl & DISPLAY_HITS) == DISPLAY_HITS) {
						displaySomething.set(true);
					}
				} else {
					if ((this.displayControl & DISPLAY_NO_HIT) == DISPLAY_NO_HIT) {
						displaySomething.set(true);
					}
				}

				if (displaySomething.get()) {
					SwingUtilities.invokeLater(() -> {
						showCampaigns(campaigns);
					});

				}
			}
		} catch (RemoteException e) {
			LOG.error("Der Serviceaktion-Aufruf auf dem Server schlug fehl: " + e.getLocalizedMessage(), e);

			// Ergebnis schon da
			synchronized (uiLock) {
				loadingTask.cancel();
				loadingTask = null;

				if ((this.displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS) {
					displaySomething.set(true);
				}

				if (displaySomething.get()) {
					SwingUtilities.invokeLater(() -> {
						// Code 1000 is rendered as a manufacturer message table with the code text
						// "ERROR"; other codes, or none, use the generic exception text.
						if (e.getCode() != null && e.getCode() == 1000) {
							displaySomething.set(true);
							showHyundaiError("ERROR", e.getLocalizedMessage());
						} else {
							displaySomething.set(true);
							showError(null, e);
						}
					});

				}
			}
		} catch (FormatException e) {
			LOG.error("Die VIN '" + vin + "' hat kein gültigs Format: " + e.getLocalizedMessage());

			// Ergebnis schon da
			synchronized (uiLock) {
				loadingTask.cancel();
				loadingTask = null;
				if ((this.displayControl & DISPLAY_ERRORS) == DISPLAY_ERRORS) {
					displaySomething.set(true);
				}

				if (displaySomething.get()) {
					SwingUtilities
							.invokeLater(() -> showError("Die angegebene VIN hat kein gültiges Format: "
									+ e.getLocalizedMessage(), null));
				}
			}

		} finally {
			// Runs on every path, including the remote and format errors whose bit was not set.
			// The visibility check matters because the window is only visible if the loading task
			// already showed it.
			if (!displaySomething.get()) {
				// Keine Anzeige des Fensters erzwingen.
				// Also zu oder zerstören.

				SwingUtilities.invokeLater(() -> {
					if (window.isVisible()) {
						window.dispose();
					}
				});
			}
		}
	}

	// Zeige eine allgemeine Fehlermeldung im gleichen
	// Layout, wie die der Abfrage-Ergebnisse
	private void _showError(String meldung) {

		// Fills the skeleton template with the message as argument 0 and an empty argument 1,
		// enables the close button and switches to the results card; a template that cannot be
		// read is only logged, and the window stays as it was.
		try {
			String geruest = Utils.getResourceStringContent(
					"/res/templates/hyundai/campaign/campaigns_result_skeleton.html");

			String html = MessageFormat.format(geruest,
					meldung,
					"");

			// Enabling the button also lets ESC close the window, since the shared listener
			// ignores events while the button is disabled.
			button.setEnabled(true);
			resultsHtmlPane.setText(html);
			cardLayout.show(cardPanel, "results");

			showWindow();

		} catch (FileNotFoundException e) {
			LOG.error(e.getLocalizedMessage(), e);
		} catch (IOException e) {
			LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Builds the owning window around this panel and positions it; windowRef lets the listener,
	 * which is created before the window, reach the window later.
	 */
	private void initUI() {
		AtomicReference<Window> windowRef = new AtomicReference<Window>();

		button.setText("Schließen");
		button.setEnabled(false);
		button.setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!button.isEnabled()) {
					// Der Zustand des Panels suggeriert hier
					// eine laufende Abfrage. Da wird das Schließen des Fenster verhindert.
					// ESC Schließt ansonsten das Window, daher wird das vorlegen des Actionevents
					// verhindert.
					return;
				}
				windowRef.get().dispose();
			};
		};
		button.addActionListener(listener);

		// With a native parent, a modeless dialog is used so that Modalizer can later tie it to
		// that parent.
		if (nativeParent != null) {
			// Windows, darum Dialog
			StandardDialog dialog = new StandardDialog();
			dialog.setModalityType(Dialog.ModalityType.MODELESS);
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dialog.setTitle("Abfrage " + manufacturer + " Serviceaktionen");
			dialog.setHeaderTitle("Abfrage " + manufacturer + " Serviceaktionen");
			dialog.setLeftHeaderIcon(
					IconUtils.loadIcon("/pics/" + manufacturer.toLowerCase() + "-logo.png"));
			dialog.setMainComponent(this);
			UIUtils.installEscapeOperation(dialog, listener);

			windowRef.set(dialog);
		} else {
			// Nicht Windows, dann Frame
			StandardFrame frame = new StandardFrame();
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.setTitle("Abfrage " + manufacturer + " Serviceaktionen");
			frame.setHeaderTitle("Abfrage " + manufacturer + " Serviceaktionen");
			frame.setLeftHeaderIcon(
					IconUtils.loadIcon("/pics/" + manufacturer.toLowerCase() + "-logo.png"));
			frame.setMainComponent(this);
			UIUtils.installEscapeOperation(frame, listener);

			windowRef.set(frame);
		}

		this.window = windowRef.get();
		// Set before positioning, because setLocationRelativeTo centres using the current size.
		this.window.setSize(530, 480);

		// Position setzen

		if (nativeParent != null) {
			// Native Koordinaten ermitteln, um ein eigenes Fenster
			// relativ dazu zu platzieren
			RECT rect = new RECT();
			// GetWindowRect fills the screen coordinates of the native parent. For example, left
			// 100, right 900, top 50 and bottom 650 give an 800x600 rectangle at (100,50) to
			// centre over.
			WinDef.BOOL result = User32.INSTANCE.GetWindowRect(nativeParent, rect);
			if (result.booleanValue()) {
				int baseWidth = rect.right.intValue() - rect.left.intValue();
				int baseHeight = rect.bottom.intValue() - rect.top.intValue();
				Dimension dimParent = new Dimension(baseWidth, baseHeight);
				Point pointParent = new Point(rect.left.intValue(), rect.top.intValue());
				Rectangle rectParent = new Rectangle(pointParent, dimParent);
				UIUtils.centerOverRectClamped(window, rectParent);
			} else {
				// sicher ist sicher
				window.setLocationRelativeTo(null);
			}
		} else {
			// sicher ist sicher
			window.setLocationRelativeTo(null);
		}
	}

	/**
	 * Renders each campaign as a row template filled with number and description, wraps the rows
	 * in the table template, and puts a count sentence plus the table into the skeleton. For
	 * example, three campaigns give "Es liegen 3 offene Service Aktionen vor:". A null or empty
	 * list gets the no-campaign sentence and no table.
	 */
	private void showCampaigns(List<RecallCampaign> campaigns) {

		String html = "";

		try {
			String geruest = Utils.getResourceStringContent(
					"/res/templates/hyundai/campaign/campaigns_result_skeleton.html");
			String table = Utils.getResourceStringContent(
					"/res/templates/hyundai/campaign/campaigns_result_success_table.html");
			String row = Utils.getResourceStringContent(
					"/res/templates/hyundai/campaign/campaigns_result_success_row.html");

			if (campaigns != null && campaigns.size() > 0) {
				StringBuffer buf = new StringBuffer();
				for (RecallCampaign serviceaktion : campaigns) {
					buf.append(MessageFormat.format(
							row,
							serviceaktion.campaignNumber(),
							serviceaktion.campaignDescription()));
				}

				table = MessageFormat.format(table, buf.toString());
				String foundString = "";
				if (campaigns.size() == 1) {
					foundString = "Es liegt 1 offene Service Aktion vor:";
				} else {
					foundString = "Es liegen " + campaigns.size() + " offene Service Aktionen vor:";
				}

				html = MessageFormat.format(geruest, foundString, table);

			} else {
				String foundString = "Es liegt keine offene Service Aktion vor";
				html = MessageFormat.format(geruest, foundString, "");
			}

			button.setEnabled(true);
			resultsHtmlPane.setText(html);
			// Scrolls back to the top after the text is replaced.
			resultsHtmlPane.setCaretPosition(0);
			cardLayout.show(cardPanel, "results");

			showWindow();

		} catch (FileNotFoundException e) {
			LOG.error(e.getLocalizedMessage(), e);
		} catch (IOException e) {
			LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Turns an optional message and exception into red HTML. For example, a null message with an
	 * exception "timeout" caused by "refused" gives "Ausnahme: timeout (refused)", and having
	 * neither gives "Unbekannter Fehler.".
	 */
	private void showError(String meldung, Throwable t) {

		if (meldung != null) {
			// Angle brackets are escaped so the text is not read as tags; newlines then become
			// line breaks.
			meldung = meldung.replace(">", "&gt;");
			meldung = meldung.replace("<", "&lt;");
			meldung = meldung.replace("\n", "<br>");
			// Keeps runs of spaces visible, for example four spaces become " &nbsp; &nbsp;".
			meldung = meldung.replaceAll("  ", " &nbsp;");
		}

		if (t != null) {
			if (meldung != null && !meldung.isEmpty()) {
				meldung = meldung + "<br><br>Ausnahme: ";
			} else {
				meldung = "Ausnahme: ";
			}
			meldung = meldung + t.getLocalizedMessage();
			if (t.getCause() != null) {
				meldung = meldung + " (" + t.getCause().getLocalizedMessage() + ")";
			}
		}

		if (meldung == null || meldung.isEmpty()) {
			meldung = "Unbekannter Fehler.";
		}

		String errorString = "<span style='color:red'>Die Abfrage ergab einen Fehler:</span><br>" +
				"<span style='color:red'>" + meldung + "</span>";

		_showError(errorString);

	}

	/**
	 * Lays out the manufacturer's code and message as a two-row table under a red note;
	 * errorMessage must be non-null, since replace is called on it.
	 */
	private void showHyundaiError(String errorCode, String errorMessage) {

		String msg = errorMessage;
		msg = msg.replace("\n", "<br>");
		msg = msg.replaceAll("  ", " &nbsp;");

		StringBuilder errorString = new StringBuilder();
		errorString.append("<span style='color:red'>Hyundai meldete einen Fehler bei der Serviceabfrage.<br>" +
				"Die nachfolgende Meldung kommt direkt von Hyundai:<br><br></span>");

		errorString.append("<table>");
		errorString.append("<tr><td valign=\"top\">Fehlercode:</td><td>" + errorCode + "</td></tr>");
		errorString.append("<tr><td valign=\"top\">Fehlermeldung:</td><td>" + msg + "</td></tr>");
		errorString.append("</table>");

		_showError(errorString.toString());
	}

	/**
	 * Must run on the event thread, and every caller reaches it through invokeLater. Without a
	 * native parent, a failure to come to the front is only logged.
	 */
	private void showWindow() {

		window.setVisible(true);

		// Mit nativem Parent pseudo-modal dazu machen,
		// sonst nur in den Vordergrund holen
		if (nativeParent != null) {
			Modalizer.makePseudoModal(window, nativeParent);
		} else {
			if (!UIUtils.bringToFrontNative(window)) {
				LOG.warn("Konnte das Claim-Fenster nicht in den Vordergrund bringen");
			}
		}

	}
}
