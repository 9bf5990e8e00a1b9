package de.bravania.client.server;

/**
 * Antwortzeile des Single-Line-Protokolls: "+OK [Meldung]", "-ERR Meldung" oder eine andere Zeile.
 */
public class SLPResult
{

	private final boolean ok;
	private final boolean error;
	private final String message;

	private SLPResult(boolean ok, boolean error, String message)
	{
		this.ok = ok;
		this.error = error;
		this.message = message;
	}

	/**
	 * Liest eine Antwortzeile. Fehlt sie (null), gilt das als Fehler.
	 */
	public static SLPResult parseString(String line)
	{
		if (line == null)
			return new SLPResult(false, true, "Keine Antwort vom Server");
		if (line.startsWith("+OK"))
			return new SLPResult(true, false, messageAfter(line, 3));
		if (line.startsWith("-ERR"))
			return new SLPResult(false, true, messageAfter(line, 4));
		return new SLPResult(false, false, line);
	}

	private static String messageAfter(String line, int prefixLength)
	{
		String message = line.substring(prefixLength).trim();
		return message.isEmpty() ? null : message;
	}

	public boolean isOk()
	{
		return ok;
	}

	public boolean isError()
	{
		return error;
	}

	/**
	 * @return	Die Meldung oder null, wenn keine mitgeschickt wurde
	 */
	public String getMessage()
	{
		return message;
	}

}
