// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EquipmentSequence", propOrder = {"equipmentPosition"})
public class EquipmentSequence
{
	@XmlElement(name = "EquipmentPosition")
	protected List<EquipmentPosition> equipmentPosition;

	public List<EquipmentPosition> getEquipmentPosition()
	{
		if (equipmentPosition == null)
		{
			equipmentPosition = new ArrayList<>();
		}
		return equipmentPosition;
	}
}
