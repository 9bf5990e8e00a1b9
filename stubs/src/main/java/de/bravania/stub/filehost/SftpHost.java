// Stands in for the SFTP host that the client uploads files to (route "Core::FileTransfer"): Apache MINA SSHD with one user and only SFTP.
package de.bravania.stub.filehost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Ein SSH-Server, der nur SFTP anbietet, mit einem Benutzer (Passwort), dessen Uploads in einem Ordner landen; der Ordner ist sein
 * Wurzelverzeichnis "/". Der Host-Schlüssel entsteht bei jedem Start neu. Einstellungen (Schlüssel mit Vorgabe):
 * {@value #KEY_BIND_HOST}=127.0.0.1, {@value #KEY_PORT}=2222 (0 wählt einen freien Port), {@value #KEY_USER}=uploader,
 * {@value #KEY_PASSWORD}=geheim, {@value #KEY_FOLDER}=sftphost. Start von Hand: java -Dsftphost.port=… … SftpHost
 */
public class SftpHost
{
	public static final String		KEY_BIND_HOST	= "sftphost.bind-host";
	public static final String		KEY_PORT		= "sftphost.port";
	public static final String		KEY_USER		= "sftphost.user";
	public static final String		KEY_PASSWORD	= "sftphost.password";
	public static final String		KEY_FOLDER		= "sftphost.folder";

	private static final Properties	DEFAULTS		= new Properties();

	static
	{
		DEFAULTS.setProperty(KEY_BIND_HOST, "127.0.0.1");
		DEFAULTS.setProperty(KEY_PORT, "2222");
		DEFAULTS.setProperty(KEY_USER, "uploader");
		DEFAULTS.setProperty(KEY_PASSWORD, "geheim");
		DEFAULTS.setProperty(KEY_FOLDER, "sftphost");
	}

	private final Properties		settings;
	private SshServer				server;

	public SftpHost(Properties settings)
	{
		this.settings = new Properties(DEFAULTS);
		this.settings.putAll(settings);
	}

	public static void main(String[] args) throws Exception
	{
		SftpHost host = new SftpHost(System.getProperties());
		host.start();
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "sftphost-shutdown"));
		System.out.println("SftpHost läuft auf " + host.getSetting(KEY_BIND_HOST) + ":" + host.getPort() + ", Benutzer " + host.getSetting(KEY_USER)
				+ ", Ordner " + host.getFolder());
		Thread.currentThread().join();
	}

	public synchronized void start() throws IOException
	{
		Files.createDirectories(getFolder());
		server = SshServer.setUpDefaultServer();
		server.setHost(getSetting(KEY_BIND_HOST));
		server.setPort(Integer.parseInt(getSetting(KEY_PORT)));
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((username, password, session) -> getSetting(KEY_USER).equals(username) && getSetting(KEY_PASSWORD).equals(password));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(getFolder()));
		server.start();
	}

	public synchronized void stop()
	{
		try
		{
			if (server != null)
				server.stop(true);
		}
		catch (IOException e)
		{
			System.err.println("SftpHost: Fehler beim Beenden: " + e.getLocalizedMessage());
		}
	}

	public String getSetting(String key)
	{
		return settings.getProperty(key);
	}

	/**
	 * @return	Der Port, an dem der Server lauscht (nach dem Start auch der frei gewählte)
	 */
	public int getPort()
	{
		return server.getPort();
	}

	public Path getFolder()
	{
		return Paths.get(getSetting(KEY_FOLDER)).toAbsolutePath();
	}
}
