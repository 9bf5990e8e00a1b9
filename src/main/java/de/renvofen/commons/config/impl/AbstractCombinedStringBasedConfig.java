/*
 * Maps each typed Config call onto three string operations a subclass supplies: reads go through
 * getProperty and parse the text, writes format the value and call setProperty, and deletes call
 * deleteProperty. Text that does not parse surfaces as an unchecked NumberFormatException, while a
 * missing key gives null or the given default. Byte arrays are the one encrypted type.
 * setByteArray derives a key from the password with a fresh salt, encrypts the value, and stores
 * salt, IV and cipher text together, so getByteArray can rebuild the same key from the same
 * password.
 */
package de.renvofen.commons.config.impl;

import de.renvofen.commons.config.Config;
import de.renvofen.commons.crypt.CrypterException;

import java.awt.Dimension;
import java.awt.Point;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements every typed {@link Config} method on string values kept by the subclass. Numbers and
 * booleans are stored as their text, Point as "x,y", Dimension as "width,height", long[] as a
 * comma list and byte[] encrypted (PBKDF2 + AES-GCM) as Base64 of salt, IV and cipher text.
 */
public abstract class AbstractCombinedStringBasedConfig implements Config
{

	/**
	 * Salt size in bytes. Together with IV_LENGTH it fixes the 28-byte header that getByteArray
	 * reads, so changing either one makes stored values unreadable.
	 */
	private static final int		SALT_LENGTH			= 16;
	private static final int		IV_LENGTH			= 12;
	/**
	 * PBKDF2 rounds. This cost is paid on every get and set of a byte array, because the key is
	 * derived anew in each call.
	 */
	private static final int		KEY_ITERATIONS		= 65536;
	/**
	 * Key length in bits, giving a 32-byte AES key.
	 */
	private static final int		KEY_LENGTH			= 256;
	/**
	 * GCM tag length in bits. It adds 16 bytes to each cipher text and makes a wrong password fail
	 * in doFinal.
	 */
	private static final int		TAG_LENGTH			= 128;

	private static final SecureRandom	RANDOM				= new SecureRandom();

	/**
	 * Returns the value of the key, or null when it is missing.
	 */
	protected abstract String getProperty(String key);

	/**
	 * Stores the value and returns the previous one, or null. A null value removes the key.
	 */
	protected abstract String setProperty(String key, String value);

	/**
	 * Removes the key and returns the previous value, or null.
	 */
	protected abstract String deleteProperty(String key);

