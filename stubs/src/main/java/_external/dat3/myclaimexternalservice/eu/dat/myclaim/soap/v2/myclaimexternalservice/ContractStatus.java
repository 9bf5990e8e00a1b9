// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contractStatus", propOrder = {"statusId", "name"})
public class ContractStatus
{
	@XmlElement(name = "statusId")
	protected Long statusId;
	@XmlElement(name = "name")
	protected String name;

	public Long getStatusId()
	{
		return statusId;
	}

	public String getName()
	{
		return name;
	}

	public void setStatusId(Long value)
	{
		this.statusId = value;
	}

	public void setName(String value)
	{
		this.name = value;
	}
}
