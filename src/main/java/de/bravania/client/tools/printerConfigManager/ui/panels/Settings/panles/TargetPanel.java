/*
 * Edits one TargetDef at a time. Two text fields hold the user and host names, and a three-column
 * table holds the target's variables; all of them write straight into the target.
 * DruckManagerPanel calls onUserSelected to switch targets. The loading flag keeps the field
 * listeners from writing the new target's names back while the fields are being filled. Empty
 * input becomes null for the names and for a variable's value and reference, but a variable's name
 * is kept as typed. The printer-reference column is edited with a combo box of the current printer
 * references plus an empty entry.
 */
package de.bravania.client.tools.printerConfigManager.ui.panels.Settings.panles;

import de.bravania.client.tools.printerConfigManager.ui.listeners.PCUserSelectionListener;
import de.bravania.client.tools.printerConfigManager.ui.panels.Settings.Target;
import de.bravania.client.tools.printerConfigManager.xml.schema.KeyvalueDef;
import de.bravania.client.tools.printerConfigManager.xml.schema.PrinterDef;
import de.bravania.client.tools.printerConfigManager.xml.schema.PrintersDef;
import de.bravania.client.tools.printerConfigManager.xml.schema.TargetDef;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Das gewählte Ziel: Benutzer- und Hostname und seine Variablen, die einen festen Wert oder die
 * Referenz eines Druckers tragen. Ein leeres Feld lässt das Attribut weg.
 */
public class TargetPanel extends BasePanel implements PCUserSelectionListener {

	private static final String[] COLUMNS = {"Variable", "Wert", "Drucker-Referenz"};

	private final JTextField usernameField = new JTextField();
	private final JTextField hostnameField = new JTextField();
	private final JTable table;
	private final AbstractTableModel model;
	/**
	 * Null while nothing is selected. Then the table has no rows and the name fields are disabled.
	 */
	private TargetDef targetDef;
	/**
	 * True only while onUserSelected sets the field texts; NameListener ignores changes during
	 * that time.
	 */
	private boolean loading;

