// Stand-in for the vendor's generated DAT client package annotations (wsimport output of DAT's WSDL/XSD).
@jakarta.xml.bind.annotation.XmlSchema(namespace = "http://www.dat.de", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice;
