package de.bravania.starter;

import java.util.Iterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasse zum auswerten der uebergebenen Programmparameter
 */
public class StarterParams {
	final private static Logger LOG = LoggerFactory.getLogger(StarterParams.class);
	
	/**
	 * These long names are also the keys used by checkParams and the getters. Renaming one changes
	 * both the command-line syntax and every lookup.
	 */
	public static final String PARAM_AutologinDMS = "loginDMS";
	public static final String PARAM_StartDMSProgram = "startDMSProgram";
	public static final String PARAM_AutologinFibu = "loginFibu";
	public static final String PARAM_DMSBasePath = "dmsBasePath";
	public static final String PARAM_DMSConfig = "dmsConfig";
	public static final String PARAM_ACUDebugger = "acuDebugger";
	public static final String PARAM_Debug = "debug";
	public static final String PARAM_ClientBasePath = "clientBasePath";
	public static final String PARAM_LocalClientBasePath = "localClientBasePath";
	public static final String PARAM_DebugForeignProcess = "debugForeignProcess";
	public static final String PARAM_IgnoreStarterVersion = "ignoreStarterVersion";
	public static final String PARAM_OpenTests = "openTests";
	public static final String PARAM_Loglevel = "loglevel";
	public static final String PARAM_RootLoglevel = "rootLoglevel";
	public static final String PARAM_DLLTrace = "dlltrace";
	public static final String PARAM_ProtoTrace = "prototrace";
	public static final String PARAM_FileTrace = "filetrace";
	public static final String PARAM_ACUTrace = "acutrace";
	public static final String PARAM_ACUTracePath = "acutracepath";
	public static final String PARAM_DMSServerHost = "dmsServerHost";
	private CommandLine params;

