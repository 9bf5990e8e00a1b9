/*
 * Backs the form-selection table. Each row is a FormEntry from the list passed in, and edits in
 * the checkbox column are written straight into those entries, so the caller reads the user's
 * choice from the entries afterwards.
 */
package de.bravania.client.dms.session.module.dialogs;

import de.bravania.client.dms.session.module.dialogs.PrintFormRequest.FormEntry;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Tabelle der angebotenen Formulare: Spalte 0 die Auswahl (aenderbar, schreibt in
 * FormEntry.selected; ohne Mehrfachauswahl bleibt ein Formular angekreuzt), Spalte 1 die Art, Spalte 2 der Name.
 */
class MyTableModel extends AbstractTableModel 
{
	private static final long serialVersionUID = 1L;

	private static final String[] COLUMN_NAMES = { "", "Art", "Formular" };
	
	private final List<FormEntry> forms;
	
	/** false: ein angekreuztes Formular nimmt den Haken der anderen weg */
	private final boolean multipleSelection;
	
	MyTableModel(List<FormEntry> forms, boolean multipleSelection)
	{
		this.forms = forms;
		this.multipleSelection = multipleSelection;
	}

	@Override
	public int getRowCount() 
	{
		return forms.size();
	}

	@Override
	public int getColumnCount() 
	{
		return COLUMN_NAMES.length;
	}
	
	@Override
	public String getColumnName(int column) 
	{
		return COLUMN_NAMES[column];
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) 
	{
		switch (columnIndex)
		{
			case 0:
				// Boolean.class makes the JTable render and edit column 0 as a checkbox.
				return Boolean.class;
			case 1:
				return FormEntry.FormType.class;
			default:
				return String.class;
		}
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) 
	{
		return columnIndex == 0;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) 
	{
		FormEntry form = forms.get(rowIndex);
		switch (columnIndex)
		{
			case 0:
				return form.isSelected();
			case 1:
				return form.getType();
			default:
				return form.getName();
		}
	}
	
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) 
	{
		if (columnIndex == 0)
		{
			// Anything but Boolean.TRUE, including null, counts as unchecked.
			boolean selected = Boolean.TRUE.equals(value);
			if (selected && !multipleSelection)
			{
				// In single-selection mode, checking a row first clears every entry. For example,
				// checking row 2 while row 0 is checked leaves only row 2 checked.
				forms.forEach(form -> form.setSelected(false));
			}
			forms.get(rowIndex).setSelected(selected);
			// All rows are refreshed, not just the edited one, because the clearing above can
			// change the checkbox of any other row.
			fireTableRowsUpdated(0, forms.size() - 1);
		}
	}
}
