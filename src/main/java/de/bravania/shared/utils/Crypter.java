/*
 * AES/GCM encryption of short texts to a Base64 string and back. encrypt draws a random IV,
 * encrypts with the built-in key and puts the IV in front of the ciphertext; decrypt splits that
 * prefix off again and checks the GCM tag while decrypting. Library errors in either direction are
 * rethrown as CrypterException with the cause attached.
 */
package de.bravania.shared.utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetrische Verschlüsselung kurzer Texte (z.B. des Datenbank-Passworts in den Server-Properties).
 * AES/GCM mit festem Schlüssel; das Ergebnis ist Base64 aus IV und Chiffrat.
 */
public final class Crypter
{
	private static final String			TRANSFORMATION	= "AES/GCM/NoPadding";
	/**
	 * Both sides pass this IV length to GCMParameterSpec, and decrypt relies on it to split the IV
	 * from the ciphertext.
	 */
	private static final int			IV_LENGTH		= 12;
	/**
	 * doFinal appends a 128-bit tag, so the ciphertext is 16 bytes longer than the plaintext.
	 */
	private static final int			TAG_LENGTH_BITS	= 128;
	private static final byte[]			KEY				= { 0x4c, 0x64, (byte) 0xff, 0x39, 0x53, (byte) 0xE1, 0x66, (byte) 0x9c,
			0x65, (byte) 0xfd, 0x1B, (byte) 0xe0, 0x41, (byte) 0xdf, 0x0A, 0x41 };
	private static final SecureRandom	RANDOM			= new SecureRandom();

	private Crypter()
	{
	}

	public static String encrypt(String plainText, Charset charset) throws CrypterException
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV on each call means encrypting the same text twice gives different
			// strings, and both still decrypt.
			RANDOM.nextBytes(iv);
			// A new Cipher is created on each call because Cipher instances are not thread-safe.
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			byte[] cipherText = cipher.doFinal(plainText.getBytes(charset));
			// The layout is the IV followed by the ciphertext and tag. For a 5-byte text that is
			// 12 + 5 + 16 = 33 bytes, which Base64 encodes to 44 characters.
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
		}
		catch (GeneralSecurityException e)
		{
			throw new CrypterException("Fehler beim Verschlüsseln: " + e.getLocalizedMessage(), e);
		}
	}

	public static String decrypt(String cryptedText, Charset charset) throws CrypterException
	{
		if (cryptedText == null)
			throw new CrypterException("Kein verschlüsselter Text angegeben");
		try
		{
			byte[] data = Base64.getDecoder().decode(cryptedText);
			// Data of 12 bytes or fewer cannot hold any ciphertext. Input longer than that but
			// shorter than IV plus tag still fails, only later, inside doFinal.
			if (data.length <= IV_LENGTH)
				throw new CrypterException("Der verschlüsselte Text ist zu kurz");
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
			// doFinal verifies the tag, so altered text or a different key throws
			// AEADBadTagException, a GeneralSecurityException. The charset must match the one used
			// for encryption.
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), charset);
		}
		catch (IllegalArgumentException | GeneralSecurityException e)
		{
			// IllegalArgumentException comes from Base64 decoding of invalid input.
			throw new CrypterException("Fehler beim Entschlüsseln: " + e.getLocalizedMessage(), e);
		}
	}
}
