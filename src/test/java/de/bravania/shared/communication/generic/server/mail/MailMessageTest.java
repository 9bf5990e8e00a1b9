/*
 * Checks MailMessage: the constructor parses the addresses and rejects a malformed one, and toJSON
 * writes sender, recipients and Base64-encoded body parts.
 */
package de.bravania.shared.communication.generic.server.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.mail.internet.AddressException;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MailMessageTest
{
	@Test
	void rejectsBadAddress()
	{
		// A valid first recipient doesn't help; the malformed address in the third argument alone
		// makes the constructor throw.
		assertThrows(AddressException.class, () -> new MailMessage(null, new String[] { "ok@example.de" }, new String[] { "kein-at-zeichen" },
				null, "Betreff", null, null));
	}

	@Test
	void jsonForm() throws AddressException
	{
		MailMessage mail = new MailMessage("absender@example.de", new String[] { "Hans <empfaenger@example.de>" }, null, null, "Betreff",
				new MailBodyPart[] { MailBodyPart.buildPlainTextPart("Grüße") }, null);

		JSONObject json = mail.toJSON();
		assertEquals("absender@example.de", json.getString("from"));
		assertEquals("Hans <empfaenger@example.de>", json.getJSONArray("to").getString(0));
		// A null third argument leaves the key cc out entirely, rather than writing an empty
		// array.
		assertFalse(json.has("cc"));
		JSONObject part = json.getJSONArray("messageParts").getJSONObject(0);
		assertEquals("text/plain; charset=UTF-8", part.getString("contentType"));
		// The content is Base64 of the UTF-8 bytes, so "Grüße" survives the round trip with its
		// umlaut.
		assertEquals("Grüße", new String(Base64.getDecoder().decode(part.getString("content")), StandardCharsets.UTF_8));
	}
}
