// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contractOverview", propOrder = {"contractId", "name", "claimType", "statusId", "statusName", "licenseNumber", "vehicleDescription", "created", "lastChanged"})
public class ContractOverview
{
	@XmlElement(name = "contractId")
	protected long contractId;
	@XmlElement(name = "name")
	protected String name;
	@XmlElement(name = "claimType")
	protected String claimType;
	@XmlElement(name = "statusId")
	protected Long statusId;
	@XmlElement(name = "statusName")
	protected String statusName;
	@XmlElement(name = "licenseNumber")
	protected String licenseNumber;
	@XmlElement(name = "vehicleDescription")
	protected String vehicleDescription;
	@XmlElement(name = "created")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar created;
	@XmlElement(name = "lastChanged")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar lastChanged;

	public long getContractId()
	{
		return contractId;
	}

	public String getName()
	{
		return name;
	}

	public String getClaimType()
	{
		return claimType;
	}

	public Long getStatusId()
	{
		return statusId;
	}

	public String getStatusName()
	{
		return statusName;
	}

	public String getLicenseNumber()
	{
		return licenseNumber;
	}

	public String getVehicleDescription()
	{
		return vehicleDescription;
	}

	public XMLGregorianCalendar getCreated()
	{
		return created;
	}

	public XMLGregorianCalendar getLastChanged()
	{
		return lastChanged;
	}

	public void setContractId(long value)
	{
		this.contractId = value;
	}

	public void setName(String value)
	{
		this.name = value;
	}

	public void setClaimType(String value)
	{
		this.claimType = value;
	}

	public void setStatusId(Long value)
	{
		this.statusId = value;
	}

	public void setStatusName(String value)
	{
		this.statusName = value;
	}

	public void setLicenseNumber(String value)
	{
		this.licenseNumber = value;
	}

	public void setVehicleDescription(String value)
	{
		this.vehicleDescription = value;
	}

	public void setCreated(XMLGregorianCalendar value)
	{
		this.created = value;
	}

	public void setLastChanged(XMLGregorianCalendar value)
	{
		this.lastChanged = value;
	}
}
