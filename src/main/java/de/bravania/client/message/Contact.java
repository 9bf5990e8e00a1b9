package de.bravania.client.message;

import de.bravania.client.server.LoginSession;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ein Mitarbeiter, mit dem der angemeldete Benutzer chatten kann, mit seinem Onlinestatus und den
 * Nachrichten zwischen beiden.
 */
public class Contact
{
	private final LoginSession			loginSession;
	private final EmployeeDto			mitarbeiter;
	private volatile PresenceStateDto	presenceState;
	private final List<ContactListener>	contactListeners	= new CopyOnWriteArrayList<>();
	private final List<MessageDto>		unreadChatMessages	= new ArrayList<>();
	private final List<MessageDto>		releasedChatMessages	= new ArrayList<>();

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

	/**
	 * Setzt den Onlinestatus und meldet eine Änderung den Listenern.
	 */
	void setPresenceState(PresenceStateDto presenceState)
	{
		PresenceStateDto oldState = this.presenceState;
		this.presenceState = presenceState;
		if (oldState.getState() != presenceState.getState() || !Objects.equals(oldState.getMessage(), presenceState.getMessage()))
		{
			for (ContactListener listener : contactListeners)
				listener.presenceStateChanged(this, oldState, presenceState);
		}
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
	public synchronized List<MessageDto> getReleasedChatMessages()
	{
		return new ArrayList<>(releasedChatMessages);
	}

	/**
	 * Legt eine empfangene Chatnachricht als ungelesen ab und meldet sie den Listenern.
	 */
	void addUnreadChatMessage(MessageDto message)
	{
		synchronized (this)
		{
			unreadChatMessages.add(message);
		}
		for (ContactListener listener : contactListeners)
			listener.newUnreadMessage(this, 2);
	}

	/**
	 * Legt eine gesendete Chatnachricht zu den angezeigten.
	 */
	synchronized void addReleasedChatMessage(MessageDto message)
	{
		releasedChatMessages.add(message);
	}

	/**
	 * Gibt die ungelesenen Chatnachrichten zur Anzeige frei.
	 * 
	 * @return die bisher ungelesenen Chatnachrichten
	 */
	public List<MessageDto> releaseUnreadChatMessages()
	{
		List<MessageDto> messages;
		synchronized (this)
		{
			messages = new ArrayList<>(unreadChatMessages);
			unreadChatMessages.clear();
			releasedChatMessages.addAll(messages);
		}
		if (!messages.isEmpty())
		{
			for (ContactListener listener : contactListeners)
				listener.unreadMessagesFlushed(this, 2);
		}
		return messages;
	}
}
