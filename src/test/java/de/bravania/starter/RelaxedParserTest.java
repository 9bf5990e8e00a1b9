/*
 * Checks that RelaxedParser skips options StarterParams doesn't define, but still fails when a
 * defined option lacks its argument.
 */
package de.bravania.starter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;

class RelaxedParserTest
{

	@Test
	void unknownOptionsAreSkippedButMissingArgumentsStillFail() throws Exception
	{
		Options options = StarterParams.createCLIOptions();

		// --unbekannt and -x are skipped, -dp is the short form of dmsBasePath, and -ld takes the
		// following tokens up to --debug.
		CommandLine commandLine = new RelaxedParser().parse(options,
				new String[] { "--unbekannt", "-dp", "/srv/dms", "-x", "-ld", "abc", "-geheim", "1", "--debug" });
		assertEquals("/srv/dms", commandLine.getOptionValue("dmsBasePath"));
		// "-geheim" ends up as a value of loginDMS, not as an option.
		assertArrayEquals(new String[] { "abc", "-geheim", "1" }, commandLine.getOptionValues("loginDMS"));
		assertTrue(commandLine.hasOption("debug"));

		// --dmsBasePath at the end has no value, so MissingArgumentException is thrown despite the
		// relaxed parsing.
		assertThrows(MissingArgumentException.class, () -> new RelaxedParser().parse(options, new String[] { "--unbekannt", "--dmsBasePath" }));
	}
}
