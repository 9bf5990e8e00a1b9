// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createOrUpdateContractResponse", propOrder = {"_return"})
public class CreateOrUpdateContractResponse
{
	@XmlElement(name = "return")
	protected long _return;

	public long getReturn()
	{
		return _return;
	}

	public void setReturn(long value)
	{
		this._return = value;
	}
}
