// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.valuationservice_n.de.dat.vxs;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Vehicle", propOrder = {"kbaNumbersN"})
public class Vehicle
{
	@XmlElement(name = "KbaNumbersN")
	protected KbaNumbersN kbaNumbersN;

	public KbaNumbersN getKbaNumbersN()
	{
		return kbaNumbersN;
	}
}
