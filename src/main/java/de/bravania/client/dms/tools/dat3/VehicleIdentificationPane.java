/*
 * Lets the user pick a vehicle through three dependent lists: manufacturer, base model and
 * sub-model. Each list is filled by a DAT query that runs on a background thread and is applied on
 * the Swing event thread. Selecting a manufacturer clears both lower lists and loads base models;
 * selecting a base model clears and loads sub-models; selecting a sub-model enables the approve
 * button. Approving stores the sub-model key as the result and the manufacturer key in the config.
 * The modal dialog then returns that key, or null if it was closed any other way.
 */
package de.bravania.client.dms.tools.dat3;

import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.KeyValue;

import de.bravania.client.dms.tools.dat3.ui.VehicleIdentificationPanel;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.renvofen.commons.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modale Fahrzeugauswahl über die Modellstruktur der DAT (Hersteller, Modell, Untermodell).
 */
public class VehicleIdentificationPane extends VehicleIdentificationPanel
{
	private static final Logger LOG = LoggerFactory.getLogger(VehicleIdentificationPane.class);

	/** Schlüssel des zuletzt gewählten Herstellers in der Konfiguration */
	private static final String CONFIG_MANUFACTURER = "identification.manufacturer";

	private final DAT3Interface dat3;
	private final Config config;
	/**
	 * Each list has the same row order as its JList model, because the callbacks assign the list
	 * and call fill together; selectedKey depends on this to turn a row index back into a key.
	 */
	private List<KeyValue> manufacturers = new ArrayList<>();
	private List<KeyValue> baseModels = new ArrayList<>();
	private List<KeyValue> subModels = new ArrayList<>();
	private StandardDialog dialog;
	/**
	 * This stays null unless approve is pressed, so showDialog returns null after cancel, Escape
	 * or closing the window.
	 */
	private String datECode = null;

	/**
	 * Eine Abfrage der Auswahlwerte bei der DAT
	 */
	private interface SelectionQuery
	{
		List<KeyValue> query() throws DAT3Exception;
	}

	/**
	 * Zeigt die Fahrzeugauswahl an und wartet, bis sie geschlossen wird
	 * 
	 * @param parent
	 * @param dat3
	 * @param network
	 * @param config
	 * @return der DAT-E-Code des gewählten Fahrzeugs oder null, wenn abgebrochen wurde
	 */
	public static String showIdentificationPane(JComponent parent, DAT3Interface dat3, String network, Config config)
	{
		LOG.debug("Fahrzeugauswahl im Netzwerk " + network);
		VehicleIdentificationPane pane = new VehicleIdentificationPane(dat3, config);
		return pane.showDialog(parent);
	}

