/*
 * Handles requests pushed by the server to the desktop client: each request is routed by method
 * name to a handler that shows a message window or notification, prepares a disconnect, tracks a
 * print job, or runs a countdown that closes the client. Print jobs of the variations EXTERN,
 * ZUGFERD and XRECHNUNG are tracked by job id across messages. A created message, or a progress
 * message with status 1, registers either a notification (autosend) or a progress dialog, and
 * later update or progress messages look that entry up to show the outcome. For dialog jobs, the
 * file the server names is checked to lie inside the client's temporary directory and copied into
 * a new per-job subdirectory. The dialog is then switched on the Swing event thread to offer save,
 * open, mail and discard actions. Close-request state lives in two volatile fields shared with a
 * timer task and a notification listener.
 */
package de.bravania.client;

import static de.kfz3000.generic.GenericRequest.requireParameter;
import static de.bravania.share.JSONUtils.getBoolean;
import static de.bravania.share.JSONUtils.getString;
import static de.bravania.share.JSONUtils.getStringOrNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.renvofen.commons.DateUtils;
import de.renvofen.commons.FileUtils;
import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.kfz3000.generic.message.PrintJobCreated;
import de.kfz3000.generic.message.PrintJobUpdated;
import de.kfz3000.globals.print.DocumentPart;
import de.kfz3000.globals.print.DocumentType;
import de.kfz3000.globals.print.PostProcessingType;
import de.kfz3000.globals.print.PrintVariation;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.notification.CloseEvent;
import de.bravania.client.notification.CloseListener;
import de.bravania.client.notification.Notification;
import de.bravania.client.notification.NotificationEngine.NotificationType;
import de.bravania.client.ui.DisplayMessagePanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.PrintJobMessagePanel;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.FadeoutAttentionFrame;
import de.bravania.client.ui.dialog.StandardFrame;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.communication.generic.client.core.ClientCoreServiceConstants;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All per-job state is kept in instance fields, so one instance must receive every message that
 * belongs to a print job; a created message and its later update are only matched when both reach
 * the same receiver.
 */
public class ClientMessageReceiver implements GenericMessageReceiver, ClientCoreServiceConstants {
	private static final Logger LOG = LoggerFactory.getLogger(ClientMessageReceiver.class);

	/**
	 * Gives access to the notification engine, the server engine and the DMS environment with its
	 * temporary path; the close-request deadline also casts it to ClientImpl.
	 */
	private Client client;

	/**
	 * Notifications for autosend jobs, keyed by job id, so that later status messages can rewrite
	 * the same notification in place instead of adding a new one.
	 */
	private Map<Integer, Notification> printJobNotifications = new HashMap<>();
	/**
	 * Progress dialogs for jobs without autosend, keyed by job id; an entry is removed once its
	 * result (error or finished file) has been shown.
	 */
	private Map<Integer, MessageDialogData> printJobFrames = new HashMap<>();
	/**
	 * Created messages waiting for their update, keyed by job id; printJobUpdated removes the
	 * entry and can only act on jobs found here.
	 */
	private Map<Integer, PrintJobCreated> printJobCreatedMap = new HashMap<>();

	/**
	 * A non-null value marks a close request as pending; requestCloseClient ignores new requests
	 * until the notification's close listener or the deadline clears it.
	 */
	private volatile Notification requestCloseClientNotification;
	/**
	 * The repeating countdown task for the pending close request; it is cancelled by the
	 * notification's close listener and, at the deadline, by the task itself.
	 */
	private volatile TimerTask requestCloseClientTask;

