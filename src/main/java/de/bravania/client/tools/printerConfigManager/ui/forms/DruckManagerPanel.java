/*
 * Builds a frame that edits, in place, a PrinterconfigDef read from an XML file. Each list, check
 * box and table writes straight into the config objects, and Save writes the whole object back to
 * the same path. launch reads the file, adds missing printers and targets sections, and then
 * creates the frame on the event thread. On the Targets tab, a list model of Target wrappers runs
 * parallel to the config's target list. Selecting an entry hands it to TargetPanel, which calls
 * back to repaint the list when a name changes. The Programs tab is rebuilt from the targets'
 * variable names each time it is selected.
 */
package de.bravania.client.tools.printerConfigManager.ui.forms;

import de.bravania.client.tools.printerConfigManager.ui.panels.Settings.ProgramList;
import de.bravania.client.tools.printerConfigManager.ui.panels.Settings.Target;
import de.bravania.client.tools.printerConfigManager.ui.panels.Settings.panles.PrinterPanel;
import de.bravania.client.tools.printerConfigManager.ui.panels.Settings.panles.TargetPanel;
import de.bravania.client.tools.printerConfigManager.xml.XMLWorker;
import de.bravania.client.tools.printerConfigManager.xml.schema.DuplicateDealingType;
import de.bravania.client.tools.printerConfigManager.xml.schema.KeyvalueDef;
import de.bravania.client.tools.printerConfigManager.xml.schema.PrinterconfigDef;
import de.bravania.client.tools.printerConfigManager.xml.schema.PrintersDef;
import de.bravania.client.tools.printerConfigManager.xml.schema.SearchSequenceType;
import de.bravania.client.tools.printerConfigManager.xml.schema.TargetDef;
import de.bravania.client.tools.printerConfigManager.xml.schema.TargetsDef;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Editor der Druckerkonfiguration: Drucker, Ziele (Benutzer/Host) mit ihren Variablen und die
 * Sucheinstellungen.
 */
public class DruckManagerPanel {

	/**
	 * The only field. The config and path live on in the listeners' closures.
	 */
	private final JFrame frame;

