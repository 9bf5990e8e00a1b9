package de.bravania.client.dms.tools.dat3;

import javax.swing.DefaultListSelectionModel;

/**
 * Auswahlmodell für reine Anzeigelisten: jeder Auswahlversuch hinterlässt eine leere Auswahl.
 */
public class DisabledItemSelectionModel extends DefaultListSelectionModel
{
	private static final long serialVersionUID = 1L;

	@Override
	public void setSelectionInterval(int index0, int index1)
	{
		super.clearSelection();
	}

	@Override
	public void addSelectionInterval(int index0, int index1)
	{
		super.clearSelection();
	}
}