	public ClientMessageReceiver(Client client) {
		this.client = client;
	}

	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request)
			throws GenericException {
		// Routes on the exact, case-sensitive method name. The handlers differ in their result:
		// displayMessage and requestCloseClient return EMPTY_RESPONSE, while the others return
		// null.
		switch (request.getMethod()) {
		case "showNotification":
			return showNotification(request);
		case "prepareDisconnect":
			return prepareDisconnect(request);
		case "printJobCreated":
			return printJobCreated(request);
		case "printJobUpdated":
			return printJobUpdated(request);
		case "printJobProgress":
			return printJobProgress(request);
		case "displayMessage":
			return displayMessage(request);
		case "requestCloseClient":
			return requestCloseClient(request);
		default:
			// Any name not listed above is rejected with NO_SUCH_METHOD and the method name as
			// detail.
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, request.getMethod());
		}
	}

	private GenericResponse displayMessage(GenericRequest request) {
		// Both texts come with fallbacks, so a request without "message-from" or "message" still
		// opens a window instead of failing.
		String messageFrom = getString(request.getParams(), "message-from", "Unbekannt");
		String message = getString(request.getParams(), "message", "Keine Nachricht");

		FadeoutAttentionFrame frame = new FadeoutAttentionFrame(true);
		DisplayMessagePanel panel = new DisplayMessagePanel();
		// The title reads "Nachricht von <sender> " followed by the current local time in the
		// default full date-time format.
		panel.getTitle().setText("Nachricht von " + messageFrom + " "
				+ LocalDateTime.now().format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime));
		// Line breaks become HTML breaks so that the label shows several lines; for example "a\nb"
		// is set as "<html>a<br>b</html>". The rest of the text is put into the HTML unchanged.
		panel.getMessage().setText("<html>" + message.replaceAll("\n", "<br>") + "</html>");
		// The panel's button closes only this window; each displayMessage request opens its own
		// frame.
		panel.getButton().addActionListener(e -> {
			frame.dispose();
		});
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setAlwaysOnTop(true);

		frame.setContentPane(panel);
		// Together with setAlwaysOnTop above, this keeps the message above other windows even
		// while the fade-out frame is collapsed.
		frame.setKeepAlwaysOnTopOnCollapse(true);
		frame.pack();
		frame.setVisible(true);

		return GenericResponse.EMPTY_RESPONSE;
	}

	private GenericResponse prepareDisconnect(GenericRequest request) {
		JSONObject params = request.getParams();
		client.getServerEngine().prepareDisconnect(params.getBoolean("restart"),
				params.getBoolean("shutdownHook"), params.has("reason") ? params.getString("reason") : null);

		return null;
	}

	private GenericResponse printJobCreated(GenericRequest request) throws GenericException {
		// A new ObjectMapper is built for each message; the request's JSON parameters are turned
		// back into text and read into a PrintJobCreated.
		ObjectMapper objectMapper = new ObjectMapper();
		try (StringReader reader = new StringReader(request.getParams().toString())) {
			PrintJobCreated printJobCreatedMessage = objectMapper.readValue(reader,
					new TypeReference<PrintJobCreated>() {
					});
			// The message is stored before any variation check, so every created job can be
			// matched by a later printJobUpdated; an existing entry with the same id is replaced.
			printJobCreatedMap.put(printJobCreatedMessage.getId(), printJobCreatedMessage);

			PrintVariation printVariation = printJobCreatedMessage.getDrucktyp();
			// Only these three electronic variations get a notification or dialog; for other
			// variations the message is just stored above and nothing is shown.
			if (printVariation == PrintVariation.EXTERN || printVariation == PrintVariation.ZUGFERD
					|| printVariation == PrintVariation.XRECHNUNG) {
				// With autosend, the user only gets a notification; without it, a progress dialog
				// opens and later offers the finished file.
				if (printJobCreatedMessage.isAutosend()) {
					String title = null;
					String message = null;
					// Only RECHNUNG gets its own wording; every other document type shares the
					// generic "Dokument" texts.
					switch (printJobCreatedMessage.getBelegart()) {
					case RECHNUNG:
						title = "Elektronische Rechnung";
						message = "Die Rechnung %s wird für den Versand vorbereitet".formatted(printJobCreatedMessage.getBelegNummer());
						break;
					default:
						title = "Elektronisches Dokument";
						message = "Das Dokument %s wird für den Versand vorbereitet".formatted(printJobCreatedMessage.getBelegNummer());
						break;
					}

					// Using the argument order shown in showNotification, the values are timeout
					// 0, closeable true and keepVisible true.
					Notification notification = client.getNotificationEngine().addNotification(NotificationType.Information,
							title, message, 0L, true, true);
					// Remembered by job id so that the status 2 and 3 updates can change this
					// notification's text and type.
					printJobNotifications.put(printJobCreatedMessage.getId(), notification);

				} else {
					String title = null;

					// Only RECHNUNG can open a dialog; any other document type ends in the
					// exception in the default branch.
					switch (printJobCreatedMessage.getBelegart()) {
					case RECHNUNG: {
						title = "Elektronische Rechnung";
						PrintJobMessagePanel panel = new PrintJobMessagePanel();
						CardLayout cardLayout = (CardLayout) panel.getCardLayoutPanel().getLayout();
						// The panel starts on its progress bar card; once the file is ready, the
						// "statusLabel" card replaces it.
						cardLayout.show(panel.getCardLayoutPanel(), "progressBar");

						panel.getBelegLabel().setText(printJobCreatedMessage.getBelegNummer());

						// The notice is shown only for automatic creation, and its second line
						// only when the post-processing is MAIL.
						if (printJobCreatedMessage.isAutomatik()) {
							panel.getHinweisLabel().setVisible(true);
							panel.getHinweisLabelName().setVisible(true);
							String text = "<html><body>Automatische Dokumentenerstellung durch Kundeneinstellung";
							if (printJobCreatedMessage.getNachverarbeitung() == PostProcessingType.MAIL) {
								text += "<br>Der Kunde wünscht das Dokument per Mail zu erhalten";
							}
							text += "</body></html>";
							panel.getHinweisLabel().setText(text);
						} else {
							panel.getHinweisLabel().setVisible(false);
							panel.getHinweisLabelName().setVisible(false);
						}

						ButtonPanel bp = new ButtonPanel();
						bp.getButton1().setVisible(true);
						// The close button stays disabled until the file is ready, and
						// DO_NOTHING_ON_CLOSE below also ignores the window's own close box, so
						// the user cannot leave the dialog while the job runs.
						bp.getButton1().setEnabled(false);
						bp.getButton1().setText("Schließen");
						bp.getButton1().setIcon(IconUtils.loadIcon("/icons/Basic/16x16/close_window.png"));

						StandardFrame frame = new StandardFrame();
						frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
						frame.setResizable(false);
						frame.setAlwaysOnTop(true);
						frame.setTitle(title);
						frame.setLeftHeaderIcon(IconUtils.loadIcon("/icons/WordProcessing/40x40/export_pdf.png"));
						// The format label and header follow the variation; EXTERN falls to the
						// plain PDF branch.
						if (printVariation == PrintVariation.ZUGFERD) {
							panel.getFormatLabel().setText("ZUGFeRD PDF");
							frame.setHeaderTitle("ZUGFeRD Export");
						} else if (printVariation == PrintVariation.XRECHNUNG) {
							panel.getFormatLabel().setText("XRechnung XML");
							frame.setHeaderTitle("XRechnung Export");
						} else {
							panel.getFormatLabel().setText("PDF");
							frame.setHeaderTitle("PDF Export");
						}
						frame.setMainComponent(panel);
						frame.setButtonPanel(bp);
						frame.pack();
						frame.setLocationRelativeTo(null);
						frame.setVisible(true);

						if (Utils.getOS() == 2) {
							UIUtils.bringToFrontNative(frame);
						} else {
							UIUtils.bringToFront(frame);
						}
						MessageDialogData data = new MessageDialogData(frame, panel, bp);
						// Stored only after the frame is shown; printJobUpdated later removes this
						// entry and fills the same frame with the result.
						printJobFrames.put(printJobCreatedMessage.getId(), data);

						break;
					}
					default:
						LOG.error("Unbekannter Dokumenttyp " + printJobCreatedMessage.getBelegart());

						// The entry stored in printJobCreatedMap above stays there, and the
						// GenericException passes through the try block, since only IOException is
						// caught.
						throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR,
								"Unbekannter Dokumenttyp " + printJobCreatedMessage.getBelegart());
					}
				}
			}
		} catch (IOException e) {
			// Catches read failures of the ObjectMapper, including JSON that does not match
			// PrintJobCreated; the error is shown in a dialog with no parent and the method still
			// returns null.
			ExceptionHandler.showUnexpectedErrordialog(null, e);
		}

		return null;
	}

	private GenericResponse printJobProgress(GenericRequest request) throws GenericException {
		JSONObject params = request.getParams();

		// org.json's getInt and getBoolean throw JSONException when a key is missing or has the
		// wrong type, so id, automatik, autosend, nachverarbeitung, belegart, drucktyp and status
		// are all required; the getString fields fall back to null.
		int id = params.getInt("id");
		boolean automatik = params.getBoolean("automatik");
		boolean autosend = params.getBoolean("autosend");
		int nachverarbeitung = params.getInt("nachverarbeitung");
		String belegNummer = getString(params, "belegnummer", null);
		int belegart = params.getInt("belegart");
		String belegteil = getString(params, "belegteil", null);
		String kdnr = getString(params, "kdnr", null);
		String mail = getString(params, "mail", null);
		String origin = getString(params, "ursprung", null);
		int drucktyp = params.getInt("drucktyp");
		int status = params.getInt("status");
		String error = getString(params, "error", null);
		String filename = getString(params, "filename", null);

		// valueOfId returns null for an unknown id, which the check further down turns into a
		// PARAMETER_FORMAT_ERROR.
		PrintVariation printVariation = PrintVariation.valueOfId(drucktyp);
		PostProcessingType postProcessing = null;
		// The numeric code maps 1 to MANUELL and 2 to MAIL; any other code, for example 5, is
		// logged and treated as MANUELL, so an unknown value never aborts the message.
		switch (nachverarbeitung) {
		case 1:
			postProcessing = PostProcessingType.MANUELL;
			break;
		case 2:
			postProcessing = PostProcessingType.MAIL;
			break;
		default:
			LOG.warn("Der Wert für die Nachverarbeitung (" + nachverarbeitung
					+ ") ist ungültig und wird auf 'manuell' gesetzt");
			postProcessing = PostProcessingType.MANUELL;
		}

		DocumentType documentType = DocumentType.valueOfId(belegart);
		DocumentPart documentPart = null;

		if (postProcessing == null) {
			LOG.warn("Der Wert für die Nachverarbeitung (" + nachverarbeitung
					+ ") ist ungültig und wird auf 'manuell' gesetzt");
			postProcessing = PostProcessingType.MANUELL;
		}

		// Unlike post-processing, an unknown print type or document type stops processing, because
		// the handling below branches on both.
		if (printVariation == null) {
			LOG.warn("Der Wert für den Drucktyp (" + drucktyp + ") ist ungültig. Verarbeitung dieser Nachricht wird abgebrochen");
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Unbekannter Drucktyp " + drucktyp);
		}
		if (documentType == null) {
			LOG.error("Der Wert für die Belegart (" + belegart + ") ist ungültig. Verarbeitung dieser Nachricht wird abgebrochen");
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Unbekannte Belegart " + belegart);
		}

		// "belegteil" is optional, but when it is present its key must be known to DocumentPart,
		// otherwise the message is rejected.
		if (belegteil != null) {
			documentPart = DocumentPart.valueOfKey(belegteil);

			if (documentPart == null) {
				LOG.error("Der Wert für die Belegteil (" + belegteil + ") ist ungültig. Verarbeitung dieser Nachricht wird abgebrochen");

				throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Unbekannter Belegteil " + belegteil);
			}
		}

		// The same three variations as in printJobCreated; progress messages for other variations
		// are accepted and ignored.
		if (printVariation == PrintVariation.EXTERN || printVariation == PrintVariation.ZUGFERD
				|| printVariation == PrintVariation.XRECHNUNG) {
			if (autosend) {
				// Status 1 opens a notification, status 2 and 3 rewrite it with the outcome, and
				// any other status returns at once.
				switch (status) {
				case 1: {
					String title = null;
					String message = null;
					switch (documentType) {
					case RECHNUNG:
						title = "Elektronische Rechnung";
						message = "Die Rechnung %s wird für den Versand vorbereitet".formatted(belegNummer);
						break;
					default:
						title = "Elektronisches Dokument";
						message = "Das Dokument %s wird für den Versand vorbereitet".formatted(belegNummer);
						break;
					}

					Notification notification = client.getNotificationEngine().addNotification(NotificationType.Information,
							title, message, 0L, true, true);
					// Stored under the id from the message, in the same map that printJobCreated
					// uses.
					printJobNotifications.put(id, notification);

					break;
				}
				case 2: {
					String title = null;
					String message = null;
					NotificationType notificationType = NotificationType.Information;

					if (error == null) {
						switch (documentType) {
						case RECHNUNG:
							title = "Elektronische Rechnung";
							message = "Die Rechnung %s wurde für den Versand per E-Mail vorgesehen".formatted(belegNummer);
							break;
						default:
							title = "Elektronisches Dokument";
							message = "Das Dokument %s wurde für den Versand per E-Mail vorgesehen".formatted(belegNummer);
							break;
						}
					} else {
						notificationType = NotificationType.Error;

						switch (documentType) {
						case RECHNUNG:
							title = "Elektronische Rechnung";
							message = "Die Rechnung %s konnte nicht erfolgreich erstellt werden.\n\nFehlermeldung: %s"
									.formatted(belegNummer, error);
							break;
						default:
							title = "Elektronisches Dokument";
							message = "Das Dokument %s konnte nicht erfolgreich erstellt werden.\n\nFehlermeldung: %s"
									.formatted(belegNummer, error);
							break;
						}
					}
					// The entry is removed here, so this id is no longer tracked after status 2.
					// The text is only changed while the notification is still displayed; a
					// notification that the user has already closed is left alone.
					Notification notification = printJobNotifications.remove(id);
					if (notification != null && notification.isDisplayed()) {
						notification.setTitle(title);
						notification.setMessage(message);
						notification.setNotificationType(notificationType);
					}
					break;
				}
				case 3: {
					String title = null;
					String message = null;
					NotificationType notificationType = NotificationType.Information;
					if (error == null) {
						switch (documentType) {
						case RECHNUNG:
							title = "Elektronische Rechnung";
							message = "Die Rechnung %s wurde erfolgreich versendet".formatted(belegNummer);
							break;
						default:
							title = "Elektronisches Dokument";
							message = "Das Dokument %s wurde erfolgreich versendet".formatted(belegNummer);
							break;
						}
					} else {
						notificationType = NotificationType.Error;

						switch (documentType) {
						case RECHNUNG:
							title = "Elektronische Rechnung";
							message = "Die Rechnung %s konnte nicht erfolgreich versendet werden.\n\nFehlermeldung: %s"
									.formatted(belegNummer, error);
							break;
						default:
							title = "Elektronisches Dokument";
							message = "Das Dokument %s konnte nicht erfolgreich versendet werden.\n\nFehlermeldung: %s"
									.formatted(belegNummer, error);
							break;
						}
					}
					// As with status 2, a missing or already closed notification makes this step
					// do nothing apart from removing the map entry.
					Notification notification = printJobNotifications.remove(id);
					if (notification != null && notification.isDisplayed()) {
						notification.setTitle(title);
						notification.setMessage(message);
						notification.setNotificationType(notificationType);
						// Only a success closes itself, after 10_000 ms (ten seconds); an error
						// notification stays open until the user closes it.
						if (notificationType == NotificationType.Information) {
							notification.setCloseTimer(10_000l);
						}
					}
					break;
				}
				// A status other than 1, 2 or 3 is ignored without an error.
				default:
					// Falscher Status?
					return null;
				}
			} else {
				// Status 1 opens the progress dialog; every other status is treated as the job's
				// result for a dialog opened before.
				if (status == 1) {
					String title = null;

					switch (documentType) {
					case RECHNUNG: {
						title = "Elektronische Rechnung";
						PrintJobMessagePanel panel = new PrintJobMessagePanel();
						CardLayout cardLayout = (CardLayout) panel.getCardLayoutPanel().getLayout();
						cardLayout.show(panel.getCardLayoutPanel(), "progressBar");

						panel.getBelegLabel().setText(belegNummer);

						if (automatik) {
							panel.getHinweisLabel().setVisible(true);
							panel.getHinweisLabelName().setVisible(true);
							String text = "<html><body>Automatische Dokumentenerstellung durch Kundeneinstellung";
							if (postProcessing == PostProcessingType.MAIL) {
								text += "<br>Der Kunde wünscht das Dokument per Mail zu erhalten";
							}
							text += "</body></html>";
							panel.getHinweisLabel().setText(text);
						} else {
							panel.getHinweisLabel().setVisible(false);
							panel.getHinweisLabelName().setVisible(false);
						}

						ButtonPanel bp = new ButtonPanel();
						bp.getButton1().setVisible(true);
						bp.getButton1().setEnabled(false);
						bp.getButton1().setText("Schließen");
						bp.getButton1().setIcon(IconUtils.loadIcon("/icons/Basic/16x16/close_window.png"));

						StandardFrame frame = new StandardFrame();
						frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
						frame.setResizable(false);
						frame.setAlwaysOnTop(true);
						frame.setTitle(title);
						frame.setLeftHeaderIcon(IconUtils.loadIcon("/icons/WordProcessing/40x40/export_pdf.png"));
						if (printVariation == PrintVariation.ZUGFERD) {
							panel.getFormatLabel().setText("ZUGFeRD PDF");
							frame.setHeaderTitle("ZUGFeRD Export");
						} else if (printVariation == PrintVariation.XRECHNUNG) {
							panel.getFormatLabel().setText("XRechnung XML");
							frame.setHeaderTitle("XRechnung Export");
						} else {
							panel.getFormatLabel().setText("PDF");
							frame.setHeaderTitle("PDF Export");
						}
						frame.setMainComponent(panel);
						frame.setButtonPanel(bp);
						frame.pack();
						frame.setLocationRelativeTo(null);
						frame.setVisible(true);

						if (Utils.getOS() == 2) {
							UIUtils.bringToFrontNative(frame);
						} else {
							UIUtils.bringToFront(frame);
						}
						MessageDialogData data = new MessageDialogData(frame, panel, bp);
						// A second status-1 message with the same id opens another frame and
						// replaces the map entry, so later results reach only the newest frame.
						printJobFrames.put(id, data);

						break;
					}
					default:
						LOG.error("Unbekannter Dokumenttyp " + documentType);

						throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR,
								"Unbekannter Dokumenttyp " + documentType);
					}
				} else {
					// Results without an open dialog, for example after an earlier error removed
					// it, are dropped quietly.
					if (!printJobFrames.containsKey(id)) {
						return null;
					}
					if (error != null) {
						// The entry is removed first, so a repeated result for this id is dropped
						// by the check above.
						MessageDialogData data = printJobFrames.remove(id);
						UIUtils.showMessageDialog(data.getFrame(), "<html><body>Das von Ihnen angeforderte Dokument '"
								+ belegNummer + "' konnte nicht vorbereitet werden.<br><br>Die Fehlermeldung lautete:<br><b>"
								+ error + "</b></body></html>", "Fehler beim Erstellen des Dokuments",
								1);
						data.getFrame().dispose();
					} else {
						// Without an error the server must name the file it has placed in the
						// client's temporary directory.
						if(filename == null) {
							//Wir haben kein Dokument erhalten ... um welches Bein können wir uns nun kümmern? Das wird schwierig
							LOG.error("Es wurde keine Datei vom Server übermittelt. Eine Verarbeitung ist daher nicht möglich");
							throw new GenericException(ErrorCode.PARAMETER_MISSING, "Es wurde keine Datei angegeben");
						}
						// The name comes from the server and is resolved against the temporary
						// path; isWithin rejects names such as "../x" that lead out of it, as well
						// as an empty name that resolves to the directory itself.
						File transferFile = new File(client.getDMSEnvironment().getTmpPath(), filename);
						if (!isWithin(client.getDMSEnvironment().getTmpPath().toPath(), transferFile.toPath())) {
							LOG.error("Die genannte Datei liegt nicht im TMP-Pfad: " + filename);
							throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Die angegebene Datei " + filename + " liegt nicht im TMP-Pfad");
						}
						// Unlike printJobUpdated, this path checks only once and does not wait for
						// the file to appear.
						if(!transferFile.exists()) {
							LOG.error("Uns wurde eine Datei genannt die nicht existierte: " + transferFile.getAbsolutePath());
							throw new GenericException("Die angegben Datei " + filename + " wurde nicht im TMP-Pfad gefunden");
						}

						try {	
							String ext = FileUtils.getFilenameExtension(transferFile);
							// The local name is built from customer number, document number and
							// the transfer file's extension, for example kdnr "1001", belegNummer
							// "R-17" and ext "pdf" give "1001_R-17.pdf"; a null kdnr becomes the
							// text "null" through string concatenation.
							String fileName = kdnr + "_" + belegNummer + "." + ext;
							// Each result gets its own subdirectory named from the current time to
							// the second, an underscore and the job id, so two jobs finishing in
							// the same second still get different directories.
							Path localUserFilePath = client.getDMSEnvironment().getTmpPath().toPath()
									.resolve(LocalDateTime.now().format(DateUtils.dateTimeFormatter_yyyyMMddHHmmss) + "_" + id);
							Path localUserFile = localUserFilePath.resolve(fileName);
							// The file name is checked as well, because a document number holding
							// path parts such as "../" would otherwise let the copy land outside
							// the job's subdirectory.
							if (!isWithin(localUserFilePath, localUserFile)) {
								LOG.error("Ungültiger Dateiname für die lokale Datei: " + fileName);
								throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Ungültiger Dateiname " + fileName);
							}
							// createDirectory throws FileAlreadyExistsException if the directory
							// is already present, for example for the same id twice within one
							// second; that IOException ends in the catch below.
							Files.createDirectory(localUserFilePath);
							Files.copy(transferFile.toPath(), localUserFile);

							// Only the file work runs on the calling thread; all changes to the
							// frame are posted to the Swing event thread, and the map entry is
							// removed there as well.
							SwingUtilities.invokeLater(() -> {
								MessageDialogData data = printJobFrames.remove(id);

								StandardFrame frame = data.getFrame();
								PrintJobMessagePanel panel = data.getPanel();
								CardLayout cardLayout = (CardLayout) panel.getCardLayoutPanel().getLayout();
								cardLayout.show(panel.getCardLayoutPanel(), "statusLabel");
								panel.getStatusLabel().setText("Die Daten wurden erfolgreich erstellt");
								ButtonPanel buttonPanel = data.getButtonPanel();
								buttonPanel.getButton1().setEnabled(true);
								panel.getOpenButton().setEnabled(true);
								panel.getSaveAsButton().setEnabled(true);
								panel.getSendMailButton().setEnabled(true);
				
								// Listeners are added only after the file exists, so the enabled
								// buttons always work on the copy in the job's subdirectory.
								panel.getSaveAsButton().addActionListener(e -> {
									JFileChooser chooser = new JFileChooser();
									chooser.setDialogTitle("Speichern der Datei...");
									chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
									FileNameExtensionFilter filter = null;

									// The save filter follows the print variation; for any other
									// variation the filter stays null and only a warning is
									// logged.
									if (printVariation == PrintVariation.EXTERN) {
										filter = new FileNameExtensionFilter("PDF (*.pdf)", "pdf");
									} else if (printVariation == PrintVariation.ZUGFERD) {
										filter = new FileNameExtensionFilter("ZUGFeRD-PDF (*.pdf)", "pdf");
									} else if (printVariation == PrintVariation.XRECHNUNG) {
										filter = new FileNameExtensionFilter("XRechnung-XML (*.xml)", "xml");
									} else {
										LOG.warn("Unbekannte Druck-Variante " + printVariation
												+ ". Kann keinen Dateifilter setzen");
									}
									chooser.setFileFilter(filter);
									// With the accept-all filter turned off, the chooser lists
									// only the variation's file type.
									chooser.setAcceptAllFileFilterUsed(false);
									// Suggests the local name, such as "1001_R-17.pdf", in the
									// chooser's current directory.
									chooser.setSelectedFile(new File(localUserFile.getFileName().toString()));
									int result = chooser.showSaveDialog(frame);
									if (result == JFileChooser.APPROVE_OPTION) {
										File outFile = chooser.getSelectedFile();
										if (outFile.exists()) {
											int answer = UIUtils.showConfirmDialog(frame,
													"Die angegebene Datei existiert bereits. Soll die Datei überschrieben werden?",
													"Datei existiert bereits", "Datei existiert bereits", 3,
													4);
											// Unless the confirm dialog returns 1, the save is
											// abandoned and the frame stays open, so the user can
											// pick another file.
											if (answer != 1) {
												return;
											}
										}
										try {
											// REPLACE_EXISTING is needed because overwriting an
											// existing target has already been confirmed above.
											Files.copy(localUserFile, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
											try {
												// The file is deleted before its directory because
												// Files.delete fails on a directory that is not
												// empty; a failure here is only logged and the frame
												// still closes.
												Files.delete(localUserFile);
												Files.delete(localUserFilePath);
											} catch (Exception e1) {
												LOG.error("Fehler beim Löschen der temporären Daten", e1);
											}
											frame.dispose();
										} catch (IOException e1) {
											// A failed copy leaves both the temporary file and the
											// frame in place, so the user can try again.
											ExceptionHandler.showUnexpectedErrordialog(frame, e1, null,
													"Fehler beim Kopieren der Datei");
										}
									}
				
								});
				
								panel.getOpenButton().addActionListener(e -> {
									try {
										// Opening hands the file to UIUtils.open and closes the
										// dialog; the temporary copy is not deleted on this path.
										UIUtils.open(localUserFile.toFile());
										frame.dispose();
									} catch (IOException e1) {
										ExceptionHandler.showUnexpectedErrordialog(frame, e1, null,
												"Fehler beim Öffnen der Datei");
									}
								});
				
								panel.getSendMailButton().addActionListener(e -> {
									// Builds a mailto URI by hand: only spaces become %20 and line
									// breaks become %0D%0A, so "Rechnung R-17" turns into
									// "Rechnung%20R-17". Any other character that a URI does not
									// allow makes new URI throw URISyntaxException, which the
									// catch below reports.
									String mailTo = "mailto:";
									if (mail != null) {
										mailTo += mail;
									}
									mailTo += "?subject=Rechnung " + belegNummer;
									mailTo += "&body=Sehr geehrte Damen und Herren,\n\n" + "anbei erhalten Sie unsere Rechnung im PDF-Format";
				
									mailTo = mailTo.replace(" ", "%20");
									mailTo = mailTo.replace("\n", "%0D%0A");
									try {
										URI uri = new URI(mailTo);
										// The mail client is started first; only if that succeeds
										// is the dialog closed and a process started that runs
										// explorer.exe with the file selected, so that it can be
										// attached.
										Desktop.getDesktop().mail(uri);
										frame.dispose();
										// Explorer öffnen und die Datei selektieren
										new ProcessBuilder().command("explorer.exe",
												"/select,\"" + localUserFile.toAbsolutePath().toString() + "\"").start();
				
									} catch (IOException | URISyntaxException e1) {
										ExceptionHandler.showUnexpectedErrordialog(frame, e1, null,
												"Fehler beim Öffnen der Datei");
									}
								});
				
								buttonPanel.getButton1().addActionListener(e -> {
									int result = UIUtils.showConfirmDialog(frame, "Wenn Sie den Dialog schließen ohne Ihr Dokument zu verarbeiten, werden die Daten verworfen.\n"
											+ "Sind Sie sicher das Sie die Daten verwerfen möchten?", "Daten verwerfen?", "Bestätigung zum verwerfen der Daten",
											3, 3);
				
									// Only when the confirm dialog returns 1 are the file and then
									// its now empty directory deleted; the finally block closes
									// the frame even if deleting fails.
									if (result == 1) {
										if (localUserFile != null) {
											try {
												Files.delete(localUserFile);
												Files.delete(localUserFilePath);
											} catch (Exception e1) {
												LOG.error("Fehler beim Löschen der temporären Daten", e1);
											} finally {
												frame.dispose();
											}
										}
									}
								});
							});
									
						} catch (IOException e) {
							// File errors are logged and passed on as a GenericException; the
							// dialog stays on its progress card, since its entry is removed only
							// in the posted UI task.
							LOG.error("Fehler beim Erstellen der temporären Datei", e);

							throw new GenericException("Fehler beim Erstellen der temporären Datei", e);
						}
					}
				}
			}
		}

		return null;
	}

	//TODO: prüfen ob nicht gemeinsamer Block genügt mit printJobProgress
	private GenericResponse printJobUpdated(GenericRequest request) throws GenericException {
		ObjectMapper objectMapper = new ObjectMapper();
		try (StringReader reader = new StringReader(request.getParams().toString())) {
			// Reads the update the same way printJobCreated reads its message, and matches it by
			// id against the stored created message, which supplies the document data.
			PrintJobUpdated printJobUpdatdMessage = objectMapper.readValue(reader, new TypeReference<PrintJobUpdated>() {});
			// Removing the entry means each update is consumed; the status 2 branch puts it back,
			// so a later status 3 update can still find the job.
			PrintJobCreated printJobCreatedMessage = printJobCreatedMap.remove(printJobUpdatdMessage.getId());
			if(printJobCreatedMessage == null) {
				LOG.error("printJobUpdated zu unbekanntem PrintJob empfangen. Ignoriere..");
				return null; 
			}
			// The autosend setting of the created message chooses the path, not a field of the
			// update.
			if(printJobCreatedMessage.isAutosend()) {
				//Wir wollen nur Infos ausgeben wenn Status 2 oder 3
				switch(printJobUpdatdMessage.getStatus()) {
				// Any status other than 2 or 3 falls through the switch without a change, and the
				// created entry stays removed.
				case 2: {
					String title = null;
					String message = null;
					NotificationType notificationType = NotificationType.Information;
					if (printJobUpdatdMessage.getError() == null) {
						switch (printJobCreatedMessage.getBelegart()) {
						case RECHNUNG:
							title = "Elektronische Rechnung";
							message = "Die Rechnung %s wurde für den Versand per E-Mail vorgesehen".formatted(printJobCreatedMessage.getBelegNummer());
							break;
						default:
							title = "Elektronisches Dokument";
							message = "Das Dokument %s wurde für den Versand per E-Mail vorgesehen".formatted(printJobCreatedMessage.getBelegNummer());
							break;
						}
					} else {
						notificationType = NotificationType.Error;

						switch (printJobCreatedMessage.getBelegart()) {
						case RECHNUNG:
							title = "Elektronische Rechnung";
							message = "Die Rechnung %s konnte nicht erfolgreich erstellt werden.\n\nFehlermeldung: %s".formatted(printJobCreatedMessage.getBelegNummer(), printJobUpdatdMessage.getError());
							break;
						default:
							title = "Elektronisches Dokument";
							message = "Das Dokument %s konnte nicht erfolgreich erstellt werden.\n\nFehlermeldung: %s".formatted(printJobCreatedMessage.getBelegNummer(), printJobUpdatdMessage.getError());
							break;
						}
					}
					// get rather than remove keeps the notification, so that the status 3 update
					// can still rewrite it.
					Notification notification = printJobNotifications.get(printJobCreatedMessage.getId());
					if (notification != null && notification.isDisplayed()) {
						notification.setTitle(title);
						notification.setMessage(message);
						notification.setNotificationType(notificationType);
					}
					printJobCreatedMap.put(printJobCreatedMessage.getId(), printJobCreatedMessage);
					break;
				}
				case 3: {
					String title = null;
					String message = null;
					// A successful dispatch is shown as Ok here, while printJobProgress uses
					// Information for the same case.
					NotificationType notificationType = NotificationType.Ok;
					if (printJobUpdatdMessage.getError() == null) {
						switch (printJobCreatedMessage.getBelegart()) {
						case RECHNUNG:
							title = "Elektronische Rechnung";
							message = "Die Rechnung %s wurde erfolgreich versendet".formatted(printJobCreatedMessage.getBelegNummer());
							break;
						default:
							title = "Elektronisches Dokument";
							message = "Das Dokument %s wurde erfolgreich versendet".formatted(printJobCreatedMessage.getBelegNummer());
							break;
						}
					} else {
						notificationType = NotificationType.Error;

						switch (printJobCreatedMessage.getBelegart()) {
						case RECHNUNG:
							title = "Elektronische Rechnung";
							message = "Die Rechnung %s konnte nicht erfolgreich versendet werden.\n\nFehlermeldung: %s".formatted(printJobCreatedMessage.getBelegNummer(), printJobUpdatdMessage.getError());
							break;
						default:
							title = "Elektronisches Dokument";
							message = "Das Dokument %s konnte nicht erfolgreich versendet werden.\n\nFehlermeldung: %s".formatted(printJobCreatedMessage.getBelegNummer(), printJobUpdatdMessage.getError());
							break;
						}
					}
					// The final status removes the notification; only an Ok result closes itself
					// after 10_000 ms, and errors stay visible.
					Notification notification = printJobNotifications.remove(printJobCreatedMessage.getId());
					if (notification != null && notification.isDisplayed()) {
						notification.setTitle(title);
						notification.setMessage(message);
						notification.setNotificationType(notificationType);
						if (notificationType == NotificationType.Ok) {
							notification.setCloseTimer(10_000l);
						}
					}
					break;
				}
				}
				
			} else {
				// Without autosend the dialog entry is taken at once; an update for a job whose
				// dialog is already gone ends here.
				MessageDialogData data = printJobFrames.remove(printJobCreatedMessage.getId());
				if (data == null) {
					return null;
				}
				if (printJobUpdatdMessage.getError() != null) {
					UIUtils.showMessageDialog(data.getFrame(), 
							"<html><body>Das von Ihnen angeforderte Dokument '"
							+ printJobCreatedMessage.getBelegNummer() + "' konnte nicht vorbereitet werden.<br><br>"
							+ "Die Fehlermeldung lautete:<br><b>" + printJobUpdatdMessage.getError() + "</b></body></html>", 
							"Fehler beim Erstellen des Dokuments", 1);
					// The frame is closed through the event thread, after the error dialog has
					// been shown.
					SwingUtilities.invokeLater(() -> data.getFrame().dispose());
				} else {
					try {
						// Every check in this block throws GenericException, which the second
						// catch below reports on the dialog before passing it on.
						if(printJobUpdatdMessage.getFileName() == null) {
							//Wir haben kein Dokument erhalten ... um welches Bein können wir uns nun kümmern? Das wird schwierig
							LOG.error("Es wurde keine Datei vom Server übermittelt. Eine Verarbeitung ist daher nicht möglich");
							throw new GenericException(ErrorCode.PARAMETER_MISSING, "Es wurde keine Datei angegeben");
						}
						File transferFile = new File(client.getDMSEnvironment().getTmpPath(), printJobUpdatdMessage.getFileName());
						if (!isWithin(client.getDMSEnvironment().getTmpPath().toPath(), transferFile.toPath())) {
							LOG.error("Die genannte Datei liegt nicht im TMP-Pfad: " + printJobUpdatdMessage.getFileName());
							throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Die angegebene Datei "
									+ printJobUpdatdMessage.getFileName() + " liegt nicht im TMP-Pfad");
						}
						
						 // Waits for the transfer file for up to three seconds: each of the at
						 // most three passes logs, sleeps 1000 ms and checks again. A file present
						 // at once skips the loop; one that appears after two sleeps ends it at
						 // attempt 2.
						 int maxRetries = 3;
						    int attempt = 0;
						    while (attempt < maxRetries && !transferFile.exists()) {
						        LOG.warn("Die angegebene Datei " + transferFile.getAbsolutePath()
						                + " konnte nicht gefunden werden. Warte 1 Sekunde und versuche es erneut (Versuch " + (attempt + 1) + " von "
						                + maxRetries + ")");
						        attempt++;
						        try {
						            Thread.sleep(1000);
						        } catch (InterruptedException e) {
						        	// The interrupt flag is set again before the exception, so
						        	// code up the call stack can still see that the thread was
						        	// interrupted.
						        	Thread.currentThread().interrupt();
						            throw new GenericException("Thread wurde während des Wartens auf die Transfer-Datei unterbrochen", e);
						        }
						    }

						    // After the last sleep the file is checked once more; if it is still
						    // missing, the job fails with the number of attempts in the message.
						    if (!transferFile.exists()) {
						        LOG.error("Uns wurde eine Datei genannt die auch nach längerer Wertezeit nicht zu existieren scheint: " + transferFile.getAbsolutePath());
						        throw new GenericException("Die angegeben Datei " + printJobUpdatdMessage.getFileName() + " konnte nach " + maxRetries
						                + " Versuchen nicht gefunden werden: " + transferFile.getAbsolutePath());
						    }
						
						String ext = FileUtils.getFilenameExtension(transferFile);
						// Name and directory are built as in printJobProgress, but from the stored
						// created message and its id.
						String fileName = printJobCreatedMessage.getKdnr() + "_" + printJobCreatedMessage.getBelegNummer() + "." + ext;
						Path localUserFilePath = client.getDMSEnvironment().getTmpPath().toPath()
								.resolve(LocalDateTime.now().format(DateUtils.dateTimeFormatter_yyyyMMddHHmmss) + "_" + printJobCreatedMessage.getId());
						Path localUserFile = localUserFilePath.resolve(fileName);
						if (!isWithin(localUserFilePath, localUserFile)) {
							LOG.error("Ungültiger Dateiname für die lokale Datei: " + fileName);
							throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Ungültiger Dateiname " + fileName);
						}
						// The directory is created before the copy. Files.copy without
						// REPLACE_EXISTING throws if the target exists, which the fresh directory
						// of this job (time and job id) rules out.
						Files.createDirectory(localUserFilePath);
						Files.copy(transferFile.toPath(), localUserFile);

						// Here the entry was already removed above, so the posted task uses the
						// captured data instead of the map.
						SwingUtilities.invokeLater(() -> {
							StandardFrame frame = data.getFrame();
							PrintJobMessagePanel panel = data.getPanel();
							CardLayout cardLayout = (CardLayout) panel.getCardLayoutPanel().getLayout();
							cardLayout.show(panel.getCardLayoutPanel(), "statusLabel");
							panel.getStatusLabel().setText("Die Daten wurden erfolgreich erstellt");
							ButtonPanel buttonPanel = data.getButtonPanel();
							buttonPanel.getButton1().setEnabled(true);
							panel.getOpenButton().setEnabled(true);
							panel.getSaveAsButton().setEnabled(true);
							panel.getSendMailButton().setEnabled(true);

							panel.getSaveAsButton().addActionListener(e -> {
								JFileChooser chooser = new JFileChooser();
								chooser.setDialogTitle("Speichern der Datei...");
								chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
								FileNameExtensionFilter filter = null;

								// The filter follows the created message's print type, EXTERN,
								// ZUGFERD or XRECHNUNG, which printJobCreated checked before
								// opening this dialog.
								if (printJobCreatedMessage.getDrucktyp() == PrintVariation.EXTERN) {
									filter = new FileNameExtensionFilter("PDF (*.pdf)", "pdf");
								} else if (printJobCreatedMessage.getDrucktyp() == PrintVariation.ZUGFERD) {
									filter = new FileNameExtensionFilter("ZUGFeRD-PDF (*.pdf)", "pdf");
								} else if (printJobCreatedMessage.getDrucktyp() == PrintVariation.XRECHNUNG) {
									filter = new FileNameExtensionFilter("XRechnung-XML (*.xml)", "xml");
								} else {
									LOG.warn("Unbekannte Druck-Variante " + printJobCreatedMessage.getDrucktyp()
											+ ". Kann keinen Dateifilter setzen");
								}
								chooser.setFileFilter(filter);
								chooser.setAcceptAllFileFilterUsed(false);
								chooser.setSelectedFile(new File(localUserFile.getFileName().toString()));
								int result = chooser.showSaveDialog(frame);
								if (result == JFileChooser.APPROVE_OPTION) {
									File outFile = chooser.getSelectedFile();
									if (outFile.exists()) {
										int answer = UIUtils.showConfirmDialog(frame,
												"Die angegebene Datei existiert bereits. Soll die Datei überschrieben werden?",
												"Datei existiert bereits", "Datei existiert bereits", 3,
												4);
										if (answer != 1) {
											return;
										}
									}
									try {
										// Copy, delete and close follow the same order as in
										// printJobProgress: the file is deleted before its
										// directory, and a failed copy keeps the frame open.
										Files.copy(localUserFile, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
										try {
											Files.delete(localUserFile);
											Files.delete(localUserFilePath);
										} catch (Exception e1) {
											LOG.error("Fehler beim Löschen der temporären Daten", e1);
										}
										frame.dispose();
									} catch (IOException e1) {
										ExceptionHandler.showUnexpectedErrordialog(frame, e1, null,
												"Fehler beim Kopieren der Datei");
									}
								}

							});

							panel.getOpenButton().addActionListener(e -> {
								try {
									UIUtils.open(localUserFile.toFile());
									frame.dispose();
								} catch (IOException e1) {
									ExceptionHandler.showUnexpectedErrordialog(frame, e1, null,
											"Fehler beim Öffnen der Datei");
								}
							});

							// Recipient, subject and body are built from the stored created
							// message; the escaping and the later explorer call work as in
							// printJobProgress.
							panel.getSendMailButton().addActionListener(e -> {
								String mailTo = "mailto:";
								if (printJobCreatedMessage.getMail() != null) {
									mailTo += printJobCreatedMessage.getMail();
								}
								mailTo += "?subject=Rechnung " + printJobCreatedMessage.getBelegNummer();
								mailTo += "&body=Sehr geehrte Damen und Herren,\n\n" + "anbei erhalten Sie unsere Rechnung im PDF-Format";

								mailTo = mailTo.replace(" ", "%20");
								mailTo = mailTo.replace("\n", "%0D%0A");
								try {
									URI uri = new URI(mailTo);
									Desktop.getDesktop().mail(uri);
									frame.dispose();
									// Explorer öffnen und die Datei selektieren
									new ProcessBuilder().command("explorer.exe",
											"/select,\"" + localUserFile.toAbsolutePath().toString() + "\"").start();

								} catch (IOException | URISyntaxException e1) {
									ExceptionHandler.showUnexpectedErrordialog(frame, e1, null,
											"Fehler beim Öffnen der Datei");
								}
							});

							// Discarding asks for confirmation and, when the answer is 1, deletes
							// file and directory before closing the frame.
							buttonPanel.getButton1().addActionListener(e -> {
								int result = UIUtils.showConfirmDialog(frame, "Wenn Sie den Dialog schließen ohne Ihr Dokument zu verarbeiten, werden die Daten verworfen.\n"
										+ "Sind Sie sicher das Sie die Daten verwerfen möchten?", "Daten verwerfen?", "Bestätigung zum verwerfen der Daten",
										3, 3);

								if (result == 1) {
									if (localUserFile != null) {
										try {
											Files.delete(localUserFile);
											Files.delete(localUserFilePath);
										} catch (Exception e1) {
											LOG.error("Fehler beim Löschen der temporären Daten", e1);
										} finally {
											frame.dispose();
										}
									}
								}
							});
						});
					} catch (IOException e) {
						// File errors are reported on the dialog, the dialog is closed on the
						// event thread, and the error is passed on wrapped, so the server gets a
						// failed call.
						LOG.error("Fehler beim Erstellen der temporären Datei", e);
						ExceptionHandler.showUnexpectedErrordialog(data.getFrame(), e, null,
								"Fehler beim Erstellen der temporären Datei");
						SwingUtilities.invokeLater(() -> data.getFrame().dispose());

						throw new GenericException("Fehler beim Erstellen der temporären Datei", e);
					} catch (GenericException e) {
						// Catches only the GenericExceptions thrown inside this try block, shows
						// them on the dialog, closes it and rethrows them unchanged.
						LOG.error(e.getLocalizedMessage(), e);
						ExceptionHandler.showUnexpectedErrordialog(data.getFrame(), e, null,
								e.getLocalizedMessage());
						SwingUtilities.invokeLater(() -> data.getFrame().dispose());
						throw e;
					}
				}
			}
	
		} catch (IOException e) {
			// This catch is reached only by read failures of the ObjectMapper, because the inner
			// catches turn file errors into GenericException.
			ExceptionHandler.showUnexpectedErrordialog(null, e);
		}

		return null;
	}
	
	private GenericResponse requestCloseClient(GenericRequest request) throws GenericException {
		// Only one close request can be pending; while one is pending, further requests succeed
		// without showing anything.
		if (requestCloseClientNotification != null) {
			return GenericResponse.EMPTY_RESPONSE;
		}
		JSONObject parameter = request.getParams();

		// Both keys are required before any window is created, so a request without them fails
		// without touching the UI.
		requireParameter(parameter, "request-from");
		requireParameter(parameter, "timeout");

		String requestFrom = parameter.getString("request-from");
		// The timeout is in milliseconds, because the deadline below is computed with
		// ChronoUnit.MILLIS.
		long timeout = parameter.getLong("timeout");
		String requestMessage = getStringOrNull(parameter, "request-message");
		// Without "cancelable" the request cannot be cancelled; the flag decides both the hint in
		// the text and whether the countdown notification can be closed.
		boolean cancelable = getBoolean(parameter, "cancelable", false);

		FadeoutAttentionFrame frame = new FadeoutAttentionFrame(true);
		DisplayMessagePanel panel = new DisplayMessagePanel();
		panel.getTitle().setText(requestFrom + " hat die Schließung Ihres Clients angefragt");
		String message = "<html>" + requestFrom + " hat die Schließung Ihres Clients angefragt. Bitte schließen Sie alle Programme.";
		if (requestMessage != null) {
			// Line breaks in the optional message become HTML breaks, as in displayMessage.
			message += "<br>Nachricht: " + requestMessage.replaceAll("\n", "<br>");
		}
		if (cancelable) {
			message += "<br><br>Sie können diesen Vorgang abbrechen, indem Sie den Countdown unten rechts schließen";
		} else {
			message += "<br><br>Sie können diesen Vorgang nicht abbrechen";
		}
		panel.getMessage().setText(message);

		// The button closes only the message window; the countdown notification and its task keep
		// running.
		panel.getButton().addActionListener(e -> {
			frame.dispose();
		});
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setAlwaysOnTop(true);

		frame.setContentPane(panel);
		frame.setKeepAlwaysOnTopOnCollapse(true);
		frame.pack();
		frame.setVisible(true);

		// The deadline is fixed once, for example now plus 30000 ms; each tick measures the time
		// left against this same value.
		LocalDateTime closingTime = LocalDateTime.now().plus(timeout, ChronoUnit.MILLIS);

		JPanel panel1 = new JPanel();
		panel1.setLayout(new BorderLayout(5, 5));
		JLabel messageLabel = new JLabel("<html><body style='font-family: Thaoma; font-size: 11pt;'>Zeit bis zum Schließen:</body></html>");
		// The first text uses Duration.toString, so 30000 ms appear as "PT30S"; later ticks
		// replace it with the output of Utils.humanReadableTime.
		JLabel timerLabel = new JLabel("<html><body style='font-family: Thaoma; font-size: 14pt; font-weight: bold;'>"
				+ Duration.between(LocalDateTime.now(), closingTime).toString() + "</body></html>");
		panel1.add(messageLabel, BorderLayout.NORTH);
		panel1.add(timerLabel, BorderLayout.CENTER);
		// The countdown panel is the notification's content. Timeout 0 and keepVisible true are
		// passed, and cancelable takes the place of the closeable flag, so only a cancelable
		// request can be closed by the user.
		requestCloseClientNotification = client.getNotificationEngine().addNotification(NotificationType.Warning,
				"Automatische Abmeldung", panel1, 0l, cancelable, true);
		// Only the closed event matters; closing the notification is how the user cancels the
		// request.
		requestCloseClientNotification.addCloseListener(new CloseListener() {
			@Override
			public void notificationClosing(CloseEvent event) {
				// NOP
			}

			@Override
			public void notificationClosed(CloseEvent event) {
				// Closing the notification stops the countdown and clears both fields, which lets
				// a new close request through. The task is read once, since the deadline tick on the
				// timer thread may clear the field meanwhile.
				TimerTask task = requestCloseClientTask;
				if (task != null) {
					task.cancel();
				}
				requestCloseClientTask = null;
				requestCloseClientNotification = null;

			}
		});

		// Each tick either updates the label or, once the time left reaches zero or below, tries
		// to end the request and shut the client down.
		requestCloseClientTask = new TimerTask() {
			@Override
			public void run() {
				Duration duration = Duration.between(LocalDateTime.now(), closingTime);

				// The label is changed on the Swing event thread, because the task runs on the
				// timer's thread.
				if (duration.toMillis() > 0l) {
					SwingUtilities.invokeLater(() -> {
						timerLabel.setText("<html><body style='font-family: Thaoma; font-size: 14pt; font-weight: bold;'>"
								+ Utils.humanReadableTime(duration.toMillis()) + "</body></html>");
					});
				} else {
					// At the deadline the task cancels itself and clears the fields before
					// shutting down; if a close of the notification has cancelled it first, the
					// request was cancelled and nothing shuts down. The cast requires the client to
					// be a ClientImpl; otherwise it throws ClassCastException on the timer thread.
					if (!cancel()) {
						return;
					}
					requestCloseClientTask = null;
					requestCloseClientNotification = null;
					((ClientImpl) client).shutdownLateNight();
				}
			}
		};
		// The task starts after 500 ms and repeats every 500 ms, so the label is refreshed about
		// twice per second.
		Utils.getTimer().schedule(requestCloseClientTask, 500l, 500l);

		return GenericResponse.EMPTY_RESPONSE;
	}

	/**
	 * Both paths are made absolute and normalized first, so "." and ".." parts are resolved before
	 * the prefix check.
	 */
	private static boolean isWithin(Path base, Path candidate) {
		Path normalizedBase = base.toAbsolutePath().normalize();
		Path normalizedCandidate = candidate.toAbsolutePath().normalize();
		// Example with base /tmp: "/tmp/a/../b" normalizes to "/tmp/b" and passes; "/tmp/../etc/x"
		// becomes "/etc/x" and fails. The base itself fails too, so an empty file name is
		// rejected.
		return normalizedCandidate.startsWith(normalizedBase) && !normalizedCandidate.equals(normalizedBase);
	}

	/**
	 * Only "title" and "message" are required, since getString throws JSONException without them;
	 * every other key is optional and keeps the default set here.
	 */
	private GenericResponse showNotification(GenericRequest request) {
		JSONObject params = request.getParams();

		Icon icon = null;
		NotificationType notificationType = NotificationType.Information;
		String title = params.getString("title");
		String content = params.getString("message");
		long timeout = -1l;
		boolean closeable = true;
		boolean keepVisible = false;
		
		// The icon name is appended to the fixed 48x48 icon folder on the class path.
		if (params.has("icon")) {
			// TODO: Speziellen Prefix für MultiTenant?
			icon = IconUtils.loadIcon("/icons/48x48/" + params.getString("icon"));
		}

		// Accepted names are lower case "error", "information", "ok" and "warning"; any other text
		// falls back to Information without an error.
		if (params.has("notificationtype")) {
			String notificationTypeString = params.getString("notificationtype");
			if ("error".equals(notificationTypeString)) {
				notificationType = NotificationType.Error;
			} else if ("information".equals(notificationTypeString)) {
				notificationType = NotificationType.Information;
			} else if ("ok".equals(notificationTypeString)) {
				notificationType = NotificationType.Ok;
			} else if ("warning".equals(notificationTypeString)) {
				notificationType = NotificationType.Warning;
			} else {
				// TODO: Logging - unbekannter NotificationType
				notificationType = NotificationType.Information;
			}
		}
		if (params.has("timeout")) {
			timeout = params.getLong("timeout");
		}

		if (params.has("closeable")) {
			closeable = params.getBoolean("closeable");
		}

		if (params.has("keepVisible")) {
			keepVisible = params.getBoolean("keepVisible");
		}
		
		// A notification that cannot be closed does not keep timeout 0: for example closeable
		// false with timeout 0 is sent as -1, the same value used when no timeout is given.
		if(!closeable && timeout == 0l) {
			timeout = -1l;
		}

		// A loaded icon takes the place of the notification type, so the type is only used for
		// notifications without an icon.
		if (icon != null) {
			client.getNotificationEngine().addNotification(icon, title, content, timeout, closeable, keepVisible);
		} else {
			client.getNotificationEngine().addNotification(notificationType, title, content, timeout, closeable, keepVisible);
		}

		// Returns null rather than EMPTY_RESPONSE, as the print-job and disconnect handlers do.
		return null;
	}

}
