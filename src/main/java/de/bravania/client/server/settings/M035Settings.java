/*
 * Edits module M035's configuration in a dialog with one global panel and one tab per company from
 * the DMS environment. startSettings builds the tabs, stores each company's panel by company code
 * and registers the status icons of its switches under resolved keys, then hands the dialog to
 * showSettingsDialog with doReloadData as the loader. doReloadData fills the fields from the
 * server's configuration and getConfigFromUI writes them back onto a copy of it. Both walk the
 * same company map and the same switches list, so a key read into a field is written back from
 * that field.
 */
package de.bravania.client.server.settings;

import de.bravania.client.Client;
import de.bravania.client.dms.DMSException;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.M035CompanyPanel;
import de.bravania.client.server.settings.ui.M035Panel;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.dto.CompanyDto;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.kfz3000.generic.GenericException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Stellt Einstellungen für die SEAT-Schnittstellen im M035 bereit: global der IA-XD-Zugang und
 * der DMSBB-Server, je Firma Ländercode, Händlernummer, der Datentransfer und die Schnittstellen
 * DSMARIA, Autopart, ELSA und SAGA.
 */
public class M035Settings extends AbstractDynamicServiceSettings {

	/**
	 * Key templates: "{company}" stands for a company code, and the per-company calls below pass
	 * that code as the first argument to the configuration getters and setters.
	 */
	private static final String DATATRANSFER_ENABLED = "company[{company}].datatransfer.enabled";
	private static final String DATATRANSFER_WAN_TYPE = "company[{company}].datatransfer.wan-type";
	private static final String DATATRANSFER_SFTP_USER = "company[{company}].datatransfer.sftp.user";
	private static final String DATATRANSFER_SFTP_PASSWORD = "company[{company}].datatransfer.sftp.password";
	private static final String DATATRANSFER_TIME_FROM = "company[{company}].datatransfer.time-from";
	private static final String DATATRANSFER_TIME_TO = "company[{company}].datatransfer.time-to";

	/**
	 * Ein Schalter "Aktivitätszustand" (Index 1: aktiviert) mit seinem Schlüssel und Fehlersymbol.
	 */
	private record Switch(String key, JComboBox<String> comboBox, JLabel statusIcon) {
	}

	private M035Panel panel;

	/**
	 * Company panels keyed by company code. startSettings fills the map, and the load and save
	 * paths read it, so both cover exactly the tabs that were built.
	 */
	private Map<Integer, M035CompanyPanel> companySettings = new HashMap<>();

	public M035Settings(Client client, LoginSession loginSession) {
		super(client, loginSession, "M035");
	}

	@Override
	public void startSettings(StandardDialog owner) throws SettingsException {
		panel = new M035Panel();

		try {
			for (CompanyDto company : client.getDMSEnvironment().getCompanies()) {
				M035CompanyPanel companyPanel = new M035CompanyPanel();
				UIUtils.adjustScrollPaneWheelSpeed(companyPanel);
				panel.addTab("Firma " + company.getCompanyCode(), companyPanel);
				// addTab appends, so the new tab is the last one and gets the company's name as
				// its tooltip.
				panel.setToolTipTextAt(panel.getTabCount() - 1, company.getName());
				// A second company with the same code would replace the first entry here, and the
				// first company's tab would then be neither loaded nor saved.
				companySettings.put(company.getCompanyCode(), companyPanel);

				for (Switch s : switches(companyPanel)) {
					// Icons are registered under the key with the code filled in, since
					// handleServerReturn looks them up in that form; company code 1 gives
					// "company[1].datatransfer.enabled".
					statusIconMap.put(s.key().replace("{company}", Integer.toString(company.getCompanyCode())), s.statusIcon());
				}
			}
		} catch (DMSException e) {
			// A failure to list the companies aborts before any dialog is shown.
			throw new SettingsException(e);
		}

		// The reload runs inside showSettingsDialog after the tabs above exist, because it fills
		// their fields.
		showSettingsDialog(owner, "SEAT Schnittstellen", "Einstellungen zu den SEAT-Schnittstellen", panel, this::doReloadData);
	}

	/**
	 * The one pairing of key, combo box and status icon for the five switches. Registering icons,
	 * loading and saving all use it, so they stay in step, and a switch added here is covered by
	 * all three.
	 */
	private static List<Switch> switches(M035CompanyPanel companyPanel) {
		return List.of(
				new Switch(DATATRANSFER_ENABLED, companyPanel.getDatatransferEnabled(), companyPanel.getStatusIcon3()),
				new Switch("company[{company}].dsmaria.enabled", companyPanel.getDsmariaEnabled(), companyPanel.getStatusIcon1()),
				new Switch("company[{company}].autopart.enabled", companyPanel.getAutopartEnabled(), companyPanel.getStatusIcon2()),
				new Switch("company[{company}].elsa.enabled", companyPanel.getElsaEnabled(), companyPanel.getStatusIcon4()),
				new Switch("company[{company}].saga.enabled", companyPanel.getSagaEnabled(), companyPanel.getStatusIcon5()));
	}

