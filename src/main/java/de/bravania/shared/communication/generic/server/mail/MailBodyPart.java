package de.bravania.shared.communication.generic.server.mail;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Ein Teil einer Mail: entweder Inhalt mit Content-Type (im JSON Base64-kodiert) oder ein Dateianhang, der als
 * Kopie im temporären Verzeichnis des DMS liegt und dem Server per Pfad übergeben wird.
 */
public class MailBodyPart
{
	private final String	contentType;
	private final byte[]	content;
	private final String	fileName;
	private final File		file;

	public MailBodyPart(String contentType, byte[] content)
	{
		this.contentType = contentType;
		this.content = content;
		this.fileName = null;
		this.file = null;
	}

	private MailBodyPart(String contentType, String fileName, File file)
	{
		this.contentType = contentType;
		this.content = null;
		this.fileName = fileName;
		this.file = file;
	}

	public static MailBodyPart buildPlainTextPart(String text)
	{
		return new MailBodyPart("text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Kopiert die Datei in das temporäre Verzeichnis, damit der Server sie lesen kann. Die Kopie wird mit
	 * {@link MailMessage#cleanup()} wieder gelöscht.
	 */
	public static MailBodyPart buildFileAttachmentPart(String fileName, File file, File tmpDir) throws IOException
	{
		File copy = File.createTempFile("mail-", ".tmp", tmpDir);
		Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		return new MailBodyPart(contentType != null ? contentType : "application/octet-stream", fileName, copy);
	}

	void deleteTemporaryFile()
	{
		if (file != null)
			file.delete();
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("contentType", contentType);
		if (file != null)
		{
			json.put("fileName", fileName);
			json.put("file", file.getAbsolutePath());
		}
		else
		{
			json.put("content", Base64.getEncoder().encodeToString(content));
		}
		return json;
	}
}
