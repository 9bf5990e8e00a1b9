package de.bravania.client.beans.user;

import de.bravania.share.Utils;

/**
 * A user of the DMS (KFZUser) or of the financial accounting (FibuUser).
 */
public abstract class User
{
	private final String	kuerzel;
	private final String	password;
	private final String	name;
	private UserRights		userRights;

	/**
	 * @param name the full name, null until the server has told it
	 * @param userRights null until the server has told them
	 */
	protected User(String kuerzel, String password, String name, UserRights userRights)
	{
		this.kuerzel = kuerzel;
		this.password = password;
		this.name = name;
		this.userRights = userRights;
	}

	public String getKuerzel()
	{
		return kuerzel;
	}

	public String getPassword()
	{
		return password;
	}

	public void setUserRights(UserRights userRights)
	{
		this.userRights = userRights;
	}

	public boolean isAdmin()
	{
		return userRights == UserRights.admin || userRights == UserRights.superadmin;
	}

	/**
	 * Staff of the maker: superadmin rights, or logged in with the internal admin key
	 * (DMSCLIENT_ADMINKEY) or today's superadmin key.
	 */
	public boolean isInternalAdmin()
	{
		return userRights == UserRights.superadmin || Utils.checkInternalAdminKey(password) || Utils.checkInternalSuperAdminKey(password);
	}

	@Override
	public String toString()
	{
		return name == null ? kuerzel : kuerzel + " (" + name + ")";
	}
}
