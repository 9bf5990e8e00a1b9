package de.bravania.client.message;

import de.dmsserver.api.comm.endpoint.ServiceException;
import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.renvofen.commons.config.Config;
import de.bravania.client.AbstractEngine;
import de.bravania.client.Client;
import de.bravania.client.EngineException;
import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.notification.Notification;
import de.bravania.client.notification.NotificationEngine.NotificationType;
import de.bravania.client.server.LoginSession;
import de.bravania.share.IdleState;
import de.bravania.share.UserIdleListener;
import de.bravania.share.Utils;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der Chat zwischen den Mitarbeitern: eigener Onlinestatus, Kontakte und ihre Nachrichten.
 * <p>
 * Mit dem DMS-Server spricht die Engine über generische Nachrichten des Ziels "message", jeweils
 * mit der LoginSession. Ein Kontakt ist dabei {"employee": Mitarbeiter, "state": Onlinestatus,
 * "message": Statustext}. An den Server: getContacts (Antwort {"contacts": [Kontakt]}),
 * setPresence {"state", "message"} und sendMessage {"receiver": Mitarbeiter-ID, "message": Text}.
 * Vom Server: presenceChanged (ein Kontakt), messageReceived {"sender": Kontakt, "message": Text}
 * und setPresence {"state", "message"} für den eigenen Onlinestatus.
 */
public class MessageEngine extends AbstractEngine implements GenericMessageReceiver, UserIdleListener
{
	private static final Logger								LOG				= LoggerFactory.getLogger(MessageEngine.class);

	private final Client									client;
	/** Die Kontakte je eigener LoginSession nach Mitarbeiter-ID */
	private final Map<LoginSession, Map<Integer, Contact>>	contacts		= new ConcurrentHashMap<>();
	private volatile PresenceStateDto						presenceState	= new PresenceStateDto(1, null);

	public MessageEngine(Client client)
	{
		this.client = client;
	}

	@Override
	public void startEngine() throws EngineException
	{
		setEngineState(EngineState.STARTING);
		// Sekunden ohne Eingabe bis abwesend (2) und bis länger abwesend (3)
		Config config = client.getConfig();
		Utils.addUserIdleListener(this, config.getInteger("message.auto-idle", 300), config.getInteger("message.auto-na", 1800));
		setEngineState(EngineState.STARTED);
	}

	@Override
	public void shutdownEngine(boolean wait) throws EngineException
	{
		setEngineState(EngineState.STOPPING);
		Utils.removeUserIdleListener(this);
		setEngineState(EngineState.STOPPED);
	}

	/**
	 * @return der eigene Onlinestatus (siehe PresenceStateDto), 4 = nicht stören
	 */
	public int getCurrentPresenceState()
	{
		return presenceState.getState();
	}

	/**
	 * Meldet den eigenen Onlinestatus für eine neue Anmeldung und lädt ihre Kontakte. Ohne
	 * Mitarbeiter gibt es keinen Chat.
	 */
	public void loginSessionStarted(LoginSession loginSession)
	{
		if (loginSession.getMitarbeiter() == null)
			return;
		try
		{
			sendPresence(loginSession);
			JSONArray list = request(loginSession, "getContacts", new JSONObject()).getJSONArray("contacts");
			for (int i = 0; i < list.length(); i++)
				updateContact(loginSession, list.getJSONObject(i));
		}
		catch (GenericException | ServiceException e)
		{
			LOG.error("Die Kontakte der LoginSession " + loginSession.getSessionId() + " konnten nicht geladen werden", e);
		}
	}

