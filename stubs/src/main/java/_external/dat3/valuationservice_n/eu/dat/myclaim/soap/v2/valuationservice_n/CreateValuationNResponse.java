// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.valuationservice_n.eu.dat.myclaim.soap.v2.valuationservice_n;

import _external.dat3.valuationservice_n.de.dat.vxs.Dossier;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createValuationNResponse", propOrder = {"vxs"})
public class CreateValuationNResponse
{
	@XmlElement(name = "VXS", namespace = "http://www.dat.de")
	protected CreateValuationNResponse.VXS vxs;

	public VXS getVXS()
	{
		return vxs;
	}

	public void setVXS(VXS value)
	{
		this.vxs = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"dossier"})
	public static class VXS
	{
		@XmlElement(name = "Dossier", namespace = "http://www.dat.de")
		protected List<Dossier> dossier;

		public List<Dossier> getDossier()
		{
			if (dossier == null)
			{
				dossier = new ArrayList<>();
			}
			return dossier;
		}
	}
}
