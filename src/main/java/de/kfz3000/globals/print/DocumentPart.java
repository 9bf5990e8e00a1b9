package de.kfz3000.globals.print;

/**
 * Belegteil eines Druckauftrags
 */
public enum DocumentPart
{
	ORIGINAL("O"),
	KOPIE("K"),
	DUPLIKAT("D");

	private final String key;

	private DocumentPart(String key)
	{
		this.key = key;
	}

	/**
	 * @return Den Belegteil zum Schlüssel oder null, wenn er unbekannt ist
	 */
	public static DocumentPart valueOfKey(String key)
	{
		for (DocumentPart documentPart : values())
		{
			if (documentPart.key.equals(key))
				return documentPart;
		}
		return null;
	}
}