	/**
	 * @return der Text des Feldes; ein leeres Feld löscht den Schlüssel (der DMSServer nimmt dann
	 *         seine Vorgabe)
	 */
	private static String text(JTextField field) {
		// Only the exact empty string counts as empty; a field holding only spaces is saved as it
		// is.
		return field.getText().isEmpty() ? null : field.getText();
	}

	@Override
	protected Configuration getConfigFromUI() {
		// Starting from a copy of the loaded configuration keeps every key that this dialog does
		// not edit.
		Configuration config = new Configuration(this.config);

		config.setString(0, "iaxd.host", text(panel.getIaxdHost()));
		config.setString(0, "iaxd.port", text(panel.getIaxdPort()));
		config.setString(0, "iaxd.user", text(panel.getIaxdUser()));
		config.setString(0, "iaxd.pass", text(panel.getIaxdPass()));
		config.setString(0, "dmsbb.host", text(panel.getDmsbbHost()));
		config.setString(0, "dmsbb.port", text(panel.getDmsbbPort()));

		for (Integer company : companySettings.keySet()) {
			M035CompanyPanel companyPanel = companySettings.get(company);

			config.setString(company, "company[{company}].country-code", text(companyPanel.getCountryCode()));
			config.setString(company, "company[{company}].dealer-id", text(companyPanel.getDealerNumber()));

			for (Switch s : switches(companyPanel)) {
				// Only index 1 saves true; index 0 and an empty selection (-1) both save false.
				config.setBoolean(company, s.key(), s.comboBox().getSelectedIndex() == 1);
			}

			// Without the data transfer its connection settings are removed.
			boolean datatransfer = companyPanel.getDatatransferEnabled().getSelectedIndex() == 1;
			// The switch loop has already written the enabled flag itself, so here only the
			// dependent connection fields follow it; when it is off, the SFTP password is dropped
			// too.
			config.setString(company, DATATRANSFER_WAN_TYPE, datatransfer ? (String) companyPanel.getDatatransferWANType().getSelectedItem() : null);
			config.setString(company, DATATRANSFER_SFTP_USER, datatransfer ? text(companyPanel.getDatatransferSFTPUser()) : null);
			config.setString(company, DATATRANSFER_SFTP_PASSWORD, datatransfer ? text(companyPanel.getDatatransferSFTPPassword()) : null);
			config.setString(company, DATATRANSFER_TIME_FROM, datatransfer ? (String) companyPanel.getDatatransferTimeFrom().getSelectedItem() : null);
			config.setString(company, DATATRANSFER_TIME_TO, datatransfer ? (String) companyPanel.getDatatransferTimeTo().getSelectedItem() : null);
		}

		return config;
	}

	/**
	 * Lädt die Konfiguration vom DMSServer und füllt die Eingaben. Ladefehler werden angezeigt.
	 */
	private void doReloadData() {
		try {
			// On a load error the fields are left untouched, and showSettingsDialog still opens
			// the dialog afterwards.
			config = loadConfiguration(M035Settings.class);
		} catch (ServiceException | GenericException | IOException e) {
			ExceptionHandler.showUnexpectedErrordialog(dialog, e);
			return;
		}

		panel.getIaxdHost().setText(config.getString(0, "iaxd.host"));
		panel.getIaxdPort().setText(config.getString(0, "iaxd.port"));
		panel.getIaxdUser().setText(config.getString(0, "iaxd.user"));
		panel.getIaxdPass().setText(config.getString(0, "iaxd.pass"));
		panel.getDmsbbHost().setText(config.getString(0, "dmsbb.host"));
		panel.getDmsbbPort().setText(config.getString(0, "dmsbb.port"));

		for (Integer company : companySettings.keySet()) {
			M035CompanyPanel companyPanel = companySettings.get(company);

			companyPanel.getCountryCode().setText(config.getString(company, "company[{company}].country-code"));
			companyPanel.getDealerNumber().setText(config.getString(company, "company[{company}].dealer-id"));

			for (Switch s : switches(companyPanel)) {
				// A missing switch key falls back to false, so the combo box shows index 0.
				s.comboBox().setSelectedIndex(config.getBoolean(company, s.key(), false) ? 1 : 0);
			}

			companyPanel.getDatatransferWANType().setSelectedItem(config.getString(company, DATATRANSFER_WAN_TYPE));
			companyPanel.getDatatransferSFTPUser().setText(config.getString(company, DATATRANSFER_SFTP_USER));
			companyPanel.getDatatransferSFTPPassword().setText(config.getString(company, DATATRANSFER_SFTP_PASSWORD));
			companyPanel.getDatatransferTimeFrom().setSelectedItem(config.getString(company, DATATRANSFER_TIME_FROM));
			companyPanel.getDatatransferTimeTo().setSelectedItem(config.getString(company, DATATRANSFER_TIME_TO));
		}
	}
}
