package de.bravania.client.tools.printerConfigManager.ui.panels.Settings;

import de.bravania.client.tools.printerConfigManager.xml.schema.TargetDef;

/**
 * Ein Ziel der Druckerkonfiguration (Benutzer und/oder Host), wie es der Editor zur Auswahl
 * anbietet.
 */
public class Target {

	private final TargetDef targetDef;

	public Target(TargetDef targetDef) {
		this.targetDef = targetDef;
	}

	public TargetDef getTargetDef() {
		return this.targetDef;
	}

	@Override
	public String toString() {
		String username = this.targetDef.getUsername() == null ? "*" : this.targetDef.getUsername();
		String hostname = this.targetDef.getHostname() == null ? "*" : this.targetDef.getHostname();
		return username + " @ " + hostname;
	}
}
