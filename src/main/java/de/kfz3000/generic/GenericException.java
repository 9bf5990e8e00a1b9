package de.kfz3000.generic;

import org.json.JSONObject;

import de.kfz3000.ErrorCode;

/**
 * Fehler bei der Verarbeitung einer GenericRequest. Ohne Angabe ist der Fehlercode UNSPECIFIED.
 * Als Antwort wird der Fehler in der Form {"error":{"code":"...","message":"..."}} übertragen.
 */
public class GenericException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	private final ErrorCode		errorCode;

	public GenericException(String message)
	{
		this(ErrorCode.UNSPECIFIED, message);
	}

	public GenericException(Throwable cause)
	{
		this(ErrorCode.UNSPECIFIED, cause);
	}

	public GenericException(String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = ErrorCode.UNSPECIFIED;
	}

	public GenericException(ErrorCode errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public GenericException(ErrorCode errorCode, Throwable cause)
	{
		super(cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode()
	{
		return errorCode;
	}

	/**
	 * @return Die Fehlerantwort, die an den Absender der Anfrage zurückgeht
	 */
	public JSONObject toJSON()
	{
		JSONObject error = new JSONObject();
		error.put("code", errorCode.getErrorCode());
		error.put("message", getMessage());
		return new JSONObject().put("error", error);
	}

	/**
	 * Liest eine Fehlerantwort, wie sie {@link #toJSON()} erzeugt
	 */
	static GenericException fromJSON(JSONObject json)
	{
		JSONObject error = json.getJSONObject("error");
		return new GenericException(ErrorCode.fromCode(error.optString("code", null)), error.optString("message", null));
	}
}
