package de.bravania.client;

import de.renvofen.commons.config.Config;
import de.renvofen.jgeneric.JGenericServer;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.kfz3000.globals.Version;
import de.bravania.client.comm.generic.mail.MailServer;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.db.DatabaseEngine;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.message.MessageEngine;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.tools.boerse.TransferService;
import de.bravania.starter.StarterParams;

import jakarta.xml.bind.JAXBException;

import java.awt.TrayIcon;
import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Contract of the running client. It gives access to configuration, engines and services, and
 * controls start and shutdown.
 */
public interface Client {
	
	/**
	 * Tested, ob bereits Bedingungen für den Client-Start im System gesetzt sind.
	 * Für den Fall, dass Bedingungen nicht erfüllt sind wird eine PreLoginConditionException
	 * geworfen
	 * @throws PreLoginConditionException
	 */
	public void checkPreLoginConditions() throws PreLoginConditionException;
	
	/**
	 * Gibt die BravaNia-Config zurück, die in der Programmumgebung auf dem 
	 * Gerät gespeichert ist (z.B. AppData)
	 * @return Die BravaNia-Config
	 */
	public Config getConfig();
	
	/**
	 * Separate config and host config of the first login session, next to getConfig.
	 */
	public Config getFirstLoginSessionConfig();
	
	public Config getFirstLoginSessionHostConfig();
	
	public StarterParams getStartParams();	
	
	public void setStartParams(StarterParams startParams);
	
	/**
	 * Gibt die technische Id (uuid) dieses Clients zurück. Sie wird für Interclientrequests
	 * ausgewertet und muss daher eineindeutig sein
	 */
	public UUID getUuid();	
	
	/**
	 * Gibt den SocketControllerEngine zurück, welcher den Datenaustausch mit dem Server managed
	 * @return Der SocketControllerEngine
	 */
	public SocketControllerEngine getControllerEngine();
	
	public DatabaseEngine getDatabaseEngine();
	
	public JGenericServer getJGenericServer();
	
	public DMSEnvironment getDMSEnvironment();
	
	/**
	 * The roaming base location as a File; getRoamingBasePath returns it as a Path.
	 */
	public File getRoamingBasePathDirectory();
	
	public Path getRoamingBasePath();
	
	/**
	 * The local base location as a File; getLocalBasePath returns it as a Path.
	 */
	public File getLocalBasePathDirectory();
	
	public Path getLocalBasePath();
	
	/**
	 * May fail with an EngineException, so callers must handle a rejected environment.
	 */
	public void setDmsEnvironment(DMSEnvironment dmsEnvironment)throws EngineException;
	
	public void setDMSServerHost(String dmsServerHost);
	
	/**
	 * configFile is read through JAXB, so malformed XML surfaces as a JAXBException.
	 */
	public void displayChangelogs(File configFile) throws JAXBException;
	
	public NotificationEngine getNotificationEngine();
	
	public ServerEngine getServerEngine();
	
	public boolean isTestEnvironment();

	public Version getVersion();	
	
	public void shutdown();
	
	/**
	 * Two separate shutdown causes can be queried after shutdown.
	 */
	public boolean isShutdownLateNight();
	
	public boolean isShutdownForcedByUser();
	
	public void start() throws ClientException;
	
	public LifecycleService getLifecycleService();
	
	public MailServer getMailServer();

	public MessageEngine getMessageEngine();
	
	public TransferService getBoerseTransferService();
	
	public TrayIcon getTrayIcon();
	
	public boolean isGlobalTrace();
	
	public boolean isUserAnAdmin();
	
	/**
	 * Receivers are registered under a route string.
	 */
	public void addGenericMessageReceiver(String route, GenericMessageReceiver messageReceiver);	

	/**
	 * Incoming generic requests arrive with the DMS session they belong to; failures are reported
	 * as a GenericException.
	 */
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest genericRequest) throws GenericException;
}
