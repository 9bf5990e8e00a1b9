/*
 * Extends the generic mail server with two ways to send a notification on behalf of a login
 * session. Each takes a notification type, a special recipient, a subject and a message, and the
 * second also takes attachments; both declare MailException.
 */
package de.bravania.client.comm.generic.mail;

import de.kfz3000.globals.mail.NotificationType;
import de.kfz3000.globals.mail.SpecialRecipient;
import de.bravania.client.server.LoginSession;
import de.bravania.shared.communication.generic.server.mail.GenericMailServer;
import de.bravania.shared.communication.generic.server.mail.MailException;

/**
 * Versand von Mails über den DMSServer; Benachrichtigungen können im Namen einer LoginSession gesendet
 * werden.
 */
public interface MailServer extends GenericMailServer
{

	public void sendNotification(LoginSession loginSession, NotificationType notificationType, SpecialRecipient specialRecipient,
			String subject, String message) throws MailException;

	/**
	 * Same as the overload above, with attachments added.
	 */
	public void sendNotification(LoginSession loginSession, NotificationType notificationType, SpecialRecipient specialRecipient,
			String subject, String message, Attachment[] attachments) throws MailException;

}
