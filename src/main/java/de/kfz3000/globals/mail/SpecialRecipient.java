package de.kfz3000.globals.mail;

/**
 * Empfänger einer Benachrichtigung, dessen Adresse der Server kennt; übertragen wird der Name.
 */
public enum SpecialRecipient
{
	ADMINISTRATOR,
	SUPPORT
}
