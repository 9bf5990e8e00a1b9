package de.bravania.client.tools.printerConfigManager.ui.panels.Settings;

import java.util.List;

public class ProgramList {

	public ProgramList(List<String> programms) {
	}

}
