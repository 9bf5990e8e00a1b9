/*
 * Builds and runs a settings dialog for the Hyundai interfaces of each company in a Swing client.
 * startSettings creates one tab panel per company, registers it in companySettings and
 * statusIconMap, wires the historical-export and DIH-properties buttons, and hands the tabs to
 * showSettingsDialog with doReloadData as its reload callback. doReloadData loads the
 * configuration and initSettings copies it into the panels on the event dispatch thread.
 * getConfigFromUI does the reverse, writing panel values per company into a new Configuration. The
 * export action saves the settings first and then calls the remote service on its own thread.
 */
package de.bravania.client.server.settings;

import de.dmsserver.api.comm.endpoint.ServiceException;
import de.renvofen.jgeneric.RemoteException;
import de.kfz3000.generic.GenericException;
import de.kfz3000.jgeneric.api.CompanyCodeRequest;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIH;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIHProperties;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.PartsMaster;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSException;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.M015CompanyPanel;
import de.bravania.client.server.settings.ui.M015DIHSettingsPanel;
import de.bravania.client.ui.ProgressDialogControl;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.service.manufacturer.hyundai.ConfigurationParameter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stellt Einstellungen für die Schnittstelle im M015 bereit
 */
public class M015Settings extends AbstractDynamicServiceSettings implements ConfigurationParameter {

	private static final Logger LOG = LoggerFactory.getLogger(M015Settings.class);

	/**
	 * Panels keyed by company code; startSettings fills it, getConfigFromUI and initSettings read
	 * it, so startSettings must have run for the same company list before initSettings looks
	 * panels up.
	 */
	private Map<Integer, M015CompanyPanel> companySettings = new HashMap<>();

	public M015Settings(Client client, LoginSession loginSession) {
		super(client, loginSession, "M015");
	}

	@Override
	public void startSettings(StandardDialog owner) throws SettingsException {
		JTabbedPane tabbedPane = new JTabbedPane();

		try {
			for (CompanyDto company : client.getDMSEnvironment().getCompanies()) {
				M015CompanyPanel panel = new M015CompanyPanel();
				UIUtils.adjustScrollPaneWheelSpeed(panel);
				tabbedPane.addTab("Firma " + company.getCompanyCode(), panel);
				// getTabCount() - 1 addresses the tab just added, so each tab shows its company
				// name as a tooltip.
				tabbedPane.setToolTipTextAt(tabbedPane.getTabCount() - 1, company.getName());

				// A second company with the same code would replace the earlier panel in the map,
				// though both tabs stay in the pane.
				companySettings.put(company.getCompanyCode(), panel);
				// The error icons of the three activity states, under the keys of the server's result
				// entries.
				statusIconMap.put("company[" + company.getCompanyCode() + "].wa.enabled", panel.getStatusIcon1());
				statusIconMap.put("company[" + company.getCompanyCode() + "].hgsi.enabled", panel.getStatusIcon2());
				statusIconMap.put("company[" + company.getCompanyCode() + "].dih.enabled", panel.getStatusIcon3());

				panel.getDihIRISInitialExport().addActionListener(event -> {
					// Only an answer of 1 continues with saving and exporting; any other answer
					// does nothing.
					int answer = UIUtils.showConfirmDialog(panel,
								"Dieser Vorgang setzt einen historischen Export für diese Firma ab.\n"
							+ "Bitte nur in Absprache mit Hyundai durchführen!\n"
							+ "\n"
							+ "Fortfahren?",
								"Historischer Export",
								"Historischer Export für Firma " + company.getCompanyCode(),
								3
							);

					if (answer == 1) {
						// Vor dem Export die aktuelle Konfiguration speichern
						DynamicServiceSettingsReturn result;
						try {
							result = saveSettings();
							// The saved configuration replaces the field, so later getConfigFromUI
							// calls start from what was just stored.
							config = result.getConfig();
						} catch (IOException ioException) {
							ExceptionHandler.showUnexpectedErrordialog(dialog, ioException, null, "Fehler während des Speicherns der neuen Konfiguration");
							// On either save failure the listener returns before the progress
							// dialog is created, so no export is started with unsaved settings.
							return;
						} catch (DynamicServiceException dynamicServiceException) {
							UIUtils.showMessageDialog(
									dialog,
									dynamicServiceException.getLocalizedMessage(),
									"Fehler bei der Übernahme",
									1
								);
							return;
						}

						ProgressDialogControl progressControl = UIUtils.createProgressDialog(panel, "Export der Daten", "Die Daten werden gerade exportiert. Bitte warten...");
						// The remote export runs off the event dispatch thread so the UI is not
						// blocked while it runs.
						new Thread() {
							@Override
							public void run() {
								try {
									progressControl.setVisible(true);
									// The request carries the company code captured by this tab's
									// listener, so each tab exports only its own company.
									loginSession.getRemoteService(PartsMaster.class).doIRISInitialExport(CompanyCodeRequest.builder().companyCode(company.getCompanyCode()).build());
									progressControl.dispose();
									UIUtils.showMessageDialog(dialog, "Der Export wurde erfolgreich durchgeführt", "Erfolg", 2);
								} catch (Exception e) {
									// The progress dialog is disposed on both the success and the
									// failure path, so it never stays open after the call ends.
									progressControl.dispose();
									ExceptionHandler.showUnexpectedErrordialog(panel, e, null, "Fehler während des Exports der Initialdaten");
								}
							}
						}.start();
					}
				});

				// Each tab's button opens the DIH properties editor for that tab's company code.
				panel.getDihProperties().addActionListener(event -> editDIHProperties(company.getCompanyCode()));
			}
		} catch (DMSException e) {
			throw new SettingsException(e);
		}

		showSettingsDialog(owner, "Hyundai Schnittstellen", "Einstellungen zu den Hyundai-Schnittstellen", tabbedPane, this::doReloadData);
	}

