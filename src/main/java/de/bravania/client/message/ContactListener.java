package de.bravania.client.message;

import de.bravania.shared.dto.message.PresenceStateDto;

/**
 * Wird über Änderungen an einem Kontakt informiert.
 */
public interface ContactListener
{
	public void presenceStateChanged(Contact contact, PresenceStateDto oldState, PresenceStateDto newState);

	/**
	 * @param type der Nachrichtentyp, 2 = Chat
	 */
	public void newUnreadMessage(Contact contact, int type);

	/**
	 * @param type der Nachrichtentyp, 2 = Chat
	 */
	public void unreadMessagesFlushed(Contact contact, int type);
}
