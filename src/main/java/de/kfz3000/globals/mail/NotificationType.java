package de.kfz3000.globals.mail;

/**
 * Art einer Benachrichtigungs-Mail; übertragen wird der Name.
 */
public enum NotificationType
{
	INFORMATION,
	WARNING,
	ERROR
}
