/*
 * JAXB-bound root element printerconfig, holding a printers section and a targets section, written
 * in that order as set by propOrder. Both fields are mapped by field access and are null when the
 * section is absent from the file. DruckManagerPanel.launch fills them in before editing.
 */
package de.bravania.client.tools.printerConfigManager.xml.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Wurzel der Druckerkonfiguration: das Element "printerconfig" mit Druckern und Zielen.
 */
@XmlRootElement(name = "printerconfig")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "printerconfig_def", propOrder = {
		"printers",
		"targets"
})
public class PrinterconfigDef {

	protected PrintersDef printers;
	protected TargetsDef targets;

	public PrintersDef getPrinters() {
		return printers;
	}

	public void setPrinters(PrintersDef value) {
		this.printers = value;
	}

	public TargetsDef getTargets() {
		return targets;
	}

	public void setTargets(TargetsDef value) {
		this.targets = value;
	}

}
