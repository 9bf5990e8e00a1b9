/*
 * Checks how Utils.parseArguments splits a command line: runs of blanks separate arguments, double
 * quotes group text, a doubled quote inside quotes yields one quote, and an empty quoted pair
 * yields an empty argument. Backslashes stay literal, and an unclosed quote throws
 * FormatException.
 */
package de.renvofen.commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UtilsTest
{
	@Test
	void parseArgumentsSplitsOnBlanksAndGroupsQuotedTextWithLiteralBackslashes()
	{
		assertArrayEquals(new String[] { "--name", "value 2 mit Spaces", "hans\\wurst", "x" },
				Utils.parseArguments("--name  \"value 2 mit Spaces\" hans\\wurst x "));
	}

	@Test
	void parseArgumentsReadsDoubledQuoteAsQuoteAndLoneQuotePairAsEmptyArgument()
	{
		assertArrayEquals(new String[] { "--message", "", "Eine \"Muster\"-AG", "" },
				Utils.parseArguments("--message \"\" \"Eine \"\"Muster\"\"-AG\" \"\""));
	}

	@Test
	void parseArgumentsRejectsUnbalancedQuote()
	{
		assertThrows(FormatException.class, () -> Utils.parseArguments("--name \"offen"));
	}
}
