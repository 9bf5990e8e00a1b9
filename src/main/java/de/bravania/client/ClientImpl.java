/*
 * Central singleton of the desktop client: it loads the local and roaming configuration, builds
 * the engines and message routing in initSystem, starts them in start, and stops them either
 * through shutdown or, on a JVM kill signal, through terminate. initSystem must run before start,
 * which ensureInitialized enforces, and setDmsEnvironment supplies the environment that several
 * getters and the shutdown sequence use. Incoming generic requests are routed by their target name
 * through a map that both message methods guard with this object's monitor. A reference counter, a
 * daemon thread that watches for clock jumps, and a tray menu can each trigger shutdown. The
 * shared isStopping flag makes sure only one of the two stop paths ever runs.
 */
package de.bravania.client;

import com.sun.jna.platform.win32.WinDef;

import de.dmsserver.api.comm.endpoint.ServiceException;
import de.renvofen.commons.DateUtils;
import de.renvofen.commons.JSONUtils;
import de.renvofen.commons.config.Config;
import de.renvofen.jgeneric.JGenericEndpointFactory;
import de.renvofen.jgeneric.JGenericRequestContext;
import de.renvofen.jgeneric.JGenericServer;
import de.renvofen.jgeneric.RemoteException;
import de.renvofen.jna.Shell32;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.kfz3000.globals.Version;
import de.kfz3000.jgeneric.api.HelloWorldService;
import de.kfz3000.jgeneric.api.JGenericBootstrap;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.ClaimService;
import de.bravania.client.comm.generic.mail.MailServer;
import de.bravania.client.comm.generic.mail.MailServerImpl;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.db.DatabaseEngine;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.changelogs.ChangelogFrame;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.module.dialogs.PrintFormReceiver;
import de.bravania.client.dms.tools.dat3.DAT3MessageReceiver;
import de.bravania.client.dms.tools.ford.vlm.VLMMessageReceiver;
import de.bravania.client.dms.tools.ford.webgoasis.WebGOASIS;
import de.bravania.client.dms.tools.hyundai.claim.ClaimPane;
import de.bravania.client.log.SQLAppenderManager;
import de.bravania.client.message.MessageEngine;
import de.bravania.client.microservices.Microservice;
import de.bravania.client.microservices.filetransfer.FileTransferService;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.server.settings.ModuleSettingsReceiver;
import de.bravania.client.tools.BearerTokenException;
import de.bravania.client.tools.GenericFormatService;
import de.bravania.client.tools.KeepaliveTask;
import de.bravania.client.tools.boerse.TransferService;
import de.bravania.client.tools.boerse.TransferServiceImpl;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.SingleInstance;
import de.bravania.share.Utils;
import de.bravania.starter.StarterParams;

