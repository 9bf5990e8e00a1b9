package de.dmsserver.api.comm.endpoint.message;

/**
 * Eine eingehende Nachricht mit den Nutzdaten eines Aufrufs.
 */
public class InflowMessage
{

	private final byte[] data;

	public InflowMessage(byte[] data)
	{
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

}