	/**
	 * erzeugt die Abbildung der Comandline-Argumente
	 */
	public static Options createCLIOptions() {
		Options options = new Options();
		
		// OptionBuilder keeps its settings in static fields until create() resets them. Each chain
		// must therefore end in create() before the next one starts, and this method must not run
		// on several threads at once.
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option ld = OptionBuilder.withArgName("user pass firma")
				.withLongOpt(PARAM_AutologinDMS)
				.hasArgs(3)
				.withDescription("Autologin mit dem Angegeben KFZ-User, Passwort und der Firmennummer")
				.create("ld");
		// hasArgs(3) lets the parser accept up to three values. checkParams, not the parser,
		// enforces that exactly three are given.
		options.addOption(ld);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option lf = OptionBuilder.withArgName("user pass")
				.withLongOpt(PARAM_AutologinFibu)
				.hasArgs(2)
				.withDescription("Autologin mit dem Angegeben Fibu-User und seinem Passwort")
				.create("lf");
		// Up to two values are accepted here. checkParams requires exactly two.
		options.addOption(lf);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option ad = OptionBuilder
				.withLongOpt(PARAM_ACUDebugger)
				.withDescription("Schaltet den Debugmodus f"
						+ ((char) 252)	// Dezimalwert fuer \u00fc
						+ "r die verwendeten ACU-Programme ein")
				.create();
		// create() without an argument gives a long name only, e.g. --acuDebugger. Only ld, lf,
		// dp, dc, dr and h also have a short name.
		options.addOption(ad);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option debug = OptionBuilder			
				.withLongOpt(PARAM_Debug)
				.withDescription("Schaltet den Debugmodus f"
						+ ((char) 252)	// Dezimalwert fuer \u00fc
						+ "r die internen Abl"
						+ ((char) 228)	// Dezimalwert fuer \u00e4
						+ "ufe ein")
				.create();
		options.addOption(debug);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option cbp = OptionBuilder
				.withArgName("pfad")
				.withLongOpt(PARAM_ClientBasePath)
				.hasArg()
				.withDescription("Basispfad f"
						+ ((char) 252)	// Dezimalwert fuer \u00fc
						+ "r den Client. Wird "
						+ ((char) 252)	// Dezimalwert fuer \u00fc
						+ "blicherweise nicht ben"
						+ ((char) 246)	// Dezimalwert fuer \u00f6
						+ "tigt")
				.create();
		options.addOption(cbp);
				
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option lcbp = OptionBuilder
				.withArgName("pfad")
				.withLongOpt(PARAM_LocalClientBasePath)
				.hasArg()
				.withDescription("Basispfad f"
						+ ((char) 252)	// Dezimalwert fuer \u00fc
						+ "r den Client (lokales Profil ohne Roaming). Wird "
						+ ((char) 252)	// Dezimalwert fuer \u00fc
						+ "blicherweise nicht ben"
						+ ((char) 246)	// Dezimalwert fuer \u00f6
						+ "tigt")
				.create();
		options.addOption(lcbp);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option dfp = OptionBuilder			
				.withLongOpt(PARAM_DebugForeignProcess)
				.withDescription("Schaltet den Debugmodus f"
						+ ((char) 252)	// Dezimalwert fuer \u00fc
						+ "r den Foreignprozess ein. Nur zu Entwicklungszwecken gedacht!")
				.create();
		options.addOption(dfp);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option opent = OptionBuilder			
				.withLongOpt(PARAM_OpenTests)
				.withDescription("\u00d6ffnet direkt die Auswahl der Testprogramme")
				.create();
		options.addOption(opent);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option progVersionOption = OptionBuilder			
				.withLongOpt(PARAM_IgnoreStarterVersion)
				.withDescription("Deaktiviert den Pr\u00fcfvorgang auf den verwendeten Starter. Nur f\u00fcr interne Zwecke!")
				.create();
		options.addOption(progVersionOption);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option dp = OptionBuilder
				.withArgName("pfad")
				.withLongOpt(PARAM_DMSBasePath)
				.hasArg()
				.withDescription("Basispfad f"
						+ ((char) 252)	// Dezimalwert fuer \u00fc
						+ "r BRAVANIA. Z.B. k:\\kfz3000")
				.create("dp");
		options.addOption(dp);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option dc = OptionBuilder
				.withArgName("file")
				.withLongOpt(PARAM_DMSConfig)
				.hasArg()
				.withDescription("Angabe der zu verwendenden DMS-Konfiguration. "
						+ "Wenn nicht angegeben, wird 'cblconfi' verwendet")
				.create("dc");
		options.addOption(dc);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option dr = OptionBuilder
				.withArgName("name")
				.withLongOpt(PARAM_StartDMSProgram)
				.hasArg()
				.withDescription("Angabe des zu startenden DMS-Programms "
						+ "(nur in gleichzeitiger Verwendung mit --loginDMS). "
						+ "Default ist 'menu'. "
						+ "M\u00f6gliche Werte: menu, admin, stempeluhr, stempeluhr_alt")
				.create("dr");
		// The help text ties dr to --loginDMS, but checkParams only rejects it together with
		// --loginFibu. So dr given alone passes.
		options.addOption(dr);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option ll = OptionBuilder
				.withArgName("level")
				.withLongOpt(PARAM_Loglevel)
				.hasArg()
				.withDescription("Abgabe eines LogLevels. Standard ist 'info'. "
						+ "M\u00f6gliche Werte: "
						+ "info, "
						+ "debug, "
						+ "trace")
				.create();
		options.addOption(ll);		
				
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option rll = OptionBuilder
				.withArgName("level")
				.withLongOpt(PARAM_RootLoglevel)
				.hasArg()
				.withDescription("Abgabe eines LogLevels f"
						+ ((char) 252)	// Dezimalwert fuer \u00fc
						+ "r den Root-Logger (also f"
						+ ((char) 252)	// Dezimalwert fuer \u00fc
						+ "r alles andere). Standard ist 'info'. "
						+ "M\u00f6gliche Werte: "
						+ "info, "
						+ "debug, "
						+ "trace")
				.create();
		options.addOption(rll);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option dllt = OptionBuilder
				.withLongOpt(PARAM_DLLTrace)
				.withDescription("Aktiviert das Tracelog der libInterClientComm.dll und libServerComm.dll im Basisverzeichnis des Clients")
				.create();
		options.addOption(dllt);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option prototrace = OptionBuilder
				.withLongOpt(PARAM_ProtoTrace)
				.withDescription("Aktiviert das Tracelog der Socket-Kommunikation (nur im Verbund mit loglevel trace)")
				.create();
		options.addOption(prototrace);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option filetrace = OptionBuilder
				.withLongOpt(PARAM_FileTrace)
				.withDescription("Aktiviert das Tracelog der Dateioperationen wie open, close, lock, etc... "
						+ "(nur im Verbund mit loglevel trace)")
				.create();
		options.addOption(filetrace);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option acutrace = OptionBuilder
				.withLongOpt(PARAM_ACUTrace)
				.hasArg()
				.withDescription("Aktiviert das Tracelog von ACU-Cobol in der angegebenen Stufe")
				.create();
		// There is no withArgName here, so the help output shows the formatter's default argument
		// name.
		options.addOption(acutrace);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option acutracepath = OptionBuilder
				.withLongOpt(PARAM_ACUTracePath)
				.hasArg()
				.withDescription("Speicherort der ACU-Tracefiles. Entweder "
						+ "ein absoluter Pfad, oder das Keyword CLIENTBASEPATH")
				.create();
		options.addOption(acutracepath);
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option dmssrvhost = OptionBuilder
				.withArgName("host")
				.withLongOpt(PARAM_DMSServerHost)
				.hasArg()
				.withDescription("Manuelle Angabe eines Hostnames (oder einer "
						+ "IP-Adresse) des DMSServers")
				.create();
		options.addOption(dmssrvhost);		
		
		@SuppressWarnings("static-access")
		// Durch das OptionBuilder-Pattern muessen hier alle statischen Methoden verwendet werden
		Option help = OptionBuilder
				.withLongOpt("help")
				.withDescription("Zeigt diese Ausgabe")
				.create("h");
		// No getter exists for help. It is only reachable through getParams().
		options.addOption(help);
		
		return options;
	}
	
