/*
 * Static helpers that extend a shared Utils base and call its getOS, findMapKeyIgnoreCase,
 * copyStream and toString. They cover environment and folder checks, Log4j setup, resource
 * loading, date and debug file name formatting, a key that changes each day, sound playback and
 * name splitting. configureLogger must run before reconfigureLoggerWithSQLAppender, because it
 * stores the log file, levels and append flag in static fields that the second call reads to
 * rebuild the configuration with a JDBC appender. getResourceAsStream is the common entry point
 * for copyResourceFile, getResourceStringContent and playInternalSound. Idle listener registration
 * is forwarded to one IdleDetectorThread held for the whole class.
 */
package de.bravania.share;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShlObj;
import com.sun.jna.platform.win32.WinNT;

import de.renvofen.commons.FileUtils;
import de.kfz3000.globals.Version;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.jasypt.util.text.BasicTextEncryptor;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class Utils extends de.bravania.shared.Utils
{
	private static final Logger						LOG							= LoggerFactory.getLogger(Utils.class);

	/**
	 * Single shared formatter instances used by getSpeakingDateTime and by other callers; the MMM
	 * and MMMM variants take their month names from the default locale.
	 */
	public static final SimpleDateFormat			df_fullDateWithTime			= new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	public static final SimpleDateFormat			df_yyyyMMddHHmmss			= new SimpleDateFormat("yyyyMMddHHmmss");
	public static final SimpleDateFormat			df_fullDate					= new SimpleDateFormat("dd.MM.yyyy");
	public static final SimpleDateFormat			df_fullDateWithShortMonth	= new SimpleDateFormat("dd MMM yyyy");
	public static final SimpleDateFormat			df_fullDateWithLongMonth	= new SimpleDateFormat("dd MMMM yyyy");
	public static final SimpleDateFormat			df_date_ddMM				= new SimpleDateFormat("dd.MM.");
	public static final SimpleDateFormat			df_fullTime					= new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat			df_simpleTime				= new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat			df_date_MMyyyy				= new SimpleDateFormat("MM.yyyy");
	public static final SimpleDateFormat			df_yyyyMMdd					= new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat			df_ddMMyyyyHHmmss			= new SimpleDateFormat("ddMMyyyyHHmmss");
	public static final SimpleDateFormat			df_ddMMyyyy					= new SimpleDateFormat("ddMMyyyy");
	public static final SimpleDateFormat			df_yyyy_MM_dd				= new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Pattern for the long overload of createDebugFilename; SimpleDateFormat prints the brackets
	 * as literal text because they are not pattern letters, so they need no quoting here.
	 */
	private static String							debugFileNameFormat			= "[yyyy-MM-dd]-[HH-mm-ss_SSS]";
	/**
	 * DateTimeFormatter reads brackets as optional-section markers, so they are quoted to print
	 * the same bracketed text as the SimpleDateFormat pattern above.
	 */
	public static final DateTimeFormatter			debugFileNameFormatter		= DateTimeFormatter.ofPattern("'['yyyy-MM-dd']'-'['HH-mm-ss_SSS']'");

	/**
	 * XXX prints the zone offset with a colon, for example "+01:00", and prints "Z" for a zero
	 * offset.
	 */
	public static final SimpleDateFormat			df_ISO8601TimeZone_ThreeLetter	= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	/** Immer 18 Zeichen */
	public static final char[]						EncryptionPassword			= { 'P', 'L', 'A', 'C', 'E', 'H', 'O',
			'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '_', '1', '8' };

	private static final char[]						StringCode1					= { ' ', 'U', 'V', 'W', 'A', 'B', 'C', 'X', 'Y', 'Z', 'D',
			'E',
			'F', 'R', 'S', 'T', 'G', 'H', 'I', 'O', 'P', 'Q', 'J', 'K', 'L', 'M', 'N' };

	/**
	 * Lookup table of 27 characters indexed by getSuperAdminKey; every index that method computes
	 * lies between 0 and 26.
	 */
	private static final char[]						StringCode2					= { ' ', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'R', 'Q',
			'P',
			'O', 'N', 'M', 'L', 'K', 'J', 'I', 'H', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

	/**
	 * Created lazily by getTimer and then reused for the life of the class.
	 */
	private static Timer							timer						= null;

	/**
	 * Created when the class is initialized; addUserIdleListener and removeUserIdleListener only
	 * forward to it.
	 */
	private static IdleDetectorThread				idleDetectorThread			= new IdleDetectorThread();

	/** Wird für Neukonfiguration des Log's benötigt */
	private static File								currentLogFile;
	/** Wird für Neukonfiguration des Log's benötigt */
	private static Level							currentRootLogLevel;
	/** Wird für Neukonfiguration des Log's benötigt */
	private static Level							currentClientLogLevel;
	/** Wird für Neukonfiguration des Log's benötigt */
	private static boolean							currentAppend;

	/**
	 * Passes the listener and both timeouts unchanged to the shared detector;
	 * removeUserIdleListener undoes the registration for the same listener object.
	 */
	public static void addUserIdleListener(UserIdleListener listener, int idleTimeout, int awayTimeout)
	{
		idleDetectorThread.addUserIdleListenerContext(listener, idleTimeout, awayTimeout);
	}

	/**
	 * Copies c into a new ArrayList and sorts the copy by natural order, so the passed collection
	 * is left unchanged; Collections.sort is stable, so equal elements keep the collection's
	 * iteration order.
	 */
	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c)
	{
		List<T> list = new ArrayList<>(c);
		Collections.sort(list);
		return list;
	}

	/**
	 * Returns null for null or empty input without decrypting. Otherwise a fresh Jasypt
	 * BasicTextEncryptor keyed with Environment.ENCRYPTION_PASSWORD reverses basicEncrypt, so text
	 * only round-trips while both sides use that same password.
	 */
	public static String basicDecrypt(String toDecrypt)
	{
		if (toDecrypt == null || toDecrypt.length() == 0)
			return null;
		BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
		textEncryptor.setPassword(new String(Environment.ENCRYPTION_PASSWORD));
		return textEncryptor.decrypt(toDecrypt);
	}

	/**
	 * Only null passes through as null; an empty string is still encrypted. Jasypt adds a random
	 * salt, so the ciphertext is never empty and differs on each call for the same input.
	 */
	public static String basicEncrypt(String toEncrypt)
	{
		if (toEncrypt == null)
			return null;
		BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
		textEncryptor.setPassword(new String(Environment.ENCRYPTION_PASSWORD));
		return textEncryptor.encrypt(toEncrypt);
	}

	/**
	 * Überprüft, ob die APPDATA-Umgebungsvariablen gesetzt ist
	 * 
	 * @throws IOException
	 */
	public static void check_APPDATA_ENV() throws IOException
	{
		// nur unter Windows relevant
		if (getOS() != 2)
		{
			return;
		}

		// An unset or empty variable and a path that does not exist both raise IOException; the
		// folder is not created here, unlike in check_TMP_ENV.
		String appdata = System.getenv("APPDATA");
		if (appdata == null || "".equals(appdata))
		{
			throw new IOException("Umgebungsvariable APPDATA nicht gesetzt!");
		}

		File appdataFile = new File(appdata);
		if (!appdataFile.exists())
		{
			throw new IOException("Der APPDATA-Pfad (" + appdataFile.getAbsolutePath() + ") existiert nicht");
		}
	}

	/**
	 * Überprüft, ob die TMP-Umgebungsvariablen gesetzt ist
	 * 
	 * @throws IOException
	 */
	public static void check_TMP_ENV() throws IOException
	{
		// On Windows TMP is checked; on every other system the HOME variable is checked instead.
		String tmp = null;
		if (getOS() == 2)
		{
			tmp = System.getenv("TMP");
		}
		else
		{
			tmp = System.getenv("HOME");
		}

		if (tmp == null || "".equals(tmp))
		{
			throw new IOException("Umgebungsvariable TMP nicht gesetzt!");
		}

		File tmpFile = new File(tmp);
		// A missing folder is created with mkdirs, and only a failed creation throws. An existing
		// folder must be writable, while a newly created one is not tested for write access.
		if (!tmpFile.exists())
		{
			LOG.warn("Der mit %TMP% angegebene Pfad existiert nicht. Versuch diesen anzulegen: " + tmp);
			boolean mkDirs = tmpFile.mkdirs();
			if (!mkDirs)
			{
				throw new IOException("Der TMP-Pfad (" + tmp + ") existierte nicht und konnte nicht erstellt werden!");
			}
		}
		else if (!tmpFile.canWrite())
		{
			throw new IOException("Der TMP-Pfad (" + tmp + ") ist nicht beschreibbar!");
		}
	}

	/**
	 * Überprüft, ob die ENV's gesetzt sind
	 * 
	 * @throws IOException
	 */
	public static void checkENV() throws IOException
	{
		// TMP is checked before APPDATA, and the first failure propagates, so APPDATA is not
		// checked when TMP fails.
		check_TMP_ENV();
		check_APPDATA_ENV();
	}

	public static boolean checkInternalAdminKey(String adminKey)
	{
		// Returns false when the environment variable is unset, even if adminKey is null too,
		// because the null check comes first.
		String _adminKey = getInternalAdminKey();
		return _adminKey != null && _adminKey.equals(adminKey);
	}

	public static boolean checkInternalSuperAdminKey(String superAdminKey)
	{
		// Compares against the full form: "&", three code letters, then yyMMdd of the current day.
		// A key is therefore accepted only on the day it was derived.
		String _superAdminKey = getSuperAdminKey(true);
		return _superAdminKey.equals(superAdminKey);
	}

	/**
	 * Builds a complete Log4j 2 configuration in code and installs it with
	 * Configurator.reconfigure, replacing whatever configuration was active. Precondition: logFile
	 * must have a parent directory, because the archive file pattern is built from
	 * logFile.getParentFile().
	 */
	public static void configureLogger(final File logFile, final Level rootLogLevel, final Level clientLogLevel, final boolean append)
	{
		// reconfigureLoggerWithSQLAppender reads these four fields later, so they are stored
		// before the build, even though this method itself uses the parameters directly.
		currentLogFile = logFile;
		currentRootLogLevel = rootLogLevel;
		currentClientLogLevel = clientLogLevel;
		currentAppend = append;

		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();

		String consoleAppenderName = "console-appender";
		String fileAppenderName = "file-appender";
		String sqlAppenderName = "sql-appender";

		AppenderComponentBuilder console = builder.newAppender(consoleAppenderName, "Console").addAttribute("target",
				ConsoleAppender.Target.SYSTEM_OUT);

		// With disableAnsi set to false, the ANSI colour codes produced by %highlight and %style
		// are kept in console output.
		console
				.add(builder
						.newLayout("PatternLayout")
						.addAttribute("disableAnsi", false)
						.addAttribute("noConsoleNoAnsi", false)
						.addAttribute(
								"pattern",
								"%d{HH:mm:ss.SSS} [%t] %highlight{%-5level}{FATAL=bg_red, ERROR=red, WARN=yellow, INFO=green, DEBUG=blue, TRACE=cyan} %style{%logger{36}}{bright} - %msg%n%throwable"));

		builder.add(console);

		// Rollover is triggered by size: when the active file reaches 10MB it is archived under
		// filePattern. With max 5, the %i counter in that pattern runs from 1 to 5 within one date
		// value.
		ComponentBuilder<?> triggeringPolicies = builder.newComponent("Policies").addComponent(
				builder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", "10MB"));

		ComponentBuilder<?> triggeringStrategy = builder.newComponent("DefaultRolloverStrategy").addAttribute("max", 5);

		/*
		 * %d - Date/Time
		 * [%t] - Threadname
		 * %-5p - Log-Level, 5 characters
		 * %c - Logger name
		 * %X - MDC
		 * %m%n - Message + Newline
		 */
		AppenderComponentBuilder rollingFile = builder.newAppender(fileAppenderName, "RollingFile")

		.addAttribute("fileName", logFile.getAbsolutePath())
				.addAttribute(
						"filePattern",
						logFile.getParentFile().getAbsolutePath() + "/" + FileUtils.getFilenameWithoutExtension(logFile.getName())
								+ "-%d{yyyy-MM-dd}-%i.zip")
				.addAttribute("append", append)
				.add(builder.newLayout("PatternLayout").addAttribute("pattern", "%d [%t] %-5p %c %X - %m%n"))
				.addComponent(triggeringPolicies)
				.addComponent(triggeringStrategy);
		builder.add(rollingFile);

		// Registers an appender of plugin type "SQLAppender" under the name the loggers reference;
		// reconfigureLoggerWithSQLAppender later rebuilds the configuration with a JDBC appender
		// under the same name.
		AppenderComponentBuilder sqlAppender = builder.newAppender(sqlAppenderName, "SQLAppender");
		builder.add(sqlAppender);

		RootLoggerComponentBuilder rootLogger = builder.newRootLogger(rootLogLevel);

		rootLogger.add(builder.newAppenderRef(consoleAppenderName));
		rootLogger.add(builder.newAppenderRef(fileAppenderName));
		rootLogger.add(builder.newAppenderRef(sqlAppenderName));

		builder.add(rootLogger);

		LoggerComponentBuilder nextLogger;

		// Named client loggers carry their own level and all three appenders. Additivity false
		// stops their events from also reaching the root logger's references to the same
		// appenders, which would write each event twice.
		nextLogger = builder.newLogger("de.bravania", clientLogLevel);

		nextLogger.add(builder.newAppenderRef(consoleAppenderName));

		nextLogger.add(builder.newAppenderRef(fileAppenderName));

		nextLogger.add(builder.newAppenderRef(sqlAppenderName));

		nextLogger.addAttribute("additivity", false);

		builder.add(nextLogger);

		nextLogger = builder.newLogger("de.renvofen.jgeneric", clientLogLevel);

		nextLogger.add(builder.newAppenderRef(consoleAppenderName));

		nextLogger.add(builder.newAppenderRef(fileAppenderName));

		nextLogger.add(builder.newAppenderRef(sqlAppenderName));

		nextLogger.addAttribute("additivity", false);

		builder.add(nextLogger);

		Configuration configuration = builder.build();

		Configurator.reconfigure(configuration);
	}

	/**
	 * Kopiert eine Datei aus den Resourcen auf eine im Dateisystem!
	 * 
	 * @param resourcePath
	 * @param localFile
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void copyResourceFile(String resourcePath, File localFile) throws FileNotFoundException, IOException
	{
		// localFile is created or truncated before the resource is looked up, so it exists even if
		// the copy then fails.
		InputStream is = null;
		try (FileOutputStream fOut = new FileOutputStream(localFile))
		{
			is = Utils.getResourceAsStream(resourcePath);
			copyStream(is, fOut);
		}
		finally
		{
			// The input stream is closed by hand because it is assigned inside the try body rather
			// than declared as a resource; errors on close are ignored.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Ergänzt den Path des ProcessBuilders um SystemRoot und SystemRoot\System32
	 * 
	 * @param pb
	 */
	public static void correctProcessBuilderPaths(ProcessBuilder pb) throws IOException
	{
		// Both key names are resolved with findMapKeyIgnoreCase, and that spelling is used as the
		// key afterwards. If either is missing, IOException is thrown and pb is left untouched.
		String pathEnv = findMapKeyIgnoreCase("path", System.getenv());
		String systemRootEnv = findMapKeyIgnoreCase("systemroot", System.getenv());

		if (pathEnv == null || systemRootEnv == null)
		{
			throw new IOException("Fehler beim Starten: Es gibt keine Path-, oder SystemRoot-Umgebungsvariable!");
		}
		else
		{
			Map<String, String> env = pb.environment();
			// Two appends with ';' separators: with Path "X" and SystemRoot "R" the result is
			// "X;R;R\System32". Each call appends again, so calling it twice on one ProcessBuilder
			// repeats the entries.
			env.put(pathEnv, env.get(pathEnv) + ";" + System.getenv(systemRootEnv));
			env.put(pathEnv, env.get(pathEnv) + ";" + System.getenv(systemRootEnv) + "\\System32");
		}
	}

	/**
	 * Erzeugt einen Dateinamen, der aus dem Zeitstempelformat "[yyyy-MM-dd]-[HH-mm-ss_SSS]" beginnt
	 * 
	 * @param time Datum/Uhrzeit, für die der Name geliefert werden soll (falls null: System-Zeit)
	 * @param ordinalNames Liste von Namen in eckigen Klammern, die ggf. Entitätstyp & Id angeben
	 * @return der Dateiname ohne Endung
	 */
	public static String createDebugFilename(LocalDateTime time, String... ordinalNames)
	{
		// A null time falls back to now. An explicit null varargs array becomes empty, so only the
		// bracketed timestamp is returned.
		if (time == null)
			time = LocalDateTime.now();

		if (ordinalNames == null)
			ordinalNames = new String[] {};

		String fileName = "";

		// Each ordinal name is appended as "-[name]": the names "Order" and "42" give the
		// timestamp followed by "-[Order]-[42]".
		fileName += time.format(debugFileNameFormatter);

		for (String ordinalName : ordinalNames)
		{
			fileName += "-[" + ordinalName + "]";
		}

		return fileName;
	}

	/**
	 * Erzeugt einen Dateinamen, der aus dem Zeitstempelformat "[yyyy-MM-dd]-[HH-mm-ss_SSS]" beginnt
	 * 
	 * @param systemTimeMillis System-Zeit in Millisekunden,
	 *        für die der Name geliefert werden soll (falls < 0: System-Zeit)
	 * @param ordinalNames Liste von Namen in eckigen Klammern, die ggf. Entitätstyp & Id angeben
	 * @return der Dateiname ohne Endung
	 * 
	 * @see #createDebugFilename(LocalDateTime, String...)
	 */
	public static String createDebugFilename(long systemTimeMillis, String... ordinalNames)
	{
		// Only negative values mean "now"; 0 is a valid instant and formats as the epoch start in
		// the default time zone.
		if (systemTimeMillis < 0)
			systemTimeMillis = System.currentTimeMillis();

		if (ordinalNames == null)
			ordinalNames = new String[] {};

		String fileName = "";

		// A new SimpleDateFormat is built from debugFileNameFormat on each call. Passing the long
		// works because DateFormat.format(Object) accepts a Number as milliseconds.
		SimpleDateFormat dateFormat = new SimpleDateFormat(debugFileNameFormat);
		fileName += dateFormat.format(systemTimeMillis);

		for (String ordinalName : ordinalNames)
		{
			fileName += "-[" + ordinalName + "]";
		}

		return fileName;
	}

	/**
	 * Erzeugt einen Dateinamen, der aus dem Zeitstempelformat "[yyyy-MM-dd]-[HH-mm-ss_SSS]" beginnt
	 * 
	 * @param ordinalNames Liste von Namen in eckigen Klammern, die ggf. Entitätstyp & Id angeben
	 * @return der Dateiname ohne Endung
	 * 
	 * @see #createDebugFilename(LocalDateTime, String...)
	 */
	public static String createDebugFilename(String... ordinalNames)
	{
		// Always passes a non-negative current time, so the result matches the long overload for
		// the present moment.
		return createDebugFilename(System.currentTimeMillis(), ordinalNames);
	}

	/**
	 * Liefert den Appdata-Pfad (Windows) bzw. das Home-Verzeichnis (Linux) zurück
	 * 
	 * @return { <Pfad> }
	 * @throws UtilsException
	 */
	public static String GetAppdataPath() throws UtilsException
	{
		// 260 chars is the Windows MAX_PATH buffer size that SHGetFolderPath expects for pszPath;
		// CSIDL_APPDATA selects the roaming application data folder of the current user.
		if (getOS() == 2)
		{
			char[] pszPath = new char[260];

			WinNT.HRESULT result = Shell32.INSTANCE.SHGetFolderPath(
					null /* hwndOwner */,
					ShlObj.CSIDL_APPDATA /* nFolder */,
					null /* hToken */,
					ShlObj.SHGFP_TYPE_CURRENT /* dwFlags */,
					pszPath /* pszPath */);

			// Any HRESULT other than 0 throws, with the code in the message; on success
			// Native.toString reads the chars up to the first NUL.
			if (result.intValue() != 0)
			{
				throw new UtilsException("SHGetFolderPath lieferte kein positives Ergebnis: " + result.intValue());
			}
			return com.sun.jna.Native.toString(pszPath);
		}
		else if (getOS() == 1)
		{
			// unter Linux ist es das home-Verzeichnis
			return System.getenv("HOME");
		}
		else
		{
			// getOS() values other than 2 and 1 end here; for 1 the HOME variable is returned as
			// is, which is null when it is unset.
			throw new UtilsException("Unbekanntes OS");
		}
	}

	/**
	 * Liefert den internen Admin-Key aus der Umgebungsvariable DMSCLIENT_ADMINKEY
	 * 
	 * @return Key, null ohne die Variable
	 */
	public static String getInternalAdminKey()
	{
		return System.getenv("DMSCLIENT_ADMINKEY");
	}

	/**
	 * Liefert den lokalen Appdata-Pfad (Windows) bzw. das Home-Verzeichnis plus ".local" (Linux) zurück
	 * 
	 * @return { <Pfad> }
	 * @throws UtilsException
	 */
	public static String GetLocalAppdataPath() throws UtilsException
	{
		if (getOS() == 2)
		{
			// Same call as GetAppdataPath, but with CSIDL_LOCAL_APPDATA, the non-roaming per-user
			// folder.
			char[] pszPath = new char[260];

			WinNT.HRESULT result = Shell32.INSTANCE.SHGetFolderPath(
					null /* hwndOwner */,
					ShlObj.CSIDL_LOCAL_APPDATA /* nFolder */,
					null /* hToken */,
					ShlObj.SHGFP_TYPE_CURRENT /* dwFlags */,
					pszPath /* pszPath */);

			if (result.intValue() != 0)
			{
				throw new UtilsException("SHGetFolderPath lieferte kein positives Ergebnis: " + result.intValue());
			}

			return com.sun.jna.Native.toString(pszPath);
		}
		else if (getOS() == 1)
		{
			// unter Linux ist es das home-Verzeichnis plus ".local"
			return System.getenv("HOME") + File.separatorChar + ".local";
		}
		else
		{
			throw new UtilsException("Unbekanntes OS");
		}
	}

	/**
	 * In development mode the resource is resolved to a URL and opened as a plain file through its
	 * path, which works only when it lies on disk rather than inside a jar; null is returned when
	 * it is not found. Otherwise Class.getResourceAsStream resolves it, and a name without a
	 * leading slash is taken relative to this class's package.
	 */
	public static InputStream getResourceAsStream(String name)
	{
		if (Environment.DEVELOPMENT)
		{
			try
			{
				URL url = Utils.class.getResource(name);
				if (url == null)
					return null;
				return new FileInputStream(url.getPath());
			}
			catch (FileNotFoundException e)
			{
				return null;
			}
		}
		else
		{
			return Utils.class.getResourceAsStream(name);
		}
	}

	public static URL getResourceAsURL(String name)
	{
		// ClassLoader.getResource takes names without a leading slash, so all leading slashes and
		// backslashes are stripped first: "/img/a.png" becomes "img/a.png". An empty name ends the
		// loop at once.
		while ((name.startsWith("/") || name.startsWith("\\")) && name.length() != 0)
			name = name.substring(1);
		return Utils.class.getClassLoader().getResource(name);
	}

	public static String getResourceStringContent(String path) throws FileNotFoundException, IOException
	{
		// A missing resource becomes a FileNotFoundException instead of null; the content is read
		// through the inherited toString(InputStream).
		InputStream is = getResourceAsStream(path);
		if (is == null)
		{
			throw new FileNotFoundException("Resource not found");
		}
		return toString(is);
	}

	public static String getRGBHex(Color c)
	{
		// Alpha is ignored and the hex digits are lower case: new Color(255, 128, 0) gives
		// "#ff8000".
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/**
	 * Chooses one of three output forms by comparing calendar fields and a midnight boundary in
	 * the default time zone.
	 */
	public static String getSpeakingDateTime(Date date)
	{
		Calendar now = Calendar.getInstance();
		Calendar other = Calendar.getInstance();
		other.setTime(date);

		// The same day of year and the same year means today, for example "Heute 09:15:00 Uhr".
		if (now.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR) && now.get(Calendar.YEAR) == other.get(Calendar.YEAR))
		{
			// heute
			return "Heute " + df_fullTime.format(date) + " Uhr";
		}
		else
		{
			// now is cut back to today's midnight, and anything more than 24 hours before that
			// midnight gets the full date. A time yesterday at 10:00 lies 14 hours before it and
			// becomes "Gestern 10:00:00 Uhr"; 23:00 two days back lies 25 hours before it and gets
			// the full date.
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			if (now.getTimeInMillis() - other.getTimeInMillis() > (1000 * 60 * 60 * 24))
			{
				// Datum vor gestern
				return df_fullDateWithTime.format(date) + " Uhr";
			}
			else
			{
				// gestern
				return "Gestern " + df_fullTime.format(date) + " Uhr";
			}
		}
	}

	/**
	 * Liefert den internen SuperAdmin-Key
	 * 
	 * @param fullAdminKey Ist der Admin-Key Jahr, Monat und Tag enthalten oder nur Chars (komptatibilität)
	 * 
	 * @return Key
	 */
	public static String getSuperAdminKey(boolean fullAdminKey)
	{
		// The key depends only on the current year, month and day, so it changes at local midnight
		// and every caller on the same day gets the same value.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);

		// x, y and z become indexes into StringCode2: x and z are halved until below 27, while y
		// is first reduced below 1000 and then halved until below 16. For month 3 and day 10, y =
		// 129 + 290 = 419, halved to 209, 104, 52, 26, 13, giving index 13; z = 290, halved to
		// 145, 72, 36, 18, giving index 18.
		int x = Math.round((float) year / 23) + (month * 19) + (day * 17);
		int y = (month * 43) + (day * 29);
		int z = day * 29;

		while (x >= 27)
			x = x / 2;
		while (y > 999)
			y = y - 1000;
		while (y >= 16)
			y = y / 2;
		while (z >= 27)
			z = z / 2;

		StringBuffer codeStr = new StringBuffer();
		// An index of 0 is written as an umlaut instead of the table's first entry.
		codeStr.append(x == 0 ? 'Ä' : StringCode2[x]);
		codeStr.append(y == 0 ? 'Ö' : StringCode2[y]);
		codeStr.append(z == 0 ? 'Ü' : StringCode2[z]);

		// The full form is "&", the three letters, then six digits of the date as yyMMdd; the
		// short form is only the three letters.
		if (fullAdminKey == true)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
			return "&" + codeStr.toString() + dateFormat.format(c.getTime());
		}
		else
			return codeStr.toString();
	}

	public static Timer getTimer()
	{
		// Created lazily on the first call as a daemon Timer, so its scheduled tasks do not keep
		// the JVM alive; later calls return the same instance.
		if (timer == null)
		{
			timer = new Timer("SystemTimer", true);
		}
		return timer;
	}

	public static Version getVersionFromVersionFile(File versionFile) throws IOException
	{
		// Reads four big-endian 32-bit ints in the order major, minor, revision, build, and a
		// shorter file throws EOFException. The last two Version arguments are fixed to null and
		// 0.
		try (DataInputStream in = new DataInputStream(new FileInputStream(versionFile)))
		{
			int major = in.readInt();
			int minor = in.readInt();
			int revision = in.readInt();
			int build = in.readInt();
			return new Version(major, minor, revision, build, null, 0);
		}
	}

	public static void playInternalSound(final String fileName)
	{
		// The stream is opened on the caller's thread, so a missing file is logged and the method
		// returns at once. Loading and playback run on a new thread, so the method returns before
		// the sound plays.
		final InputStream in = getResourceAsStream(fileName);
		if (in == null)
		{
			LOG.error("Die Sounddatei " + fileName + " konnte nicht gefunden werden");
			return;
		}

		Thread playerThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Clip clip = AudioSystem.getClip();
					// in is closed together with the AudioInputStream once clip.open has loaded
					// the data, because a Clip holds the audio in memory.
					try (in; AudioInputStream inputStream = AudioSystem.getAudioInputStream(in))
					{
						clip.open(inputStream);
					}
					// Nach dem Abspielen wird die Audio-Line wieder freigegeben
					clip.addLineListener(event -> {
						if (event.getType() == LineEvent.Type.STOP)
							clip.close();
					});
					// The listener is registered before start, so the STOP event that ends
					// playback is not missed.
					clip.start();
				}
				catch (Exception e)
				{
					// Every failure, from a missing audio line to an unsupported format, is logged
					// here and not rethrown.
					LOG.error("Sound konnte nicht abgespielt werden", e);
				}
			}
		});
		playerThread.start();
	}

	/**
	 * Rebuilds the whole configuration from the values configureLogger stored, so configureLogger
	 * must have run first; while currentLogFile is still null this fails with a
	 * NullPointerException. Because Configurator.reconfigure replaces everything, only the root
	 * logger and the one named client logger defined here stay configured.
	 */
	public static void reconfigureLoggerWithSQLAppender()
	{
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();

		String consoleAppenderName = "console-appender";
		String fileAppenderName = "file-appender";
		String sqlAppenderName = "sql-appender";

		AppenderComponentBuilder console = builder
				.newAppender(consoleAppenderName, "Console")
				.addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT);

		/*
		 * %d - Date/Time
		 * [%t] - Threadname
		 * %-5p - Log-Level, 5 characters
		 * %c - Logger name
		 * %X - MDC
		 * %m%n - Message + Newline
		 */

		console.add(builder
				.newLayout("PatternLayout")
				.addAttribute("pattern", "%d [%t] %-5p %c %X - %m%n"));

		builder.add(console);

		// Archives roll at midnight through the cron schedule, and also whenever the file reaches
		// 100M, whichever comes first.
		ComponentBuilder<?> triggeringPolicies = builder
				.newComponent("Policies")
				.addComponent(
						builder
								.newComponent("CronTriggeringPolicy")
								.addAttribute("schedule", "0 0 0 * * ?"))
				.addComponent(
						builder
								.newComponent("SizeBasedTriggeringPolicy")
								.addAttribute(
										"size",
										"100M"));

		AppenderComponentBuilder rollingFile = builder.newAppender(fileAppenderName, "RollingFile")

				.addAttribute("fileName", currentLogFile.getAbsolutePath())

				/*
				The file name pattern for archived log files. The pattern varies depending on the configured rollover strategy.
				If you specify a DefaultRolloverStrategy, you can specify a date pattern, an integer replacement variable,
				or both, in the file name pattern. If the file name pattern ends with ".gz" or ".zip",
				the resulting archived files will be compressed.
				If you specify a TimeBasedTriggeringPolicy, you can specify a date and/or time pattern in the file name pattern.
				The date/time patterns are the same ones  supported by java.text.SimpleDateFormat.
				If you specify a SizeBasedTriggeringPolicy, you must specify an integer replacement variable %i in the file name pattern.
				For both DefaultRolloverStrategy and TimeBasedTriggeringPolicy, you can use %i for files that are rolled over
				multiple times in specified time period.
				*/
				.addAttribute("filePattern", currentLogFile.getParentFile().getAbsolutePath() + "/rolling-%d{MM-dd-yy}-%i.log.gz")

				.addAttribute("append", currentAppend)

				.add(builder
						.newLayout("PatternLayout")
						.addAttribute("pattern", "%d [%t] %-5p %c %X - %m%n"))

				.addComponent(triggeringPolicies);
		builder.add(rollingFile);

		// Up to 100 events are buffered before they are written to the table "logs", using
		// connections from the static GetConnection method of the named provider class.
		// employee_id and company_code come from the MDC keys employeeId and companyCode, so they
		// are empty unless the logging thread has set them.
		AppenderComponentBuilder jdbc = builder.newAppender(sqlAppenderName, "JDBC")
				.addAttribute("bufferSize", 100)
				.addAttribute("tableName", "logs")

				.addComponent(builder.newComponent("ConnectionFactory")
						.addAttribute("class", "de.bravania.client.Log4JJDBCConnectionProvider")
						.addAttribute("method", "GetConnection"))

				.addComponent(builder.newComponent("log_timestamp", "Column")
						.addAttribute("isEventTimestamp", true))

				.addComponent(builder.newComponent("employee_id", "Column")
						.addAttribute("pattern", "%X{employeeId}")
						.addAttribute("isUnicode", false))

				.addComponent(builder.newComponent("company_code", "Column")
						.addAttribute("pattern", "%X{companyCode}")
						.addAttribute("isUnicode", false))

				.addComponent(builder.newComponent("logger", "Column")
						.addAttribute("pattern", "%logger")
						.addAttribute("isUnicode", false))

				.addComponent(builder.newComponent("thread", "Column")
						.addAttribute("pattern", "%thread")
						.addAttribute("isUnicode", false))

				.addComponent(builder.newComponent("message", "Column")
						.addAttribute("pattern", "%message")
						.addAttribute("isUnicode", false))

				.addComponent(builder.newComponent("exception", "Column")
						.addAttribute("pattern", "%ex{full}")
						.addAttribute("isUnicode", false))

				.addComponent(builder.newComponent("level", "ColumnMapping")
						.addAttribute("columnType", String.class)
						.addAttribute("pattern", "%level")
						.addAttribute("parameter", "LOGLEVEL(?)"))

				.addComponent(builder.newComponent("origin", "ColumnMapping")
						.addAttribute("columnType", Integer.class)
						.addAttribute("literal", "2"));

		// The level column passes the level text into the SQL expression LOGLEVEL(?), and origin
		// is written as the fixed literal 2 for every row.
		builder.add(jdbc);

		rollingFile.addComponent(triggeringPolicies);

		// Levels come from the values configureLogger stored; the root logger and the client
		// logger both refer to the same three appender names defined above.
		RootLoggerComponentBuilder rootLogger = builder.newRootLogger(currentRootLogLevel);

		rootLogger.add(builder.newAppenderRef(consoleAppenderName));
		rootLogger.add(builder.newAppenderRef(fileAppenderName));
		rootLogger.add(builder.newAppenderRef(sqlAppenderName));

		builder.add(rootLogger);

		LoggerComponentBuilder nextLogger;

		nextLogger = builder.newLogger("de.bravania", currentClientLogLevel);

		nextLogger.add(builder.newAppenderRef(consoleAppenderName));

		nextLogger.add(builder.newAppenderRef(fileAppenderName));

		nextLogger.add(builder.newAppenderRef(sqlAppenderName));

		// Additivity false again keeps client events from being written a second time through the
		// root logger.
		nextLogger.addAttribute("additivity", false);

		builder.add(nextLogger);

		Configuration configuration = builder.build();

		Configurator.reconfigure(configuration);
	}

	public static void removeUserIdleListener(UserIdleListener listener)
	{
		idleDetectorThread.removeUserIdleListenerContext(listener);
	}

	/**
	 * Teilt einen String in Vorname und Nachname auf.
	 * Funktioniert sicherlich nur bei "normalen" Namen (=ohne divergierende Ordnung)
	 * 
	 * @param fullName
	 * @return Pair: Vorname und Nachname
	 */
	public static Pair<String, String> splitFirstAndLastName(String fullName)
	{
		// Null input gives (null, null); a name without a space gives (null, trimmed name), so the
		// last-name slot is filled whenever the input is not null.
		if(fullName == null)
			return Pair.with(null, null);
		
		fullName = fullName.trim();
		if(fullName.contains(" "))
		{
			// Splits at the last space: "A B C" gives first "A B" and last "C". Inner spaces stay
			// in the first name, and input that is empty after trimming gives (null, "").
			String first = fullName.substring(0, fullName.lastIndexOf(" ")).trim();
			String last = fullName.substring(fullName.lastIndexOf(" ")+1);
			return Pair.with(first, last);
		}
		else
			return Pair.with(null, fullName);
	}
	
}
