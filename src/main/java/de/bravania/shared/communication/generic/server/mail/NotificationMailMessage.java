/*
 * A mail with no sender and no explicit recipients. Its text becomes a single plain-text part, and
 * the notification type and special recipient are added to the inherited JSON by enum constant
 * name.
 */
package de.bravania.shared.communication.generic.server.mail;

import de.kfz3000.globals.mail.NotificationType;
import de.kfz3000.globals.mail.SpecialRecipient;

import jakarta.mail.internet.AddressException;

import org.json.JSONObject;

/**
 * Eine Benachrichtigung, deren Empfänger der Server über den besonderen Empfänger bestimmt. Der Text wird ein
 * einzelner Klartext-Teil.
 */
public class NotificationMailMessage extends MailMessage
{
	private final NotificationType	notificationType;
	private final SpecialRecipient	specialRecipient;

	public NotificationMailMessage(NotificationType notificationType, SpecialRecipient specialRecipient, String subject, String message,
			MailBodyPart[] attachmentParts) throws AddressException
	{
		// Null sender and recipient arrays pass the constructor checks, because null is skipped
		// there.
		super(null, null, null, null, subject, new MailBodyPart[] { MailBodyPart.buildPlainTextPart(message) }, attachmentParts);
		this.notificationType = notificationType;
		this.specialRecipient = specialRecipient;
	}

	@Override
	public JSONObject toJSON()
	{
		JSONObject json = super.toJSON();
		// name() yields the constant identifier, not any toString text.
		json.put("notificationType", notificationType.name());
		json.put("specialRecipient", specialRecipient.name());
		return json;
	}
}
