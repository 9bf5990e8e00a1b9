// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.myclaimexternalservice.de.dat.vxs;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Dossier", propOrder = {"vehicle", "any"})
public class Dossier
{
	@XmlElement(name = "Vehicle")
	protected Vehicle vehicle;

	/** Die übrigen Angaben des Dossiers */
	@XmlAnyElement
	protected List<Element> any;

	public Vehicle getVehicle()
	{
		return vehicle;
	}
}