	@Override
	protected Configuration getConfigFromUI() {
		// Starts from a Configuration built from the current config; per company only the keys
		// below are set or deleted.
		Configuration config = new Configuration(this.config);

		for (Integer company : companySettings.keySet()) {
			M015CompanyPanel companyPanel = companySettings.get(company);

			// An empty text field removes the key rather than storing an empty string; the
			// manufacturer code below follows the same rule.
			if (!companyPanel.getDealerNumber().getText().isEmpty()) {
				config.setString(company, "company[{company}].dealer-id", companyPanel.getDealerNumber().getText());
			} else {
				config.delete(company, "company[{company}].dealer-id");
			}

			if (!companyPanel.getHerstellercode().getText().isEmpty()) {
				config.setString(company, "company[{company}].hc", companyPanel.getHerstellercode().getText());
			} else {
				config.delete(company, "company[{company}].hc");
			}

			// Only combo index 1 counts as enabled; any other index stores false.
			config.setBoolean(
					company,
					"company[{company}].wa.enabled",
					companyPanel.getWorkshopAutomationEnabled().getSelectedIndex() == 1
			);

			config.setBoolean(
					company,
					"company[{company}].hgsi.enabled",
					companyPanel.getHgsiEnabled().getSelectedIndex() == 1
			);

			// Example: company 3 with DIH at index 0 stores dih.enabled false and deletes the six
			// dependent DIH keys; at index 1 the fields and three checkboxes are written.
			if (companyPanel.getDihEnabled().getSelectedIndex() == 1) {
				String senderCode = companyPanel.getDihSenderCode().getText();
				String authorizationKey = companyPanel.getDihAuthorizationKey().getText();
				String mobixSuffix = companyPanel.getDihMobisSuffix().getText();

				// Empty sender code and authorization key are stored as null, while the mobis
				// suffix is stored as typed, even when empty.
				if (senderCode.length() == 0) {
					senderCode = null;
				}

				if (authorizationKey.length() == 0) {
					authorizationKey = null;
				}

				config.setBoolean(company, "company[{company}].dih.enabled", true);
				config.setString(company, "company[{company}].dih.sender-code", senderCode);
				config.setString(company, "company[{company}].dih.authorization-key", authorizationKey);
				config.setString(company, "company[{company}].dih.mobis-suffix", mobixSuffix);

				config.setBoolean(company, "company[{company}].dih.parts-order.enabled", companyPanel.getDihPartsOrderInterface().isSelected());
				config.setBoolean(company, "company[{company}].dih.wholesale.enabled", companyPanel.getDihWholesaleInterface().isSelected());
				config.setBoolean(company, "company[{company}].dih.iris.enabled", companyPanel.getDihIRISInterface().isSelected());
			} else {
				// The disabled flag is written explicitly as false, while the dependent keys are
				// removed.
				config.setBoolean(company, "company[{company}].dih.enabled", false);
				config.delete(company, "company[{company}].dih.sender-code");
				config.delete(company, "company[{company}].dih.authorization-key");
				config.delete(company, "company[{company}].dih.mobis-suffix");
				config.delete(company, "company[{company}].dih.parts-order.enabled");
				config.delete(company, "company[{company}].dih.wholesale.enabled");
				config.delete(company, "company[{company}].dih.iris.enabled");
			}
		}

		return config;
	}

