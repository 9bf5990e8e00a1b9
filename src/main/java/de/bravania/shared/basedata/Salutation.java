package de.bravania.shared.basedata;

public enum Salutation
{
	HERR("Herr"),
	FRAU("Frau"),
	FIRMA("Firma");

	private final String	text;

	private Salutation(String text)
	{
		this.text = text;
	}

	/**
	 * @return die Anrede, wie sie gedruckt wird
	 */
	@Override
	public String toString()
	{
		return text;
	}
}
