package de.kfz3000.generic.message;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Nachricht "printJobUpdated": neuer Status eines Druckauftrags. Wird mit Jackson aus den
 * Parametern der Anfrage gelesen.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintJobUpdated
{
	@JsonProperty("id")
	private int		id;

	@JsonProperty("status")
	private int		status;

	@JsonProperty("error")
	private String	error;

	@JsonProperty("filename")
	private String	fileName;

	public int getId()
	{
		return id;
	}

	public int getStatus()
	{
		return status;
	}

	public String getError()
	{
		return error;
	}

	public String getFileName()
	{
		return fileName;
	}
}