import jakarta.xml.bind.JAXBException;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientImpl implements Client, LifecycleService {
	/**
	 * Daemon thread that compares the wall clock against its own last reading about every five
	 * seconds. A jump of more than MAX_DRIFT is accepted only if the server confirms that local
	 * time is within its allowed deviation; otherwise the client is shut down.
	 */
	class DiscoverTimeManipulationThread extends Thread {
		private static final long INTERVAL = 5000L;
		private static final long MAX_DRIFT = 60000L;
		private long lastTime;
		/**
		 * Once set, the loop keeps waking but skips every further check, so a shutdown is
		 * requested at most once.
		 */
		private boolean manipulatedState = false;

		public DiscoverTimeManipulationThread() {
			super.setDaemon(true);
		}

		@Override
		public synchronized void run() {
			this.lastTime = System.currentTimeMillis();
			while (true) {
				try {
					// Waits on this thread's own monitor, which run holds because it is
					// synchronized; nothing in the code shown notifies it, so this acts as a sleep
					// that an interrupt can end.
					wait(INTERVAL);
					if (!manipulatedState) {
						// Normally about INTERVAL, because lastTime is refreshed on every pass;
						// setting the clock forward two minutes gives about 5000 + 120000 = 125000
						// ms, which is above the limit of 60000.
						long drift = Math.abs(System.currentTimeMillis() - this.lastTime);
						if (drift > MAX_DRIFT) {
							LOG.warn("Die Systemzeit weicht um mehr als " + TimeUnit.MINUTES.convert(MAX_DRIFT, TimeUnit.MILLISECONDS) + " Minuten von der letzten Prüfung ab. Die letzte Prüfung war am " + DateUtils.asLocalDateTime(lastTime).format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime) + " Uhr");
							Properties serverProperties = ClientImpl.this.serverEngine.getServerProperties();
							if (serverProperties != null) {
								// The default of 300000 ms (five minutes) applies when the server
								// does not send the key; a value that is not a number throws
								// NumberFormatException out of run and ends the thread.
								long maxDiff = Long.parseLong(serverProperties.getProperty("client.localtime.diff.max-deviation", "300000"));
								LOG.warn(String.format("Prüfe Serverzeit ob wir uns noch in einem akzeptablen Fenster von %s Minuten befinden", TimeUnit.MINUTES.convert(maxDiff, TimeUnit.MILLISECONDS)));
								try {
									/* Server fragen nach seiner lokalen Zeit */
									GenericResponse response = ClientImpl.this.serverEngine.getGenericService().sendMessageWithReturn(null, GenericRequest.build("core", "getLocalTime", null));
									String serverLocalTime = JSONUtils.getStringOrNull(response.getResponse(), "time");
									if (serverLocalTime != null) {
										ZonedDateTime serverTime = ZonedDateTime.parse(serverLocalTime, DateUtils.dateTimeFormatter_yyyy_MM_dd_T_HH_mm_ss_SSSX);
										// Whole seconds times 1000, so a gap of 299.9 s counts as
										// 299000 ms and passes the default limit of 300000.
										long ourDiff = Duration.between(serverTime, ZonedDateTime.now()).abs().getSeconds() * 1000L;
										if (ourDiff <= maxDiff) {
											LOG.info("Es wurde festgestellt, dass die lokale Zeit nicht mehr als das zulässige Maximum von der Serverzeit abweicht");
											// Accepts the new clock as the baseline so the same
											// jump is not reported again on the next pass.
											this.lastTime = System.currentTimeMillis();
											continue;
										}
										LOG.error(String.format("Die aktuelle Serverzeit ist '%s' und weicht damit um %s Minuten von uns ab. Die maximal erlaubte Abweichung beträgt %s Minuten. Der Client ist damit irregulär außerhalb des elaubten Zeitfensters", serverTime.format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime), TimeUnit.MINUTES.convert(ourDiff, TimeUnit.MILLISECONDS), TimeUnit.MINUTES.convert(maxDiff, TimeUnit.MILLISECONDS)));
									} else {
										LOG.error("Die Abfrage des Servers nach seiner lokalen Zeit lieferte kein Ergebnis");
									}
								} catch (ServiceException | GenericException e) {
									LOG.error("Die Abfrage des Servers nach seiner lokalen Zeit schlug fehl", e);
								} catch (DateTimeParseException e) {
									LOG.error("Die Abfrage des Servers nach seiner lokalen Zeit lieferte ein unbekanntes Datumsformat", e);
								}
							} else {
								LOG.error("Eine Prüfung der Serverzeit kann nicht durchgeführt werden, da wir offenbar noch nicht mit dem Server verbunden sind");
							}
							// Reached when the server is unreachable, has no properties, returns
							// no or unparseable time, or confirms a gap above maxDiff; all of
							// these end in a forced shutdown.
							ClientImpl.this.shutdownForcedByUser();
							this.manipulatedState = true;
							continue;
						}
						this.lastTime = System.currentTimeMillis();
					}
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
	}

	/**
	 * Registered as a JVM shutdown hook by the constructor; it runs terminate only while active,
	 * and shutdown turns it off before its own System.exit so the hook does nothing on that path.
	 */
	class ShutdownHook extends Thread {
		private boolean active = true;

		public ShutdownHook() {
			super("ShutdownHook");
		}

		public boolean isActive() {
			return this.active;
		}

		@Override
		public void run() {
			if (this.active) {
				LOG.info("KILL-Signal erhalten. Client herunter fahren");
				ClientImpl.this.terminate();
			}
		}

		public void setActive(boolean active) {
			this.active = active;
		}

	}

	private static final Logger LOG = LoggerFactory.getLogger(Client.class);
	public static WinDef.HWND test = null;

	private static ClientImpl instance;

	/**
	 * Thread ids already reported by the deadlock timer, so each deadlocked thread is logged only
	 * once for the life of the process.
	 */
	private static Set<Long> deadlockedThreads = new HashSet<>();
	private static ThreadMXBean mbean = ManagementFactory.getThreadMXBean();
	private static final int DEADLOCK_CHECK_PERIOD = 5000;
	private static final int MAX_STACK_DEPTH = 30;

	private static boolean debugging = false;

	/**
	 * Lazily creates the single instance; synchronized so two first callers cannot build two
	 * instances and register two shutdown hooks.
	 */
	public synchronized static ClientImpl getInstance() {
		if (instance == null) {
			instance = new ClientImpl();
		}

		return instance;
	}

	public static boolean isDebugging() {
		return debugging;
	}

	/**
	 * Replaces the roaming configuration with config.xml under the given path; initSystem also
	 * overwrites this field, so whichever runs last wins.
	 */
	public static void loadConfig(File basePath) {
		getInstance().roamingConfig = new LocalConfig(new File(basePath, "config.xml"), "DMSClient Konfiguration");
	}

	public static void setDebugging(boolean debugging) {
		// Logs only on an actual change; repeated calls with the same value stay silent.
		if (ClientImpl.debugging != debugging) {
			if (debugging) {
				LOG.info("Debugging wurde aktiviert");
			} else {
				LOG.info("Debugging wurde deaktiviert");
			}
		}

		ClientImpl.debugging = debugging;
	}

	public static void setRoamingConfig(LocalConfig config) {
		getInstance().roamingConfig = config;
	}

	private boolean isStopping = false;
	private boolean shutdownLateNight = false;
	private boolean shutdownForcedByUser = false;

	/**
	 * Counts holders that keep the client alive; it is changed only under lifecycleLock.
	 */
	private int lifecycleReference = 0;

	private Object lifecycleLock = new Object();

	private boolean initialized = false;

	private ShutdownHook shutdownHook;

	private TrayIcon trayIcon;

	private Version version = new Version();

	private JGenericServer jGenericServer = JGenericEndpointFactory.createServer();

	private Map<String, GenericMessageReceiver> genericReceivers = new HashMap<String, GenericMessageReceiver>();

	private LocalConfig roamingConfig;
	private LocalConfig localConfig;

	private SocketControllerEngine controllerEngine;

	private SingleInstance singleInstance;
	private DMSEnvironment dmsEnvironment;

	private File roamingBasePathDirectory;

	private File localBasePathDirectory;
	private StarterParams startParams;

	private UUID uuid;
	private NotificationEngine notificationEngine;
	private MessageEngine messageEngine;
	private DatabaseEngine databaseEngine;
	private ServerEngine serverEngine;

	private MailServer mailServer;
	private TransferService boerseTransferService;

	private ClientImpl() {
		this.shutdownHook = new ShutdownHook();
		Runtime.getRuntime().addShutdownHook(this.shutdownHook);
	}

	@Override
	public synchronized void addGenericMessageReceiver(String target, GenericMessageReceiver receiver) {
		if (receiver == null) {
			this.genericReceivers.remove(target);
		} else {
			this.genericReceivers.put(target, receiver);
		}
	}

	@Override
	public void checkPreLoginConditions() throws PreLoginConditionException {
		// Requires initSystem to have created the database engine; otherwise this field is null.
		if (!this.databaseEngine.isConnected()) {
			throw new PreLoginConditionException("Es besteht keine Verbindung mit der Datenbank");
		}
	}

	@Override
	public void decrementLifecycleReference() {
		// Lock order here is lifecycleLock first, then this object's monitor inside shutdown.
		// After two increments, two decrements reach 0 and start shutdown; a decrement with no
		// increment reaches -1 and also shuts down; once stopping, calls are ignored.
		synchronized (this.lifecycleLock) {
			if (!this.isStopping) {
				this.lifecycleReference--;
				if (this.lifecycleReference <= 0) {
					LOG.info("Die letzte Lifecycle-Referenz wurde gelöst. Der Client wird herunter gefahren");
					shutdown();
				}
			}
		}
	}

	@Override
	public void displayChangelogs(File changelog) throws JAXBException {
		ChangelogFrame changelogFrame = new ChangelogFrame(changelog, -1L);
		changelogFrame.getMarkAsSeenCheckBox().setVisible(false);
		changelogFrame.setSize(800, 600);
		changelogFrame.setLocationRelativeTo(null);
		changelogFrame.setVisible(true);
	}

	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException {
		GenericMessageReceiver receiver = null;
		// Only the lookup is synchronized; the receiver runs outside the lock, so a slow module
		// does not block registration or other dispatches.
		synchronized (this) {
			receiver = this.genericReceivers.get(request.getTarget());
		}

		try {
			if (receiver != null) {
				// A receiver may return null, for example the token-refresh lambda registered in
				// initSystem, and that null is passed back to the caller unchanged.
				return receiver.genericMessageReceived(dmsSession, request);
			}
		} catch (GenericException e) {
			LOG.error("GenericException im Modul '" + request.getTarget() + "'", e);
			throw e;
		} catch (RuntimeException e) {
			LOG.error("RuntimeException im Modul '" + request.getTarget() + "'", e);
			// Runtime failures are wrapped so callers only ever see GenericException from this
			// method.
			throw new GenericException(e);
		}

		// Reached only when no receiver is registered for the target.
		throw new GenericException("Target nicht gefunden: '" + request.getTarget() + "'");
	}

	@Override
	public TransferService getBoerseTransferService() {
		return this.boerseTransferService;
	}

	@Override
	public Config getConfig() {
		return this.roamingConfig;
	}

	@Override
	public SocketControllerEngine getControllerEngine() {
		return this.controllerEngine;
	}

	@Override
	public DatabaseEngine getDatabaseEngine() {
		return this.databaseEngine;
	}

	@Override
	public DMSEnvironment getDMSEnvironment() {
		return this.dmsEnvironment;
	}

	@Override
	public Config getFirstLoginSessionConfig() {
		// Expects setDmsEnvironment to have been called; returns null when no DMS login session
		// exists yet.
		LoginSession session = this.dmsEnvironment.getDmsSessionContext().getFirstDMSLoginSession();
		return session != null ? session.getConfig() : null;
	}

	@Override
	public Config getFirstLoginSessionHostConfig() {
		LoginSession session = this.dmsEnvironment.getDmsSessionContext().getFirstDMSLoginSession();
		return session != null ? session.getHostConfig() : null;

	}

	@Override
	public JGenericServer getJGenericServer() {
		return this.jGenericServer;
	}

	@Override
	public LifecycleService getLifecycleService() {
		return this;
	}

	@Override
	public Path getLocalBasePath() {
		return this.localBasePathDirectory.toPath();
	}

	@Override
	public File getLocalBasePathDirectory() {
		return this.localBasePathDirectory;
	}

	@Override
	public MailServer getMailServer() {
		return this.mailServer;
	}

	@Override
	public MessageEngine getMessageEngine() {
		return this.messageEngine;
	}

	@Override
	public NotificationEngine getNotificationEngine() {
		return this.notificationEngine;
	}

	@Override
	public Path getRoamingBasePath() {
		return this.roamingBasePathDirectory.toPath();
	}

	@Override
	public File getRoamingBasePathDirectory() {
		return this.roamingBasePathDirectory;
	}

	@Override
	public ServerEngine getServerEngine() {
		return this.serverEngine;
	}

	@Override
	public StarterParams getStartParams() {
		return this.startParams;
	}

	@Override
	public TrayIcon getTrayIcon() {
		return this.trayIcon;
	}

	@Override
	public UUID getUuid() {
		return this.uuid;
	}

	@Override
	public Version getVersion() {
		return this.version;
	}

	@Override
	public void incrementLifecycleReference() {
		synchronized (this.lifecycleLock) {
			this.lifecycleReference++;
		}
	}

	public void initSystem(File localBasePath, File roamingBasePath) throws ClientException {
		// Both paths are required; the roaming one also holds the SQL log persistence file, which
		// is set before any other setup.
		if (localBasePath == null || roamingBasePath == null) {
			throw new ClientException("Keine Basispfade angegeben");
		}

		SQLAppenderManager.GetInstance().setPersistenceFile(roamingBasePath.toPath().resolve("sqllogs-persistence.obj"));

		this.roamingBasePathDirectory = roamingBasePath;
		this.localBasePathDirectory = localBasePath;

		this.notificationEngine = new NotificationEngine();

		/* Lade Konfiguration (roaming) */
		this.roamingConfig = new LocalConfig(new File(roamingBasePath, "config.xml"), "DMSClient Konfiguration (Roaming)");
		// Upgrades run before synchronous mode is switched on.
		ConfigUpgrader.DoRoamingConfigUpgrades(this.roamingConfig);
		this.roamingConfig.setSynchronous(true);

		/* Lade Konfiguration (Lokal) */
		this.localConfig = new LocalConfig(new File(localBasePath, "config.xml"), "DMSClient Konfiguration (Lokal)");
		this.localConfig.setSynchronous(true);

		/* Ermittle Versionsinformation */
		try (InputStream is = Utils.getResourceAsStream("/release")) {
			Properties release = new Properties();
			release.load(is);
			// A missing resource or property lands in the broad catch below, which only logs; the
			// version then stays whatever it was at that point, at first a new Version().
			this.version = Version.parseString(release.getProperty("VERSION"));
			/* Aktuelle Versionsdatei laden */
			final File versionFile = new File(roamingBasePath, "app" + File.separatorChar + "version.dat");
			if (versionFile.exists()) {
				try {
					final Version versionFromFile = Utils.getVersionFromVersionFile(versionFile);
					// Only the build number is taken from app/version.dat; the rest of the version
					// comes from the bundled release resource.
					this.version.setBuild(versionFromFile.getBuild());
				} catch (final IOException e) {
					LOG.error("Fehler beim Auslesen der Versionsdatei " + versionFile.getAbsolutePath(), e);
				}
			}
		} catch (Exception e) {
			LOG.error("Versionsinformationen konnte nicht ausgelesen werden", e);
		}

		/* UUID */
		final String uuid = this.localConfig.getProperty("client.uuid");
		// An id that is missing or unparseable leads to a fresh random UUID, which is written back
		// to the local config so later starts reuse it.
		if (uuid != null) {
			try {
				this.uuid = UUID.fromString(uuid);
			} catch (IllegalArgumentException e) {
				LOG.error("Die UUID des Clients war nicht lesbar und muss neu generiert werden", e);
			}
		}

		if (this.uuid == null) {
			this.uuid = UUID.randomUUID();
			this.localConfig.setProperty("client.uuid", this.uuid.toString());
			LOG.info("Neue Client-UUID wurde erzeugt: " + this.uuid.toString());
		}
		SQLAppenderManager.GetInstance().setClientUUID(this.uuid.toString());

		/* Engines starten */
		try {
			// The single-instance check runs before any engine exists, so a second process stops
			// here without opening the controller socket.
			this.singleInstance = new SingleInstance(localBasePath);

			if (this.singleInstance.isOtherInstanceRunning()) {
				throw new ClientException("Eine andere Instanz läuft bereits");
			}
			// The controller engine receives the lock from createLock and is started at once; the
			// database, server and message engines are only constructed here and are started later
			// in start.
			this.controllerEngine = new SocketControllerEngine(this, this.singleInstance.createLock());
			this.controllerEngine.startEngine();

			this.databaseEngine = new DatabaseEngine(this);
			this.serverEngine = new ServerEngine(this);
			this.messageEngine = new MessageEngine(this);

			initTrayIcon();

			LateNightShutdownTask.InstallTask(this);

			addGenericMessageReceiver("core", new ClientMessageReceiver(this));
			addGenericMessageReceiver("Core::Format", new GenericFormatService());
			addGenericMessageReceiver("DAT3", new DAT3MessageReceiver(this));
			addGenericMessageReceiver("Ford::WebGOASIS", new WebGOASIS(this));
			addGenericMessageReceiver("Ford::VLM", new VLMMessageReceiver(this));
			addGenericMessageReceiver("Core::Settings", new ModuleSettingsReceiver(this));
			addGenericMessageReceiver("Core::PrintForm", new PrintFormReceiver());
			addGenericMessageReceiver("message", this.messageEngine);
			// Handles only the requestRefreshToken method and returns null for it; any other
			// method on this target is ignored and also returns null.
			addGenericMessageReceiver("Ford::FHDSales", (dmsSession, request) -> {
				if ("requestRefreshToken".equals(request.getMethod())) {
					try {
						dmsSession.getDmsTools().getFHDSalesContext().requestNewToken();
					} catch (BearerTokenException e1) {
						throw new GenericException("Refresh des Tokens schlug fehl", e1);
					}
				}

				return null;
			});

			this.jGenericServer.registerProvider(ClaimService.class, new ClaimPane.ClaimServiceHandler());

			Microservice fileTransferService = new FileTransferService(this);
			addGenericMessageReceiver(fileTransferService.getModuleName(), fileTransferService);

		} catch (IOException e) {
			throw new ClientException("Konnte den Socket für den Controller nicht initialisieren: " + e.getLocalizedMessage(), e);

		} catch (Exception e) {
			throw new ClientException("Unvorhergesehener Fehler: " + e.getLocalizedMessage(), e);
		}

		/* Systeminformation des Betriebsystems */
		int arch = Utils.getArch();
		switch (arch) {
			case 1:
				LOG.trace("Erkannter Arch: x86");
				break;
			case 2:
				LOG.trace("Erkannter Arch: amd64");
				break;
			default:
				LOG.trace("Erkannter Arch: Unbekannt!");
		}

		// Abfrage System.properties
		final JSONObject systeminfo = new JSONObject();
		systeminfo.put("java", Utils.getJavaVersion());
		systeminfo.put("os.name", System.getProperty("os.name"));
		systeminfo.put("os.version", System.getProperty("os.version"));
		systeminfo.put("os.arch", System.getProperty("os.arch"));
		LOG.info("systeminfo: " + systeminfo.toString());

		if (Utils.getArch() == 1) {
			LOG.info("32Bit System");

		} else {
			LOG.info("64Bit System");
		}

		/* Java-Version */
		LOG.info("Java Version: " + Utils.getJavaVersion());

		/* Prüfe ob Prozess mit Adminrechten läuft */
		if (isUserAnAdmin()) {
			LOG.warn("Der Prozess läuft mit Administratorrechten");
		}

		// Regelmäßige Prüfung auf Deadlocks
		Utils.getTimer().schedule(new TimerTask() {
			@Override
			public void run() {
				long[] ids = ClientImpl.mbean.findMonitorDeadlockedThreads();
				if (ids != null && ids.length > 0) {
					for (long id : ids) {
						if (!ClientImpl.deadlockedThreads.contains(id)) {
							ClientImpl.deadlockedThreads.add(id);
							ThreadInfo ti = ClientImpl.mbean.getThreadInfo(id, MAX_STACK_DEPTH);
							LOG.error("Deadlock erkannt!");
							LOG.error(ti.toString());
						}
					}
				}
			}
		}, 10, DEADLOCK_CHECK_PERIOD);

		// Set only after every step above has succeeded; start depends on it through
		// ensureInitialized.
		this.initialized = true;
	}

	@Override
	public boolean isGlobalTrace() {
		// Tracing is switched on by the mere presence of a GLOBAL_TRACE file in the DMS config
		// path; it is always false before an environment is set.
		if (this.dmsEnvironment != null) {
			return new File(this.dmsEnvironment.getConfigPath(), "GLOBAL_TRACE").exists();
		}

		return false;
	}

	@Override
	public boolean isShutdownForcedByUser() {
		return this.shutdownForcedByUser;
	}

	@Override
	public boolean isShutdownLateNight() {
		return this.shutdownLateNight;
	}

	@Override
	public boolean isTestEnvironment() {
		// Null properties, which the time check treats as not yet connected, give false, and so
		// does a missing key, because parseBoolean(null) is false.
		final Properties prop = this.serverEngine.getServerProperties();
		if (prop != null) {
			return Boolean.parseBoolean(prop.getProperty("test-environment"));
		}

		return false;
	}

	@Override
	public boolean isUserAnAdmin() {
		// The short-circuit means the native Shell32 call is made only on Windows.
		return Utils.isWindowsOS() && Shell32.INSTANCE.IsUserAnAdmin();
	}

	@Override
	public void setDmsEnvironment(DMSEnvironment dmsEnvironment) throws EngineException {
		dmsEnvironment.setClient(this);

		if (dmsEnvironment != null && dmsEnvironment.getBasePath().getAbsolutePath() != null) {
			// Exposes the base path as a JVM system property before the environment's engine
			// starts.
			System.setProperty("dms.base.path", dmsEnvironment.getBasePath().getAbsolutePath());
		}

		dmsEnvironment.startEngine();
		// Assigned only after startEngine returns, so a failing start leaves the previous
		// environment in place.
		this.dmsEnvironment = dmsEnvironment;
	}

	@Override
	public void setDMSServerHost(String hostName) {
		// The host comes from the caller; the port is fixed.
		this.serverEngine.setTargetAddress(hostName, 37271);
	}

	@Override
	public void setStartParams(StarterParams startParams) {
		this.startParams = startParams;
	}

	@Override
	public synchronized void shutdown() {
		// isStopping is shared with terminate, so whichever stop path runs first wins and later
		// calls return at once.
		if (this.isStopping) {
			return;
		}
		this.isStopping = true;

		this.shutdownHook.setActive(false);

		// Safety net scheduled below for 60 s after the shutdown thread starts; the thread's
		// finally block cancels it.
		final TimerTask foreceShutdownTask = new TimerTask() {

			@Override
			public void run() {
				ClientImpl.LOG.warn("Der Client benötigt zu lange zum herunter fahren. Shutdown wird jetzt forciert");
				System.exit(0);
			}
		};

		LOG.trace("Client wird beendet");
		// After a late-night shutdown main.running stays set, so the next start sees it, logs an
		// unclean exit and sets main.dirty-shutdown-flag.
		if (!this.shutdownLateNight) {
			this.roamingConfig.delete("main.running");
		}

		Thread shutdown = new Thread("Shutdown-Thread") {

			@Override
			public synchronized void run() {
				try {
					// Waits 100 ms on the thread's own monitor before stopping services; an
					// interrupt only shortens the wait.
					this.wait(100);
				} catch (InterruptedException e) {
				}

				LOG.trace("Beende alle Dienste");
				try {
					LOG.trace("ControllerEngine herunter fahren");
					// Services stop in this order: controller (and it is joined), DMS environment,
					// EngineShutdownWorker, message, database, server, single instance. An
					// EngineException is logged and the next step still runs.
					controllerEngine.shutdownEngine();

					LOG.trace("ControllerEngine joinen");
					controllerEngine.join();

					if (dmsEnvironment != null) {
						try {
							LOG.trace("DMSEnvironment herunter fahren");
							dmsEnvironment.shutdownEngine(true);

						} catch (EngineException e) {
							LOG.error(e.getLocalizedMessage(), e);
						}
					}
					try {
						LOG.trace("EngineShutdownWorker herunter fahren");
						EngineShutdownWorker.getInstance().shutdownEngine(true);

					} catch (EngineException e) {
						LOG.error(e.getLocalizedMessage(), e);
					}

					try {
						LOG.trace("messageEngine herunter fahren");
						messageEngine.shutdownEngine(true);

					} catch (EngineException e) {
						LOG.error(e.getLocalizedMessage(), e);
					}

					try {
						LOG.trace("databaseEngine herunter fahren");
						databaseEngine.shutdownEngine(true);

					} catch (EngineException e) {
						LOG.error(e.getLocalizedMessage(), e);
					}

					try {
						LOG.trace("serverEngine herunter fahren");
						serverEngine.shutdownEngine(true);

					} catch (EngineException e) {
						LOG.error(e.getLocalizedMessage(), e);
					}

					if (singleInstance != null) {
						LOG.trace("singleInstance herunter fahren");
						singleInstance.shutdown();
					}

				} finally {
					LOG.info("Client wurde herunter gefahren");

					foreceShutdownTask.cancel();

					System.exit(0);
				}
			}

		};

		shutdown.start();

		Utils.getTimer().schedule(foreceShutdownTask, 60000);
	}

	@Override
	public void start() throws ClientException {
		// Throws RuntimeException if initSystem has not finished successfully.
		ensureInitialized();

		if (isGlobalTrace()) {
			throw new ClientException("Noch nicht auf log4j2 umgestellt!");

		}

		JGenericBootstrap.initialize();

		// Engines start in this order; the mail and transfer services are created only afterwards,
		// because they use the server engine's generic service.
		this.databaseEngine.startEngine();

		this.serverEngine.startEngine();

		this.messageEngine.startEngine();

		this.mailServer = new MailServerImpl(this, this.serverEngine.getGenericService());
		this.boerseTransferService = new TransferServiceImpl(this, this.serverEngine.getGenericService());

		/* Keepalive einrichten */
		final Long keepAlive = this.localConfig.getLong("keepalive.interval");
		if (keepAlive != null) {
			LOG.info("Starte Keepalive im Intervall von " + keepAlive + " ms");
			final KeepaliveTask keepaliveTask = new KeepaliveTask(this);
			Utils.getTimer().schedule(keepaliveTask, keepAlive, keepAlive);
		}

		/* Prüfe ob letzter Start sauber lief */
		if (this.roamingConfig.getBoolean("main.running")) {
			LOG.warn("Der DMSClient wurde das letzte mal nicht sauber beendet");
			this.roamingConfig.setBoolean("main.dirty-shutdown-flag", true);
		} else {
			this.roamingConfig.setBoolean("main.running", true);
		}

		this.jGenericServer.registerProvider(HelloWorldService.class, new HelloWorldService() {
			@Override
			public HelloOut hello(HelloIn in) throws RemoteException {
				LOG.debug("HelloWorldService wurde aufgerufen mit Nachricht: " + in.message());
				// The login session comes from the current remote request context and may be
				// absent, in which case no user is logged.
				LoginSession loginSession = (LoginSession) JGenericRequestContext.getAttribute("de.kfz3000.LoginSession");
				if (loginSession != null) {
					LOG.debug("Aufrufender User: {}", loginSession.getUser());
				}
				// The messages "error" and "runtimeerror" raise a checked and an unchecked failure
				// on purpose; any other message is echoed back. A null message throws
				// NullPointerException here.
				if (in.message().equals("error")) {
					throw new RemoteException("Fehler wurde absichtlich ausgelöst");
				}
				if (in.message().equals("runtimeerror")) {
					throw new RuntimeException("RuntimeException wurde absichtlich ausgelöst");
				}
				return HelloOut.builder().response("Hallo zurück! Deine Nachricht war: " + in.message()).build();
			}

		});

		// Started last, after all engines, since a detected clock jump calls shutdownForcedByUser.
		final DiscoverTimeManipulationThread discoverTimeManipulationThread = new DiscoverTimeManipulationThread();
		discoverTimeManipulationThread.start();

	}

	/**
	 * Stop path used by the JVM shutdown hook. It shares the isStopping guard with shutdown, stops
	 * the server, DMS environment, controller, EngineShutdownWorker and single instance in that
	 * order, checks for null fields since initialization may be incomplete, and never calls
	 * System.exit because the JVM is already exiting.
	 */
	public synchronized void terminate() {
		if (this.isStopping) {
			/* Shutdown läuft bereits */
			return;
		}
		this.isStopping = true;

		LOG.warn("Client wird terminiert");

		if (this.serverEngine != null) {
			try {
				this.serverEngine.shutdownEngine(true);

			} catch (EngineException e) {
				LOG.error(e.getLocalizedMessage(), e);
			}
		}

		if (this.dmsEnvironment != null) {
			try {
				this.dmsEnvironment.shutdownEngine(true);

			} catch (EngineException e) {
				LOG.error(e.getLocalizedMessage(), e);
			}
		}

		if (this.controllerEngine != null) {
			this.controllerEngine.shutdownEngine();
			this.controllerEngine.join();
		}

		try {
			EngineShutdownWorker.getInstance().shutdownEngine(true);

		} catch (EngineException e) {
			LOG.error(e.getLocalizedMessage(), e);
		}

		if (this.singleInstance != null) {
			this.singleInstance.shutdown();
		}

		try {
			// Blocks one second before logging completion; an interrupt only shortens it.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		LOG.info("Client wurde herunter gefahren");
	}

	void shutdownForcedByUser() {
		// The flag is set before shutdown so that isShutdownForcedByUser already reports true
		// while shutdown runs.
		this.shutdownForcedByUser = true;
		shutdown();
	}

	void shutdownLateNight() {
		// Must be set before shutdown runs, because shutdown reads it to decide whether
		// main.running is cleared.
		this.shutdownLateNight = true;
		shutdown();
	}

	private void ensureInitialized() {
		if (!this.initialized) {
			throw new RuntimeException("Client nicht initialisiert");
		}
	}

	/**
	 * Initialisiere System Tray Icon
	 */
	private void initTrayIcon() {
		// Does nothing on systems without tray support, and trayIcon then stays null.
		if (SystemTray.isSupported()) {
			final SystemTray tray = SystemTray.getSystemTray();
			try {
				try (InputStream iconStream = Utils.getResourceAsStream(UIUtils.getTrayIconPath() + "cps-fernau.png")) {
					this.trayIcon = new TrayIcon(ImageIO.read(iconStream));
				}
				this.trayIcon.setToolTip("KFZ3000");
				final PopupMenu popupMenu = new PopupMenu();

				final MenuItem menuItem = new MenuItem("Beenden");
				menuItem.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Only answer 1 leads to a forced shutdown; any other answer closes the
						// dialog without effect.
						int answer = UIUtils.showConfirmDialog(null, // parent
								"<html><b>Es sind noch Anwendungen geöffnet!</b><br>Wenn Sie fortfahren werden diese Programme geschlossen.<br>Anwendung wirklich beenden?</html>", // message
								"Beenden bestätigen", // title
								"Beenden bestätigen", // confirm-btn-label
								3 // option-type
						);
						if (answer == 1) {
							LOG.warn("Das Beenden der Anwendung wurde nach Abfrage gewünscht");
							shutdownForcedByUser();
						}
					}
				});

				final MenuItem stateMenuItem = new MenuItem("Verbindungszustand");
				stateMenuItem.addActionListener(e -> this.serverEngine.showCurrentState());
				// The connection-state entry is added first, so it sits above the exit entry in
				// the menu.
				popupMenu.add(stateMenuItem);
				popupMenu.add(menuItem);
				this.trayIcon.setPopupMenu(popupMenu);
				tray.add(this.trayIcon);
			} catch (Exception e) {
				// Any failure, including a missing icon resource, is only printed, and the client
				// keeps starting without a tray entry.
				e.printStackTrace();
			}
		}
	}
}
