/*
 * Holds one mail's sender, recipient lists, subject and body parts, and validates each given
 * address in the constructor, so a built instance has passed validation. toJSON renders it for the
 * server and leaves out null arrays. cleanup deletes the temporary copies behind attachment parts
 * once they are no longer needed.
 */
package de.bravania.shared.communication.generic.server.mail;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Eine Mail für den Mailserver des DMS-Servers. Alle Adressen werden beim Anlegen geprüft; ein fehlender
 * Absender wird vom Server ergänzt.
 */
public class MailMessage
{
	private final String			from;
	private final String[]			to;
	private final String[]			cc;
	private final String[]			bcc;
	private final String			subject;
	private final MailBodyPart[]	messageParts;
	private final MailBodyPart[]	attachmentParts;

	public MailMessage(String from, String[] to, String[] cc, String[] bcc, String subject, MailBodyPart[] messageParts,
			MailBodyPart[] attachmentParts) throws AddressException
	{
		// A null sender skips validation and, because JSONObject.put with null removes the key, is
		// absent from the JSON.
		if (from != null)
			checkAddress(from);
		checkAddresses(to);
		checkAddresses(cc);
		checkAddresses(bcc);
		this.from = from;
		// The arrays are kept by reference, not copied.
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
		this.subject = subject;
		this.messageParts = messageParts;
		this.attachmentParts = attachmentParts;
	}

	private static void checkAddresses(String[] addresses) throws AddressException
	{
		if (addresses == null)
			return;
		for (String address : addresses)
		{
			checkAddress(address);
		}
	}

	private static void checkAddress(String address) throws AddressException
	{
		// With the strict flag InternetAddress rejects more malformed syntax; the object exists
		// only to throw AddressException.
		new InternetAddress(address, true);
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("from", from);
		putArray(json, "to", to);
		putArray(json, "cc", cc);
		putArray(json, "bcc", bcc);
		json.put("subject", subject);
		putParts(json, "messageParts", messageParts);
		putParts(json, "attachmentParts", attachmentParts);
		return json;
	}

	private static void putArray(JSONObject json, String key, String[] values)
	{
		if (values != null)
			json.put(key, new JSONArray(values));
	}

	private static void putParts(JSONObject json, String key, MailBodyPart[] parts)
	{
		if (parts == null)
			return;
		JSONArray array = new JSONArray();
		for (MailBodyPart part : parts)
		{
			array.put(part.toJSON());
		}
		json.put(key, array);
	}

	/**
	 * Löscht die temporären Kopien der Dateianhänge.
	 */
	public void cleanup()
	{
		if (attachmentParts == null)
			return;
		for (MailBodyPart part : attachmentParts)
		{
			// Parts built from byte content have no file, so nothing is deleted for them.
			part.deleteTemporaryFile();
		}
	}
}
