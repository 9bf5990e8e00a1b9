/*
 * Sends mail and notifications by packing them into JSON requests for a remote "mailserver"
 * service, sent through the GenericServiceProxy. Every overload funnels into one of two senders:
 * the six-argument sendNotification or sendMultipartMail. Attachments are first turned into
 * MailBodyParts using the DMS environment's temp path, so they need a known DMS environment.
 * Checked IO, address, service and generic errors are rethrown as MailException.
 */
package de.bravania.client.comm.generic.mail;

import de.dmsserver.api.comm.endpoint.ServiceException;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.globals.mail.NotificationType;
import de.kfz3000.globals.mail.SpecialRecipient;
import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.service.GenericServiceProxy;
import de.bravania.shared.communication.generic.server.mail.GenericMailServer;
import de.bravania.shared.communication.generic.server.mail.MailBodyPart;
import de.bravania.shared.communication.generic.server.mail.MailException;
import de.bravania.shared.communication.generic.server.mail.MailMessage;
import de.bravania.shared.communication.generic.server.mail.NotificationMailMessage;

import jakarta.mail.internet.AddressException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailServerImpl implements MailServer, GenericMailServer {

	/**
	 * The logger category is the MailServer interface, not this class.
	 */
	private final static Logger LOG = LoggerFactory
			.getLogger(MailServer.class);

	private Client client;
	private GenericServiceProxy genericServiceProxy;

	public MailServerImpl(Client client, GenericServiceProxy genericServiceProxy) {
		this.client = client;
		this.genericServiceProxy = genericServiceProxy;
	}

	@Override
	public void sendNotification(LoginSession loginSession,
			NotificationType notificationType,
			SpecialRecipient specialRecipient, String subject, String message)
			throws MailException {
		sendNotification(loginSession, notificationType, specialRecipient,
				subject, message, null);
	}

	@Override
	public void sendNotification(NotificationType notificationType,
			SpecialRecipient specialRecipient, String subject, String message)
			throws MailException {
		// A null LoginSession is passed on to the proxy for notifications sent without a session.
		sendNotification(null, notificationType, specialRecipient, subject,
				message, null);
	}

	@Override
	public void sendNotification(NotificationType notificationType,
			SpecialRecipient specialRecipient, String subject, String message,
			Attachment[] attachments) throws MailException {
		sendNotification(null, notificationType, specialRecipient, subject,
				message, attachments);
	}

	@Override
	public void sendNotification(LoginSession loginSession,
			NotificationType notificationType,
			SpecialRecipient specialRecipient, String subject, String message,
			Attachment[] attachments) throws MailException {
		try {
			MailBodyPart[] attachmentParts = null;
			// A null or empty attachment array skips conversion, so attachmentParts stays null and
			// no DMS environment is needed.
			if (attachments != null && attachments.length > 0) {
				// Only mails with attachments need the DMS environment, because each attachment
				// part is built in its temp path.
				if (client.getDMSEnvironment() == null)
					throw new MailException(
							"Es ist (noch) kein DMSEnvironment bekannt. Eine Mail mit Anhängen kann daher nicht versendet werden");
				attachmentParts = new MailBodyPart[attachments.length];
				for (int i = 0; i < attachmentParts.length; i++) {
					// Parts keep the input order: attachments[i] becomes attachmentParts[i].
					attachmentParts[i] = MailBodyPart
							.buildFileAttachmentPart(attachments[i]
									.getFileName(), attachments[i].getFile(),
									client.getDMSEnvironment().getTmpPath());
				}
			}

			NotificationMailMessage mail = new NotificationMailMessage(
					notificationType, specialRecipient, subject, message,
					attachmentParts);

			// The request names the "mailserver" service and its "sendNotification" method, and
			// carries the message as JSON parameters.
			GenericRequest request = new GenericRequest("mailserver");
			request.setMethod("sendNotification");
			request.setParams(mail.toJSON());
			// The return value is ignored; only failures matter, and they surface as the
			// exceptions caught below.
			genericServiceProxy.sendMessageWithReturn(loginSession, request);

		} catch (IOException e) {
			throw new MailException("Mail konnte nicht versendet werden: "
					+ e.getLocalizedMessage(), e);
		} catch (AddressException e) {
			throw new MailException("Mail konnte nicht versendet werden: "
					+ e.getLocalizedMessage(), e);
		} catch (ServiceException e) {
			throw new MailException("Mail konnte nicht versendet werden: "
					+ e.getLocalizedMessage(), e);
		} catch (GenericException e) {
			throw new MailException("Mail konnte nicht versendet werden: "
					+ e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void sendMultipartMail(String from, String[] to, String[] cc,
			String[] bcc, String subject, MailBodyPart[] messageParts,
			MailBodyPart[] attachmentParts) throws MailException {
		// Declared outside the try so the finally block can call cleanup on it.
		MailMessage mail = null;
		try {
			mail = new MailMessage(from, to, cc, bcc, subject, messageParts,
					attachmentParts);

			GenericRequest request = new GenericRequest("mailserver");
			request.setMethod("sendMail");
			request.setParams(mail.toJSON());
			// Plain mails always go out without a LoginSession.
			genericServiceProxy.sendMessageWithReturn(null, request);
		} catch (GenericException e) {
			throw new MailException("Mail konnte nicht versendet werden: "
					+ e.getLocalizedMessage(), e);
		} catch (ServiceException e) {
			throw new MailException("Mail konnte nicht versendet werden: "
					+ e.getLocalizedMessage(), e);
		} catch (AddressException e) {
			throw new MailException("Mail konnte nicht versendet werden: "
					+ e.getLocalizedMessage(), e);
		} finally {
			// The null check covers a MailMessage constructor that threw; otherwise cleanup runs
			// after both success and failure.
			if (mail != null)
				mail.cleanup();
		}
	}

	@Override
	public void sendMail(String from, String to, String subject, String message)
			throws MailException {
		// The single recipient is wrapped into a one-element array, e.g. "a@x" becomes {"a@x"},
		// with cc, bcc and attachments null.
		sendMail(from, new String[] { to }, null, null, subject, message, null);
	}

	@Override
	public void sendMail(String from, String to, String subject,
			String message, Attachment[] attachments) throws MailException {
		sendMail(from, new String[] { to }, null, null, subject, message,
				attachments);
	}

	@Override
	public void sendMail(String from, String[] to, String[] cc, String[] bcc,
			String subject, String message) throws MailException {
		sendMail(from, to, cc, bcc, subject, message, null);
	}

	@Override
	public void sendMail(String from, String[] to, String[] cc, String[] bcc,
			String subject, String message, Attachment[] attachments)
			throws MailException {
		try {
			MailBodyPart[] attachmentParts = null;
			if (attachments != null && attachments.length > 0) {
				// Same DMS environment rule as for notifications: it is checked only when
				// attachments are present.
				if (client.getDMSEnvironment() == null)
					throw new MailException(
							"Es ist (noch) kein DMSEnvironment bekannt. Eine Mail mit Anhängen kann daher nicht versendet werden");
				attachmentParts = new MailBodyPart[attachments.length];
				for (int i = 0; i < attachmentParts.length; i++) {
					attachmentParts[i] = MailBodyPart
							.buildFileAttachmentPart(attachments[i]
									.getFileName(), attachments[i].getFile(),
									client.getDMSEnvironment().getTmpPath());
				}
			}

			// The text becomes the only message part, so the mail has one plain-text body plus any
			// attachment parts.
			MailBodyPart plainText = MailBodyPart.buildPlainTextPart(message);

			// This goes through the MailBodyPart overload into sendMultipartMail, which builds the
			// MailMessage and cleans it up.
			sendMail(from, to, cc, bcc, subject, new MailBodyPart[] { plainText }, attachmentParts);
		} catch (IOException e) {
			// Any IOException here comes from building the plain-text or attachment parts, before
			// the request is sent.
			throw new MailException(e);
		}
	}

	@Override
	public void sendMail(String from, String[] to, String[] cc, String[] bcc,
			String subject, MailBodyPart[] messageParts,
			MailBodyPart[] attachmentParts) throws MailException {
		// This just forwards to sendMultipartMail, so both entry points share the same request and
		// cleanup path.
		sendMultipartMail(from, to, cc, bcc, subject, messageParts,
				attachmentParts);
	}

}
