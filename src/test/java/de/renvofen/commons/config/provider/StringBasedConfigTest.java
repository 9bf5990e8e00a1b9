/*
 * Exercises StringBasedConfig against an in-memory StringConfigPropertyProvider backed by the
 * values map, so each test can inspect the exact strings that get stored. The tests cover missing
 * keys and defaults, typed round trips, null writes acting as deletes, a defaults adapter, and
 * byte arrays encrypted with a password. For the adapter, a key constant falls back to the value
 * of its __DEFAULT__ partner constant.
 */
package de.renvofen.commons.config.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.renvofen.commons.config.Config;
import de.renvofen.commons.crypt.CrypterException;

import java.awt.Dimension;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StringBasedConfigTest
{

	/**
	 * Key constants for the defaults adapter. COLOR has a __DEFAULT__COLOR partner that supplies
	 * its fallback, while SIZE has none, so a lookup of "ui.size" stays null.
	 */
	public static class Defaults
	{
		public static final String	COLOR				= "ui.color";
		public static final String	__DEFAULT__COLOR	= "blue";
		public static final String	SIZE				= "ui.size";
	}

	private final Map<String, String> values = new HashMap<String, String>();

	/**
	 * setProperty with null removes the key, so the map holds only keys that have a value. This
	 * lets the final equality check on the map see deletions.
	 */
	private final StringConfigPropertyProvider provider = new StringConfigPropertyProvider()
	{
		@Override
		public String getProperty(String key)
		{
			return values.get(key);
		}

		@Override
		public String setProperty(String key, String value)
		{
			return value == null ? values.remove(key) : values.put(key, value);
		}

		@Override
		public String deleteProperty(String key)
		{
			return values.remove(key);
		}
	};

	@Test
	void typedValuesMissingKeysAndNullDeletes()
	{
		Config config = new StringBasedConfig(provider);

		// On an absent key, getBoolean gives false, the object getters give null and the
		// two-argument forms return their supplied default. isNotEmpty gives false.
		assertFalse(config.getBoolean("missing"));
		assertTrue(config.getBoolean("missing", true));
		assertNull(config.getInteger("missing"));
		assertEquals(7, config.getInteger("missing", 7));
		assertNull(config.getLong("missing"));
		assertNull(config.getPoint("missing"));
		assertNull(config.getDimension("missing"));
		assertEquals(new Dimension(1, 2), config.getDimension("missing", new Dimension(1, 2)));
		assertNull(config.getLongArray("missing"));
		assertFalse(config.isNotEmpty("missing"));

		config.setInteger("int", 42);
		// The value is stored as text, so getLong must parse a number beyond the int range:
		// 9000000000 is above 2147483647.
		config.setString("long", "9000000000");
		config.setBoolean("bool", true);
		config.setPoint("point", new Point(-3, 4));
		config.setDimension("size", new Dimension(640, 480));
		config.setLongArray("longs", new long[] { 5L, -6L });
		// An empty array is stored as an empty string and must read back as an empty array, while
		// an absent key reads as null.
		config.setLongArray("empty", new long[0]);
		assertEquals(42, config.getInteger("int", 7));
		assertEquals(9000000000L, config.getLong("long"));
		assertTrue(config.getBoolean("bool"));
		assertEquals(new Point(-3, 4), config.getPoint("point"));
		assertEquals(new Dimension(640, 480), config.getDimension("size"));
		assertArrayEquals(new long[] { 5L, -6L }, config.getLongArray("longs"));
		assertArrayEquals(new long[0], config.getLongArray("empty"));
		assertTrue(config.isNotEmpty("int"));

		// Passing null to a setter removes the key just as delete does. Only the two long arrays
		// remain, stored as comma-separated text such as "5,-6".
		config.setInteger("int", null);
		config.setString("long", null);
		config.setPoint("point", null);
		config.setDimension("size", null);
		config.delete("bool");
		assertEquals(Map.of("longs", "5,-6", "empty", ""), values);
	}

	@Test
	void defaultsAdapterFallsBackToDefaultPartner()
	{
		Config config = new StringBasedConfig(new StringDefaultsProviderAdapter(Defaults.class, provider));

		assertEquals("blue", config.getString("ui.color"));
		assertNull(config.getString("ui.size"));
		// The write goes through to the wrapped provider, and a stored value hides the default.
		// Once the key is deleted, the default shows again.
		config.setString("ui.color", "red");
		assertEquals("red", config.getString("ui.color"));
		assertEquals("red", values.get("ui.color"));
		config.delete("ui.color");
		assertEquals("blue", config.getString("ui.color"));
	}

	@Test
	void byteArrayIsEncryptedWithPassword() throws CrypterException
	{
		Config config = new StringBasedConfig(provider);
		char[] password = "geheim".toCharArray();

		assertNull(config.getByteArray("secret", password));
		config.setByteArray("secret", "Passwort".getBytes(), password);
		// The stored string must not contain the plain text. Reading with another password must
		// throw CrypterException rather than return other bytes.
		assertFalse(values.get("secret").contains("Passwort"));
		assertArrayEquals("Passwort".getBytes(), config.getByteArray("secret", password));
		assertThrows(CrypterException.class, () -> config.getByteArray("secret", "falsch".toCharArray()));
	}

}
