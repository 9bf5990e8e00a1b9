package de.bravania.client.server.settings;

import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.config.Configuration;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Basis der Einstellungsdialoge eines Servermoduls, z.B. "M015". Die Konfiguration des Moduls
 * wird vom DMSServer geladen (core/getConfiguration) und dorthin gespeichert
 * (core/setConfiguration).
 */
public abstract class AbstractDynamicServiceSettings {

	/** Format der Konfiguration bei getConfiguration/setConfiguration */
	private static final int CONFIG_VERSION = 1;

	protected Client client;
	protected LoginSession loginSession;
	private final String moduleId;

	protected StandardDialog dialog;

	/** Die zuletzt geladene oder übernommene Konfiguration */
	protected Configuration config;

	/** Das Fehlersymbol je Schlüssel (aufgelöst, z.B. "company[1].dih.enabled") */
	protected Map<String, JLabel> statusIconMap = new HashMap<>();

	public AbstractDynamicServiceSettings(Client client, LoginSession loginSession, String moduleId) {
		this.client = client;
		this.loginSession = loginSession;
		this.moduleId = moduleId;
	}

	/**
	 * Zeigt den Dialog und kehrt erst nach dessen Schließen zurück.
	 */
	public abstract void startSettings(StandardDialog owner) throws SettingsException;

	/**
	 * Baut aus den Eingaben die zu speichernde Konfiguration.
	 */
	protected abstract Configuration getConfigFromUI();

