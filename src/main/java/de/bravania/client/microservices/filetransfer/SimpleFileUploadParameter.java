/*
 * Holds the settings for one upload of local files to a remote host by FTP, FTPS or SFTP, filled
 * either through the setters or by parse from the JSON parameters of a request. parse checks the
 * protocol and the enum fields, resolves each file path against the DMS base directory and turns
 * every JSON error into a FileTransferException, so callers deal with a single exception type.
 */
package de.bravania.client.microservices.filetransfer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Angaben für einen einfachen Upload von Dateien per FTP, FTPS oder SFTP.
 */
public class SimpleFileUploadParameter
{

	private Protocol protocol;
	private String host;
	private int port;
	private String username;
	private String password;
	private String remotePath;
	private boolean delete;
	private boolean renameAfterUpload;
	private OverrideMode overrideMode = OverrideMode.OVERRIDE;
	private boolean ftpPassiveMode;
	private FTPFileType ftpFileType = FTPFileType.BINARY;
	/**
	 * Starts empty and parse fills it in request order; getUploadFiles returns this same list, so
	 * adding to it changes this object.
	 */
	private List<UploadFile> uploadFiles = new ArrayList<>();

	/**
	 * Liest die Angaben aus den Parametern einer Anfrage:
	 * <pre>
	 * {"protocol":"FTP|FTPS|SFTP", "host":"..", "port":21, "username":"..", "password":"..", "remotePath":"..",
	 *  "delete":false, "renameAfterUpload":false, "overrideMode":"OVERRIDE|SKIP", "ftpPassiveMode":false,
	 *  "ftpFileType":"BINARY|ASCII",
	 *  "files":[{"file":"..", "remoteName":"..", "remotePath":"..", "delete":false, "overrideMode":"SKIP"}]}
	 * </pre>
	 * Nur "protocol" und "files[].file" sind Pflicht. Die Dateipfade gelten relativ zum Basisverzeichnis
	 * des DMS.
	 */
	public static SimpleFileUploadParameter parse(JSONObject params, Path dmsBasePath) throws FileTransferException
	{
		try
		{
			SimpleFileUploadParameter parameter = new SimpleFileUploadParameter();
			parameter.setProtocol(parseEnum(Protocol.class, params, "protocol", null));
			// parseEnum returns its default, here null, when the key is absent, so a missing
			// protocol is caught by this check and not reported as an unknown value.
			if (parameter.getProtocol() == null)
				throw new FileTransferException("Es wurde kein Übertragungsprotokoll angegeben");
			parameter.setHost(params.optString("host", null));
			// 0 when absent, which the getter documents as the standard port of the protocol.
			parameter.setPort(params.optInt("port", 0));
			parameter.setUsername(params.optString("username", null));
			parameter.setPassword(params.optString("password", null));
			parameter.setRemotePath(params.optString("remotePath", null));
			parameter.setDelete(params.optBoolean("delete", false));
			parameter.setRenameAfterUpload(params.optBoolean("renameAfterUpload", false));
			parameter.setOverrideMode(parseEnum(OverrideMode.class, params, "overrideMode", OverrideMode.OVERRIDE));
			parameter.setFtpPassiveMode(params.optBoolean("ftpPassiveMode", false));
			parameter.setFtpFileType(parseEnum(FTPFileType.class, params, "ftpFileType", FTPFileType.BINARY));

			// The files array is optional; without it the upload list stays empty and no error is
			// raised.
			JSONArray files = params.optJSONArray("files");
			if (files != null)
			{
				for (int i = 0; i < files.length(); i++)
				{
					JSONObject entry = files.getJSONObject(i);
					// "file" is the only required key of an entry: getString throws a
					// JSONException if it is missing, which the catch below wraps. The path is
					// resolved against dmsBasePath, so "out/a.txt" becomes that directory plus
					// out/a.txt.
					UploadFile uploadFile = new UploadFile(dmsBasePath.resolve(entry.getString("file")));
					uploadFile.setRemoteName(entry.optString("remoteName", null));
					uploadFile.setRemotePath(entry.optString("remotePath", null));
					// delete is copied only when given and not null; otherwise the UploadFile
					// keeps the value it was built with.
					if (entry.has("delete") && !entry.isNull("delete"))
						uploadFile.setDelete(entry.getBoolean("delete"));
					// Unlike the top-level field, a missing per-file overrideMode stays null
					// instead of defaulting to OVERRIDE.
					uploadFile.setOverrideMode(parseEnum(OverrideMode.class, entry, "overrideMode", null));
					parameter.getUploadFiles().add(uploadFile);
				}
			}
			return parameter;
		}
		catch (JSONException e)
		{
			// Only JSON errors reach here; the FileTransferExceptions from the protocol check and
			// from parseEnum are not JSONExceptions and pass through unchanged.
			throw new FileTransferException("Fehlerhafte Angaben für den Upload: " + e.getMessage(), e);
		}
	}

	private static <E extends Enum<E>> E parseEnum(Class<E> type, JSONObject json, String key, E defaultValue) throws FileTransferException
	{
		String value = json.optString(key, null);
		if (value == null)
			return defaultValue;
		try
		{
			// Upper-casing first lets "sftp" or "Skip" match SFTP and SKIP; a name no constant
			// has, such as "SCP", throws IllegalArgumentException, reported below together with
			// the key.
			return Enum.valueOf(type, value.toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			throw new FileTransferException("Unbekannter Wert für '" + key + "': " + value, e);
		}
	}

	public Protocol getProtocol()
	{
		return protocol;
	}

	public void setProtocol(Protocol protocol)
	{
		this.protocol = protocol;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * @return	Der Port, 0 für den Standardport des Protokolls
	 */
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getRemotePath()
	{
		return remotePath;
	}

	public void setRemotePath(String remotePath)
	{
		this.remotePath = remotePath;
	}

	/**
	 * @return	true, wenn die lokalen Dateien nach dem Upload gelöscht werden
	 */
	public boolean isDelete()
	{
		return delete;
	}

	public void setDelete(boolean delete)
	{
		this.delete = delete;
	}

	/**
	 * @return	true, wenn zuerst in eine temporäre Datei hochgeladen und diese dann umbenannt wird
	 */
	public boolean isRenameAfterUpload()
	{
		return renameAfterUpload;
	}

	public void setRenameAfterUpload(boolean renameAfterUpload)
	{
		this.renameAfterUpload = renameAfterUpload;
	}

	public OverrideMode getOverrideMode()
	{
		return overrideMode;
	}

	public void setOverrideMode(OverrideMode overrideMode)
	{
		this.overrideMode = overrideMode;
	}

	public boolean isFtpPassiveMode()
	{
		return ftpPassiveMode;
	}

	public void setFtpPassiveMode(boolean ftpPassiveMode)
	{
		this.ftpPassiveMode = ftpPassiveMode;
	}

	public FTPFileType getFtpFileType()
	{
		return ftpFileType;
	}

	public void setFtpFileType(FTPFileType ftpFileType)
	{
		this.ftpFileType = ftpFileType;
	}

	/**
	 * @return	Die hochzuladenden Dateien; die Liste kann verändert werden
	 */
	public List<UploadFile> getUploadFiles()
	{
		return uploadFiles;
	}

}
