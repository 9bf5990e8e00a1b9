// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.myclaimexternalservice.de.dat.vxs;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Dossier", propOrder = {"vehicle"})
public class Dossier
{
	@XmlElement(name = "Vehicle")
	protected Vehicle vehicle;

	public Vehicle getVehicle()
	{
		return vehicle;
	}
}
