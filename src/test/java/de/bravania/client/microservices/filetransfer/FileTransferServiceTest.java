/*
 * Starts one FTP host with FTPS enabled and one SFTP host, both on free ports. It builds a
 * FileTransferService over a Client proxy that answers only getDMSEnvironment. For each Protocol
 * value, the same "simpleFileUpload" request is sent: a new file plus a file that already exists
 * remotely with overrideMode SKIP, with renameAfterUpload and delete set. The test then checks two
 * things. The remote folder must hold exactly the two files, with the existing remote copy
 * untouched. Locally, only the uploaded file may be deleted.
 */
package de.bravania.client.microservices.filetransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.stub.filehost.FtpHost;
import de.bravania.stub.filehost.SftpHost;
import de.kfz3000.generic.GenericRequest;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Die Route "Core::FileTransfer" lädt per FTP, FTPS (beide an einem Ersatz-FTP-Server mit explizitem TLS auf einem freien Port, also nicht
 * 21) und SFTP hoch.
 */
class FileTransferServiceTest
{
	@TempDir
	static Path						dir;

	static FtpHost					ftpHost;
	static SftpHost					sftpHost;
	static FileTransferService		service;

	@BeforeAll
	static void startHosts() throws Exception
	{
		Properties ftpSettings = new Properties();
		// Port 0 lets the host pick a free port, which is read back later with getPort().
		ftpSettings.setProperty(FtpHost.KEY_PORT, "0");
		ftpSettings.setProperty(FtpHost.KEY_FOLDER, dir.resolve("ftp").toString());
		ftpSettings.setProperty(FtpHost.KEY_FTPS, "true");
		ftpHost = new FtpHost(ftpSettings);
		ftpHost.start();
		Properties sftpSettings = new Properties();
		sftpSettings.setProperty(SftpHost.KEY_PORT, "0");
		sftpSettings.setProperty(SftpHost.KEY_FOLDER, dir.resolve("sftp").toString());
		sftpHost = new SftpHost(sftpSettings);
		sftpHost.start();

		// The files are written under dms/export/<protocol>, and the request names them relative
		// to this dms folder.
		DMSEnvironment dmsEnvironment = new DMSEnvironment(CobolEnvironmentType.ISCobol, dir.resolve("dms").toFile(), null);
		// A dynamic proxy supplies the one Client method the service calls here, and any other
		// call fails the test.
		service = new FileTransferService((Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getDMSEnvironment"))
						return dmsEnvironment;
					throw new AssertionError("Unerwarteter Aufruf: " + method);
				}));
	}

	@AfterAll
	static void stopHosts()
	{
		if (ftpHost != null)
			ftpHost.stop();
		if (sftpHost != null)
			sftpHost.stop();
	}

	@ParameterizedTest
	@EnumSource(Protocol.class)
	void uploadsRenamesAfterUploadDeletesAndSkipsExistingFiles(Protocol protocol) throws Exception
	{
		// Each protocol gets its own local and remote subfolder, so FTP and FTPS, which share one
		// host, do not see each other's files.
		Path local = Files.createDirectories(dir.resolve("dms/export/" + protocol));
		Files.writeString(local.resolve("neu.txt"), "neu");
		Files.writeString(local.resolve("alt.txt"), "lokal");
		Path remote = Files.createDirectories((protocol == Protocol.SFTP ? sftpHost.getFolder() : ftpHost.getFolder()).resolve(protocol.toString()));
		Files.writeString(remote.resolve("alt.txt"), "entfernt");
		JSONObject params = new JSONObject().put("protocol", protocol.toString()).put("host", "127.0.0.1")
				.put("port", protocol == Protocol.SFTP ? sftpHost.getPort() : ftpHost.getPort()).put("username", "uploader").put("password", "geheim")
				.put("remotePath", protocol.toString()).put("renameAfterUpload", true).put("delete", true)
				.put("files", List.of(new JSONObject().put("file", "export/" + protocol + "/neu.txt"),
						new JSONObject().put("file", "export/" + protocol + "/alt.txt").put("overrideMode", "SKIP")));

		// The route returns null for this upload.
		assertNull(service.genericMessageReceived(null, GenericRequest.build("Core::FileTransfer", "simpleFileUpload", params)));

		assertEquals("neu", Files.readString(remote.resolve("neu.txt")));
		// SKIP left the remote content "entfernt" in place instead of uploading the local "lokal".
		assertEquals("entfernt", Files.readString(remote.resolve("alt.txt")));
		try (Stream<Path> files = Files.list(remote))
		{
			// Exactly two entries: only the two target names remain in the remote folder.
			assertEquals(2, files.count());
		}
		assertFalse(Files.exists(local.resolve("neu.txt")));
		// delete removed only the uploaded file, and the skipped alt.txt stays in the local
		// folder.
		assertTrue(Files.exists(local.resolve("alt.txt")));
	}
}