	/**
	 * Splits comma-separated integers without trimming. "10,20" gives {10, 20}, while "10, 20"
	 * throws NumberFormatException. Callers read only the first two entries.
	 */
	private static int[] parseInts(String value)
	{
		String[] parts = value.split(",");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			result[i] = Integer.parseInt(parts[i]);
		}
		return result;
	}

	@Override
	public String getString(String key)
	{
		return getProperty(key);
	}

	@Override
	public String getString(String key, String defaultValue)
	{
		String value = getProperty(key);
		return value != null ? value : defaultValue;
	}

	@Override
	public void setString(String key, String value)
	{
		setProperty(key, value);
	}

	@Override
	public Integer getInteger(String key)
	{
		String value = getProperty(key);
		// Non-numeric text throws NumberFormatException. The overload with a default applies the
		// default only to a missing key, not to bad text.
		return value != null ? Integer.valueOf(value) : null;
	}

	@Override
	public Integer getInteger(String key, Integer defaultValue)
	{
		Integer value = getInteger(key);
		return value != null ? value : defaultValue;
	}

	@Override
	public void setInteger(String key, Integer value)
	{
		setProperty(key, value != null ? value.toString() : null);
	}

	@Override
	public Long getLong(String key)
	{
		String value = getProperty(key);
		return value != null ? Long.valueOf(value) : null;
	}

	@Override
	public boolean getBoolean(String key)
	{
		return getBoolean(key, false);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		// Only "true", in any letter case, gives true. Any other stored text gives false rather
		// than the default.
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	@Override
	public void setBoolean(String key, boolean value)
	{
		setProperty(key, Boolean.toString(value));
	}

	@Override
	public Point getPoint(String key)
	{
		String value = getProperty(key);
		if (value == null)
		{
			return null;
		}
		int[] coordinates = parseInts(value);
		return new Point(coordinates[0], coordinates[1]);
	}

	@Override
	public void setPoint(String key, Point value)
	{
		// Point (3, 4) is stored as "3,4". A null value goes to setProperty, whose contract
		// removes the key.
		setProperty(key, value != null ? value.x + "," + value.y : null);
	}

	@Override
	public Dimension getDimension(String key)
	{
		String value = getProperty(key);
		if (value == null)
		{
			return null;
		}
		int[] size = parseInts(value);
		return new Dimension(size[0], size[1]);
	}

	@Override
	public Dimension getDimension(String key, Dimension defaultValue)
	{
		Dimension value = getDimension(key);
		return value != null ? value : defaultValue;
	}

	@Override
	public void setDimension(String key, Dimension value)
	{
		setProperty(key, value != null ? value.width + "," + value.height : null);
	}

	@Override
	public long[] getLongArray(String key)
	{
		String value = getProperty(key);
		if (value == null)
		{
			return null;
		}
		// Needed because "".split(",") yields one empty part that Long.parseLong would reject.
		// setLongArray writes an empty array as "", so it round-trips to long[0].
		if (value.isEmpty())
		{
			return new long[0];
		}
		String[] parts = value.split(",");
		long[] result = new long[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			result[i] = Long.parseLong(parts[i]);
		}
		return result;
	}

	@Override
	public void setLongArray(String key, long[] value)
	{
		if (value == null)
		{
			deleteProperty(key);
			return;
		}
		// Writes {3, 7} as "3,7" with no spaces, the form getLongArray splits.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < value.length; i++)
		{
			if (i > 0)
			{
				text.append(',');
			}
			text.append(value[i]);
		}
		setProperty(key, text.toString());
	}

	@Override
	public byte[] getByteArray(String key, char[] password) throws CrypterException
	{
		String value = getProperty(key);
		if (value == null)
		{
			return null;
		}
		try
		{
			ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(value));
			// Fewer than 28 decoded bytes cannot hold salt and IV. This CrypterException is not
			// caught below, since it is neither of the listed exception types.
			if (data.remaining() < SALT_LENGTH + IV_LENGTH)
			{
				throw new CrypterException("Verschlüsselter Wert von '" + key + "' ist zu kurz");
			}
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			// Reads in the order setByteArray wrote: salt, then IV, then everything left as cipher
			// text with its tag.
			data.get(salt).get(iv);
			byte[] encrypted = new byte[data.remaining()];
			data.get(encrypted);
			// A wrong password or altered data fails the tag check in doFinal. That failure and
			// bad Base64 both become CrypterException in the catch.
			return createCipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(encrypted);
		} catch (IllegalArgumentException | GeneralSecurityException e)
		{
			throw new CrypterException("Wert von '" + key + "' konnte nicht entschlüsselt werden", e);
		}
	}

	@Override
	public void setByteArray(String key, byte[] value, char[] password) throws CrypterException
	{
		if (value == null)
		{
			deleteProperty(key);
			return;
		}
		// Salt and IV are drawn fresh on every call, so storing the same value twice gives
		// different text and never repeats an IV under one key.
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(salt);
		RANDOM.nextBytes(iv);
		try
		{
			byte[] encrypted = createCipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(value);
			// A 4-byte value gives 20 bytes of cipher text including the tag, 48 bytes in all and
			// 64 Base64 characters.
			ByteBuffer data = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + encrypted.length);
			data.put(salt).put(iv).put(encrypted);
			setProperty(key, Base64.getEncoder().encodeToString(data.array()));
		} catch (GeneralSecurityException e)
		{
			throw new CrypterException("Wert von '" + key + "' konnte nicht verschlüsselt werden", e);
		}
	}

	private static Cipher createCipher(int mode, char[] password, byte[] salt, byte[] iv) throws GeneralSecurityException
	{
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// The same password and salt always give the same key, which is how decryption finds it
		// again.
		byte[] keyBytes = factory.generateSecret(new PBEKeySpec(password, salt, KEY_ITERATIONS, KEY_LENGTH)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_LENGTH, iv));
		return cipher;
	}

	@Override
	public boolean isNotEmpty(String key)
	{
		String value = getProperty(key);
		// Text made only of spaces counts as not empty.
		return value != null && !value.isEmpty();
	}

	@Override
	public void delete(String key)
	{
		deleteProperty(key);
	}

}
