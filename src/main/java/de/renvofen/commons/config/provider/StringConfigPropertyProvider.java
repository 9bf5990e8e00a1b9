package de.renvofen.commons.config.provider;

/**
 * Source of the string values behind a {@link StringBasedConfig}.
 */
public interface StringConfigPropertyProvider
{

	/**
	 * Returns the value of the key, or null when it is missing.
	 */
	public String getProperty(String key);

	/**
	 * Stores the value and returns the previous one, or null. A null value removes the key.
	 */
	public String setProperty(String key, String value);

	/**
	 * Removes the key and returns the previous value, or null.
	 */
	public String deleteProperty(String key);

}
