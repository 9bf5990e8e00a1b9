package de.bravania.client.dms.tools.dat3;

import _external.dat3.myclaimexternalservice.de.dat.vxs.Dossier;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

/**
 * Hilfsfunktionen zum myClaim-Dienst (MyClaimExternalService) der DAT
 */
public class DAT3MyClaimHelper
{
	private static JAXBContext vxsJAXB = null;

	/**
	 * Liefert den JAXB-Kontext für das VXS-Modell des myClaim-Dienstes. Er wird einmal je JVM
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
