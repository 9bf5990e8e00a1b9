/*
 * Pairs a ReturnType with a JSON payload; both fields are final, set once in the constructor and
 * only read back through getters.
 */
package de.bravania.client.dms.tools.ford.vlm;

import org.json.JSONObject;

/**
 * Ergebnis des VLM-Auswahldialogs
 */
public class VLMReturn
{
	public enum ReturnType
	{
		/**
		 * The case in which result carries a package.
		 */
		APPROVED_PACKAGE,
		CANCELLED
	}

	private final ReturnType returnType;

	/** das ausgewaehlte Paket (null, wenn abgebrochen) */
	private final JSONObject result;

	public VLMReturn(ReturnType returnType, JSONObject result)
	{
		this.returnType = returnType;
		this.result = result;
	}

	public ReturnType getReturnType()
	{
		return returnType;
	}

	public JSONObject getResult()
	{
		return result;
	}
}
