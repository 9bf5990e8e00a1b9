package de.bravania.starter;

import de.bravania.client.beans.user.User;
import de.bravania.client.dms.AbstractApplication;

/**
 * User and program of an automatic login given on the command line.
 */
public class AutostartBean
{
	private User				loginUser;
	private AbstractApplication	programToStart;

	public User getLoginUser()
	{
		return loginUser;
	}

	public void setLoginUser(User loginUser)
	{
		this.loginUser = loginUser;
	}

	public AbstractApplication getProgramToStart()
	{
		return programToStart;
	}

	public void setProgramToStart(AbstractApplication programToStart)
	{
		this.programToStart = programToStart;
	}
}