	/**
	 * Reloads the configuration into the field and then into the panels; on any of the three
	 * exceptions an error dialog is shown and the panels are left as they were.
	 */
	private void doReloadData() {
		try {
			config = loadConfiguration(ConfigurationParameter.class);
			initSettings(config);
		} catch (ServiceException | GenericException | IOException e) {
			ExceptionHandler.showUnexpectedErrordialog(dialog, e);
		}
	}

	/**
	 * Fetches the current DIH properties for one company from the server, shows them in a child
	 * dialog, and writes them back only when the dates were changed.
	 */
	private void editDIHProperties(int company) {
		DIH dihService = client.getServerEngine().getRemoteService(DIH.class);
		try {
			DIHProperties dihProperties = dihService.getProperties(CompanyCodeRequest.builder().companyCode(company).build());
			// This local dialog shadows the field, so the settings dialog is reached through
			// this.dialog as parent and anchor.
			StandardDialog dialog = new StandardDialog(this.dialog);
			M015DIHSettingsPanel panel = new M015DIHSettingsPanel();

			dialog.setTitle("DIH Einstellungen für Firma " + company);
			dialog.setHeaderTitle("Einstellungen für die DIH-Schnittstelle der Firma " + company);
			// Escape is tied to the cancel button, so closing by key takes the same path as the
			// cancel button.
			UIUtils.installEscapeOperation(dialog, panel.getCancelButton());

			// The eight sync dates are filled from the loaded properties; getDIHPropertiesFromUI
			// reads the same eight pickers back.
			panel.getPartsMasterLastSync().setDate(dihProperties.getPartsMasterLastSync());
			panel.getLtsCodeLastSync().setDate(dihProperties.getLtsCodeLastSync());
			panel.getPartsShipmentLastSync().setDate(dihProperties.getPartsShipmentLastSync());
			panel.getPartsOrderConfirmationLastSync().setDate(dihProperties.getPartsOrderConfirmationLastSync());
			panel.getVehiclePreiceLastSync().setDate(dihProperties.getVehiclePriceLastSync());
			panel.getVehicleOrderLastSync().setDate(dihProperties.getVehicleOrderLastSync());
			panel.getPartsInvoiceLastSync().setDate(dihProperties.getPartsInvoiceLastSync());
			panel.getWholesalesInvoiceLastSync().setDate(dihProperties.getWholesalesInvoiceLastSync());

			panel.getCancelButton().addActionListener(event -> {
				// Unsaved changes are detected by comparing the loaded properties with a fresh
				// object built from the pickers, using DIHProperties.equals.
				DIHProperties newProp = getDIHPropertiesFromUI(panel, company);
				if (!dihProperties.equals(newProp)) {
					int answer = UIUtils.showConfirmDialog(
							dialog,
							"Es wurden Änderungen an den DIH-Einstellungen vorgenommen.\n"
							+ "Möchten Sie diese verwerfen und den Dialog schließen?",
							"Änderungen verwerfen?",
							"Änderungen verwerfen",
							3,
							4
						);
					// Only answer 1 discards the changes and closes; otherwise the dialog stays
					// open.
					if (answer == 1) {
						dialog.dispose();
					}
				} else {
					dialog.dispose();
				}
			});

			panel.getSaveButton().addActionListener(event -> {
				DIHProperties newProp = getDIHPropertiesFromUI(panel, company);
				// Unchanged properties skip the remote call entirely and just close the dialog.
				if (dihProperties.equals(newProp)) {
					LOG.debug("Keine Änderungen an den DIH-Einstellungen für Firma {} festgestellt. Speichern übersprungen.", company);
					dialog.dispose();
				} else {
					try {
						dihService.setProperties(newProp);
						// Einstellungen erfolgreich gespeichert
						dialog.dispose();
					} catch (RemoteException saveException) {
						LOG.error("Fehler beim Speichern der DIH-Einstellungen für Firma " + company, saveException);
						// On a failed save the dialog stays open, so the user can retry or cancel;
						// the error code is passed as text.
						ExceptionHandler.showUnexpectedErrordialog(dialog, saveException, "" + saveException.getCode(), "Fehler beim Speichern der DIH-Einstellungen");
					}
				}
			});

			dialog.setMainComponent(panel);
			dialog.pack();
			dialog.setLocationRelativeTo(this.dialog);
			dialog.setVisible(true);
		} catch (RemoteException e) {
			ExceptionHandler.showUnexpectedErrordialog(this.dialog, e, "" + e.getCode(), "Fehler beim Laden der DIH-Einstellungen");
		}
	}

