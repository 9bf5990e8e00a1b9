/*
 * Rights levels; User.isAdmin counts admin and superadmin alike.
 */
package de.bravania.client.beans.user;

public enum UserRights
{
	user, admin, superadmin
}
