/*
 * Checks how ParameterList groups an argument array. Each "--name" starts a parameter that takes
 * the following plain entries as its values, and a name with no values is a flag whose value is
 * null. Repeated names are kept as separate parameters in their order, and the single-value
 * lookups give the first one. Unknown names give an empty array or null.
 */
package de.renvofen.commons.parameter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ParameterListTest
{
	@Test
	void valuesFollowTheirNameAndAFlagHasNone()
	{
		ParameterList params = new ParameterList(new String[] { "--name4", "val1", "val2", "--flag", "--name1", "value1" });
		assertArrayEquals(new String[] { "val1", "val2" }, params.getParameter("name4").getValues());
		assertTrue(params.containsParameter("flag"));
		assertNull(params.getParameterValue("flag"));
		assertEquals("value1", params.getParameterValue("name1"));
		// notEmpty fails as soon as one of the named parameters, here the flag, has no value.
		assertTrue(params.notEmpty("name4", "name1"));
		assertFalse(params.notEmpty("name4", "flag"));
	}

	@Test
	void repeatedNamesAreKeptInOrder()
	{
		ParameterList params = new ParameterList(new String[] { "--phoneNumber", "0123", "g", "--phoneNumber", "0987", "m" });
		Parameter[] numbers = params.getParameters("phoneNumber");
		assertEquals(2, numbers.length);
		assertArrayEquals(new String[] { "0987", "m" }, numbers[1].getValues());
		assertEquals("0123", params.getParameterValue("phoneNumber"));
	}

	@Test
	void missingNameGivesEmptyArrayAndNull()
	{
		ParameterList params = new ParameterList(new String[] { "--name1", "hans" });
		assertEquals(0, params.getParameters("hans").length);
		assertNull(params.getParameter("hans"));
		assertNull(params.getParameterValue("hans"));
		assertFalse(params.containsParameter("hans"));
	}
}
