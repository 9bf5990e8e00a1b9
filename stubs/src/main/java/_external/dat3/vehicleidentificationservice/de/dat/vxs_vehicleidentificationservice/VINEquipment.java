// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VINEquipment", propOrder = {"avNumberDat"})
public class VINEquipment
{
	@XmlElement(name = "AvNumberDat")
	protected FieldString15 avNumberDat;

	public FieldString15 getAvNumberDat()
	{
		return avNumberDat;
	}
}
