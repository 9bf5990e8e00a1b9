package de.bravania.client.server.settings;

import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.M017InitialMessagePanel;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.config.Configuration;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.kfz3000.generic.GenericException;

import java.awt.Dialog;
import java.io.IOException;
import java.time.LocalDateTime;

/**
 * Stellt den initialen Export der Jaguar/LandRover-Schnittstelle im M017 bereit: nach der
 * Bestätigung wird der Exportauftrag mit dem gewählten Abschlussvorgang (0: automatischer Versand
 * an RIM, 1: Ablage im TMP-Ordner) in der Konfiguration des Moduls gespeichert.
 */
public class M017Settings extends AbstractDynamicServiceSettings {

	private static final String INITIAL_EXPORT_REQUESTED = "initial-export.requested";
	private static final String INITIAL_EXPORT_FINISH_ACTION = "initial-export.finish-action";

	private M017InitialMessagePanel panel;

	public M017Settings(Client client, LoginSession loginSession) {
		super(client, loginSession, "M017");
	}

	@Override
	public void startSettings(StandardDialog owner) throws SettingsException {
		panel = new M017InitialMessagePanel();

		dialog = new StandardDialog(owner);
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		dialog.setTitle("Jaguar/LandRover Schnittstellen");
		dialog.setHeaderTitle("Initialer Export der Daten an Jaguar/LandRover");
		UIUtils.installEscapeOperation(dialog, panel.getCancelButton());

		panel.getCancelButton().addActionListener(event -> dialog.dispose());
		panel.getExecuteButton().addActionListener(event -> {
			try {
				uploadConfiguration();
				dialog.dispose();
			} catch (ServiceException | IOException | GenericException e) {
				ExceptionHandler.showUnexpectedErrordialog(dialog, e, null, "Unbekannter Fehler während des Uploads der neuen Konfiguration");
			}
		});

		try {
			config = loadConfiguration(M017Settings.class);
		} catch (ServiceException | GenericException | IOException e) {
			throw new SettingsException(e);
		}
		// The last chosen finish action is offered again.
		panel.getFinishAction().setSelectedIndex("1".equals(config.getString(0, INITIAL_EXPORT_FINISH_ACTION)) ? 1 : 0);

		dialog.setMainComponent(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	@Override
	protected Configuration getConfigFromUI() {
		Configuration config = new Configuration(this.config);
		// The time of the request makes every confirmed export a change for the server.
		config.setString(0, INITIAL_EXPORT_REQUESTED, LocalDateTime.now().withNano(0).toString());
		config.setString(0, INITIAL_EXPORT_FINISH_ACTION, Integer.toString(panel.getFinishAction().getSelectedIndex()));
		return config;
	}
}
