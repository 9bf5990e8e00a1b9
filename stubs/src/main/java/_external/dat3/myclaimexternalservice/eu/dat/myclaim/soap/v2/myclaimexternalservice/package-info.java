// Stand-in for the vendor's generated DAT client package annotations (wsimport output of DAT's WSDL/XSD).
@jakarta.xml.bind.annotation.XmlSchema(namespace = "http://www.dat.eu/myclaim/soap/v2/MyClaimExternalService", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;
