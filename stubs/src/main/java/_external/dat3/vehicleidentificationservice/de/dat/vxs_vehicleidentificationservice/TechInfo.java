// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import org.w3c.dom.Element;

@XmlRootElement(name = "TechInfo")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TechInfo", propOrder = {"any"})
public class TechInfo
{
	@XmlAnyElement
	protected List<Element> any;
}
