package de.bravania.client.dms.tools.dat3;

import _external.dat3.valuationservice_n.de.dat.vxs.Dossier;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

/**
 * Hilfsfunktionen zum Bewertungsdienst (ValuationService_n) der DAT
 */
public class DAT3ValuationHelper
{
	private static JAXBContext vxsJAXB = null;

	/**
	 * Liefert den JAXB-Kontext für das VXS-Modell des Bewertungsdienstes. Er wird einmal je JVM
	 * erzeugt.
	 * 
	 * @return
	 * @throws JAXBException
	 */
	public static synchronized JAXBContext getVXSJAXB() throws JAXBException
	{
		if (vxsJAXB == null)
		{
			vxsJAXB = JAXBContext.newInstance(Dossier.class);
		}
		return vxsJAXB;
	}
}
