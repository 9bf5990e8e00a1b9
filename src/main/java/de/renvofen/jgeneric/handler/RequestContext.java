package de.renvofen.jgeneric.handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Kontext einer JGeneric-Anfrage: die Kontext-Parameter ("ctx"), die mit der Anfrage übertragen werden.
 */
public class RequestContext
{

	private final Map<String, Object> ctxParameters = new HashMap<>();

	public void appendCtxParameter(String key, String value)
	{
		ctxParameters.put(key, value);
	}

	/**
	 * @return	Der Wert oder null, wenn der Parameter fehlt
	 */
	public Object getCtxParameter(String key)
	{
		return ctxParameters.get(key);
	}

	/**
	 * @return	Alle Kontext-Parameter, nicht änderbar
	 */
	public Map<String, Object> getCtxParameters()
	{
		return Collections.unmodifiableMap(ctxParameters);
	}

}
