package de.bravania.client.tools.printerConfigManager.xml.schema;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Umgang mit einer Variable, die ein früherer Suchschritt schon gesetzt hat: behalten oder
 * überschreiben.
 */
@XmlType(name = "duplicateDealing_type")
@XmlEnum
public enum DuplicateDealingType {

	@XmlEnumValue("keep")
	KEEP,
	@XmlEnumValue("overwrite")
	OVERWRITE;

}
