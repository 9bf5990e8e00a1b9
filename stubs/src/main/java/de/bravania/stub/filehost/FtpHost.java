// Stands in for the FTP/FTPS host that the client uploads files to (route "Core::FileTransfer"): Apache FtpServer with one user.
package de.bravania.stub.filehost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.x500.X500Principal;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.ClientAuth;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Ein FTP-Server mit einem Benutzer, dessen Uploads in einem Ordner landen. Einstellungen (Schlüssel mit Vorgabe):
 * {@value #KEY_BIND_HOST}=127.0.0.1, {@value #KEY_PORT}=2121 (0 wählt einen freien Port), {@value #KEY_USER}=uploader,
 * {@value #KEY_PASSWORD}=geheim, {@value #KEY_FOLDER}=ftphost (der Ordner der Uploads), {@value #KEY_FTPS}=false (true: explizites TLS
 * über AUTH TLS mit einem beim Start erzeugten selbstsignierten Schlüssel). Start von Hand: java -Dftphost.port=… … FtpHost
 */
public class FtpHost
{
	public static final String		KEY_BIND_HOST	= "ftphost.bind-host";
	public static final String		KEY_PORT		= "ftphost.port";
	public static final String		KEY_USER		= "ftphost.user";
	public static final String		KEY_PASSWORD	= "ftphost.password";
	public static final String		KEY_FOLDER		= "ftphost.folder";
	public static final String		KEY_FTPS		= "ftphost.ftps";

	private static final Properties	DEFAULTS		= new Properties();

	static
	{
		DEFAULTS.setProperty(KEY_BIND_HOST, "127.0.0.1");
		DEFAULTS.setProperty(KEY_PORT, "2121");
		DEFAULTS.setProperty(KEY_USER, "uploader");
		DEFAULTS.setProperty(KEY_PASSWORD, "geheim");
		DEFAULTS.setProperty(KEY_FOLDER, "ftphost");
		DEFAULTS.setProperty(KEY_FTPS, "false");
	}

	private final Properties		settings;
	private FtpServer				server;
	private Listener				listener;

	public FtpHost(Properties settings)
	{
		this.settings = new Properties(DEFAULTS);
		this.settings.putAll(settings);
	}

	public static void main(String[] args) throws Exception
	{
		FtpHost host = new FtpHost(System.getProperties());
		host.start();
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "ftphost-shutdown"));
		System.out.println("FtpHost läuft auf " + host.getSetting(KEY_BIND_HOST) + ":" + host.getPort() + (host.isFtps() ? " (FTP und FTPS)" : " (FTP)")
				+ ", Benutzer " + host.getSetting(KEY_USER) + ", Ordner " + host.getFolder());
		Thread.currentThread().join();
	}

	public synchronized void start() throws FtpException, GeneralSecurityException, IOException
	{
		Files.createDirectories(getFolder());
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress(getSetting(KEY_BIND_HOST));
		listenerFactory.setPort(Integer.parseInt(getSetting(KEY_PORT)));
		if (isFtps())
			listenerFactory.setSslConfiguration(createSelfSignedSslConfiguration(getSetting(KEY_BIND_HOST)));
		listener = listenerFactory.createListener();
		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.addListener("default", listener);
		BaseUser user = new BaseUser();
		user.setName(getSetting(KEY_USER));
		user.setPassword(getSetting(KEY_PASSWORD));
		user.setHomeDirectory(getFolder().toString());
		user.setAuthorities(List.of(new WritePermission()));
		serverFactory.getUserManager().save(user);
		server = serverFactory.createServer();
		server.start();
	}

	public synchronized void stop()
	{
		if (server != null)
			server.stop();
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
		return listener.getPort();
	}

	public Path getFolder()
	{
		return Paths.get(getSetting(KEY_FOLDER)).toAbsolutePath();
	}

	public boolean isFtps()
	{
		return Boolean.parseBoolean(getSetting(KEY_FTPS));
	}

	/**
	 * @return	TLS mit einem neuen RSA-Schlüssel und einem damit selbst signierten Zertifikat (X.509 v1, CN=host), ohne Client-Zertifikat
	 */
	private static SslConfiguration createSelfSignedSslConfiguration(String host) throws GeneralSecurityException, IOException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		// AlgorithmIdentifier sha256WithRSAEncryption (1.2.840.113549.1.1.11) mit NULL-Parameter
		byte[] algorithm = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00 };
		byte[] name = new X500Principal("CN=" + host).getEncoded();
		DateTimeFormatter utcTime = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
		Instant now = Instant.now();
		byte[] validity = der(0x30, der(0x17, utcTime.format(now.minus(1, ChronoUnit.DAYS)).getBytes(StandardCharsets.US_ASCII)),
				der(0x17, utcTime.format(now.plus(365, ChronoUnit.DAYS)).getBytes(StandardCharsets.US_ASCII)));
		byte[] toBeSigned = der(0x30, der(0x02, BigInteger.valueOf(now.toEpochMilli()).toByteArray()), algorithm, name, validity, name,
				keyPair.getPublic().getEncoded());
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keyPair.getPrivate());
		signature.update(toBeSigned);
		byte[] signatureBits = der(0x03, new byte[] { 0 }, signature.sign());
		Certificate certificate = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der(0x30, toBeSigned, algorithm, signatureBits)));

		char[] password = "ftphost".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("ftphost", keyPair.getPrivate(), password, new Certificate[] { certificate });
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagerFactory.getKeyManagers(), null, null);
		return new SslConfiguration()
		{
			@Override
			public SSLSocketFactory getSocketFactory()
			{
				return context.getSocketFactory();
			}

			@Override
			public SSLContext getSSLContext()
			{
				return context;
			}

			@Override
			public SSLContext getSSLContext(String protocol)
			{
				return context;
			}

			@Override
			public String[] getEnabledCipherSuites()
			{
				return null;
			}

			@Override
			public String getEnabledProtocol()
			{
				return DEFAULT_ENABLED_PROTOCOL;
			}

			@Override
			public ClientAuth getClientAuth()
			{
				return ClientAuth.NONE;
			}
		};
	}

	/**
	 * @return	Ein DER-Element aus Tag, Länge (bis 65535) und den aneinandergehängten Inhalten
	 */
	private static byte[] der(int tag, byte[]... contents)
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : contents)
			content.writeBytes(part);
		ByteArrayOutputStream element = new ByteArrayOutputStream();
		element.write(tag);
		if (content.size() < 0x80)
		{
			element.write(content.size());
		}
		else
		{
			element.write(0x82);
			element.write(content.size() >> 8);
			element.write(content.size());
		}
		element.writeBytes(content.toByteArray());
		return element.toByteArray();
	}
}
