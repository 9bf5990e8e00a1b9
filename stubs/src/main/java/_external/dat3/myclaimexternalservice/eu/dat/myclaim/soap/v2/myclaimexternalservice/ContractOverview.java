// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contractOverview", propOrder = {"contractId", "claimType", "statusId"})
public class ContractOverview
{
	@XmlElement(name = "contractId")
	protected long contractId;
	@XmlElement(name = "claimType")
	protected String claimType;
	@XmlElement(name = "statusId")
	protected Long statusId;

	public long getContractId()
	{
		return contractId;
	}

	public String getClaimType()
	{
		return claimType;
	}

	public Long getStatusId()
	{
		return statusId;
	}
}
