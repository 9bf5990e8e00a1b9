// Stand-in for the vendor's generated DAT client class (wsimport output of DAT's WSDL/XSD).
package _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "constructionTimePeriod", propOrder = {"constructionTimeMin"})
public class ConstructionTimePeriod
{
	@XmlElement(name = "constructionTimeMin")
	protected Integer constructionTimeMin;

	public Integer getConstructionTimeMin()
	{
		return constructionTimeMin;
	}

	public void setConstructionTimeMin(Integer value)
	{
		this.constructionTimeMin = value;
	}
}
