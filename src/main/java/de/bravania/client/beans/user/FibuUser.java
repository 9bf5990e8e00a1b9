package de.bravania.client.beans.user;

/**
 * A user of the financial accounting; it has no company.
 */
public class FibuUser extends User
{
	public FibuUser(String kuerzel, String password)
	{
		this(kuerzel, password, null, null);
	}

	public FibuUser(String kuerzel, String password, String name, UserRights userRights)
	{
		super(kuerzel, password, name, userRights);
	}
}
