package de.kfz3000.globals.print;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Druckvariante eines Druckauftrags (drucktyp)
 */
public enum PrintVariation
{
	DRUCKER(1),
	EXTERN(2),
	ZUGFERD(3),
	XRECHNUNG(4);

	private final int id;

	private PrintVariation(int id)
	{
		this.id = id;
	}

	/**
	 * @return Die Druckvariante zur Id oder null, wenn sie unbekannt ist
	 */
	@JsonCreator
	public static PrintVariation valueOfId(int id)
	{
		for (PrintVariation printVariation : values())
		{
			if (printVariation.id == id)
				return printVariation;
		}
		return null;
	}
}
