/*
 * Base for settings panels: subclasses fill the shared JPanel, and getPanel returns it.
 */
package de.bravania.client.tools.printerConfigManager.ui.panels.Settings.panles;

import javax.swing.JPanel;

public abstract class BasePanel {
	
	protected JPanel panel = new JPanel();
	
	public JPanel getPanel() {
		return this.panel;
	}
}