	/**
	 * Validation runs in the constructor, so an instance only exists if checkParams passed. Rule
	 * violations surface as the same ParseException type the parser throws.
	 */
	public StarterParams(CommandLine params) throws ParseException {
		this.params = params;
		checkParams();
	}

	/**
	 * Rules: loginDMS excludes loginFibu, loginFibu excludes startDMSProgram, loginDMS needs three
	 * values and loginFibu needs two.
	 */
	private void checkParams() throws ParseException {
		LOG.trace("Pr\u00fcfen der Parameter");
		// The exclusion checks come first, so giving both logins reports the conflict rather than
		// a wrong value count.
		if(params.hasOption(PARAM_AutologinDMS) && params.hasOption(PARAM_AutologinFibu)){
			LOG.error("{} und {} schlie\u00dfen sich gegenseitig aus",PARAM_AutologinDMS,PARAM_AutologinFibu);
			throw new ParseException(PARAM_AutologinDMS + " und " + PARAM_AutologinFibu + " schlie\u00dfen sich gegenseitig aus");
		}
		if(params.hasOption(PARAM_AutologinFibu) && params.hasOption(PARAM_StartDMSProgram)){
			LOG.error("{} und {} schlie\u00dfen sich gegenseitig aus",PARAM_AutologinFibu,PARAM_StartDMSProgram);
			throw new ParseException(PARAM_AutologinFibu + " und " + PARAM_StartDMSProgram + " schlie\u00dfen sich gegenseitig aus");
		}
		
		if(params.hasOption(PARAM_AutologinDMS)){
			// The parser may hand over fewer values than hasArgs allows. For example, "-ld user
			// pass" yields length 2 and is rejected here.
			if(params.getOptionValues(PARAM_AutologinDMS).length != 3) {
				LOG.error("{} erwartet drei Parameter",PARAM_AutologinDMS);
				throw new ParseException(PARAM_AutologinDMS + " erwartet drei Parameter");
			}
		}else{
			// This is only reached without loginDMS. If both were set, the exclusion check above
			// has already thrown.
			if(params.hasOption(PARAM_AutologinFibu))
				if(params.getOptionValues(PARAM_AutologinFibu).length != 2) {
					LOG.error("{} erwartet zwei Parameter",PARAM_AutologinFibu);
					throw new ParseException(PARAM_AutologinFibu + " erwartet zwei Parameter");
				}
		}
		
		// DEBUGAUSGABE
		if(LOG.isTraceEnabled()){
			// This is guarded by isTraceEnabled, so the string building below runs only when
			// tracing.
			LOG.trace("Ausgabe der \u00dcbergabeparameter:");
			Iterator<?> iter = params.iterator();
			Option o;
			String argString = null;
			while(iter.hasNext()){
				o = (Option) iter.next();
				// Every registered option has a long name, so getLongOpt does not return null
				// here.
				argString = o.getLongOpt() + ": ";
				if(o.hasArg()){
					// hasArg is true for any option taking a value, hasArgs only for those
					// allowing more than one. Multi-value options print each value with a trailing
					// space, e.g. "loginDMS: u p 1 ".
					if(o.hasArgs()){
						for(String a : o.getValues())
							argString += a + " ";
					}else
						argString += o.getValue();
				}else{
					// Flags carry no value, so their presence is printed as true.
					argString += "true";
				}
				LOG.trace("\t" + argString);
			}
		}
	}

