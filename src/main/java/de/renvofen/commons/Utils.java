package de.renvofen.commons;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import de.renvofen.commons.parameter.ParameterList;

public class Utils
{
	/**
	 * @return der vollständige Stacktrace als Text
	 */
	public static String toString(Throwable throwable)
	{
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * @param si true: Einheiten zur Basis 1000 (kB, MB, ...), false: zur Basis 1024 (KiB, MiB, ...)
	 * @return z.B. "1,5 MB" bzw. "1,4 MiB"
	 */
	public static String humanReadableByteCount(long bytes, boolean si)
	{
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";

		String prefixes = si ? "kMGTPE" : "KMGTPE";
		double value = bytes;
		int index = -1;
		while (value >= unit && index < prefixes.length() - 1)
		{
			value /= unit;
			index++;
		}
		return String.format("%.1f %c%sB", value, prefixes.charAt(index), si ? "" : "i");
	}

	/**
	 * Maskiert die in HTML reservierten Zeichen &amp;, &lt;, &gt;, " und '.
	 */
	public static String escapeHTML(String text)
	{
		if (text == null)
			return "";

		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '&':
					escaped.append("&amp;");
					break;
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '"':
					escaped.append("&quot;");
					break;
				case '\'':
					escaped.append("&#39;");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Zerlegt eine Kommandozeile in Argumente. Getrennt wird an Leerzeichen; doppelte
	 * Anführungszeichen fassen Text mit Leerzeichen zusammen, "" innerhalb davon steht für ein
	 * Anführungszeichen, "" allein für ein leeres Argument. Backslashes bleiben unverändert.
	 * 
	 * @throws FormatException wenn ein Anführungszeichen nicht geschlossen wird
	 */
	public static String[] parseArguments(String line)
	{
		List<String> arguments = new ArrayList<>();
		if (line == null)
			return new String[0];

		StringBuilder current = new StringBuilder();
		boolean inArgument = false;
		boolean inQuotes = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (inQuotes)
			{
				if (c != '"')
					current.append(c);
				else if (i + 1 < line.length() && line.charAt(i + 1) == '"')
				{
					current.append('"');
					i++;
				}
				else
					inQuotes = false;
			}
			else if (Character.isWhitespace(c))
			{
				if (inArgument)
				{
					arguments.add(current.toString());
					current.setLength(0);
					inArgument = false;
				}
			}
			else
			{
				inArgument = true;
				if (c == '"')
					inQuotes = true;
				else
					current.append(c);
			}
		}

		if (inQuotes)
			throw new FormatException("Anführungszeichen nicht geschlossen: " + line);
		if (inArgument)
			arguments.add(current.toString());
		return arguments.toArray(new String[0]);
	}

	/**
	 * @see ParameterList#ParameterList(String[])
	 */
	public static ParameterList parseParameterList(String[] arguments)
	{
		return new ParameterList(arguments);
	}

	/**
	 * Zerlegt eine Kommandozeile der Form "--name wert1 wert2 --flag ..." in Parameter.
	 * 
	 * @throws FormatException wenn ein Anführungszeichen nicht geschlossen wird
	 */
	public static ParameterList parseParameter(String line)
	{
		return parseParameterList(parseArguments(line));
	}
}
