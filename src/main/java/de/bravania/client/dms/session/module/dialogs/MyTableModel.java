package de.bravania.client.dms.session.module.dialogs;

import de.bravania.client.dms.session.module.dialogs.PrintFormRequest.FormEntry;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Tabelle der angebotenen Formulare: Spalte 0 die Auswahl (aenderbar, schreibt in
 * FormEntry.selected), Spalte 1 die Art, Spalte 2 der Name.
 */
class MyTableModel extends AbstractTableModel 
{
	private static final long serialVersionUID = 1L;

	private static final String[] COLUMN_NAMES = { "", "Art", "Formular" };
	
	private final List<FormEntry> forms;
	
	MyTableModel(List<FormEntry> forms)
	{
		this.forms = forms;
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
			forms.get(rowIndex).setSelected(Boolean.TRUE.equals(value));
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}
}
