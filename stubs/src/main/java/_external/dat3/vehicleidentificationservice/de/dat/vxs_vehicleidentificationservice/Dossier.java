// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice;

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

	public void setVehicle(Vehicle value)
	{
		this.vehicle = value;
	}
}
