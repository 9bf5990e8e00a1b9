/*
 * Shows a login panel in an input dialog and, if the dialog returns 4, prints the three entered
 * fields; otherwise it prints Abbruch to standard error.
 */
package tests;

import de.bravania.client.dms.tools.SchwackeNETLoginPanel;
import de.bravania.client.ui.UIUtils;

public class UITest
{
	public static void main(String[] args)
	{
		SchwackeNETLoginPanel loginPanel = new SchwackeNETLoginPanel();
		int result =UIUtils.showInputDialog(null, loginPanel, "Schwacke Login", "Header Login", "Login", null);
		if (result == 4)
		{
			System.out.println(loginPanel.getHaendlerNummer().getText());
			System.out.println(loginPanel.getUsername().getText());
			System.out.println(new String(loginPanel.getPassword().getPassword()));
		}
		else
		{
			System.err.println("Abbruch");
		}
	}
}
