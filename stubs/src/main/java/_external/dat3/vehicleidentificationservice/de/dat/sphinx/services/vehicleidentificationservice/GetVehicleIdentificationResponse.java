// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice;

import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Vehicle;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Generated JAXB classes give each single-valued field a setter, but this stub has no setVXS.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getVehicleIdentificationResponse", propOrder = {"vxs"})
public class GetVehicleIdentificationResponse
{
	@XmlElement(name = "VXS", namespace = "http://www.dat.de")
	protected VXS vxs;

	public VXS getVXS()
	{
		return vxs;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"vehicle"})
	public static class VXS
	{
		@XmlElement(name = "Vehicle", namespace = "http://www.dat.de")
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
}