	private DIHProperties getDIHPropertiesFromUI(M015DIHSettingsPanel panel, int company) {
		// Builds a new DIHProperties for the company from the eight date pickers, for comparison
		// with the loaded state and for saving.
		DIHProperties dihProperties = new DIHProperties(company);

		dihProperties.setPartsMasterLastSync(panel.getPartsMasterLastSync().getDate());
		dihProperties.setLtsCodeLastSync(panel.getLtsCodeLastSync().getDate());
		dihProperties.setPartsShipmentLastSync(panel.getPartsShipmentLastSync().getDate());
		dihProperties.setPartsOrderConfirmationLastSync(panel.getPartsOrderConfirmationLastSync().getDate());
		dihProperties.setVehiclePriceLastSync(panel.getVehiclePreiceLastSync().getDate());
		dihProperties.setPartsInvoiceLastSync(panel.getPartsInvoiceLastSync().getDate());

		dihProperties.setVehicleOrderLastSync(panel.getVehicleOrderLastSync().getDate());
		dihProperties.setWholesalesInvoiceLastSync(panel.getWholesalesInvoiceLastSync().getDate());

		return dihProperties;
	}

	private void initSettings(Configuration config) {
		// Swing components must be updated on the event dispatch thread, so a call from another
		// thread re-posts itself there and returns at once.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					initSettings(config);
				}
			});
			return;
		}

		try {
			for (CompanyDto company : client.getDMSEnvironment().getCompanies()) {
				int firma = company.getCompanyCode();

				// The panel must exist for every company returned here; startSettings registered
				// one per company code.
				M015CompanyPanel companyPanel = companySettings.get(firma);
				companyPanel.getDealerNumber().setText(config.getString(firma, "company[{company}].dealer-id"));
				companyPanel.getHerstellercode().setText(config.getString(firma, "company[{company}].hc"));

				// A missing key reads as false, which selects index 0, matching the index rule in
				// getConfigFromUI.
				if (config.getBoolean(firma, "company[{company}].wa.enabled", false)) {
					companyPanel.getWorkshopAutomationEnabled().setSelectedIndex(1);
				} else {
					companyPanel.getWorkshopAutomationEnabled().setSelectedIndex(0);
				}

				if (config.getBoolean(firma, "company[{company}].hgsi.enabled", false)) {
					companyPanel.getHgsiEnabled().setSelectedIndex(1);
				} else {
					companyPanel.getHgsiEnabled().setSelectedIndex(0);
				}

				// With DIH disabled the text fields are cleared and the checkboxes unset, so stale
				// values from a previous load do not linger.
				if (config.getBoolean(firma, "company[{company}].dih.enabled", false)) {
					companyPanel.getDihEnabled().setSelectedIndex(1);

					companyPanel.getDihSenderCode().setText(config.getString(firma, "company[{company}].dih.sender-code"));
					companyPanel.getDihAuthorizationKey().setText(config.getString(firma, "company[{company}].dih.authorization-key"));
					companyPanel.getDihMobisSuffix().setText(config.getString(firma, "company[{company}].dih.mobis-suffix"));

					companyPanel.getDihPartsOrderInterface().setSelected(config.getBoolean(firma, "company[{company}].dih.parts-order.enabled", false));
					companyPanel.getDihWholesaleInterface().setSelected(config.getBoolean(firma, "company[{company}].dih.wholesale.enabled", false));
					companyPanel.getDihIRISInterface().setSelected(config.getBoolean(firma, "company[{company}].dih.iris.enabled", false));
				} else {
					companyPanel.getDihEnabled().setSelectedIndex(0);
					companyPanel.getDihSenderCode().setText(null);
					companyPanel.getDihAuthorizationKey().setText(null);
					companyPanel.getDihMobisSuffix().setText(null);

					companyPanel.getDihPartsOrderInterface().setSelected(false);
					companyPanel.getDihWholesaleInterface().setSelected(false);
					companyPanel.getDihIRISInterface().setSelected(false);
				}
			}
		} catch (DMSException e) {
			// A DMSException is only printed; panels processed before the failure keep their new
			// values and the rest keep their old ones.
			e.printStackTrace();
		}
	}
}
