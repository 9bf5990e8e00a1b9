// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.myclaimexternalservice.de.dat.vxs;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KbaNumbersN", propOrder = {"kbaNumber"})
public class KbaNumbersN
{
	@XmlElement(name = "KbaNumber")
	protected List<String> kbaNumber;

	public List<String> getKbaNumber()
	{
		if (kbaNumber == null)
		{
			kbaNumber = new ArrayList<>();
		}
		return kbaNumber;
	}
}
