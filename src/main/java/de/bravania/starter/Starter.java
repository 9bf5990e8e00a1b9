/*
 * Launches the client, or hands the launch to a client already running on this machine. main sets
 * up a temporary log, parses the command line into StarterParams, sets the Swing look and feel and
 * builds a Starter, whose constructor runs checkParams. checkParams creates and checks the
 * roaming, local and app directories, moves logging into the roaming directory, checks the DMS
 * base path, picks the environment type and config file, builds the DMSEnvironment and any
 * autologin bean. start then either sends a NEWDMSSESSION line to the running instance over a
 * localhost socket or starts a ClientImpl in this VM. main uses the boolean result to decide
 * whether to call System.exit, and ends failed starts with exit code 2.
 */
package de.bravania.starter;

import de.bravania.client.ClientException;
import de.bravania.client.ClientImpl;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.beans.user.FibuUser;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.DMSException;
import de.bravania.client.dms.FibuApplication;
import de.bravania.client.log.SQLAppenderManager;
import de.bravania.client.log.SQLLogAppender;
import de.bravania.client.tools.tests.LocalTests;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.SingleInstance;
import de.bravania.share.Utils;
import de.bravania.share.UtilsException;
import de.bravania.shared.license.LicenseException;

import java.awt.BorderLayout;
import java.awt.SplashScreen;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.plugins.util.PluginManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one launch: the constructor fills every path field, dmsEnvironment and
 * autologinBean, and start and its helpers only read them afterwards.
 */
public class Starter {

    private static final Logger LOG = LoggerFactory.getLogger(Starter.class);

    /**
     * Aufgelistete Programme koennen aus dem CommandLine start werden
     */
    public static final Map<String, AbstractApplication> StartProgram;
    /* selbsterschaffene Umgebungsvariable um den foreignprocess zu debuggen */
    private static final String ENV_DEBUG_FOREIGN_PROCESS = "DEBUG_FOREIGN_PROCESS";
    /**
     * Default config file names, used only when no --dmsConfig is given: the first when wrun32.exe
     * exists in the DMS base path, the second otherwise.
     */
    private static final String DEFAULT_CBLCONFI = "cblconfi";
    private static final String DEFAULT_ISCONFI = "iscobol.properties";
    /* Im Startup-Sequenz trat ein nicht behandelter Fehler auf */
    public static final int EXIT_STARTUP = 2;
    /* Während der initalen Vorbereitung zum Soarten trat ein Fehler auf  */
    public static final int EXIT_INIT = 2;
    /* Die übergebenen Parameter sind nicht korrekt */
    public static final int EXIT_PARAMS = 1;
    /* Ohne Fehler beendet */
    public static final int EXIT_NORMAL = 0;

    private StarterParams params;
    /**
     * Holds client.log and the app subdirectory; comes from the client base path parameter or
     * defaults to a folder under the roaming application data path.
     */
    private File roamingClientBasePath;
    /**
     * Passed to SingleInstance for the running-instance check and to ClientImpl.initSystem;
     * defaults to the same relative folder under the local application data path.
     */
    private File localClientBasePath;
    /**
     * Despite the name, this is the app folder under the roaming base path, not under the local
     * one.
     */
    private File localClientBinPath;
    /**
     * Set by checkParams, which throws instead of leaving it unset, so after the constructor
     * returns it is not null.
     */
    private DMSEnvironment dmsEnvironment;
    /**
     * Stays null unless a DMS or Fibu autologin was passed and, for DMS, the company number parsed
     * as an integer; startClient and invokeRunningClient branch on null.
     */
    private AutostartBean autologinBean;
    /**
     * Turned on by the environment variable or the parameter; read only when building the
     * DMSClient.exe command line.
     */
    private boolean debugForeignProcess = false;
    /**
     * The raw arguments, forwarded unchanged into the DMSClient.exe command line.
     */
    private String[] args;

