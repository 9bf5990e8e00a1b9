package de.kfz3000.globals.print;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Belegart eines Druckauftrags
 */
public enum DocumentType
{
	RECHNUNG(1),
	GUTSCHRIFT(2),
	AUFTRAG(3),
	ANGEBOT(4);

	private final int id;

	private DocumentType(int id)
	{
		this.id = id;
	}

	/**
	 * @return Die Belegart zur Id oder null, wenn sie unbekannt ist
	 */
	@JsonCreator
	public static DocumentType valueOfId(int id)
	{
		for (DocumentType documentType : values())
		{
			if (documentType.id == id)
				return documentType;
		}
		return null;
	}
}
