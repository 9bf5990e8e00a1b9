// Stand-in for the vendor's generated DAT client package annotations (wsimport output of DAT's WSDL/XSD).
@jakarta.xml.bind.annotation.XmlSchema(namespace = "http://www.dat.eu/myclaim/soap/v2/ValuationService_N", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _external.dat3.valuationservice_n.eu.dat.myclaim.soap.v2.valuationservice_n;
