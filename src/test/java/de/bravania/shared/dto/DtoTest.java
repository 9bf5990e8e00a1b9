/*
 * Checks DTO behaviour: generated file handle strings, getters that return empty strings for unset
 * or null values, the CompanyDto cache in DtoFactory, and a JSON round trip of CobolParameterDto.
 */
package de.bravania.shared.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class DtoTest
{
	@Test
	void fileHandleStringHasEightWordCharactersAndProtobufValuesAreNeverNull()
	{
		FileHandleDto first = new FileHandleDto("KUNDEN.DAT", 2, true);
		FileHandleDto second = new FileHandleDto("KUNDEN.DAT", 2, true);
		// Two handles made with the same arguments still get different eight-character strings.
		assertTrue(first.getHandleString().matches("\\w{8}"));
		assertNotEquals(first.getHandleString(), second.getHandleString());

		// After a null is set, the getter returns an empty string, as do the status codes that
		// were never set.
		first.setPrimaryKey(null);
		assertEquals("", first.getPrimaryKey());
		assertEquals("", first.getStatusCodeA());
		assertEquals("", first.getStatusCodeB());
	}

	@Test
	void companyMadeWithoutNameGetsTheNameOfTheServer()
	{
		CompanyDto autologinCompany = DtoFactory.getInstance().createOrGetCompany(97, null);
		// The same number returns the same instance, and the name given now fills the one missing
		// from the first call.
		assertSame(autologinCompany, DtoFactory.getInstance().createOrGetCompany(97, "Autohaus Muster"));
		assertEquals("Autohaus Muster", autologinCompany.getName());
	}

	@Test
	void cobolParameterJsonRoundTrip()
	{
		CobolParameterDto parameter = new CobolParameterDto();
		parameter.setType("int");
		parameter.setValue("42");

		// toJSON output, wrapped in a JSONArray, parses back into an array with the same type and
		// value.
		CobolParameterDto[] parsed = CobolParameterDto.parseCobolParameter(new JSONArray().put(parameter.toJSON()));
		assertEquals("int", parsed[0].getType());
		assertEquals("42", parsed[0].getValue());
	}
}
