/*
 * Uploads local files to a remote server over FTP, FTPS or SFTP, reached either as a generic
 * request carrying JSON parameters or by a direct call. A request is dispatched by method name,
 * turned into a SimpleFileUploadParameter and routed by protocol to one of two upload routines
 * that share the same sequence: validate host, user, password and file list, fill in default port
 * and remote path, connect, then for each file resolve its target directory, optionally skip an
 * existing remote file, stream the data up (optionally under a temporary name renamed afterwards)
 * and optionally delete the local copy. Per-file settings take precedence over the global override
 * mode, delete flag and remote path. The first failing file aborts all remaining ones, and the
 * connection is released in a finally block.
 */
package de.bravania.client.microservices.filetransfer;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.bravania.client.Client;
import de.bravania.client.LoggerUtils;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.microservices.AbstractMicroservice;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferService extends AbstractMicroservice {
	private static final Logger LOG = LoggerFactory.getLogger(FileTransferService.class);

	/**
	 * Timeout in milliseconds, applied both as the FTP data-connection timeout and as the SSH
	 * session socket timeout.
	 */
	private static int DATA_TIMEOUT = 30000;

	/**
	 * Opens an authenticated SSH session on which the caller then opens the SFTP channel; the
	 * caller owns the returned session and must disconnect it.
	 */
	private static Session connectSFTP(String host, String user, String pass, int port) throws JSchException {
		LoggerUtils.trace(LOG, "connect() - Aufbau einer Verbindung");

		JSch jsch = new JSch();
		Session connection = jsch.getSession(user, host, port);

		// Without a password JSch falls back to its other configured authentication methods; the
		// upload routines reject a missing password before calling this.
		if (pass != null) {
			connection.setPassword(pass);
		}

		Hashtable<String, String> config = new Hashtable<>();
		config.put("StrictHostKeyChecking", "no");
		connection.setConfig(config);

		connection.connect(60000); // Verbinde und warte max 60 Sek.

		return connection;
	}

	public FileTransferService(Client clientContext) {
		super(clientContext);
	}

	@Override
	public String getModuleName() {
		return "Core::FileTransfer";
	}

	/**
	 * Used by main, so that instance has no client context and must not be used for generic
	 * requests, which read the base path from it.
	 */
	private FileTransferService() {
		super(null);
	}

	/**
	 * Only "simpleFileUpload" is supported; any other method name fails with a GenericException
	 * naming it.
	 */
	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request)
			throws GenericException {
		switch (request.getMethod()) {
		case "simpleFileUpload":
			return this.simpleFileUploadGenericRequest(request.getParams(), dmsSession);
		default:
			throw new GenericException("Unbekannte Funktion " + request.getMethod());
		}
	}

	/**
	 * The JSON params plus the DMS environment's base path are parsed into an upload parameter; a
	 * successful upload answers with a null response, and FileTransferException or IOException are
	 * wrapped into a GenericException with the cause's message.
	 */
	private GenericResponse simpleFileUploadGenericRequest(final JSONObject params, DMSSession dmsSession)
			throws GenericException {
		try {
			this.simpleFileUpload(
					SimpleFileUploadParameter.parse(params, this.clientContext.getDMSEnvironment().getBasePath().toPath()));
			return null;
		} catch (FileTransferException | IOException e) {
			throw new GenericException("Fehler bei der Datenübertragung: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * FTP and FTPS share one routine, which picks the client class from the protocol; SFTP uses
	 * the JSch-based routine.
	 */
	public void simpleFileUpload(SimpleFileUploadParameter parameter) throws FileTransferException, IOException {
		switch (parameter.getProtocol()) {
		case FTP:
		case FTPS:
			simpleFileUploadFTP(parameter);
			break;
		case SFTP:
			simpleFileUploadSFTP(parameter);
			break;
		default:
			throw new FileTransferException("Unbekanntes Übertragungsprotokoll: " + parameter.getProtocol());
		}
	}

	private void simpleFileUploadFTP(SimpleFileUploadParameter parameter) throws FileTransferException, IOException {
		final String host = parameter.getHost();
		int port = parameter.getPort();
		final String username = parameter.getUsername();
		final String password = parameter.getPassword();
		String remotePath = parameter.getRemotePath();
		// Backslashes become slashes so Windows-style input such as "out\\daily" works as
		// "out/daily" on the server.
		if (remotePath != null) {
			remotePath = remotePath.replace('\\', '/');
		}
		final boolean delete = parameter.isDelete();
		final boolean renameAfterUpload = parameter.isRenameAfterUpload();
		final OverrideMode overrideMode = parameter.getOverrideMode();
		final List<UploadFile> uploadFiles = parameter.getUploadFiles();

		if (host == null || "".equals(host)) {
			throw new FileTransferException("Es wurde kein Host angegeben");
		}
		if (username == null || "".equals(username)) {
			throw new FileTransferException("Es wurde kein Benutzer angegeben");
		}
		if (password == null || "".equals(password)) {
			throw new FileTransferException("Es wurde kein Passwort angegeben");
		}
		if (uploadFiles.size() == 0) {
			throw new FileTransferException("Es wurden keine Dateien für den Upload angegeben");
		}

		// A port of 0 means unset, so for example the main method's default of 0 ends up as 21.
		if (port == 0) {
			// Standard FTP Port
			port = 21;
		}

		// An empty or missing path becomes ".", which the per-file resolution below maps to the
		// login directory.
		if (remotePath == null || "".equals(remotePath)) {
			// Der . als Standard-Pfad bezieht sich dann auf das aktuelle
			// Verzeichnis, sobald eine Verbindung entsteht.
			remotePath = ".";
		}

		// Schöne Logausgabe mit Gesamt-Byte-Größe
		long transferringBytes = uploadFiles.stream().mapToLong(f -> f.getSize()).sum();
		LoggerUtils.info(LOG,
				"{0}-Upload von {1} {2} auf Host: {3} (port: {4}). Übertragungsmodus: {6}, Datei-Modus: {7}. Gesamtgröße der zu übertragenenden Daten: {5}",
				parameter.getProtocol(), uploadFiles.size(), uploadFiles.size() > 1 ? "Dateien" : "Datei", host, port,
				de.renvofen.commons.Utils.humanReadableByteCount(transferringBytes, false),
				parameter.isFtpPassiveMode() ? "PASSIV" : "AKTIV", parameter.getFtpFileType());

		FTPClient ftpClient = null;
		// The no-argument FTPSClient uses explicit TLS, negotiating encryption on the control
		// connection during connect.
		if (parameter.getProtocol() == Protocol.FTPS) {
			ftpClient = new FTPSClient();
		} else {
			ftpClient = new FTPClient();
		}
		boolean success = false;

		try {

			// Verbindung aufbauen
			ftpClient.connect(host, port);

			// Prüfen, ob FTPS gewählt wurde
			if (parameter.getProtocol() == Protocol.FTPS && ftpClient instanceof FTPSClient) {
				FTPSClient ftpsClient = (FTPSClient)ftpClient;
				
		        ftpsClient.execPBSZ(0);
		        ftpsClient.execPROT("P");				
			}
			
			ftpClient.setDataTimeout(DATA_TIMEOUT);

			// Benutzer anmelden
			if (!ftpClient.login(username, password)) {
				throw new FileTransferException("Login fehlgeschlagen: " + ftpClient.getReplyString().trim());
			}

			// Binärtransfer?
			if (parameter.getFtpFileType() == FTPFileType.BINARY) {
				LOG.debug("Setze den BINARY-Dateityp zur Übertragung an den Server");
				if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
					throw new FileTransferException(
							"Wechsel in den Binärmodus fehlgeschlagen: " + ftpClient.getReplyString().trim());
				}
			} else {
				LOG.debug("Setze den ASCII-Dateityp zur Übertragung an den Server");
			}

			// Passiv-Modus?
			if (parameter.isFtpPassiveMode()) {
				LOG.debug("Verwende den Passiv-Modus als Verbindungsart");
				ftpClient.enterLocalPassiveMode();
			} else {
				LOG.debug("Verwende den Aktiv-Modus als Verbindungsart");
			}
			
			// The login directory is read once and used as the base for every relative per-file
			// target path.
			String rootPath = ftpClient.printWorkingDirectory();
			LOG.trace("Server Root-Pfad: " + rootPath);

			for (final UploadFile uploadFile : uploadFiles) {
				// Eigener OverrideMode für die Datei?
				OverrideMode localOverrideMode = uploadFile.getOverrideMode() != null ? uploadFile.getOverrideMode()
						: overrideMode;
				// Eigener Delete-Wert für die Datei?
				boolean localDelete = uploadFile.getDelete() != null ? uploadFile.getDelete().booleanValue() : delete;

				// A per-file remote path replaces the global one entirely; it is not appended to
				// it.
				String uploadPath = uploadFile.getRemotePath() != null ? uploadFile.getRemotePath() : remotePath;

				// Rejects parent-directory steps such as "a/../b", "/.." or "..", so a target
				// cannot climb out of a given directory; names merely containing dots like "a..b"
				// pass.
				if (uploadPath.contains("../") || uploadPath.contains("/..") || "..".equals(uploadPath)) {
					throw new FileTransferException("Keine '..' Pfade erlaubt");
				}

				// Relative targets are anchored at the login directory: with root "/home/u", "in"
				// becomes "/home/u/in" and "." becomes "/home/u"; absolute paths stay unchanged.
				if (!uploadPath.startsWith("/")) {
					if (!"".equals(uploadPath) && !".".equals(uploadPath)) {
						uploadPath = rootPath + "/" + uploadPath;
					} else {
						uploadPath = rootPath;
					}
				}

				// Changing into the target directory is required because storeFile and rename
				// below use bare file names relative to the working directory; a missing directory
				// or a plain file fails here.
				if (!ftpClient.changeWorkingDirectory(uploadPath)) {
					throw new FileTransferException("Der angegebene Ziel-Pfad '" + uploadPath + "' ist kein Verzeichnis oder existiert nicht");
				}

				String remoteFilePath = null;
				String tmpUploadFile = null;
				// The temporary name is random and independent of the remote name, so it lives in
				// the same directory and a plain rename finishes the upload.
				if (renameAfterUpload) {
					tmpUploadFile = generateTempUploadFileName(uploadFile.getRemoteName());
				}
				// The full remote path is built for logging and the existence check, avoiding a
				// double slash when the directory already ends with one.
				if (uploadPath.endsWith("/")) {
					remoteFilePath = uploadPath + uploadFile.getRemoteName();
				} else {
					remoteFilePath = uploadPath + "/" + uploadFile.getRemoteName();
				}

				LoggerUtils.trace(LOG,
						"Upload der lokalen Datei ''{0}'' nach ''{1}''. Dateigröße: {4}, Überschreibungsmodus: {2}, Löschen nach Upload: {3}",
						uploadFile.getFile().toString(), remoteFilePath, localOverrideMode, localDelete,
						de.renvofen.commons.Utils.humanReadableByteCount(uploadFile.getSize(), false));

				// With SKIP, a listing that returns exactly one entry for the exact path counts as
				// an existing file, and the file is left untouched, including its local copy.
				if (localOverrideMode == OverrideMode.SKIP) {
					FTPFile[] files = ftpClient.listFiles(remoteFilePath);
					if (files.length == 1) {
						LOG.info("Die Remote-Datei '" + remoteFilePath
								+ "' existiert bereits und ein Überschreiben wurde nicht gewünscht. Überspringe...");
						continue;
					}
				}

				// The input stream is closed by try-with-resources before any local delete, so the
				// file is no longer open when it is removed.
				try (BufferedInputStream in = new BufferedInputStream(
						Files.newInputStream(uploadFile.getFile(), StandardOpenOption.READ))) {
					if (tmpUploadFile != null) {
						LOG.trace("Upload via temporärer Datei " + tmpUploadFile);
						if (!ftpClient.storeFile(tmpUploadFile, in)) {
							throw new FileTransferException("Es wurde ein Fehler während der Übertragung von der Gegenstelle gemeldet: " + ftpClient.getReplyString().trim());
						}
						// The upload reply is saved before renaming because the next command
						// overwrites the client's reply string.
						String replyUpload = ftpClient.getReplyString().trim();
						LOG.trace("Upload nach " + tmpUploadFile + " abgeschlossen. Gegemstelle meldet: " + replyUpload);
						LOG.trace("Umbenennen nach " + remoteFilePath);
						// Renaming within the working directory replaces the temporary name with
						// the final name only after the full content has arrived.
						if (!ftpClient.rename(tmpUploadFile, uploadFile.getRemoteName())) {
							throw new FileTransferException("Die temporäre Datei " + tmpUploadFile + " konnte nicht nach " + uploadFile.getRemoteName() + " umbenannt werden. Die Gegenstelle meldete: " + ftpClient.getReplyString().trim());
						}
						LoggerUtils.info(LOG, "Upload der Datei ''{0}'' erfolgreich. Gegenstelle meldet: {1}", uploadFile.getRemoteName(), replyUpload + ", " + ftpClient.getReplyString().trim());
						LOG.trace("Umbenennen nach " + remoteFilePath + " erfolgreich. Gegenstelle meldet: " + ftpClient.getReplyString().trim());
					} else {
						if (!ftpClient.storeFile(uploadFile.getRemoteName(), in)) {
							throw new FileTransferException("Es wurde ein Fehler während der Übertragung von der Gegenstelle gemeldet: " + ftpClient.getReplyString().trim());
						}
						LOG.trace("Upload nach " + remoteFilePath + " abgeschlossen");
						LoggerUtils.info(LOG, "Upload der Datei ''{0}'' erfolgreich. Gegenstelle meldet: {1}", uploadFile.getRemoteName(), ftpClient.getReplyString().trim());
					}
				}

				// Lösche die Datei nach erfolgreichem Upload, wenn gewünscht
				if (localDelete) {
					LOG.trace("Löschen nach Übertragung: Lokale Datei wird gelöscht.");
					// Deletion only follows a completed upload of this file; if a later file
					// fails, files uploaded earlier stay deleted locally.
					Files.delete(uploadFile.getFile());
				}
			}

			// Set only after every file succeeded, so the finally block can log the server's last
			// reply for any failure.
			success = true;
			LOG.info("Upload abgeschlossen");
		} finally {
			if (!success) {
				if (ftpClient.getReplyString() != null) {
					LOG.warn("FTP-Übertragung fehlgeschlagen. Die letzte Meldung des FTP-Servers lautete: " + ftpClient.getReplyString().trim());
				} else {
					LOG.warn("FTP-Übertragung fehlgeschlagen");
				}
			}
			// Logout and disconnect errors are swallowed so that an exception from the upload
			// itself is the one that reaches the caller.
			try {
				ftpClient.logout();
			} catch (IOException e) {
				// Fehler werden ignoriert
			}
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				// Fehler werden ignoriert
			}
		}
	}
	
	/**
	 * Mirrors the FTP routine, but with absolute remote paths instead of a working-directory
	 * change, and JSch and SFTP errors rethrown as IOException.
	 */
	private void simpleFileUploadSFTP(SimpleFileUploadParameter parameter) throws FileTransferException, IOException {
		final String host = parameter.getHost();
		int port = parameter.getPort();
		final String username = parameter.getUsername();
		final String password = parameter.getPassword();
		String remotePath = parameter.getRemotePath();
		if (remotePath != null) {
			remotePath = remotePath.replace('\\', '/');
		}
		final boolean delete = parameter.isDelete();
		final boolean renameAfterUpload = parameter.isRenameAfterUpload();
		final OverrideMode overrideMode = parameter.getOverrideMode();
		final List<UploadFile> uploadFiles = parameter.getUploadFiles();

		if (host == null || "".equals(host)) {
			throw new FileTransferException("Es wurde kein Host angegeben");
		}
		if (username == null || "".equals(username)) {
			throw new FileTransferException("Es wurde kein Benutzer angegeben");
		}
		if (password == null || "".equals(password)) {
			throw new FileTransferException("Es wurde kein Passwort angegeben");
		}
		if (uploadFiles.size() == 0) {
			throw new FileTransferException("Es wurden keine Dateien für den Upload angegeben");
		}

		if (port == 0) {
			// Standard SFTP Port
			port = 22;
		}

		if (remotePath == null || "".equals(remotePath)) {
			// Der . als Standard-Pfad bezieht sich dann auf das aktuelle
			// Verzeichnis, sobald eine Verbindung entsteht.
			remotePath = ".";
		}

		// Schöne Logausgabe mit Gesamt-Byte-Größe
		long transferringBytes = uploadFiles.stream().mapToLong(f -> f.getSize()).sum();
		LoggerUtils.info(LOG,
				"{0}-Upload von {1} {2} auf Host: {3} (port: {4}). Gesamtgröße der zu übertragenenden Daten: {5}",
				parameter.getProtocol(), uploadFiles.size(), uploadFiles.size() > 1 ? "Dateien" : "Datei", host, port,
				de.renvofen.commons.Utils.humanReadableByteCount(transferringBytes, false));

		Session session = null;
		ChannelSftp channelSftp = null;

		try {
			session = connectSFTP(host, username, password, port);
			
			// Applied after connecting, so it governs reads on the established session rather than
			// the 60-second connect wait.
			session.setTimeout(DATA_TIMEOUT);
			
			// The channel must be connected before pwd, lstat or put can be used on it.
			channelSftp = (ChannelSftp) session.openChannel("sftp");
			channelSftp.connect();

			// The SFTP server's start directory plays the same role as the FTP login directory for
			// resolving relative targets.
			String rootPath = channelSftp.pwd();
			LOG.trace("Server Root-Pfad: " + rootPath);

			for (final UploadFile uploadFile : uploadFiles) {
				// Eigener OverrideMode für die Datei?
				OverrideMode localOverrideMode = uploadFile.getOverrideMode() != null ? uploadFile.getOverrideMode()
						: overrideMode;
				// Eigener Delete-Wert für die Datei?
				boolean localDelete = uploadFile.getDelete() != null ? uploadFile.getDelete().booleanValue() : delete;

				String uploadPath = uploadFile.getRemotePath() != null ? uploadFile.getRemotePath() : remotePath;

				if (uploadPath.contains("../") || uploadPath.contains("/..") || "..".equals(uploadPath)) {
					throw new FileTransferException("Keine '..' Pfade erlaubt");
				}

				if (!uploadPath.startsWith("/")) {
					if (!"".equals(uploadPath) && !".".equals(uploadPath)) {
						uploadPath = rootPath + "/" + uploadPath;
					} else {
						uploadPath = rootPath;
					}
				}

				// lstat does not follow symbolic links, so a link pointing to a directory is
				// reported as not being a directory and rejected; any SftpException here is
				// treated as a missing path.
				try {
					SftpATTRS attr = channelSftp.lstat(uploadPath);
					if (!attr.isDir()) {
						throw new FileTransferException("Der angegebene Ziel-Pfad '" + uploadPath + "' ist kein Verzeichnis");
					}
				} catch (SftpException e) {
					throw new FileTransferException("Der angegebene Ziel-Pfad '" + uploadPath + "' exsitiert nicht", e);
				}

				String remoteFilePath = null;
				String tmpUploadFilePath = null;
				
				// Both final and temporary paths are absolute, so put and rename need no
				// working-directory change.
				if (uploadPath.endsWith("/")) {
					remoteFilePath = uploadPath + uploadFile.getRemoteName();
					if (renameAfterUpload) {
						tmpUploadFilePath = uploadPath + generateTempUploadFileName(uploadFile.getRemoteName());
					}
				} else {
					remoteFilePath = uploadPath + "/" + uploadFile.getRemoteName();
					if (renameAfterUpload) {
						tmpUploadFilePath = uploadPath + "/" + generateTempUploadFileName(uploadFile.getRemoteName());
					}
				}
				

				LoggerUtils.trace(LOG,
						"Upload der lokalen Datei ''{0}'' nach ''{1}'' (via temporärer Datei ''{5}''). Dateigröße: {4}, Überschreibungsmodus: {2}, Löschen nach Upload: {3}",
						uploadFile.getFile().toString(), remoteFilePath, localOverrideMode, localDelete,
						de.renvofen.commons.Utils.humanReadableByteCount(uploadFile.getSize(), false), tmpUploadFilePath);

				// A missing remote file surfaces as SSH_FX_NO_SUCH_FILE and is mapped to an empty
				// listing; other SFTP errors propagate and end the upload.
				if (localOverrideMode == OverrideMode.SKIP) {
					Vector<?> files;
					try {
						files = channelSftp.ls(remoteFilePath);
					} catch (SftpException e) {
						// Remote-Datei existiert noch nicht
						if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
							// The rethrown SftpException is caught by the outer handler and
							// reported as an IOException about the upload.
							throw e;
						}
						files = new Vector<>();
					}
					if (files.size() == 1) {
						LOG.info("Die Remote-Datei '" + remoteFilePath
								+ "' existiert bereits und ein Überschreiben wurde nicht gewünscht. Überspringe...");
						continue;
					}
				}

				try (BufferedInputStream in = new BufferedInputStream(
						Files.newInputStream(uploadFile.getFile(), StandardOpenOption.READ))) {
					if (tmpUploadFilePath != null) {
						LOG.trace("Upload via temporärer Datei " + tmpUploadFilePath);
						// put with a stream writes the whole stream to the path, replacing an
						// existing file by default.
						channelSftp.put(in, tmpUploadFilePath);
						LOG.trace("Upload nach " + tmpUploadFilePath + " abgeschlossen. Umbenennen nach " + remoteFilePath);
						// The temporary file is moved to the final path only after put returned,
						// so the final name never shows a partial file.
						channelSftp.rename(tmpUploadFilePath, remoteFilePath);
						LoggerUtils.info(LOG, "Upload der Datei ''{0}'' erfolgreich", uploadFile.getRemoteName());
						LOG.trace("Umbenennen nach " + remoteFilePath + " erfolgreich");
					} else {
						channelSftp.put(in, remoteFilePath);
						LoggerUtils.info(LOG, "Upload der Datei ''{0}'' erfolgreich", uploadFile.getRemoteName());
						LOG.trace("Upload nach " + remoteFilePath + " abgeschlossen");
					}
				}

				// Lösche die Datei nach erfolgreichem Upload, wenn gewünscht
				if (localDelete) {
					LOG.trace("Löschen nach Übertragung: Lokale Datei wird gelöscht.");
					Files.delete(uploadFile.getFile());
				}
			}

			LOG.info("Upload abgeschlossen");

		} catch (JSchException e) {
			// Connection or channel failures arrive as JSchException and are rethrown as
			// IOException; FileTransferException passes through unchanged.
			throw new IOException("Fehler während der Kommunikation mit dem remote host", e);
		} catch (SftpException e) {
			throw new IOException("Fehler während des Uploads", e);
		} finally {
			// The channel is closed before its session, and each only if it was created, so
			// failures during connect are also handled.
			if (channelSftp != null) {
				channelSftp.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
		
	}
	
	/**
	 * Produces a zero-padded seven-digit random name, for example Math.random() of 0.0001 gives
	 * 999.9999, formatted as "0001000", yielding "in_progress_0001000.upload".
	 */
	private String generateTempUploadFileName(String originalFileName) {
		DecimalFormat df = new DecimalFormat("0000000");
		return "in_progress_" + df.format(Math.random() * 9999999) + ".upload";
	}

	/**
	 * FTP-Upload einer Datei; Host, Port, Benutzer, Passwort und Datei kommen aus den System-Properties
	 * filetransfer.host, filetransfer.port, filetransfer.user, filetransfer.password und filetransfer.file.
	 */
	public static void main(String[] args) throws FileTransferException, IOException {
		// Uses the private constructor without a client context, which is enough because
		// simpleFileUpload reads nothing from it.
		FileTransferService fts = new FileTransferService();
		SimpleFileUploadParameter params = new SimpleFileUploadParameter();

		params.setDelete(false);
		params.setHost(System.getProperty("filetransfer.host", "10.0.0.17"));
		// Integer.getInteger returns 0 when the property is missing or not a number, which the FTP
		// routine turns into port 21.
		params.setPort(Integer.getInteger("filetransfer.port", 0));
		params.setOverrideMode(OverrideMode.OVERRIDE);
		params.setProtocol(Protocol.FTP);
		params.setRemotePath(".");
		params.setUsername(System.getProperty("filetransfer.user", "uploader"));
		params.setPassword(System.getProperty("filetransfer.password", "PASSWORD_PLACEHOLDER"));
		params.setFtpFileType(FTPFileType.BINARY);

		Path uploadFile = Paths.get(System.getProperty("filetransfer.file", "/home/user/Downloads/SKM_C25821071307280.pdf"));
		UploadFile uf = new UploadFile(uploadFile);
		uf.setDelete(false);
		// The file is added to the parameter's own list, so getUploadFiles must return a
		// modifiable list for this to work.
		params.getUploadFiles().add(uf);

		fts.simpleFileUpload(params);
	}

}
