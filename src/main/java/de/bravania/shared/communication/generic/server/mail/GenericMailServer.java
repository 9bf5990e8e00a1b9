/*
 * Declares how mail is sent through a server. Notifications are addressed by a notification type
 * and a special recipient. Ordinary mails go to one recipient, or to to, cc and bcc lists, with
 * optional attachments. A mail can also be built directly from message and attachment body parts.
 * Attachments come either as Attachment file references or as MailBodyPart parts, and every
 * failure is reported as the checked MailException.
 */
package de.bravania.shared.communication.generic.server.mail;

import de.kfz3000.globals.mail.NotificationType;
import de.kfz3000.globals.mail.SpecialRecipient;

import java.io.File;

/**
 * Versand von Mails über den Mailserver des DMS-Servers.
 */
public interface GenericMailServer
{
	/**
	 * Eine Datei, die als Anhang versendet wird.
	 */
	public interface Attachment
	{
		/**
		 * @return der Dateiname, unter dem der Empfänger den Anhang sieht
		 */
		public String getFileName();

		/**
		 * The file on disk whose bytes are sent, while getFileName gives the name the recipient
		 * sees.
		 */
		public File getFile();
	}

	public void sendNotification(NotificationType notificationType, SpecialRecipient specialRecipient, String subject, String message)
			throws MailException;

	public void sendNotification(NotificationType notificationType, SpecialRecipient specialRecipient, String subject, String message,
			Attachment[] attachments) throws MailException;

	public void sendMail(String from, String to, String subject, String message) throws MailException;

	public void sendMail(String from, String to, String subject, String message, Attachment[] attachments) throws MailException;

	public void sendMail(String from, String[] to, String[] cc, String[] bcc, String subject, String message) throws MailException;

	public void sendMail(String from, String[] to, String[] cc, String[] bcc, String subject, String message, Attachment[] attachments)
			throws MailException;

	public void sendMail(String from, String[] to, String[] cc, String[] bcc, String subject, MailBodyPart[] messageParts,
			MailBodyPart[] attachmentParts) throws MailException;

	public void sendMultipartMail(String from, String[] to, String[] cc, String[] bcc, String subject, MailBodyPart[] messageParts,
			MailBodyPart[] attachmentParts) throws MailException;
}
