/*
 * Table model that shows a list of DAT contract overviews in seven string columns.
 * setContractOverview replaces the held copy and notifies the table. getValueAt maps each column
 * to a field of the row's contract, translating known claim types into German labels and dates
 * into text. The status column header asks the owning DAT3Pane on every call, so it can show that
 * a status filter is set.
 */
package de.bravania.client.dms.tools.dat3;

import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractOverview;

import de.bravania.share.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Tabellenmodell der DAT-Vorgangsliste. Der Kopf der Statusspalte zeigt an, ob im ausgewählten
 * Netzwerk ein Statusfilter aktiv ist.
 */
public class ContractTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	private static final int COL_NAME = 0;
	private static final int COL_TYPE = 1;
	private static final int COL_STATUS = 2;
	private static final int COL_LICENSE_NUMBER = 3;
	private static final int COL_VEHICLE = 4;
	private static final int COL_CREATED = 5;
	private static final int COL_LAST_CHANGED = 6;

	/**
	 * The order must match the COL_ constants, which index both this array and the switch in
	 * getValueAt.
	 */
	private static final String[] COLUMN_NAMES = {"Vorgang", "Art", "Status", "Kennzeichen", "Fahrzeug", "Angelegt", "Geändert"};

	private DAT3Pane pane;
	private List<ContractOverview> contractOverview = new ArrayList<>();

	public ContractTableModel(DAT3Pane pane)
	{
		this.pane = pane;
	}

	/**
	 * Übernimmt die anzuzeigenden Vorgänge, null leert die Tabelle
	 * 
	 * @param contractOverview
	 */
	public void setContractOverview(List<ContractOverview> contractOverview)
	{
		// The list is copied, so later changes to the caller's list do not reach the table; null
		// gives an empty table.
		this.contractOverview = contractOverview != null ? new ArrayList<>(contractOverview) : new ArrayList<>();
		fireTableDataChanged();
	}

	/**
	 * Liefert den Vorgang der Zeile oder null, wenn es die Zeile nicht gibt
	 * 
	 * @param row
	 * @return
	 */
	public ContractOverview getContractOverviewAt(int row)
	{
		// Out-of-range rows, such as -1 from a table without selection, return null instead of
		// throwing.
		if (row < 0 || row >= contractOverview.size())
		{
			return null;
		}
		return contractOverview.get(row);
	}

	@Override
	public int getRowCount()
	{
		return contractOverview.size();
	}

	@Override
	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column)
	{
		if (column == COL_STATUS && pane.getCurrentStatusFilter() != null)
		{
			return "Status (gefiltert)";
		}
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// Unlike getContractOverviewAt, this does not check bounds, so rowIndex must be below
		// getRowCount().
		ContractOverview contract = contractOverview.get(rowIndex);
		switch (columnIndex)
		{
			case COL_NAME:
				return contract.getName();
			case COL_TYPE:
				// "vro_calculation" shows as "Kalkulation" and "vro_valuation" as "Bewertung"; any
				// other claim type, or null, is shown as it comes from the service.
				ContractType contractType = ContractType.findValue(contract.getClaimType());
				if (contractType == ContractType.Fahrzeuginstandsetzung)
				{
					return "Kalkulation";
				}
				else if (contractType == ContractType.Bewertung)
				{
					return "Bewertung";
				}
				return contract.getClaimType();
			case COL_STATUS:
				return contract.getStatusName();
			case COL_LICENSE_NUMBER:
				return contract.getLicenseNumber();
			case COL_VEHICLE:
				return contract.getVehicleDescription();
			case COL_CREATED:
				return formatDate(contract.getCreated());
			case COL_LAST_CHANGED:
				return formatDate(contract.getLastChanged());
			default:
				return null;
		}
	}

	private static String formatDate(XMLGregorianCalendar calendar)
	{
		if (calendar == null)
		{
			return null;
		}
		// Null dates give an empty cell; other dates are converted to a Date and formatted with
		// the shared format from Utils.
		return Utils.df_fullDateWithTime.format(calendar.toGregorianCalendar().getTime());
	}
}