    static {
        // Set in the static initializer, so the property exists once the class is loaded, before
        // main runs and before any CXF code logs.
        System.setProperty("org.apache.cxf.Logger", "org.apache.cxf.common.logging.Slf4jLogger");
        // Maps program names given on the command line to applications. checkParams lowercases the
        // name before lookup, so every key is lowercase; several aliases share one application,
        // and an unknown name yields null, which falls back to Hauptmenü.
        StartProgram = new HashMap<>();
        StartProgram.put("menü", DMSApplication.Hauptmenü);
        StartProgram.put("hauptmenü", DMSApplication.Hauptmenü);
        StartProgram.put("kfzr6", DMSApplication.Hauptmenü);
        StartProgram.put("menu", DMSApplication.Hauptmenü);
        StartProgram.put("menue", DMSApplication.Hauptmenü);
        StartProgram.put("admin", DMSApplication.Administrator);
        StartProgram.put("administrator", DMSApplication.Administrator);
        StartProgram.put("stempeluhr", DMSApplication.Stempeluhr);
        StartProgram.put("stempeluhr_alt", DMSApplication.StempeluhrAlt);
        StartProgram.put("stempeluhralt", DMSApplication.StempeluhrAlt);
        StartProgram.put("fibu", FibuApplication.Fibu);
    }

    /**
     * All validation happens here, so a Starter that exists has usable directories and a
     * DMSEnvironment; base path problems throw StarterException with codes 100, 101, 110 or 120,
     * which main turns into dialogs.
     */
    public Starter(String[] args, StarterParams params) throws StarterException, IOException {
        this.args = args;
        this.params = params;
        checkParams();
        Utils.checkENV();
    }

    /**
     * Fuehrt die startSequenz durch und entscheidet, ob der Client gestartet wird. Sollte bereits eine laufende Session vorhanden sein wird
     * mit dieser kommuniziert. Rueckgabe von <code>true</code> bedeutet das die VM terminiert werden soll.
     *
     * @return <code>true</code> wenn die virtual Machine abgeschossen werden darf
     * @throws StarterException
     * Typ der Startexception
     */
    public boolean start() throws StarterException {
        LOG.debug("Beginne Start-Sequenz");

        boolean localClientStarted = false;

        try {
            // starten
            LOG.trace("Prüfen ob der Client bereits läuft");
            // The check against other running instances is made with the local base path that
            // checkParams resolved.
            SingleInstance si = new SingleInstance(localClientBasePath);
            if (si.isOtherInstanceRunning()) {
                LOG.trace("Es läuft eine Instanz. Per Remote die Startparameter senden");
                LOG.debug("Es läuft bereits eine Instanz auf Port " + si.getRemotePort());
                // localClientStarted stays false on this path, so start returns true and main ends
                // this VM after the running client has accepted the request.
                invokeRunningClient(si);
            } else {
                LOG.debug("Es läuft noch kein Client. Client starten");
                // startClient can also return normally after showing a login error dialog; the
                // flag is still set, so main does not call System.exit in that case either.
                startClient();
                localClientStarted = true;
            }
        } catch (IOException e) {
            // Any IOException from the single-instance check or the socket code becomes a
            // StarterException, which main reports in its generic error dialog before exiting with
            // code 2.
            throw new StarterException("Fehler während der Installation oder des Updates", e);
        }

        // Wenn der Client nicht gestartet worden ist, soll die VM termnieren
        return !localClientStarted;
    }

    /**
     * Builds the command line for DMSClient.exe: the executable name, optional debug flags, the
     * original arguments, then base path and config only when the user gave none. Example: args
     * ["--debug"] with neither set yields [DMSClient.exe, --debug, --dmsBasePath, <absolute base
     * path>, --dmsConfig, <config file name>]. Only the config file's name is passed, which
     * matches checkParams resolving --dmsConfig relative to the base path.
     */
    private List<String> getDMSClientStartParamsForEXE() {
        List<String> cmd = new ArrayList<>();
        cmd.add("DMSClient.exe");
        // Parameter zum debuggen des ForeignProzesses
        if (debugForeignProcess) {
            cmd.add("-Xdebug");
            // JDWP listens as server on socket port 8000; without a suspend option its default
            // suspend=y applies, so the process waits for a debugger to attach.
            cmd.add("-Xrunjdwp:transport=dt_socket,address=8000,server=y");
            cmd.add("-splash:none");
        }
        for (String arg : args) {
            cmd.add(arg);
        }

        // dmsEnvironment is not null here because the constructor would have thrown otherwise.
        if (params.getDMSBasePath() == null) {
            cmd.add("--dmsBasePath");
            cmd.add(dmsEnvironment.getBasePath().getAbsolutePath());
        }
        if (params.getDMSConfig() == null) {
            cmd.add("--dmsConfig");
            cmd.add(dmsEnvironment.getConfigFile().getName());
        }
        return cmd;
    }