	private DruckManagerPanel(PrinterconfigDef config, Path path) {
		this.frame = new JFrame("Drucker-Config - " + path.toAbsolutePath());
		TargetsDef targets = config.getTargets();
		// Each Target wraps the TargetDef that stays in targets.getTarget(), so edits in
		// TargetPanel change the config directly.
		DefaultListModel<Target> targetModel = new DefaultListModel<>();
		for (TargetDef targetDef : targets.getTarget()) {
			targetModel.addElement(new Target(targetDef));
		}
		JList<Target> targetList = new JList<>(targetModel);
		// The repaint refreshes the edited entry's "user @ host" text after a name change.
		TargetPanel targetPanel = new TargetPanel(config.getPrinters(), targetDef -> targetList.repaint());
		targetList.addListSelectionListener(e -> {
			// Skipping adjusting events hands each selection over once, after it settles.
			if (!e.getValueIsAdjusting()) {
				targetPanel.onUserSelected(targetList.getSelectedValue());
			}
		});

		JButton addButton = new JButton("Ziel hinzufügen");
		addButton.addActionListener(e -> {
			// A new target has no names and is listed as "* @ *". Selecting it at once opens it in
			// TargetPanel.
			TargetDef targetDef = new TargetDef();
			targets.getTarget().add(targetDef);
			targetModel.addElement(new Target(targetDef));
			targetList.setSelectedIndex(targetModel.size() - 1);
		});
		JButton removeButton = new JButton("Ziel entfernen");
		removeButton.addActionListener(e -> {
			int index = targetList.getSelectedIndex();
			if (index >= 0) {
				// The Target removed from the list model supplies the TargetDef to remove from the
				// config, so both lists stay in step.
				targets.getTarget().remove(targetModel.remove(index).getTargetDef());
			}
		});
		JPanel targetButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		targetButtons.add(addButton);
		targetButtons.add(removeButton);
		JPanel targetListPanel = new JPanel(new BorderLayout());
		targetListPanel.add(new JScrollPane(targetList), BorderLayout.CENTER);
		targetListPanel.add(targetButtons, BorderLayout.SOUTH);

		// Initial states come from the loaded targets. Each listener writes its change into
		// targets at once; nothing waits until Save.
		JCheckBox continueOnHit = new JCheckBox("Nach vollem Treffer weitersuchen", targets.isContinueOnHit());
		continueOnHit.addActionListener(e -> targets.setContinueOnHit(continueOnHit.isSelected()));
		JComboBox<SearchSequenceType> searchSequence = new JComboBox<>(SearchSequenceType.values());
		// Set before the listener is added, so initialising the combo box does not write back into
		// the config.
		searchSequence.setSelectedItem(targets.getSearchSequence());
		searchSequence.addActionListener(e -> targets.setSearchSequence((SearchSequenceType) searchSequence.getSelectedItem()));
		JComboBox<DuplicateDealingType> duplicateDealing = new JComboBox<>(DuplicateDealingType.values());
		duplicateDealing.setSelectedItem(targets.getDuplicateDealing());
		duplicateDealing.addActionListener(e -> targets.setDuplicateDealing((DuplicateDealingType) duplicateDealing.getSelectedItem()));
		JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		searchPanel.add(continueOnHit);
		searchPanel.add(new JLabel("Suchreihenfolge"));
		searchPanel.add(searchSequence);
		searchPanel.add(new JLabel("Doppelte Variablen"));
		searchPanel.add(duplicateDealing);

		JPanel targetsTab = new JPanel(new BorderLayout());
		targetsTab.add(searchPanel, BorderLayout.NORTH);
		targetsTab.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, targetListPanel, targetPanel.getPanel()), BorderLayout.CENTER);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Ziele", targetsTab);
		// Edits the same printers object whose references TargetPanel offers, so new printers show
		// up there without a reload.
		tabs.addTab("Drucker", new PrinterPanel(config.getPrinters()).getPanel());
		// Placeholder; the change listener below puts the real content in.
		tabs.addTab("Programme", new JPanel());
		tabs.addChangeListener(e -> {
			// Index 2 is the Programs tab. Rebuilding it on each visit picks up variables added or
			// renamed since the last visit.
			if (tabs.getSelectedIndex() == 2) {
				tabs.setComponentAt(2, new ProgramList(collectPrograms(targets)).getPanel());
			}
		});

		JButton saveButton = new JButton("Speichern");
		saveButton.addActionListener(e -> save(config, path));
		JButton closeButton = new JButton("Schließen");
		closeButton.addActionListener(e -> this.frame.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(saveButton);
		buttons.add(closeButton);

		this.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.frame.add(tabs, BorderLayout.CENTER);
		this.frame.add(buttons, BorderLayout.SOUTH);
		this.frame.setPreferredSize(new Dimension(900, 600));
		this.frame.pack();
		this.frame.setLocationRelativeTo(null);
	}

	/**
	 * Öffnet den Editor für die Konfigurationsdatei.
	 */
	public static void launch(Path path) {
		PrinterconfigDef config;
		try {
			// Read on the calling thread. XMLWorker reports a JAXB failure as an
			// IllegalStateException; it is shown with its cause, and the editor does not open.
			config = XMLWorker.readConfigFromFile(path);
		} catch (IllegalStateException e) {
			JOptionPane.showMessageDialog(null, e.getMessage() + ": " + e.getCause(), "Drucker-Config", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Missing sections are created so the panels can read and add to them without null checks.
		// They are written to the file on the next save.
		if (config.getPrinters() == null) {
			config.setPrinters(new PrintersDef());
		}
		if (config.getTargets() == null) {
			config.setTargets(new TargetsDef());
		}
		SwingUtilities.invokeLater(() -> new DruckManagerPanel(config, path).frame.setVisible(true));
	}

	/**
	 * Die Namen aller Variablen der Ziele, sortiert und ohne Doppelte.
	 */
	private static List<String> collectPrograms(TargetsDef targets) {
		// A TreeSet sorts the names and drops duplicates. For example, variables PRN and A in one
		// target and PRN in another give [A, PRN]. Null and empty names are skipped.
		TreeSet<String> programs = new TreeSet<>();
		for (TargetDef targetDef : targets.getTarget()) {
			for (KeyvalueDef env : targetDef.getEnv()) {
				if (env.getEnv() != null && !env.getEnv().isEmpty()) {
					programs.add(env.getEnv());
				}
			}
		}
		return new ArrayList<>(programs);
	}

	/**
	 * Übernimmt eine noch offene Eingabe in einer Tabelle, damit sie mitgespeichert wird.
	 */
	private static void stopEditing(Container container) {
		// A table that is being edited has its editor stopped, which commits the value through
		// setValueAt into the config. Every other container, including a table that is not
		// editing, is searched recursively.
		for (Component component : container.getComponents()) {
			if (component instanceof JTable table && table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			} else if (component instanceof Container child) {
				stopEditing(child);
			}
		}
	}

	private void save(PrinterconfigDef config, Path path) {
		// Pending cell edits are committed first; otherwise the value in an open editor would be
		// missing from the file.
		stopEditing(this.frame.getContentPane());
		try {
			XMLWorker.writeConfigToFile(config, path);
			JOptionPane.showMessageDialog(this.frame, "Die Drucker-Config wurde gespeichert.", "Drucker-Config", JOptionPane.INFORMATION_MESSAGE);
		} catch (IllegalStateException e) {
			// After a failed write the frame stays open with its data, so the user can try again.
			JOptionPane.showMessageDialog(this.frame, e.getMessage() + ": " + e.getCause(), "Drucker-Config", JOptionPane.ERROR_MESSAGE);
		}
	}
}
