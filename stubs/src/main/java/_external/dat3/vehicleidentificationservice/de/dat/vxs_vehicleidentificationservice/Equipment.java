// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * This stub has getters only, while generated JAXB classes also give both fields setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Equipment", propOrder = {"seriesEquipment", "specialEquipment"})
public class Equipment
{
	@XmlElement(name = "SeriesEquipment")
	protected EquipmentSequence seriesEquipment;
	@XmlElement(name = "SpecialEquipment")
	protected EquipmentSequence specialEquipment;

	public EquipmentSequence getSeriesEquipment()
	{
		return seriesEquipment;
	}

	public EquipmentSequence getSpecialEquipment()
	{
		return specialEquipment;
	}
}
