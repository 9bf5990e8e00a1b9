/*
 * Holds a DMS user together with the one company they log in to. The three-argument constructor
 * leaves name and rights null and gets the company from DtoFactory by its number; the
 * five-argument one takes the company as given.
 */
package de.bravania.client.beans.user;

import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.DtoFactory;

/**
 * A DMS user, logged in to one company.
 */
public class KFZUser extends User
{
	private final CompanyDto	firma;

	public KFZUser(String kuerzel, String password, int firma)
	{
		this(kuerzel, password, null, null, DtoFactory.getInstance().createOrGetCompany(firma, null));
	}

	public KFZUser(String kuerzel, String password, String name, UserRights userRights, CompanyDto firma)
	{
		super(kuerzel, password, name, userRights);
		this.firma = firma;
	}

	public CompanyDto getFirma()
	{
		return firma;
	}
}