	private VehicleIdentificationPane(DAT3Interface dat3, Config config)
	{
		this.dat3 = dat3;
		this.config = config;

		// The check for an adjusting value means that dragging across rows starts one query, for
		// the final row only, instead of one query per row passed.
		manufacturerList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
			{
				manufacturerSelected();
			}
		});
		baseModelList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
			{
				baseModelSelected();
			}
		});
		// The approve button is enabled only while a sub-model row is selected; the approve
		// handler depends on this, since it indexes subModels with the selected row.
		subModelList.addListSelectionListener(e -> approveButton.setEnabled(subModelList.getSelectedIndex() >= 0));
		approveButton.addActionListener(e -> {
			datECode = subModels.get(subModelList.getSelectedIndex()).getKey();
			// The key is saved before dispose, so the next opening of the pane can preselect the
			// same manufacturer.
			config.setString(CONFIG_MANUFACTURER, selectedKey(manufacturerList, manufacturers));
			dialog.dispose();
		});
		cancelButton.addActionListener(e -> dialog.dispose());
		approveButton.setEnabled(false);

		// This load starts during construction, before showDialog creates the dialog; the callback
		// arrives later on the event thread and fills the list.
		load(() -> dat3.getManufacturers(Restriction.ALL), list -> {
			manufacturers = list;
			fill(manufacturerList, list);
			// Der zuletzt gewählte Hersteller wird vorausgewählt
			String lastManufacturer = config.getString(CONFIG_MANUFACTURER, null);
			// Setting the index fires the selection listener, which then loads the base models of
			// the remembered manufacturer. If no key matches, nothing is preselected.
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).getKey().equals(lastManufacturer))
				{
					manufacturerList.setSelectedIndex(i);
					manufacturerList.ensureIndexIsVisible(i);
				}
			}
		});
	}

	private void manufacturerSelected()
	{
		String manufacturer = selectedKey(manufacturerList, manufacturers);
		// Both lower lists are emptied first, so a base model or sub-model from the previous
		// manufacturer cannot be picked while the new query is still running.
		baseModels = new ArrayList<>();
		subModels = new ArrayList<>();
		fill(baseModelList, baseModels);
		fill(subModelList, subModels);
		if (manufacturer != null)
		{
			// Replies can arrive out of order; capturing the manufacturer in the lambda lets a
			// late reply for an earlier choice be recognised and dropped.
			load(() -> dat3.getBaseModels(Restriction.ALL, manufacturer), list -> {
				// Nur übernehmen, wenn der Hersteller noch gewählt ist
				if (manufacturer.equals(selectedKey(manufacturerList, manufacturers)))
				{
					baseModels = list;
					fill(baseModelList, list);
				}
			});
		}
	}

	private void baseModelSelected()
	{
		String manufacturer = selectedKey(manufacturerList, manufacturers);
		String baseModel = selectedKey(baseModelList, baseModels);
		subModels = new ArrayList<>();
		fill(subModelList, subModels);
		if (manufacturer != null && baseModel != null)
		{
			load(() -> dat3.getSubModels(Restriction.ALL, manufacturer, baseModel), list -> {
				// Only the base model key is compared here; a reply for a base model that is no
				// longer selected is discarded.
				if (baseModel.equals(selectedKey(baseModelList, baseModels)))
				{
					subModels = list;
					fill(subModelList, list);
				}
			});
		}
	}

	/**
	 * Fragt im Hintergrund ab und übergibt das Ergebnis im Event-Thread; Fehler erscheinen in der Statuszeile
	 */
	private void load(SelectionQuery query, Consumer<List<KeyValue>> target)
	{
		statusLabel.setText("Abfrage bei der DAT ...");
		// A new thread is started for each query and none of them is cancelled, which is why the
		// callbacks check the current selection before they apply a result.
		new Thread(() -> {
			try
			{
				List<KeyValue> list = query.query();
				SwingUtilities.invokeLater(() -> {
					statusLabel.setText(" ");
					target.accept(list);
				});
			}
			catch (DAT3Exception e)
			{
				// Only DAT3Exception is caught here; on error the target is not called, so the
				// affected list stays empty after it was cleared.
				LOG.error("Fehler bei der Fahrzeugauswahl", e);
				SwingUtilities.invokeLater(() -> statusLabel.setText("Fehler bei der Abfrage: " + e.getLocalizedMessage()));
			}
		}).start();
	}

	private static void fill(JList<String> list, List<KeyValue> values)
	{
		DefaultListModel<String> model = new DefaultListModel<>();
		for (KeyValue value : values)
		{
			model.addElement(value.getValue());
		}
		list.setModel(model);
	}

	private static String selectedKey(JList<String> list, List<KeyValue> values)
	{
		int index = list.getSelectedIndex();
		// Returns null when nothing is selected (index -1) or when the index lies beyond the
		// stored list, for example row 3 when only three KeyValues are held.
		return index >= 0 && index < values.size() ? values.get(index).getKey() : null;
	}

	private String showDialog(JComponent parent)
	{
		// The button handlers use this field to close the dialog, so it must be assigned before
		// the dialog becomes visible.
		dialog = new StandardDialog();
		dialog.setTitle("DAT Fahrzeugauswahl");
		dialog.setHeaderTitle("Fahrzeug aus der Modellstruktur der DAT wählen");
		dialog.setMainComponent(this);
		dialog.setModal(true);
		UIUtils.installEscapeCloseOperation(dialog);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		// Modal: kehrt erst zurück, wenn Übernehmen, Abbrechen oder Schließen den Dialog beendet hat
		dialog.setVisible(true);
		// The modal setVisible call has returned by now, so datECode holds either the approved key
		// or its initial null.
		return datECode;
	}
}
