package de.bravania.client.message;

import de.bravania.client.server.LoginSession;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ein Mitarbeiter, mit dem der angemeldete Benutzer chatten kann, mit seinem Onlinestatus und den
 * Nachrichten zwischen beiden.
 */
public class Contact
{
	private final LoginSession			loginSession;
	private final EmployeeDto			mitarbeiter;
	private PresenceStateDto			presenceState;
	private final List<ContactListener>	contactListeners	= new CopyOnWriteArrayList<>();

	/**
	 * @param loginSession die Anmeldung des eigenen Benutzers
	 * @param mitarbeiter der Mitarbeiter dieses Kontakts
	 */
	public Contact(LoginSession loginSession, EmployeeDto mitarbeiter, PresenceStateDto presenceState)
	{
		this.loginSession = loginSession;
		this.mitarbeiter = mitarbeiter;
		this.presenceState = presenceState;
	}

	public LoginSession getLoginSession()
	{
		return loginSession;
	}

	public EmployeeDto getMitarbeiter()
	{
		return mitarbeiter;
	}

	public PresenceStateDto getPresenceState()
	{
		return presenceState;
	}

	public void addContactListener(ContactListener listener)
	{
		contactListeners.add(listener);
	}

	public void removeContactListener(ContactListener listener)
	{
		contactListeners.remove(listener);
	}

	/**
	 * @return die schon angezeigten Chatnachrichten
	 */
	public List<MessageDto> getReleasedChatMessages()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Gibt die ungelesenen Chatnachrichten zur Anzeige frei.
	 * 
	 * @return die bisher ungelesenen Chatnachrichten
	 */
	public List<MessageDto> releaseUnreadChatMessages()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
