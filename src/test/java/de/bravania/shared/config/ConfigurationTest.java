/*
 * Checks the {company} placeholder in Configuration keys, and that the copy constructor yields a
 * configuration independent of its source.
 */
package de.bravania.shared.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigurationTest
{

	@Test
	void companyPlaceholderAndIndependentCopy()
	{
		Properties properties = new Properties();
		properties.setProperty("company[3].hc", "H");
		Configuration loaded = new Configuration(properties);
		Configuration copy = new Configuration(loaded);

		// The placeholder takes the company number, so company 3 reads company[3].hc. Company 4
		// has no such key and gets null.
		assertEquals("H", copy.getString(3, "company[{company}].hc"));
		assertNull(copy.getString(4, "company[{company}].hc"));
		copy.setBoolean(4, "company[{company}].dih.enabled", true);
		// Setting null removes the key, which is why toProperties lacks company[3].hc below.
		copy.setString(3, "company[{company}].hc", null);

		assertTrue(copy.getBoolean(4, "company[{company}].dih.enabled", false));
		assertFalse(copy.getBoolean(5, "company[{company}].dih.enabled", false));
		assertEquals("true", copy.toProperties().getProperty("company[4].dih.enabled"));
		assertNull(copy.toProperties().getProperty("company[3].hc"));
		// The source still holds H after the copy was changed.
		assertEquals("H", loaded.getString(3, "company[{company}].hc"));
	}

}
