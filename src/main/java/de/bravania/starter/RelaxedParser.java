package de.bravania.starter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.AmbiguousOptionException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses like the DefaultParser, but skips unknown options (with a warning) instead of failing.
 * Every other error, e.g. a missing argument, is still thrown.
 */
public class RelaxedParser implements CommandLineParser
{
	private static final Logger	LOG	= LoggerFactory.getLogger(RelaxedParser.class);

	@Override
	public CommandLine parse(Options options, String[] arguments) throws ParseException
	{
		return parse(options, arguments, false);
	}

	/**
	 * The arguments are parsed growing from the left. The first prefix that fails with an unknown
	 * option fails at its last token, which is then dropped.
	 */
	@Override
	public CommandLine parse(Options options, String[] arguments, boolean stopAtNonOption) throws ParseException
	{
		List<String> tokens = new ArrayList<String>(Arrays.asList(arguments));
		int end = 1;
		while (end <= tokens.size())
		{
			try
			{
				new DefaultParser().parse(options, tokens.subList(0, end).toArray(new String[0]), stopAtNonOption);
				end++;
			}
			catch (AmbiguousOptionException e)
			{
				throw e;
			}
			catch (UnrecognizedOptionException e)
			{
				LOG.warn("Unbekannter Parameter wird ignoriert: " + tokens.get(end - 1));
				tokens.remove(end - 1);
			}
			catch (ParseException e)
			{
				// may be an incomplete prefix, e.g. an option whose argument comes next
				end++;
			}
		}
		return new DefaultParser().parse(options, tokens.toArray(new String[0]), stopAtNonOption);
	}
}
