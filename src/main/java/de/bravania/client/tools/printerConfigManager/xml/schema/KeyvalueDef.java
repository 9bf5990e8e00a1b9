package de.bravania.client.tools.printerConfigManager.xml.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Eine Umgebungsvariable eines Ziels (Element "env"). Ihr Wert steht direkt in "value" oder
 * kommt über "ref" von einem Drucker; "value" hat Vorrang.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "keyvalue_def")
public class KeyvalueDef {

	@XmlAttribute(name = "env", required = true)
	protected String env;
	@XmlAttribute(name = "value")
	protected String value;
	@XmlAttribute(name = "ref")
	protected String ref;

	public String getEnv() {
		return env;
	}

	public void setEnv(String value) {
		this.env = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String value) {
		this.ref = value;
	}

}
