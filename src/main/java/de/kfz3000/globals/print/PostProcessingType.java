package de.kfz3000.globals.print;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Nachverarbeitung eines Druckauftrags
 */
public enum PostProcessingType
{
	MANUELL(1),
	MAIL(2);

	private final int id;

	private PostProcessingType(int id)
	{
		this.id = id;
	}

	/**
	 * @return Die Nachverarbeitung zur Id oder null, wenn sie unbekannt ist
	 */
	@JsonCreator
	public static PostProcessingType valueOfId(int id)
	{
		for (PostProcessingType postProcessingType : values())
		{
			if (postProcessingType.id == id)
				return postProcessingType;
		}
		return null;
	}
}
