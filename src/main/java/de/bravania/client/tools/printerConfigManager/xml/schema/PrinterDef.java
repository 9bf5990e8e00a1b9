package de.bravania.client.tools.printerConfigManager.xml.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Ein Drucker: der Druckername als Element "name", über das Attribut "ref" von den Zielen
 * referenziert.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "printer_def", propOrder = {
		"name"
})
public class PrinterDef {

	protected String name;
	@XmlAttribute(name = "ref")
	protected String ref;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String value) {
		this.ref = value;
	}

}
