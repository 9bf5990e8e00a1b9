package de.bravania.client.dms.tools.dat3;

import de.renvofen.commons.config.Config;

import javax.swing.JComponent;

/**
 * Modale Fahrzeugauswahl über die Modellstruktur der DAT (Hersteller, Modell, Untermodell).
 */
public class VehicleIdentificationPane
{
	/**
	 * Zeigt die Fahrzeugauswahl an und wartet, bis sie geschlossen wird
	 * 
	 * @param parent
	 * @param dat3
	 * @param network
	 * @param config
	 * @return der DAT-E-Code des gewählten Fahrzeugs oder null, wenn abgebrochen wurde
	 */
	public static String showIdentificationPane(JComponent parent, DAT3Interface dat3, String network, Config config)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