	/**
	 * Sendet eine Chatnachricht an den Kontakt.
	 */
	public void sendNormalMessage(Contact contact, MessageDto message)
	{
		try
		{
			request(contact.getLoginSession(), "sendMessage", new JSONObject().put("receiver", contact.getMitarbeiter().getId()).put("message", message.getMessage()));
			contact.addReleasedChatMessage(message);
		}
		catch (GenericException | ServiceException e)
		{
			LOG.error("Die Nachricht an " + contact.getMitarbeiter().getFullName() + " konnte nicht gesendet werden", e);
			client.getNotificationEngine().addNotification(NotificationType.Error, "Nachricht nicht zugestellt",
					"Die Nachricht an " + contact.getMitarbeiter().getFullName() + " konnte nicht gesendet werden: " + e.getLocalizedMessage(), -1, true);
		}
	}

	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException
	{
		JSONObject params = request.getParams();
		if (request.getMethod().equals("setPresence"))
		{
			setPresenceState(new PresenceStateDto(params.getInt("state"), params.optString("message", null)));
			return null;
		}
		if (dmsSession == null)
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "message/" + request.getMethod() + " braucht eine LoginSession");
		switch (request.getMethod())
		{
			case "presenceChanged":
				updateContact(dmsSession.getLoginSession(), params);
				return null;
			case "messageReceived":
				Contact contact = updateContact(dmsSession.getLoginSession(), params.getJSONObject("sender"));
				MessageDto message = new MessageDto();
				message.setOwner(contact.getMitarbeiter().getId());
				message.setSender(contact.getMitarbeiter().getId());
				message.setType(2);
				message.setMessage(params.getString("message"));
				contact.addUnreadChatMessage(message);
				showNewMessage(contact, message);
				return null;
			default:
				throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Unbekannte Methode: message/" + request.getMethod());
		}
	}

	/**
	 * Die Erkennung der Benutzeraktivität wechselt nur zwischen online (1), abwesend (2) und länger
	 * abwesend (3); nicht stören und unsichtbar bleiben.
	 */
	@Override
	public void idleStateChanged(IdleState idleState)
	{
		int state = presenceState.getState();
		if (state == 1 || state == 2 || state == 3)
			setPresenceState(new PresenceStateDto(idleState == IdleState.ONLINE ? 1 : idleState == IdleState.IDLE ? 2 : 3, null));
	}

	/**
	 * Wandelt einen Nachrichtentext in HTML für den Verlauf: HTML-Zeichen maskiert, Emoticon-Codes
	 * als Bilder, Zeilenumbrüche als &lt;br&gt;.
	 */
	public static String replaceSpecialCodesToHTML(String message)
	{
		StringBuilder html = new StringBuilder();
		// Anfang des Textes, der noch nicht übernommen ist
		int start = 0;
		int i = 0;
		while (i < message.length())
		{
			// der längste Code an dieser Stelle, z.B. ":-D" vor ":D"
			Emoticon found = null;
			String foundCode = "";
			for (Emoticon emoticon : Emoticon.getEmoticons())
			{
				for (String code : emoticon.getCodes())
				{
					if (code.length() > foundCode.length() && message.startsWith(code, i))
					{
						found = emoticon;
						foundCode = code;
					}
				}
			}
			if (found == null)
			{
				i++;
				continue;
			}
			html.append(ChatPane.escapeHtml(message.substring(start, i)));
			html.append("<img src=\"").append(Utils.getResourceAsURL(found.getIconPath())).append("\" alt=\"").append(foundCode).append("\">");
			i += foundCode.length();
			start = i;
		}
		html.append(ChatPane.escapeHtml(message.substring(start)));
		return html.toString().replace("\n", "<br>");
	}

	private void setPresenceState(PresenceStateDto presenceState)
	{
		this.presenceState = presenceState;
		for (DMSSession dmsSession : client.getDMSEnvironment().getDmsSessionContext().getRunningSessions())
		{
			LoginSession loginSession = dmsSession.getLoginSession();
			if (loginSession == null || loginSession.getMitarbeiter() == null)
				continue;
			try
			{
				sendPresence(loginSession);
			}
			catch (GenericException | ServiceException e)
			{
				LOG.error("Der Onlinestatus der LoginSession " + loginSession.getSessionId() + " konnte nicht gemeldet werden", e);
			}
		}
	}

	private void sendPresence(LoginSession loginSession) throws GenericException, ServiceException
	{
		PresenceStateDto state = presenceState;
		request(loginSession, "setPresence", new JSONObject().put("state", state.getState()).putOpt("message", state.getMessage()));
	}

	/**
	 * @return der Kontakt der LoginSession mit dem Onlinestatus aus dem JSON
	 */
	private Contact updateContact(LoginSession loginSession, JSONObject json)
	{
		EmployeeDto employee = EmployeeDto.parseEmployee(json.getJSONObject("employee"));
		PresenceStateDto state = new PresenceStateDto(json.getInt("state"), json.optString("message", null));
		Contact contact = contacts.computeIfAbsent(loginSession, key -> new ConcurrentHashMap<>()).computeIfAbsent(employee.getId(),
				id -> new Contact(loginSession, employee, state));
		contact.setPresenceState(state);
		return contact;
	}

	/**
	 * Ist das Fenster des Kontakts offen, zeigt es die Nachricht selbst (und holt sich nach vorn,
	 * außer bei nicht stören). Sonst wird es je nach Einstellung geöffnet oder die Nachricht gemeldet.
	 */
	private void showNewMessage(Contact contact, MessageDto message)
	{
		if (ChatPane.isPaneVisible(contact))
			return;
		Config config = client.getConfig();
		if (config.getBoolean("message.events.new-message.auto-open", Boolean.TRUE))
		{
			ChatPane.openPane(client, contact);
		}
		else if (config.getBoolean("message.events.new-message.notify", Boolean.TRUE))
		{
			Notification notification = client.getNotificationEngine().addNotification(NotificationType.Information,
					"Nachricht von " + contact.getMitarbeiter().getFullName(), replaceSpecialCodesToHTML(message.getMessage()), -1, true);
			notification.addClickListener((clicked, e) -> {
				clicked.close();
				ChatPane.showPane(client, contact);
			});
		}
	}

	private JSONObject request(LoginSession loginSession, String method, JSONObject params) throws GenericException, ServiceException
	{
		return client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, GenericRequest.build("message", method, params)).getResponse();
	}
}