    /**
     * Initializes the ClientImpl singleton with both base paths, the start parameters, the debug
     * flag, the DMS environment and an optional server host, then starts it and launches an
     * application. The second phase runs under a lifecycle reference that the finally block always
     * releases.
     */
    private void startClient() throws StarterException {
        LOG.debug("Beginne Startprozedur des Clients");
        ClientImpl client = null;
        try {
            // Client initialisieren
            client = ClientImpl.getInstance();
            client.initSystem(localClientBasePath, roamingClientBasePath);
            client.setStartParams(params);
            ClientImpl.setDebugging(params.isDebug());
            if (dmsEnvironment != null) {
                client.setDmsEnvironment(dmsEnvironment);
            }
            if (params.isDMSServerHost()) {
                client.setDMSServerHost(params.getDMSServerHost());
            }

        } catch (ClientException e) {
            // A failure during initialization is logged and rethrown; no lifecycle reference has
            // been taken yet, so there is nothing to release.
            LOG.error(e.getLocalizedMessage(), e);
            throw new StarterException(e);
        }

        // Verhindern, dass der Client beendet werden kann bis die Startprozedur abgeschlossen ist
        try {
            client.getLifecycleService().incrementLifecycleReference();

            // client is not null from here on, since the first try block either assigned it or
            // threw.
            client.start();
            // Starten
            if (client.getDMSEnvironment() != null) {
                // With autologin the user and program resolved in checkParams are passed on;
                // otherwise startApplication is called without arguments.
                if (autologinBean != null) {
                    client.getDMSEnvironment().startApplication(autologinBean.getLoginUser(), autologinBean.getProgramToStart());
                } else {
                    client.getDMSEnvironment().startApplication();
                }
            } else {
                LOG.error("Der Client soll gestartet werden, allerdings gibt es kein DMSEnvironment");
            }
            // The local tests get the first running session, or null when there is no environment
            // or no running session.
            if (params.isOpenTests()) {
                DMSEnvironment environment = client.getDMSEnvironment();
                new LocalTests(client, environment != null ? environment.getRunningSessions().stream().findFirst().orElse(null) : null).startTests();
            }
        } catch (DMSException e) {
            // A DMSException counts as a failed login: it is shown in a dialog and the method
            // returns normally, after the finally block has released the reference and closed the
            // splash screen.
            LOG.error("Fehler bei der Anmeldung: " + e.getLocalizedMessage(), e);
            UIUtils.showMessageDialog(
                    null,
                    "<html>Fehler bei der Anmeldung: <b>" + e.getLocalizedMessage() + "</b></html>",
                    "Fehler bei der Anmeldung", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (ClientException e) {
            // Other client errors after initialization go up to main as StarterException, still
            // passing through the finally block.
            throw new StarterException(e);
        } finally {
            // den kritischen Abschnitt verlassen
            client.getLifecycleService().decrementLifecycleReference();
            // Splash schließen
            if (SplashScreen.getSplashScreen() != null && SplashScreen.getSplashScreen().isVisible()) {
                // Closing here covers every outcome, including errors, so the splash never stays
                // on screen once startup has ended.
                SplashScreen.getSplashScreen().close();
            }
        }
    }

    /**
     * Line protocol with the running instance: connect to the localhost port reported by
     * SingleInstance, expect a "+OK" greeting, send one NEWDMSSESSION line, expect "+OK" again.
     * The writer uses ISO-8859-1 while the reader uses the platform default charset;
     * try-with-resources closes the reader, writer and socket.
     */
    private void invokeRunningClient(SingleInstance si) throws StarterException {
        LOG.debug("Melde NEWDMSSESSION an laufenden Prozess über Port " + si.getRemotePort());
        try (Socket s = new Socket("localhost", si.getRemotePort());
                PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1));
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {

            String line = in.readLine();
            // A closed connection makes readLine return null, which also fails this check and
            // throws with "Server meldete: null".
            if (!"+OK".equals(line)) {
                throw new StarterException("Server meldete: " + line);
            }
            // Der Splashbildschirm soll geschlossen werden, da nun kein neuer
            // Prozess gestartet wird
            if (SplashScreen.getSplashScreen() != null) {
                // Closed as soon as the greeting is accepted, whether or not the rest of the
                // exchange succeeds.
                SplashScreen.getSplashScreen().close();
            }

            // NEWDMSSESSION in die Verbindung schreiben
            if (autologinBean == null) {
                out.println("NEWDMSSESSION");
            } else {
                // The third field is "f" for a Fibu user and the company code for a KFZ user.
                // Example: short name "abc", password "pw", company 3, program name "X" gives
                // "NEWDMSSESSION abc pw 3 X", with fields separated by single spaces.
                String firma = "";
                if (autologinBean.getLoginUser() instanceof FibuUser) {
                    firma = "f";
                } else {
                    // Because firma is already a String, MessageFormat inserts it as it is; a
                    // number passed directly would get locale grouping, for example 1000 as
                    // "1.000".
                    firma = "" + ((KFZUser) autologinBean.getLoginUser()).getFirma().getCompanyCode();
                }
                String command = MessageFormat.format("NEWDMSSESSION {0} {1} {2} {3}", autologinBean.getLoginUser().getKuerzel(),
                        autologinBean.getLoginUser().getPassword(), firma, autologinBean.getProgramToStart().getName());
                out.println(command);
            }
            // The PrintWriter has no autoflush, so without this flush the command would stay
            // buffered and the following readLine would wait for a reply that never comes.
            out.flush();
            line = in.readLine();
            // Handle retval
            if ("-ERR Keine DMS-Umgebung vorhanden".equals(line)) {
                LOG.warn("Startprozess wird abgebrochen, da der Client noch nicht bereit ist: " + line);
                // nichts machen. Das einzige was beendet werden kann, ist der start selbst
            } else if (!"+OK".equals(line)) {
                // Any other reply that is not "+OK", null included, fails the launch.
                throw new StarterException("Server meldete: " + line);
            }

        } catch (IOException e) {
            // Connection and I/O errors, for example when nothing listens on the port, are wrapped
            // for main's generic error dialog.
            throw new StarterException(e);
        }
    }

    /**
     * The order matters: paths are resolved and created first, the logger can then be moved into
     * the roaming directory, and the DMS base path must be validated before the environment type,
     * config file, DMSEnvironment and autologin are derived from it. Each failure throws
     * StarterException and stops the rest.
     */
    private void checkParams() throws StarterException {
        LOG.trace("Prüfen der Umgebung und Parameter");
        // Z.B.
        // ...\Anwendungsdaten\Fernausoft\KFZ3000PLUS Client
        try {
            // Explicit parameters win; the defaults use the same relative folder, under the
            // roaming application data path here and under the local one below.
            if (params.getClientBasePath() != null) {
                roamingClientBasePath = new File(params.getClientBasePath());
            } else {
                roamingClientBasePath = new File(Utils.GetAppdataPath(), "Renvofen" + File.separatorChar + "BRAVANIA Client");
            }
            LOG.trace("roamingClientBasePath: " + roamingClientBasePath);

            if (params.getLocalClientBasePath() != null) {
                localClientBasePath = new File(params.getLocalClientBasePath());
            } else {
                localClientBasePath = new File(Utils.GetLocalAppdataPath(), "Renvofen" + File.separatorChar + "BRAVANIA Client");
            }
            LOG.trace("localClientBasePath: " + localClientBasePath);

        } catch (UtilsException e) {
            throw new StarterException(e);
        }

        // Same rule for each directory: if it is missing, mkdirs must succeed; if it exists, it
        // must be a writable directory; anything else throws.
        if (!roamingClientBasePath.exists()) {
            LOG.trace("\tRoamingPfad existiert nicht. Anlegen...");
            if (!roamingClientBasePath.mkdirs()) {
                LOG.error("\tRoamingPfad konnte nicht angelegt werden");
                throw new StarterException("Konnte den RoamingPfad nicht initialisieren: " + roamingClientBasePath.getAbsolutePath());
            } else {
                LOG.trace("\tRoamingPfad angelegt");
            }
        } else if (!roamingClientBasePath.isDirectory() || !roamingClientBasePath.canWrite()) {
            LOG.error("\tRoamingPfad ist nicht beschreibbar");
            throw new StarterException("Der RoamingPfad ist entweder kein Verzeichnis, oder ist nicht beschreibbar: "
                    + roamingClientBasePath.getAbsolutePath());
        }

        if (!localClientBasePath.exists()) {
            LOG.trace("\tLocalPfad existiert nicht. Anlegen...");
            if (!localClientBasePath.mkdirs()) {
                LOG.error("\tLocalPfad konnte nicht angelegt werden");
                throw new StarterException("Konnte den LocalPfad nicht initialisieren: " + localClientBasePath.getAbsolutePath());
            } else {
                LOG.trace("\tLocalPfad angelegt");
            }
        } else if (!localClientBasePath.isDirectory() || !localClientBasePath.canWrite()) {
            LOG.error("\tLocalPfad ist nicht beschreibbar");
            throw new StarterException("Der LocalPfad ist entweder kein Verzeichnis, oder ist nicht beschreibbar: "
                    + localClientBasePath.getAbsolutePath());
        }

        // Logger mit dem endgültigen Pfad neu konfigurieren
        String logFile = "client.log";
        File newLogFileName = new File(roamingClientBasePath, logFile);

        // Level.toLevel returns the given default for null or unknown names, so "DEBUG" gives
        // DEBUG while a missing or misspelled level gives INFO.
        Level rootLogLovel = Level.toLevel(params.getRootLoglevel(), Level.INFO);
        Level clientLogLovel = Level.toLevel(params.getLoglevel(), Level.INFO);
        LOG.trace(String.format("Logger wird nach '%s' neu konfiguriert. RootLogLevel: %s, ClientLogLevel: %s",
                newLogFileName.getAbsolutePath(), rootLogLovel, clientLogLovel));
        // Replaces the temporary log set up in main; it has to come after the roaming directory
        // checks because client.log is written there.
        Utils.configureLogger(newLogFileName, rootLogLovel, clientLogLovel, true);

        // Logging der DLL's einschalten, wenn gewünscht
        if (params.isDLLTrace()) {
            LOG.warn("Aktiviere den Tracelog für die libInterClientComm.dll und libServerComm.dll im DMSClient Basispfad");
            System.setProperty("dll-tracelog", "true");
        }

        // -------- ClientBin Pfad wird geprüft
        // ...\Anwendungsdaten\Fernausoft\KFZ3000PLUS Client\app
        localClientBinPath = new File(roamingClientBasePath, "app");
        LOG.trace("localClientBinPath: " + localClientBinPath.getAbsolutePath());
        // Checked the same way as the two base paths, so the app folder is a writable directory
        // after this block.
        if (!localClientBinPath.exists()) {
            LOG.trace("\tPfad existiert nicht. Anlegen...");
            if (!localClientBinPath.mkdirs()) {
                LOG.error("\tPfad konnte nicht angelegt werden");
                throw new StarterException("Konnte den ClientBinPath nicht initialisieren: " + localClientBinPath.getAbsolutePath());
            } else {
                LOG.trace("\tPfad wurde angelegt");
            }
        } else if (!localClientBinPath.isDirectory() || !localClientBinPath.canWrite()) {
            LOG.error("\tPfad ist nicht beschreibbar oder existierte schon als Datei");
            throw new StarterException("Der ClientBinPath ist entweder kein Verzeichnis, oder ist nicht beschreibbar: "
                    + localClientBinPath.getAbsolutePath());
        }

        LOG.debug("ClientRoamingBasePath: " + roamingClientBasePath.getAbsolutePath());
        LOG.debug("ClientLocalBasePath: " + localClientBasePath.getAbsolutePath());
        LOG.debug("ClientBinPath: " + localClientBinPath.getAbsolutePath());

        // DMSBasePath prüfen
        File dmsBasePath = null;
        // The base path comes from --dmsBasePath when given; otherwise it is derived from the
        // working directory without further checks beyond those below.
        if (params.getDMSBasePath() != null) {
            // wenn der Pfad an die VM übergeben wurde, benutze diesen zwingend
            dmsBasePath = new File(params.getDMSBasePath());
            LOG.trace("Verwende DMSBasePath aus Übergabeparametern: " + dmsBasePath.getAbsolutePath());
        } else {
            // The test is case-insensitive on the whole path: a working directory "C:\X\DMSClient"
            // gives "C:\X", while "C:\X" is used as it is.
            if (System.getProperty("user.dir").toLowerCase().endsWith("client")) {
                // im JAR Modus hier evtl. von BRAVANIA/DMSClient ausgehen
                dmsBasePath = new File(System.getProperty("user.dir")).getParentFile();
            } else {
                // wir nehmen den Pfad ohne weitere Prüfungen
                dmsBasePath = new File(System.getProperty("user.dir"));
            }
            LOG.trace("Verwende selbst aufgelösten DMSBasePath: " + dmsBasePath.getAbsolutePath());
        }

        LOG.debug("DMSBasePath: " + dmsBasePath.getAbsolutePath());
        // Error codes: 100 for a missing path, 101 for a non-directory, 120 for a UNC path without
        // bin\iscrun.exe. main has tailored dialogs only for 100 and 120; 101 gets the generic
        // one.
        if (!dmsBasePath.exists()) {
            LOG.warn("Der Eingestellte DMSBasePath existiert nicht: " + dmsBasePath.getAbsolutePath());
            throw new StarterException(100, dmsBasePath, "Der DMSBasisPfad existiert nicht: " + dmsBasePath.getAbsolutePath());
        } else if (!dmsBasePath.isDirectory()) {
            throw new StarterException(101, dmsBasePath, "Der DMSBasisPfad ist kein Verzeichnis: " + dmsBasePath.getAbsolutePath());
        } else if (dmsBasePath.getAbsolutePath().startsWith("\\\\") && !Files.exists(dmsBasePath.toPath().resolve("bin").resolve("iscrun.exe"))) {
            // Ein UNC-Pfad ist nur erlaubt, wenn dort bin\iscrun.exe vorhanden ist
            throw new StarterException(120, dmsBasePath,
                    "Der DMSBasisPfad ist ein UNC-Pfad. UNC-Pfade werden nicht unterstützt! (" + dmsBasePath.getAbsolutePath() + ")");
        }

        // DMSConfig prüfen
        File dmsConfig = null;
        // The config parameter is resolved relative to the DMS base path, not the working
        // directory.
        if (params.getDMSConfig() != null) {
            dmsConfig = new File(dmsBasePath, params.getDMSConfig());
            LOG.trace("Verwende Konfiguration aus Übergabeparametern: " + dmsConfig.getAbsolutePath());
        }

        // DMSUmgebung prüfen

        File executeable = new File(dmsBasePath, "wrun32.exe");

        // The presence of wrun32.exe in the base path selects the environment type and the default
        // config file; an explicit config from the parameters is kept for either type.
        CobolEnvironmentType environmentType = null;
        if (executeable.exists()) {
            LOG.trace("Umgebungstyp als ACUCobol identifiziert");
            environmentType = CobolEnvironmentType.ACUCobol;
            if (dmsConfig == null) {
                dmsConfig = new File(dmsBasePath, DEFAULT_CBLCONFI);
                LOG.trace("Verwende Standard-Konfiguration: " + dmsConfig.getAbsolutePath());
            }
        } else {
            LOG.trace("Umgebungstyp als ISCobol identifiziert");
            environmentType = CobolEnvironmentType.ISCobol;
            if (dmsConfig == null) {
                dmsConfig = new File(dmsBasePath, DEFAULT_ISCONFI);
                LOG.trace("Verwende Standard-Konfiguration: " + dmsConfig.getAbsolutePath());
            }
        }
        LOG.debug("DMSConfigDatei: " + dmsConfig.getAbsolutePath());

        // DMS environment anlegen
        try {
            // I/O or license problems while building the environment are reported with code 110
            // and the base path.
            dmsEnvironment = new DMSEnvironment(environmentType, dmsBasePath, dmsConfig);
        } catch (IOException | LicenseException e) {
            throw new StarterException(110, dmsBasePath, "Die Angaben zum DMSPfad sind nicht korrekt: " + e.getLocalizedMessage(), e);
        }

        // Autologin aktivieren
        if (params.getAutologinDMS() != null) {
            // Es wurde ein DMS Login übergeben
            LOG.trace("DMS Autologin wird aktiviert...");
            // The array is used as user, password and company number, and is changed in place
            // below.
            String[] values = params.getAutologinDMS();
            // When the user field holds a fixed marker value and the environment variable NIWMTBCM
            // is exactly "true", the password field is replaced with the key from
            // Utils.getSuperAdminKey.
            if (values[0].equals("%31") && "true".equals(System.getenv("NIWMTBCM"))) {
                // ENV ist gesetzt
                // Spezialkennung, die den Superadmin für einen Menuejob startet
                values[1] = Utils.getSuperAdminKey(true);
            }
            AbstractApplication startProgram = null;
            if (params.getStartDMSProgram() != null) {
                // The program name is lowercased to match the map's keys; choosing Stempeluhr
                // replaces both the given user and password with fixed values, including any key
                // set just above.
                startProgram = StartProgram.get(params.getStartDMSProgram().toLowerCase());
                if (startProgram == DMSApplication.Stempeluhr) {
                    values[0] = "$st";
                    values[1] = "xxx";
                }
            }
            // An unknown or missing program name falls back to the main menu.
            if (startProgram == null) {
                startProgram = DMSApplication.Hauptmenü;
            }
            LOG.trace("DMS Autologin von '" + startProgram + "' registriert");
            try {
                // A non-numeric company number, for example "abc", only logs a warning;
                // autologinBean stays null and startup continues without autologin, while "7"
                // gives company 7.
                int firmenNr = Integer.parseInt(values[2]);
                KFZUser kfzUser = new KFZUser(values[0], values[1], firmenNr);
                autologinBean = new AutostartBean();
                autologinBean.setProgramToStart(startProgram);
                autologinBean.setLoginUser(kfzUser);

            } catch (NumberFormatException e) {
                LOG.warn("Die angegebene Firma '" + values[2] + "' für den autologin ist nicht numerisch. Das Autologin wird ignoriert");
            }
        } else if (params.getAutologinFibu() != null) {
            LOG.trace("Fibu Autologin wird aktiviert...");
            String[] values = params.getAutologinFibu();
            FibuUser fibuUser = new FibuUser(values[0], values[1], null, null);
            autologinBean = new AutostartBean();
            autologinBean.setProgramToStart(FibuApplication.Fibu);
            autologinBean.setLoginUser(fibuUser);

        }
        // auf debug für den ForeignProcess prüfen
        if (System.getenv(ENV_DEBUG_FOREIGN_PROCESS) != null || params.isDebugForeignProcess()) {
            LOG.warn("Das Debuggen des ForeignProzesses wurde eingeschaltet!");
            this.debugForeignProcess = true;
        }

        // The guard keeps the loop over all environment variables from running unless trace
        // logging is on.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Ausgabe der Umgebungsvariablen:");
            Map<String, String> envs = System.getenv();
            Set<String> keys = envs.keySet();
            for (String key : keys) {
                LOG.trace("\t" + key + ": " + envs.get(key));
            }
        }
    }

