/*
 * Shows a list of program names in a scrollable list inside the panel inherited from BasePanel.
 */
package de.bravania.client.tools.printerConfigManager.ui.panels.Settings;

import de.bravania.client.tools.printerConfigManager.ui.panels.Settings.panles.BasePanel;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;

public class ProgramList extends BasePanel {

	public ProgramList(List<String> programms) {
		panel.setLayout(new BorderLayout());
		// The list is built from an array copy, so later changes to the passed list do not appear.
		panel.add(new JScrollPane(new JList<>(programms.toArray(new String[0]))));
	}

}
