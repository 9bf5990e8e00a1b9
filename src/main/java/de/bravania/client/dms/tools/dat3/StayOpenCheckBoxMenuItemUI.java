package de.bravania.client.dms.tools.dat3;

import javax.swing.MenuSelectionManager;
import javax.swing.plaf.basic.BasicCheckBoxMenuItemUI;

/**
 * Darstellung eines Checkbox-Menüeintrags, bei dem das Menü nach dem Umschalten geöffnet bleibt:
 * anders als in der Basisklasse wird der Auswahlpfad beim Klick nicht geleert.
 */
public class StayOpenCheckBoxMenuItemUI extends BasicCheckBoxMenuItemUI
{
	@Override
	protected void doClick(MenuSelectionManager msm)
	{
		menuItem.doClick(0);
	}
}
