package de.bravania.client.tools.printerConfigManager.xml.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Reihenfolge der Suche nach einem vollen Treffer (Benutzer und Host): zuerst nur der Host, dann
 * nur der Benutzer, oder umgekehrt.
 */
@XmlType(name = "searchSequence_type")
@XmlEnum
public enum SearchSequenceType {

	@XmlEnumValue("fullThenHost")
	FULL_THEN_HOST,
	@XmlEnumValue("fullThenUser")
	FULL_THEN_USER;

}
