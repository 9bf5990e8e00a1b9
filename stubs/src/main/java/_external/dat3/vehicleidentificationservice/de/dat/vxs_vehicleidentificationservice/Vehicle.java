// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "Vehicle")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Vehicle", propOrder = {"vehicleIdentNumber", "datECode", "manufacturerName", "baseModelName", "subModelName", "vehicleTypeName", "kbaNumbersN", "constructionTimeFrom", "constructionTimeTo", "identificationSource", "datECodeEquipment", "equipment", "techInfo", "vinEquipment"})
public class Vehicle
{
	@XmlElement(name = "VehicleIdentNumber")
	protected FieldString17 vehicleIdentNumber;
	@XmlElement(name = "DatECode")
	protected FieldString15 datECode;
	@XmlElement(name = "ManufacturerName")
	protected FieldString80 manufacturerName;
	@XmlElement(name = "BaseModelName")
	protected FieldString80 baseModelName;
	@XmlElement(name = "SubModelName")
	protected FieldString80 subModelName;
	@XmlElement(name = "VehicleTypeName")
	protected FieldString80 vehicleTypeName;
	@XmlElement(name = "KbaNumbersN")
	protected KbaNumbersN kbaNumbersN;
	@XmlElement(name = "ConstructionTimeFrom")
	protected FieldString15 constructionTimeFrom;
	@XmlElement(name = "ConstructionTimeTo")
	protected FieldString15 constructionTimeTo;
	@XmlElement(name = "IdentificationSource")
	protected String identificationSource;
	@XmlElement(name = "DATECodeEquipment")
	protected EquipmentSequence datECodeEquipment;
	@XmlElement(name = "Equipment")
	protected Equipment equipment;
	@XmlElement(name = "TechInfo")
	protected TechInfo techInfo;
	@XmlElement(name = "VINEquipment")
	protected List<VINEquipment> vinEquipment;

	// Generated JAXB classes give every single-valued field both a getter and a setter. This stub
	// has no getVehicleIdentNumber, and vehicleIdentNumber and techInfo are its only fields with
	// setters.
	public void setVehicleIdentNumber(FieldString17 value)
	{
		this.vehicleIdentNumber = value;
	}

	public FieldString15 getDatECode()
	{
		return datECode;
	}

	public FieldString80 getManufacturerName()
	{
		return manufacturerName;
	}

	public FieldString80 getBaseModelName()
	{
		return baseModelName;
	}

	public FieldString80 getSubModelName()
	{
		return subModelName;
	}

	public FieldString80 getVehicleTypeName()
	{
		return vehicleTypeName;
	}

	public KbaNumbersN getKbaNumbersN()
	{
		return kbaNumbersN;
	}

	public FieldString15 getConstructionTimeFrom()
	{
		return constructionTimeFrom;
	}

	public FieldString15 getConstructionTimeTo()
	{
		return constructionTimeTo;
	}

	public String getIdentificationSource()
	{
		return identificationSource;
	}

	public EquipmentSequence getDATECodeEquipment()
	{
		return datECodeEquipment;
	}

	public Equipment getEquipment()
	{
		return equipment;
	}

	public TechInfo getTechInfo()
	{
		return techInfo;
	}

	public void setTechInfo(TechInfo value)
	{
		this.techInfo = value;
	}

	public List<VINEquipment> getVINEquipment()
	{
		if (vinEquipment == null)
		{
			vinEquipment = new ArrayList<>();
		}
		return vinEquipment;
	}
}
