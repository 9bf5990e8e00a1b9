/*
 * Describes one method a service offers: a short id, a name and a description, fixed at
 * construction.
 */
package de.dmsserver.api.comm.endpoint.service;

/**
 * Beschreibung einer Methode eines Dienstes.
 */
public class ServiceMethod
{

	private final short id;
	private final String name;
	private final String description;

	public ServiceMethod(int id, String name, String description)
	{
		// Keeps only the low 16 bits: 70000 becomes 4464, and 40000 becomes -25536.
		this.id = (short) id;
		this.name = name;
		this.description = description;
	}

	public short getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

}
