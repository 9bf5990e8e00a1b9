package de.bravania.shared;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import de.renvofen.commons.FormatException;

public class Utils extends de.renvofen.commons.Utils
{
	/** 17 Zeichen, Ziffern und Großbuchstaben ohne I, O und Q */
	private static final Pattern	VIN_PATTERN	= Pattern.compile("[A-HJ-NPR-Z0-9]{17}");

	/**
	 * @return 1 = Linux, 2 = Windows, 0 = anderes Betriebssystem
	 */
	public static int getOS()
	{
		String osName = System.getProperty("os.name", "").toLowerCase();
		if (osName.startsWith("linux"))
			return 1;
		if (osName.startsWith("windows"))
			return 2;
		return 0;
	}

	public static boolean isWindowsOS()
	{
		return getOS() == 2;
	}

	/**
	 * @return 1 = x86 (32 Bit), 2 = amd64, 0 = unbekannt
	 */
	public static int getArch()
	{
		String arch = System.getProperty("os.arch", "").toLowerCase();
		if (arch.equals("x86") || arch.matches("i[3-6]86"))
			return 1;
		if (arch.equals("amd64") || arch.equals("x86_64"))
			return 2;
		return 0;
	}

	public static String getJavaVersion()
	{
		return System.getProperty("java.version");
	}

	public static InetAddress getLocalHost() throws UnknownHostException
	{
		return InetAddress.getLocalHost();
	}

	public static String getLocalHostName() throws UnknownHostException
	{
		return getLocalHost().getHostName();
	}

	/**
	 * @return der Rechnername oder fallback, wenn er nicht ermittelt werden kann
	 */
	public static String getLocalHostName(String fallback)
	{
		try
		{
			return getLocalHostName();
		}
		catch (UnknownHostException e)
		{
			return fallback;
		}
	}

	/**
	 * @return der Name des Clients einer Terminalsitzung (Umgebungsvariable CLIENTNAME), sonst der Rechnername
	 */
	public static String getHostOrClientName() throws UnknownHostException
	{
		String clientName = System.getenv("CLIENTNAME");
		if (clientName != null && !clientName.isEmpty())
			return clientName;
		return getLocalHostName();
	}

	/**
	 * @return wie {@link #getHostOrClientName()} oder fallback, wenn der Rechnername nicht ermittelt werden kann
	 */
	public static String getHostOrClientName(String fallback)
	{
		try
		{
			return getHostOrClientName();
		}
		catch (UnknownHostException e)
		{
			return fallback;
		}
	}

	public static String getLocalUserName()
	{
		return System.getProperty("user.name");
	}

	/**
	 * @return der Schlüssel der Map, der ohne Beachtung der Groß-/Kleinschreibung key entspricht, oder null
	 */
	public static String findMapKeyIgnoreCase(String key, Map<String, String> map)
	{
		for (String mapKey : map.keySet())
		{
			if (mapKey.equalsIgnoreCase(key))
				return mapKey;
		}
		return null;
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		in.transferTo(out);
	}

	/**
	 * Liest den Stream vollständig als UTF-8-Text.
	 */
	public static String toString(InputStream in) throws IOException
	{
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * @return z.B. "1 Std. 4 Min. 3 Sek."; Stunden und Minuten nur, wenn sie vorkommen
	 */
	public static String humanReadableTime(long millis)
	{
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		String text = "";
		if (hours > 0)
			text += hours + " Std. ";
		if (hours > 0 || minutes > 0)
			text += minutes + " Min. ";
		return text + (seconds % 60) + " Sek.";
	}

	public static String joinArray(String separator, Object[] array)
	{
		return joinArray(separator, Arrays.asList(array));
	}

	public static String joinArray(String separator, Collection<?> collection)
	{
		return collection.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}

	/**
	 * @return true, wenn keiner der Texte null oder leer ist
	 */
	public static boolean ensureNotEmpty(String... texts)
	{
		for (String text : texts)
		{
			if (text == null || text.isEmpty())
				return false;
		}
		return true;
	}

	/**
	 * @return text oder defaultValue, wenn text null oder leer ist
	 */
	public static String getStringOrDefault(String text, String defaultValue)
	{
		return text == null || text.isEmpty() ? defaultValue : text;
	}

	/**
	 * Prüft eine Fahrzeug-Identifizierungsnummer: 17 Zeichen, Ziffern und Großbuchstaben außer I, O und Q.
	 * 
	 * @throws FormatException wenn die VIN das Format nicht erfüllt
	 */
	public static void checkVinFormat(String vin)
	{
		if (vin == null || vin.length() != 17)
			throw new FormatException("Die VIN muss genau 17 Zeichen lang sein");
		if (!VIN_PATTERN.matcher(vin).matches())
			throw new FormatException("Die VIN darf nur Ziffern und Großbuchstaben außer I, O und Q enthalten");
	}

	/**
	 * Gibt die Bytes der Datei fileName hexadezimal aus, bytesPerLine je Zeile.
	 * 
	 * @param showCharacters ob hinter den Hexwerten die Zeichen stehen (nicht druckbare als '.')
	 */
	public static void Hexdump(String fileName, PrintStream out, int bytesPerLine, boolean showCharacters)
	{
		byte[] bytes;
		try
		{
			bytes = Files.readAllBytes(Path.of(fileName));
		}
		catch (IOException e)
		{
			out.println("Datei kann nicht gelesen werden: " + e);
			return;
		}
		for (int offset = 0; offset < bytes.length; offset += bytesPerLine)
		{
			StringBuilder line = new StringBuilder(String.format("%08X ", offset));
			StringBuilder characters = new StringBuilder();
			for (int i = offset; i < offset + bytesPerLine; i++)
			{
				if (i < bytes.length)
				{
					int value = bytes[i] & 0xFF;
					line.append(String.format(" %02X", value));
					characters.append(value >= 0x20 && value < 0x7F ? (char) value : '.');
				}
				else
					line.append("   ");
			}
			if (showCharacters)
				line.append("  ").append(characters);
			out.println(line);
		}
	}
}
