package de.renvofen.commons.config;

import de.renvofen.commons.crypt.CrypterException;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Typed access to a key/value configuration. Getters returning an object give null for a
 * missing key; setters given null delete the key.
 */
public interface Config
{

	public String getString(String key);

	public String getString(String key, String defaultValue);

	public void setString(String key, String value);

	public Integer getInteger(String key);

	public Integer getInteger(String key, Integer defaultValue);

	public void setInteger(String key, Integer value);

	public Long getLong(String key);

	/**
	 * A missing key gives false.
	 */
	public boolean getBoolean(String key);

	public boolean getBoolean(String key, boolean defaultValue);

	public void setBoolean(String key, boolean value);

	public Point getPoint(String key);

	public void setPoint(String key, Point value);

	public Dimension getDimension(String key);

	public Dimension getDimension(String key, Dimension defaultValue);

	public void setDimension(String key, Dimension value);

	public long[] getLongArray(String key);

	public void setLongArray(String key, long[] value);

	/**
	 * Decrypts the stored value with the password; null when the key is missing.
	 */
	public byte[] getByteArray(String key, char[] password) throws CrypterException;

	/**
	 * Stores the value encrypted with the password.
	 */
	public void setByteArray(String key, byte[] value, char[] password) throws CrypterException;

	/**
	 * True when the key holds a value that is not the empty string.
	 */
	public boolean isNotEmpty(String key);

	public void delete(String key);

}
