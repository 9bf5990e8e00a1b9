// Stands in for the maker's DMS server: the generic target "mailserver" (sendMail, sendNotification); mails are stored in its database instead of being sent by SMTP.
package de.bravania.stub.dmsserver;

import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.ParseException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Die Methoden des generischen Ziels "mailserver". Jede Mail wird mit geprüften Adressen in der Tabelle mails abgelegt, ihre Anhänge
 * in mail_attachments. Absender und besondere Empfänger stehen in server_property unter dem Modul "mailserver".
 */
public class MailRoute
{
	private final DMSServer	server;

	public MailRoute(DMSServer server)
	{
		this.server = server;
	}

	/**
	 * @param clientUuid	Der mit connect angemeldete Client der Verbindung oder null
	 * @param loginSessionId	Die angegebene und geprüfte LoginSession oder null
	 * @return	Die Nummer der abgelegten Mail als "mailId"
	 */
	public GenericResponse process(String clientUuid, Integer loginSessionId, GenericRequest request) throws GenericException
	{
		JSONObject params = request.getParams();
		try (Connection connection = server.getDatabase().getConnection())
		{
			String[] to;
			switch (request.getMethod())
			{
				case "sendMail":
					to = addresses(params.optJSONArray("to"));
					break;
				case "sendNotification":
					String specialRecipient = params.getString("specialRecipient");
					String recipient = property(connection, "recipient." + specialRecipient);
					if (recipient == null)
						throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Keine Adresse für den Empfänger " + specialRecipient);
					to = new String[] { address(recipient) };
					break;
				default:
					throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Unbekannte Methode: mailserver/" + request.getMethod());
			}
			String[] cc = addresses(params.optJSONArray("cc"));
			String[] bcc = addresses(params.optJSONArray("bcc"));
			if (to.length + cc.length + bcc.length == 0)
				throw new GenericException(ErrorCode.PARAMETER_MISSING, "Die Mail hat keinen Empfänger");
			String from = params.optString("from", null);
			from = address(from != null ? from : property(connection, "sender"));
			return new GenericResponse(new JSONObject().put("mailId", store(connection, clientUuid, loginSessionId, params, from, to, cc, bcc)));
		}
		catch (SQLException e)
		{
			throw new GenericException("Datenbankfehler: " + e.getLocalizedMessage(), e);
		}
		catch (JSONException | IOException e)
		{
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, e.getMessage());
		}
	}

	private long store(Connection connection, String clientUuid, Integer loginSessionId, JSONObject params, String from, String[] to, String[] cc,
			String[] bcc) throws SQLException, IOException, GenericException
	{
		JSONArray messageParts = params.optJSONArray("messageParts", new JSONArray());
		List<String> partTypes = new ArrayList<>();
		List<String> parts = new ArrayList<>();
		for (int i = 0; i < messageParts.length(); i++)
		{
			JSONObject part = messageParts.getJSONObject(i);
			partTypes.add(part.getString("contentType"));
			parts.add(new String(content(part), charset(part.getString("contentType"))));
		}
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO mails (client_uuid, login_session_id, notification_type, mail_from, mail_to, mail_cc, mail_bcc, subject, part_types, parts) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS))
		{
			statement.setString(1, clientUuid);
			statement.setObject(2, loginSessionId);
			statement.setString(3, params.optString("notificationType", null));
			statement.setString(4, from);
			statement.setArray(5, connection.createArrayOf("varchar", to));
			statement.setArray(6, connection.createArrayOf("varchar", cc));
			statement.setArray(7, connection.createArrayOf("varchar", bcc));
			statement.setString(8, params.optString("subject", ""));
			statement.setArray(9, connection.createArrayOf("varchar", partTypes.toArray()));
			statement.setArray(10, connection.createArrayOf("text", parts.toArray()));
			statement.executeUpdate();
			try (ResultSet keys = statement.getGeneratedKeys())
			{
				keys.next();
				long mailId = keys.getLong(1);
				storeAttachments(connection, mailId, params.optJSONArray("attachmentParts", new JSONArray()));
				return mailId;
			}
		}
	}

	private static void storeAttachments(Connection connection, long mailId, JSONArray attachmentParts) throws SQLException, IOException
	{
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO mail_attachments (mail_id, file_name, content_type, data) VALUES (?, ?, ?, ?)"))
		{
			for (int i = 0; i < attachmentParts.length(); i++)
			{
				JSONObject part = attachmentParts.getJSONObject(i);
				statement.setLong(1, mailId);
				statement.setString(2, part.optString("fileName", null));
				statement.setString(3, part.getString("contentType"));
				statement.setBytes(4, content(part));
				statement.executeUpdate();
			}
		}
	}

	/**
	 * @return	Der Inhalt eines Teils: Base64 im JSON oder die Datei, die der Client im temporären Verzeichnis abgelegt hat
	 */
	private static byte[] content(JSONObject part) throws IOException
	{
		if (part.has("file"))
			return Files.readAllBytes(Paths.get(part.getString("file")));
		return Base64.getDecoder().decode(part.getString("content"));
	}

	private static Charset charset(String contentType) throws GenericException
	{
		try
		{
			String charset = new ContentType(contentType).getParameter("charset");
			return charset != null ? Charset.forName(charset) : StandardCharsets.US_ASCII;
		}
		catch (ParseException | IllegalArgumentException e)
		{
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Ungültiger Content-Type: " + contentType);
		}
	}

	private static String[] addresses(JSONArray array) throws GenericException
	{
		if (array == null)
			return new String[0];
		String[] addresses = new String[array.length()];
		for (int i = 0; i < addresses.length; i++)
			addresses[i] = address(array.getString(i));
		return addresses;
	}

	/**
	 * @return	Die geprüfte Adresse, Namen in lesbarer Form
	 */
	private static String address(String address) throws GenericException
	{
		try
		{
			return new InternetAddress(address, true).toUnicodeString();
		}
		catch (AddressException e)
		{
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Ungültige Mailadresse: " + address);
		}
	}

	private static String property(Connection connection, String key) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement("SELECT property_value FROM server_property WHERE plugin = 'mailserver' AND property_key = ?"))
		{
			statement.setString(1, key);
			try (ResultSet rs = statement.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
