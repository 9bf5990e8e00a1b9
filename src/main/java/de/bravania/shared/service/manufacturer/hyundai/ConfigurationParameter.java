/*
 * Key strings for the Hyundai interface configuration. Each key contains a {company} placeholder
 * that callers replace with the company number before the lookup; for example, DEALER_ID for
 * company 1 becomes company[1].dealer-id.
 */
package de.bravania.shared.service.manufacturer.hyundai;

/**
 * Schlüssel der Hyundai-Schnittstellenkonfiguration (M015). "{company}" wird durch die Firmennummer ersetzt.
 */
public interface ConfigurationParameter
{
	public static final String	DEALER_ID				= "company[{company}].dealer-id";
	public static final String	HERSTELLERCODE			= "company[{company}].hc";
	public static final String	WORKSHOP_AUTOMATION_ENABLED	= "company[{company}].wa.enabled";
	public static final String	HGSI_ENABLED			= "company[{company}].hgsi.enabled";
	public static final String	DIH_ENABLED				= "company[{company}].dih.enabled";
	/**
	 * The dih keys share the prefix company[{company}].dih, and the parts-order, wholesale and
	 * iris switches sit one level below it.
	 */
	public static final String	DIH_SENDER_CODE			= "company[{company}].dih.sender-code";
	public static final String	DIH_AUTHORIZATION_KEY	= "company[{company}].dih.authorization-key";
	public static final String	DIH_MOBIS_SUFFIX		= "company[{company}].dih.mobis-suffix";
	public static final String	DIH_PARTS_ORDER_ENABLED	= "company[{company}].dih.parts-order.enabled";
	public static final String	DIH_WHOLESALE_ENABLED	= "company[{company}].dih.wholesale.enabled";
	public static final String	DIH_IRIS_ENABLED		= "company[{company}].dih.iris.enabled";
}
