package de.bravania.client.tools.printerConfigManager.xml.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "target_def", propOrder = {
		"env"
})
public class TargetDef {

	// Each KeyvalueDef maps to one "env" element, kept in document order.
	protected List<KeyvalueDef> env;
	// Null when the attribute is absent; unlike TargetsDef, no default is substituted.
	@XmlAttribute(name = "username")
	protected String username;
	@XmlAttribute(name = "hostname")
	protected String hostname;

	/**
	 * Gets the value of the env property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the env property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getEnv().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link KeyvalueDef }
	 *
	 *
	 * @return
	 * The value of the env property.
	 */
	public List<KeyvalueDef> getEnv() {
		// Created lazily, so callers always get a list that is written back on marshalling.
		if (env == null) {
			env = new ArrayList<KeyvalueDef>();
		}
		return this.env;
	}

	/**
	 * Gets the value of the username property.
	 *
	 * @return
	 * possible object is
	 * {@link String }
	 *
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Sets the value of the username property.
	 *
	 * @param value
	 * allowed object is
	 * {@link String }
	 *
	 */
	public void setUsername(String value) {
		this.username = value;
	}

	/**
	 * Gets the value of the hostname property.
	 *
	 * @return
	 * possible object is
	 * {@link String }
	 *
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * Sets the value of the hostname property.
	 *
	 * @param value
	 * allowed object is
	 * {@link String }
	 *
	 */
	public void setHostname(String value) {
		this.hostname = value;
	}

}
