/*
 * Checks that Version.parseString and toString agree both ways. "7.6.1-beta2+1887" splits into
 * revision 1, phase level 2 and build 1887, and setting the phase to 0 drops "-beta2" from the
 * text. Text such as "Version 7" throws IllegalArgumentException.
 */
package de.kfz3000.globals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class VersionTest
{
	@Test
	void parseStringAndToStringAgree()
	{
		assertEquals("7.6.0", Version.parseString("7.6.0").toString());
		assertEquals(16, Version.parseString("16.0").getMajor());

		Version beta = Version.parseString("7.6.1-beta2+1887");
		assertEquals(1, beta.getRevision());
		assertEquals(2, beta.getPhaselevel());
		assertEquals(1887, beta.getBuild());
		assertEquals("7.6.1-beta2+1887", beta.toString());

		beta.setPhaseInt(0);
		assertEquals("7.6.1+1887", beta.toString());
		assertThrows(IllegalArgumentException.class, () -> Version.parseString("Version 7"));
	}
}
