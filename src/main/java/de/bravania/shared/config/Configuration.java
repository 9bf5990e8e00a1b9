package de.bravania.shared.config;

import java.util.Properties;

/**
 * Server-side interface configuration. Keys are company-scoped: the placeholder "{company}" in a
 * key is replaced by the company code.
 */
public class Configuration
{

	private static final String	COMPANY_PLACEHOLDER	= "{company}";

	private final Properties	properties			= new Properties();

	public Configuration(Properties properties)
	{
		this.properties.putAll(properties);
	}

	public Configuration(Configuration copy)
	{
		this(copy.properties);
	}

	/**
	 * Returns a copy of all entries with their resolved keys.
	 */
	public Properties toProperties()
	{
		Properties copy = new Properties();
		copy.putAll(this.properties);
		return copy;
	}

	private static String resolveKey(int company, String key)
	{
		return key.replace(COMPANY_PLACEHOLDER, Integer.toString(company));
	}

	public String getString(int company, String key)
	{
		return this.properties.getProperty(resolveKey(company, key));
	}

	/**
	 * A null value deletes the key.
	 */
	public void setString(int company, String key, String value)
	{
		if (value == null)
		{
			delete(company, key);
		} else
		{
			this.properties.setProperty(resolveKey(company, key), value);
		}
	}

	public boolean getBoolean(int company, String key, boolean defaultValue)
	{
		String value = getString(company, key);
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	public void setBoolean(int company, String key, boolean value)
	{
		setString(company, key, Boolean.toString(value));
	}

	public void delete(int company, String key)
	{
		this.properties.remove(resolveKey(company, key));
	}

}
