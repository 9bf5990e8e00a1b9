package de.bravania.client.tools.printerConfigManager.xml.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "printers_def", propOrder = {
		"printer"
})
public class PrintersDef {

	// With FIELD access and no @XmlElement, each entry maps to a "printer" element.
	protected List<PrinterDef> printer;

	/**
	 * Gets the value of the printer property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the printer property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getPrinter().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link PrinterDef }
	 *
	 *
	 * @return
	 * The value of the printer property.
	 */
	public List<PrinterDef> getPrinter() {
		// Created lazily, so the getter never returns null, even when the XML has no printer
		// elements.
		if (printer == null) {
			printer = new ArrayList<PrinterDef>();
		}
		return this.printer;
	}

}