	/**
	 * @param printers die Drucker, deren Referenzen zur Auswahl stehen
	 * @param onNameChanged erhält das Ziel, dessen Benutzer- oder Hostname geändert wurde
	 */
	public TargetPanel(PrintersDef printers, Consumer<TargetDef> onNameChanged) {
		this.model = new AbstractTableModel() {

			@Override
			public int getRowCount() {
				return targetDef == null ? 0 : targetDef.getEnv().size();
			}

			@Override
			public int getColumnCount() {
				return COLUMNS.length;
			}

			@Override
			public String getColumnName(int column) {
				return COLUMNS[column];
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return true;
			}

			@Override
			public Object getValueAt(int row, int column) {
				KeyvalueDef env = targetDef.getEnv().get(row);
				// Column 0 is the variable name, 1 the fixed value and 2 the printer reference.
				return column == 0 ? env.getEnv() : column == 1 ? env.getValue() : env.getRef();
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				KeyvalueDef env = targetDef.getEnv().get(row);
				String text = (String) value;
				if (column == 0) {
					// The name is stored as typed, even when empty, matching the required env
					// attribute. Value and reference become null when empty, so JAXB leaves those
					// attributes out.
					env.setEnv(text);
				} else if (column == 1) {
					env.setValue(emptyToNull(text));
				} else {
					env.setRef(emptyToNull(text));
				}
			}
		};
		this.table = new JTable(this.model) {

			@Override
			public TableCellEditor getCellEditor(int row, int column) {
				if (column != 2) {
					return super.getCellEditor(row, column);
				}
				// The options are rebuilt for every edit, so printers just added on the Drucker
				// tab are offered at once. The leading empty entry clears the reference, which
				// setValueAt stores as null.
				Vector<String> refs = new Vector<>();
				refs.add("");
				for (PrinterDef printer : printers.getPrinter()) {
					refs.add(printer.getRef());
				}
				return new DefaultCellEditor(new JComboBox<>(refs));
			}
		};

		// The Runnable writes the field text, or null when empty, to the current target.
		// NameListener then reports that target to onNameChanged.
		this.usernameField.getDocument().addDocumentListener(new NameListener(() -> this.targetDef.setUsername(emptyToNull(this.usernameField.getText())), onNameChanged));
		this.hostnameField.getDocument().addDocumentListener(new NameListener(() -> this.targetDef.setHostname(emptyToNull(this.hostnameField.getText())), onNameChanged));

		JButton addButton = new JButton("Variable hinzufügen");
		addButton.addActionListener(e -> {
			// Without a selected target the button does nothing.
			if (this.targetDef != null) {
				KeyvalueDef env = new KeyvalueDef();
				// An empty name rather than null gives the required attribute a value and gives
				// the editor a string to open on.
				env.setEnv("");
				this.targetDef.getEnv().add(env);
				this.model.fireTableDataChanged();
				// The new variable is the last row; editing starts in its name cell.
				this.table.editCellAt(this.targetDef.getEnv().size() - 1, 0);
				this.table.getEditorComponent().requestFocusInWindow();
			}
		});
		JButton removeButton = new JButton("Variable entfernen");
		removeButton.addActionListener(e -> {
			int row = this.table.getSelectedRow();
			// The table has no row sorter, so the selected row equals the index in getEnv().
			if (this.targetDef != null && row >= 0) {
				this.targetDef.getEnv().remove(row);
				this.model.fireTableDataChanged();
			}
		});

		JPanel names = new JPanel(new GridLayout(2, 2, 5, 5));
		names.add(new JLabel("Benutzername (leer = alle)"));
		names.add(this.usernameField);
		names.add(new JLabel("Hostname (leer = alle)"));
		names.add(this.hostnameField);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(addButton);
		buttons.add(removeButton);

		panel.setLayout(new BorderLayout(5, 5));
		panel.add(names, BorderLayout.NORTH);
		panel.add(new JScrollPane(this.table), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		// Starts in the empty state: no target, disabled fields and no rows.
		onUserSelected(null);
	}

	@Override
	public void onUserSelected(Target target) {
		// A running edit is committed while targetDef still points at the old target. Committing
		// after the switch would write it into the newly selected target's row.
		if (this.table.isEditing()) {
			this.table.getCellEditor().stopCellEditing();
		}
		this.targetDef = target == null ? null : target.getTargetDef();
		// setText fires document events. loading makes NameListener ignore them, so loaded names
		// are neither written back nor reported. A null name shows as empty text.
		this.loading = true;
		this.usernameField.setText(this.targetDef == null ? "" : this.targetDef.getUsername());
		this.hostnameField.setText(this.targetDef == null ? "" : this.targetDef.getHostname());
		this.loading = false;
		this.usernameField.setEnabled(this.targetDef != null);
		this.hostnameField.setEnabled(this.targetDef != null);
		this.model.fireTableDataChanged();
	}

	private static String emptyToNull(String text) {
		// Example: "" and null both give null, while "PRN" stays "PRN".
		return text == null || text.isEmpty() ? null : text;
	}

	/**
	 * Schreibt einen geänderten Namen in das Ziel, außer während onUserSelected die Felder füllt.
	 */
	private class NameListener implements DocumentListener {

		private final Runnable update;
		private final Consumer<TargetDef> onNameChanged;

		NameListener(Runnable update, Consumer<TargetDef> onNameChanged) {
			this.update = update;
			this.onNameChanged = onNameChanged;
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			changed();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			changed();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			changed();
		}

		/**
		 * All three document events end here. The update runs only when the change comes from the
		 * user (not loading) and a target is selected.
		 */
		private void changed() {
			if (!loading && targetDef != null) {
				this.update.run();
				this.onNameChanged.accept(targetDef);
			}
		}
	}
}