    /**
     * Einsprungspunkt mit den relevanten Startparametern
     */
    public static void main(String[] args) {
        // Unterstützte Pakete an den PluginManager übermitteln
        PluginManager.addPackages(Arrays.asList(SQLLogAppender.class.getPackage().getName()));
        // The SQL log appender is given this host's name, or "N/A" when none can be resolved.
        SQLAppenderManager.GetInstance().setHostname(Utils.getLocalHostName("N/A"));

        // Als Erstes wird ein temporärer Log gestartet, bis der endgültige Log-Pfad bekannt ist.
        try {
            // deleteOnExit removes the temporary file when the JVM ends normally; if it cannot be
            // created, the error is only printed and startup continues.
            File tmpLog = File.createTempFile("DMSClient", ".log");
            tmpLog.deleteOnExit();
            Utils.configureLogger(tmpLog, Level.INFO, Level.ALL, true);
        } catch (IOException e) {
            ExceptionHandler.printException("Temporärer Logger konnte nicht konfiguiert werden: {0}", e);
        }

        Options options = StarterParams.createCLIOptions();

        // Parameter parsen
        CommandLineParser parser = new RelaxedParser();
        StarterParams params = null;

        try {
            // parse the command line arguments
            CommandLine commandLine = parser.parse(options, args);

            // StarterParams is built before the help check, so even a help request passes through
            // its constructor.
            params = new StarterParams(commandLine);

            // A help request prints usage and exits with EXIT_NORMAL without starting anything.
            if (commandLine.hasOption("help")) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("DMSClient.jar", options, true);
                System.exit(EXIT_NORMAL);
            }

        } catch (ParseException e) {
            // Invalid options print usage and exit with EXIT_PARAMS; since System.exit does not
            // return, params is not null after this block.
            LOG.error(e.getLocalizedMessage());
            System.err.println(e.getLocalizedMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("DMSClient.jar", options, true);
            System.exit(EXIT_PARAMS);// sind die Optionen falsch übergeben worden, ist der Client wahrscheinlich von Hand übergeben worden
        }

        // Look and feel by OS code: 2 uses the system look and feel, 1 uses Nimbus, any other
        // value keeps the Swing default.
        if (Utils.getOS() == 2) {
            LOG.trace("Erkanntes OS: Windows");

            // Aussehen auf Windows-Standard setzen
            String laf = UIManager.getSystemLookAndFeelClassName();
            try {
                UIManager.setLookAndFeel(laf);
            } catch (Exception e) {
                LOG.error("Konnte das LAF {} nicht setzen", laf, e);
            } catch (ExceptionInInitializerError e) {
                // Only the known ClearType failure gets extra guidance in the log; the error is
                // rethrown in every case and leaves main before the general exception handler
                // below is installed.
                if (e.getCause() instanceof IllegalArgumentException
                        && e.getCause().getLocalizedMessage().endsWith("incompatible with Text-specific LCD contrast key")) {
                    LOG.error("ClearType BUG: " + e.getCause().getLocalizedMessage(), e);
                    LOG.error("Siehe: http://bugs.java.com/bugdatabase/view_bug.do?bug_id=6503988");
                    LOG.error(
                            "Falls dies eine Remote-Sitzung über 2x ist, bitte die Option \"Schriftenglättung\" in den Verbindungseinstellungen von 2x deaktivieren!");
                    LOG.error(
                            "Andernfalls bitte ClearType deaktivieren und die Option \"Kanten für Bildschirmschriftarten verfeinern\" abschalten!");
                }
                throw e;
            }
        } else if (Utils.getOS() == 1) {
            LOG.trace("Erkanntes OS: Linux");
            try {
                UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            } catch (Exception e) {
                LOG.error(e.getLocalizedMessage(), e);
            }
        }

        // Allgemeine Fehlerbehandlung installieren
        ExceptionHandler.install();

		/*
		 * Start der Anwendung
         */
        boolean errorDuringStart = false, terminateVM = true;
        // terminateVM starts as true, but on any failure errorDuringStart makes main exit with
        // EXIT_STARTUP before that flag is read.
        try {

            Starter starter = new Starter(args, params);
            // True means another running instance took over the launch; false means this VM now
            // hosts the client.
            terminateVM = starter.start();

            LOG.trace("Startvorgang erfolgreich abgeschlossen");
        } catch (StarterException e) {
            errorDuringStart = true;
            // Codes 100 and 120 get tailored dialogs; every other code, such as 101 or 110, gets
            // the generic error dialog.
            if (e.getErrorCode() == 100) {
                LOG.error("Fehler beim Starten: Der DMSBasePath existiert nicht", e); // Exception beilegen, nur für Debugzwecke
                ExceptionHandler.printException("Fehler beim Starten: {0}", e);
                JPanel panel = new JPanel(new BorderLayout(10, 10));
                panel.add(new JLabel(
                        "<html><body>BRAVANIA konnte nicht gestartet werden! Der Programmpfad wurde nicht gefunden.<br/>Eingestellter Programmpfad: <b>"
                        + e.getAdditinalInformation()
                        + "</b><br/><br/>Bitte prüfen Sie ob Ihre Netzlaufwerke korrekt verbunden sind und ob Sie<br/>ausreichende Zugriffsrechte auf das Laufwerk besitzen.<br/><br/>Sollte das Problem weiterhin bestehen, kontaktieren Sie bitte Ihren Netzwerkadministrator.</body></html>"));
                UIUtils.showMessageDialog(null, panel, "Der Programmpfad wurde nicht gefunden", JOptionPane.QUESTION_MESSAGE);
            } else if (e.getErrorCode() == 120) {
                LOG.error("Fehler beim Starten: Der DMSBasePath ist ein UNC-Pfad", e); // Exception beilegen, nur für Debugzwecke
                ExceptionHandler.printException("Fehler beim Starten: {0}", e);
                UIUtils.showMessageDialog(null,
                        "BRAVANIA konnte nicht gestartet werden! Der Programmpfad verweist auf einen UNC-Pfad. UNC-Pfade werden von BRAVANIA nicht unterstützt. Bitte installieren Sie den Client erneut vom verbundenen Netzlaufwerk aus.",
                        "Der Programmpfad ist nicht korrekt", JOptionPane.QUESTION_MESSAGE);
            } else {
                // Nicht abgefangener, generischer Fehler
                LOG.error("Fehler beim Starten: " + e.getLocalizedMessage(), e); // Exception beilegen, nur für Debugzwecke
                ExceptionHandler.printException("Fehler beim Starten: {0}", e);
                ExceptionHandler.showUnexpectedErrordialog(null, e, null, "Fehler beim Starten");
            }
        } catch (Throwable e) {
            // Unerwarteter Fehler
            errorDuringStart = true;
            // Catches anything else thrown by the constructor or start, runtime exceptions and
            // Errors included, and shows it the same way as an unexpected StarterException.
            LOG.error("Fehler beim Starten: " + e.getLocalizedMessage(), e);
            ExceptionHandler.printException("Fehler beim Starten: {0}", e);
            ExceptionHandler.showUnexpectedErrordialog(null, e, null, "Fehler beim Starten");
        }

        // Every failed start ends with exit code 2 after the error has been logged and shown.
        if (errorDuringStart)
            System.exit(EXIT_STARTUP);

        // When the client was started in this VM, main returns without calling System.exit and the
        // process keeps running with the client.
        if (terminateVM) {
            // VM explizit beenden
            System.exit(EXIT_NORMAL);
        }

    }
}
