// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "claimAttributes", propOrder = {"vin"})
public class ClaimAttributes
{
	@XmlElement(name = "vin")
	protected String vin;

	public void setVin(String value)
	{
		this.vin = value;
	}

	public String getVin()
	{
		return vin;
	}
}