	/**
	 * Zeigt die Einstellungen in einem Dialog mit "Übernehmen" (uploadConfiguration) und
	 * "Schließen". reload füllt die Eingaben vor dem Anzeigen.
	 */
	protected void showSettingsDialog(StandardDialog owner, String title, String headerTitle, JComponent mainComponent, Runnable reload) {
		this.dialog = new StandardDialog(owner);
		// With document modality, setVisible blocks until the dialog closes, so startSettings
		// returns only after the user is done.
		this.dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		ButtonPanel buttonPanel = new ButtonPanel();

		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("Übernehmen".equals(e.getActionCommand())) {
					try {
						uploadConfiguration();
					} catch (ServiceException | IOException | GenericException ex) {
						ExceptionHandler.showUnexpectedErrordialog(dialog, ex, null, "Unbekannter Fehler während des Uploads der neuen Konfiguration");
					}
				} else if ("Schließen".equals(e.getActionCommand())) {
					dialog.dispose();
				}
			}
		};

		buttonPanel.getButton1().setVisible(true);
		buttonPanel.getButton1().setText("Übernehmen");
		buttonPanel.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
		buttonPanel.getButton1().addActionListener(l);

		buttonPanel.getButton2().setVisible(true);
		buttonPanel.getButton2().setText("Schließen");
		buttonPanel.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
		buttonPanel.getButton2().addActionListener(l);

		dialog.setTitle(title);
		dialog.setHeaderTitle(headerTitle);
		UIUtils.installEscapeCloseOperation(dialog);
		dialog.setMainComponent(mainComponent);
		dialog.setButtonPanel(buttonPanel);

		// Loads the data only after every company panel exists, because reload fills those panels.
		reload.run();

		dialog.setSize(750, 600);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	/**
	 * Wertet die Rückmeldungen des DMSServers aus. Jeder Eintrag hat "key", "result" (1: Neustart
	 * erforderlich, -1: Fehler) und optional "message".
	 */
	protected void handleServerReturn(final Configuration newConfig, final JSONArray resultEntries) {
		// Server results can arrive off the event dispatch thread, so the method re-posts itself
		// there before touching labels or dialogs.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					handleServerReturn(newConfig, resultEntries);
				}
			});
			return;
		}

		boolean rebootRequired = false;
		boolean errorOccured = false;

		for (int i = 0; i < resultEntries.length(); i++) {
			JSONObject resultEntry = resultEntries.getJSONObject(i);

			String key = resultEntry.getString("key");
			String message = null;
			JLabel statusLabel = statusIconMap.get(key);
			if (resultEntry.has("message")) {
				message = resultEntry.getString("message");
			}
			// Result 1 means a reboot is needed and -1 means an error. Any other value counts as
			// success and hides the field's status label.
			int result = resultEntry.getInt("result");

			// 1: Neustart erforderlich
			if (result == 1) {
				rebootRequired = true;
			}

			// -1: Fehler
			if (result == -1) {
				// Status wird auf "nicht OK" gesetzt
				errorOccured = true;

				// A failed entry whose key has no status label cannot be shown at a field.
				// Processing stops here, so later entries are never read and the stored config is
				// not replaced.
				if (statusLabel == null) {
					// Fehler ohne Identifikation. Daher muss alles abgebrochen werden.
					UIUtils.showMessageDialog(
							dialog,
							"Fehler bei der Übernahme der Konfiguration.\n"
							+ "Schlüssel: " + key + "\n"
							+ "Meldung: " + message,
							"Fehler bei der Übernahme",
							1
						);
					return;
				} else {
					statusLabel.setVisible(true);
					statusLabel.setToolTipText(message);
				}
			} else {
				if (statusLabel != null) {
					statusLabel.setVisible(false);
				}
			}
		}

		if (errorOccured) {
			UIUtils.showMessageDialog(
					dialog,
					"Fehler bei der Übernahme der Konfiguration. Bitte überprüfen Sie die Einstellungen",
					"Fehler bei der Übernahme",
					1
				);
		} else {
			// The new configuration is kept only when no entry reported -1, so a later save still
			// starts from the last accepted state.
			this.config = newConfig;

			if (rebootRequired) {
				int answer = UIUtils.showConfirmDialog(
						dialog,
						"Die Konfiguration wurde erfolgreich übernommen.\n"
						+ "\n"
						+ "Um die Einstellungen zu aktivieren ist ein Neustart erforderlich.\n"
						+ "Ein Neustart des DMSServers während der normalen Arbeitszeit ist in der "
						+ "Regel unkritisch und dauert normalerweise nur wenige Sekunden. Manche "
						+ "Dienste stehen in der Zwischenzeit jedoch nicht zur Verfügung.\n"
						+ "Soll der Neustart jetzt durchgeführt werden?",
							"Neustart erforderlich",
							"Neustart zur Aktivierung erforderlich",
							3,
							4
					);

				if (answer == 1) {
					GenericRequest request = new GenericRequest("core");
					request.setMethod("rebootServer");
					request.put("reason", "Aktivierung neuer Einstellungen");

					try {
						// A failed reboot request is only logged, and the user sees no message.
						client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
					} catch (Exception e) {
						ExceptionHandler.printException("Beim Neustart des DMSServers kam es zu einem Fehler", e);
					}
				}
			} else {
				UIUtils.showMessageDialog(
						dialog,
						"Die Konfiguration wurde erfolgreich übernommen und ist ab sofort aktiv",
						"Erfolg",
						2
					);
			}
		}
	}

	/**
	 * Lädt die Konfiguration des Moduls vom DMSServer.
	 *
	 * @param parameterClass die Schlüssel des Moduls; der DMSServer liefert alle Schlüssel des
	 *            Moduls, auch die, die der Dialog nicht bearbeitet
	 */
	protected Configuration loadConfiguration(Class<?> parameterClass) throws ServiceException, GenericException, IOException {
		JSONObject response = client.getServerEngine().getGenericService()
				.sendMessageWithReturn(loginSession, GenericRequest.build("core", "getConfiguration", new JSONObject().put("module", moduleId)))
				.getResponse();
		Properties properties = new Properties();
		properties.load(new StringReader(response.getString("config")));
		return new Configuration(properties);
	}

	/**
	 * Speichert die Konfiguration aus getConfigFromUI auf dem DMSServer.
	 *
	 * @throws DynamicServiceException wenn der DMSServer die Konfiguration oder einen Schlüssel
	 *             ablehnt
	 */
	protected DynamicServiceSettingsReturn saveSettings() throws IOException, DynamicServiceException {
		Configuration newConfig = getConfigFromUI();
		JSONArray resultEntries;
		try {
			resultEntries = sendConfiguration(newConfig);
		} catch (ServiceException e) {
			throw new IOException(e.getLocalizedMessage(), e);
		} catch (GenericException e) {
			throw new DynamicServiceException(e.getLocalizedMessage());
		}
		for (int i = 0; i < resultEntries.length(); i++) {
			JSONObject resultEntry = resultEntries.getJSONObject(i);
			if (resultEntry.getInt("result") == -1) {
				throw new DynamicServiceException("Fehler bei der Übernahme der Konfiguration.\n"
						+ "Schlüssel: " + resultEntry.getString("key") + "\n"
						+ "Meldung: " + resultEntry.optString("message", null));
			}
		}
		return new DynamicServiceSettingsReturn(newConfig, resultEntries);
	}

	/**
	 * Speichert die Konfiguration aus getConfigFromUI und übergibt die Rückmeldungen an
	 * handleServerReturn.
	 */
	protected void uploadConfiguration() throws ServiceException, IOException, GenericException {
		Configuration newConfig = getConfigFromUI();
		handleServerReturn(newConfig, sendConfiguration(newConfig));
	}

	/**
	 * @return die Rückmeldungen des DMSServers je geändertem Schlüssel
	 */
	private JSONArray sendConfiguration(Configuration newConfig) throws ServiceException, GenericException, IOException {
		StringWriter text = new StringWriter();
		newConfig.toProperties().store(text, null);
		JSONObject params = new JSONObject().put("module", moduleId).put("version", CONFIG_VERSION).put("config", text.toString());
		return client.getServerEngine().getGenericService()
				.sendMessageWithReturn(loginSession, GenericRequest.build("core", "setConfiguration", params))
				.getResponse().getJSONArray("resultEntries");
	}
}