	public String[] getAutologinDMS() {
		// Null when absent. Otherwise it holds exactly three values, as checkParams guarantees.
		return params.getOptionValues(PARAM_AutologinDMS);
	}

	public String getStartDMSProgram() {
		// Null when absent. The 'menu' default named in the help text is not applied here.
		return params.getOptionValue(PARAM_StartDMSProgram);
	}

	public String[] getAutologinFibu() {
		// Null when absent. Otherwise it holds exactly two values.
		return params.getOptionValues(PARAM_AutologinFibu);
	}

	public String getDMSBasePath() {
		return params.getOptionValue(PARAM_DMSBasePath);
	}

	public String getDMSConfig() {
		// Null when absent. The 'cblconfi' default from the help text is not applied here.
		return params.getOptionValue(PARAM_DMSConfig);
	}

	public boolean isACUDebugger() {
		// Flag getters only test whether the option is present.
		return params.hasOption(PARAM_ACUDebugger);
	}

	public boolean isDebug() {
		return params.hasOption(PARAM_Debug);
	}

	public String getClientBasePath() {
		return params.getOptionValue(PARAM_ClientBasePath);
	}
	
	public String getLocalClientBasePath() {
		return params.getOptionValue(PARAM_LocalClientBasePath);
	}

	public boolean isDebugForeignProcess() {
		return params.hasOption(PARAM_DebugForeignProcess);
	}
	
	public boolean isOpenTests() {
		return params.hasOption(PARAM_OpenTests);
	}
	
	public boolean isDMSServerHost() {
		// This only tells whether the option was given. The host itself comes from
		// getDMSServerHost().
		return params.hasOption(PARAM_DMSServerHost);
	}

	public boolean isIgnoreStarterVersion() {
		return params.hasOption(PARAM_IgnoreStarterVersion);
	}

	public boolean isDLLTrace() {
		return params.hasOption(PARAM_DLLTrace);
	}

	public boolean isProtoTrace() {
		return params.hasOption(PARAM_ProtoTrace);
	}

	public boolean isFileTrace() {
		return params.hasOption(PARAM_FileTrace);
	}
	
	public String getLoglevel() {
		// Null when absent. The 'info' default is not applied here, and the value is not checked
		// against the listed levels.
		return params.getOptionValue(PARAM_Loglevel);
	}
	
	public String getRootLoglevel() {
		return params.getOptionValue(PARAM_RootLoglevel);
	}

	public String getACUTrace() {
		// The level is returned as raw text without validation.
		return params.getOptionValue(PARAM_ACUTrace);
	}
	
	public String getACUTracePath() {
		// Returned raw. The CLIENTBASEPATH keyword is not resolved here.
		return params.getOptionValue(PARAM_ACUTracePath);
	}
	
	public String getDMSServerHost() {
		return params.getOptionValue(PARAM_DMSServerHost);
	}
	
	public CommandLine getParams() {
		return params;
	}
}
