// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;

import _external.dat3.myclaimexternalservice.de.dat.vxs.Dossier;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contractDetails", propOrder = {"dossier"})
public class ContractDetails
{
	@XmlElement(name = "Dossier", namespace = "http://www.dat.de")
	protected Dossier dossier;

	public Dossier getDossier()
	{
		return dossier;
	}

	public void setDossier(Dossier value)
	{
		this.dossier = value;
	}
}
