package de.kfz3000;

/**
 * Fehlercodes einer GenericException. Der Code wird im Fehler-JSON übertragen.
 */
public enum ErrorCode
{
	NO_SUCH_METHOD("1001"),
	PARAMETER_MISSING("1002"),
	PARAMETER_FORMAT_ERROR("1003"),
	UNSPECIFIED("9999");

	private final String errorCode;

	private ErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	/**
	 * @return Den Fehlercode zum übertragenen Code, UNSPECIFIED wenn er unbekannt ist
	 */
	public static ErrorCode fromCode(String code)
	{
		for (ErrorCode errorCode : values())
		{
			if (errorCode.errorCode.equals(code))
				return errorCode;
		}
		return UNSPECIFIED;
	}
}
