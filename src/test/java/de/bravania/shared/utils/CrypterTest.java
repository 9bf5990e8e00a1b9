/*
 * Checks that Crypter.decrypt reverses encrypt, and throws CrypterException for altered or
 * non-Base64 input.
 */
package de.bravania.shared.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CrypterTest
{
	@Test
	void decryptReturnsEncryptedTextAndRejectsCorruptInput() throws CrypterException
	{
		String crypted = Crypter.encrypt("Datenbank-Paßwort", StandardCharsets.UTF_8);
		assertEquals("Datenbank-Paßwort", Crypter.decrypt(crypted, StandardCharsets.UTF_8));

		char[] corrupt = crypted.toCharArray();
		// Replaces the character at index 20 with A, or with B if it already was A, so the text
		// always changes.
		corrupt[20] = corrupt[20] == 'A' ? 'B' : 'A';
		assertThrows(CrypterException.class, () -> Crypter.decrypt(new String(corrupt), StandardCharsets.UTF_8));
		assertThrows(CrypterException.class, () -> Crypter.decrypt("kein Base64!", StandardCharsets.UTF_8));
	}
}
