/*
 * Shows the config's printer list as a two-column table (reference and printer name) whose model
 * reads and writes the PrinterDef objects directly. The row count is taken live from the list, so
 * after each add or remove, fireTableDataChanged is enough to refresh the view. Add appends a
 * printer with an empty reference and name and starts editing its reference. Remove deletes the
 * selected row.
 */
package de.bravania.client.tools.printerConfigManager.ui.panels.Settings.panles;

import de.bravania.client.tools.printerConfigManager.xml.schema.PrinterDef;
import de.bravania.client.tools.printerConfigManager.xml.schema.PrintersDef;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Die Drucker der Konfiguration: Referenz und Druckername, direkt in der Liste von PrintersDef
 * bearbeitet.
 */
public class PrinterPanel extends BasePanel {

	private static final String[] COLUMNS = {"Referenz", "Druckername"};

	public PrinterPanel(PrintersDef printers) {
		AbstractTableModel model = new AbstractTableModel() {

			@Override
			public int getRowCount() {
				return printers.getPrinter().size();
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
				PrinterDef printer = printers.getPrinter().get(row);
				// Column 0 is the reference; any other index is the name.
				return column == 0 ? printer.getRef() : printer.getName();
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				PrinterDef printer = printers.getPrinter().get(row);
				if (column == 0) {
					// Values are stored as the editor delivers them; unlike TargetPanel, empty
					// text is not turned into null.
					printer.setRef((String) value);
				} else {
					printer.setName((String) value);
				}
			}
		};
		JTable table = new JTable(model);

		JButton addButton = new JButton("Drucker hinzufügen");
		addButton.addActionListener(e -> {
			PrinterDef printer = new PrinterDef();
			// Empty strings rather than null give blank cells and a printer that already has both
			// fields set before the user types.
			printer.setRef("");
			printer.setName("");
			printers.getPrinter().add(printer);
			model.fireTableDataChanged();
			// The new printer is the last row. Editing starts in its reference cell, and focus
			// moves to the editor so the user can type at once.
			table.editCellAt(printers.getPrinter().size() - 1, 0);
			table.getEditorComponent().requestFocusInWindow();
		});
		JButton removeButton = new JButton("Drucker entfernen");
		removeButton.addActionListener(e -> {
			int row = table.getSelectedRow();
			if (row >= 0) {
				// The table has no row sorter, so the selected row equals the list index.
				printers.getPrinter().remove(row);
				model.fireTableDataChanged();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(addButton);
		buttons.add(removeButton);

		panel.setLayout(new BorderLayout());
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
	}
}
