/*
 * Data read by Jackson from the parameters of a printJobCreated message. Each private field is
 * bound to its JSON key through @JsonProperty, so Jackson can fill the fields without setters, and
 * unknown keys are skipped. The getters are the only way to read the values.
 */
package de.kfz3000.generic.message;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.kfz3000.globals.print.DocumentType;
import de.kfz3000.globals.print.PostProcessingType;
import de.kfz3000.globals.print.PrintVariation;

/**
 * Nachricht "printJobCreated": ein Druckauftrag wurde angelegt. Wird mit Jackson aus den
 * Parametern der Anfrage gelesen; Id-Werte werden über valueOfId in die Enums übersetzt.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintJobCreated
{
	/**
	 * A key missing from the input leaves a primitive field at 0 or false and an object field at
	 * null.
	 */
	@JsonProperty("id")
	private int					id;

	@JsonProperty("automatik")
	private boolean				automatik;

	@JsonProperty("autosend")
	private boolean				autosend;

	/**
	 * How the JSON value becomes a PostProcessingType is decided by Jackson together with that
	 * enum type, not by this class.
	 */
	@JsonProperty("nachverarbeitung")
	private PostProcessingType	nachverarbeitung;

	/**
	 * The JSON key is all lower case while the Java field uses camel case; renaming the field does
	 * not change the key.
	 */
	@JsonProperty("belegnummer")
	private String				belegNummer;

	@JsonProperty("belegart")
	private DocumentType		belegart;

	@JsonProperty("kdnr")
	private String				kdnr;

	@JsonProperty("mail")
	private String				mail;

	@JsonProperty("drucktyp")
	private PrintVariation		drucktyp;

	public int getId()
	{
		return id;
	}

	public boolean isAutomatik()
	{
		return automatik;
	}

	public boolean isAutosend()
	{
		return autosend;
	}

	public PostProcessingType getNachverarbeitung()
	{
		return nachverarbeitung;
	}

	public String getBelegNummer()
	{
		return belegNummer;
	}

	public DocumentType getBelegart()
	{
		return belegart;
	}

	public String getKdnr()
	{
		return kdnr;
	}

	public String getMail()
	{
		return mail;
	}

	public PrintVariation getDrucktyp()
	{
		return drucktyp;
	}
}
