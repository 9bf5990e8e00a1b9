/*
 * Immutable pair of phone number and type label; SMSSender shows each one as 'number (type)' in
 * its receiver box.
 */
package de.bravania.client.tools.smsclient;

/**
 * Eine Empfängernummer mit ihrer Art, z.B. "Mobiltelefon".
 */
public class ReceiverNumber
{
	private final String	number;
	private final String	type;

	public ReceiverNumber(String number, String type)
	{
		this.number = number;
		this.type = type;
	}

	public String getNumber()
	{
		return this.number;
	}

	public String getType()
	{
		return this.type;
	}
}
