/*
 * Opens the printer-config editor. It takes the XML path from the first argument, or uses a
 * default file name. If the file is missing, it offers to create an empty config. It then copies
 * the file to a ".bak" sibling and passes the path to the panel. Declining the creation offer ends
 * the launch without opening anything.
 */
package de.bravania.client.tools.printerConfigManager;

import de.bravania.client.tools.printerConfigManager.ui.forms.DruckManagerPanel;
import de.bravania.client.tools.printerConfigManager.xml.XMLWorker;
import de.bravania.client.tools.printerConfigManager.xml.schema.PrinterconfigDef;
import de.bravania.client.tools.printerConfigManager.xml.schema.PrintersDef;
import de.bravania.client.tools.printerConfigManager.xml.schema.TargetsDef;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class DruckManager {
	
	public static void main(String[] args) {
		String pathString = "manualPrinterConfig.xml";
		// Only the first argument is used; any further arguments are ignored.
		if (args.length>=1) {
			pathString = args[0];
		}
		launch(Path.of(pathString));
		// Printed once launch returns, including when the user declined to create the config.
		System.out.println("manuall launch");
	}
	
	public static void launch(Path path) {
		
		if (!path.toFile().exists()) {
			
			int result = JOptionPane.showConfirmDialog(null, "Es gibt noch keine Drucker-Config. Soll sie jetzt angelegt werden?", "Config nicht gefunden", JOptionPane.YES_NO_OPTION);
			// Closing the dialog counts as not YES, so no file is created.
			if(result != JOptionPane.YES_OPTION) {
				return;
			}
			generateBaseFile(path);
		}
		
		// The look-and-feel and the backup share one try, so a look-and-feel failure skips the
		// backup. Either failure is only logged, and the editor still opens.
		try {
			String laf = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(laf);
			
			// Example: "printers.xml" gets "printers.xml.bak" in the same directory, replacing any
			// earlier backup.
			Path backupPath = path.resolveSibling(path.getFileName().toString() + ".bak");
			Files.copy(path, backupPath, StandardCopyOption.REPLACE_EXISTING);
		} catch(Exception e) {
			System.err.println("Failed to create backup: " + e.getMessage());
		}
		
		DruckManagerPanel.launch(path);
		
	}

    /**
     * Writes empty printers and targets sections so the editor has a complete file to load.
     */
    private static void generateBaseFile(Path path) {
    	PrinterconfigDef config = new PrinterconfigDef();
    	config.setPrinters(new PrintersDef());
    	config.setTargets(new TargetsDef());
    	
    	XMLWorker.writeConfigToFile(config, path);
		
	}
}
