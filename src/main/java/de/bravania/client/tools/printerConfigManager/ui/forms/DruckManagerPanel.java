package de.bravania.client.tools.printerConfigManager.ui.forms;

import java.nio.file.Path;

/**
 * Editor der Druckerkonfiguration: Drucker, Ziele (Benutzer/Host) mit ihren Variablen und die
 * Sucheinstellungen.
 */
public class DruckManagerPanel {

	/**
	 * Öffnet den Editor für die Konfigurationsdatei.
	 */
	public static void launch(Path path) {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
