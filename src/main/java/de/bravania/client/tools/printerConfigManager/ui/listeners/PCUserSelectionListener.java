/*
 * Callback that receives the Target of a selected user.
 */
package de.bravania.client.tools.printerConfigManager.ui.listeners;

import de.bravania.client.tools.printerConfigManager.ui.panels.Settings.Target;

public interface PCUserSelectionListener {
	public void onUserSelected(Target target);
}
