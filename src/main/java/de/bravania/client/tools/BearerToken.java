/*
 * Holds a bearer token with its issue, expiry and renewal times; mustBeRenewed compares the
 * renewal time with the system clock.
 */
package de.bravania.client.tools;

import java.time.LocalDateTime;

/**
 * Ein Bearer-Token mit Ausstellungs-, Ablauf- und Erneuerungszeitpunkt.
 */
public class BearerToken
{
	private final String		token;
	private final LocalDateTime	issuedAt;
	private final LocalDateTime	expiresAt;
	private final LocalDateTime	renewAt;

	public BearerToken(String token, LocalDateTime issuedAt, LocalDateTime expiresAt, LocalDateTime renewAt)
	{
		this.token = token;
		this.issuedAt = issuedAt;
		this.expiresAt = expiresAt;
		this.renewAt = renewAt;
	}

	public String getToken()
	{
		return this.token;
	}

	public LocalDateTime getExpiresAt()
	{
		return this.expiresAt;
	}

	/**
	 * Liefert true, sobald der Erneuerungszeitpunkt erreicht ist.
	 */
	public boolean mustBeRenewed()
	{
		// Already true at the exact renewal time: renewAt 10:00 and now 10:00 give true.
		return !LocalDateTime.now().isBefore(this.renewAt);
	}
}
