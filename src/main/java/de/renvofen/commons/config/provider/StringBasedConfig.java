/*
 * Config whose three string operations all forward to one provider, so storage is chosen by the
 * provider passed in.
 */
package de.renvofen.commons.config.provider;

import de.renvofen.commons.config.impl.AbstractCombinedStringBasedConfig;

/**
 * A {@link de.renvofen.commons.config.Config} whose values are kept by a provider.
 */
public class StringBasedConfig extends AbstractCombinedStringBasedConfig
{

	private final StringConfigPropertyProvider provider;

	public StringBasedConfig(StringConfigPropertyProvider provider)
	{
		this.provider = provider;
	}

	/**
	 * Each call is forwarded unchanged, so the provider's handling of null and missing keys is
	 * what Config sees.
	 */
	@Override
	protected String getProperty(String key)
	{
		return this.provider.getProperty(key);
	}

	@Override
	protected String setProperty(String key, String value)
	{
		return this.provider.setProperty(key, value);
	}

	@Override
	protected String deleteProperty(String key)
	{
		return this.provider.deleteProperty(key);
	}

}
