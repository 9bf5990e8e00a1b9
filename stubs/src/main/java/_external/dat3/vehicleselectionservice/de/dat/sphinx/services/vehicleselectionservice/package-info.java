// Stand-in for the vendor's generated DAT client package annotations (wsimport output of DAT's WSDL/XSD).
@jakarta.xml.bind.annotation.XmlSchema(namespace = "http://sphinx.dat.de/services/VehicleSelectionService", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice;
