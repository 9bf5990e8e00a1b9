// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "networkType")
@XmlEnum
public enum NetworkType
{
	@XmlEnumValue("DAT")
	DAT("DAT"),
	@XmlEnumValue("ANIA")
	ANIA("ANIA");

	private final String value;

	NetworkType(String value)
	{
		this.value = value;
	}

	public String value()
	{
		return value;
	}
}
