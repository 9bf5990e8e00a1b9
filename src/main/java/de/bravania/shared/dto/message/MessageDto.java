package de.bravania.shared.dto.message;

import java.util.Date;

/**
 * Eine Chat-Nachricht zwischen Mitarbeitern. Eine neue Nachricht trägt als Sendezeit den Zeitpunkt ihrer
 * Erzeugung.
 */
public class MessageDto
{
	private int		owner;
	private int		sender;
	private int		type;
	private String	message;
	private Date	sendTime	= new Date();

	public void setOwner(int owner)
	{
		this.owner = owner;
	}

	public int getSender()
	{
		return sender;
	}

	public void setSender(int sender)
	{
		this.sender = sender;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public Date getSendTime()
	{
		return sendTime;
	}
}
