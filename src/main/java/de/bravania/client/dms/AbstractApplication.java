package de.bravania.client.dms;

import java.util.HashMap;
import java.util.Map;

/**
 * Ein Programm, das der Client starten kann. Jedes Programm hat eine UID, unter der es dem
 * DMS-Server bekannt ist, und einen Namen, der zugleich ein Schlüssel von Starter.StartProgram ist
 * (in Kleinbuchstaben).
 */
public abstract class AbstractApplication
{
	/** Programm-ID im DMS (Cobol) → UID des Programms im Client */
	public static final Map<Integer, Integer>				DMSID2Uid			= new HashMap<>();

	private static final Map<Integer, AbstractApplication>	UID2Application		= new HashMap<>();

	static
	{
		initialize(DMSApplication.class);
		initialize(FibuApplication.class);
	}

	private final int										uid;
	private final String									name;
	private final String									programObject;
	private final boolean									blockingAutomatedShutdown;

	/**
	 * @param programObject das Programmobjekt, das die Cobol-Laufzeitumgebung ausführt
	 */
	protected AbstractApplication(int uid, String name, String programObject, boolean blockingAutomatedShutdown)
	{
		this.uid = uid;
		this.name = name;
		this.programObject = programObject;
		this.blockingAutomatedShutdown = blockingAutomatedShutdown;

		UID2Application.put(uid, this);
	}

	/**
	 * Die Programme tragen sich beim Laden ihrer Klasse in die Tabellen ein. Sie werden geladen,
	 * damit die Tabellen auch dann vollständig sind, wenn zuerst diese Klasse verwendet wird.
	 */
	private static void initialize(Class<? extends AbstractApplication> applicationClass)
	{
		try
		{
			Class.forName(applicationClass.getName(), true, applicationClass.getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * @return der Name des Programms, oder ein Ersatztext mit der UID, wenn das Programm hier nicht
	 *         bekannt ist
	 */
	public static String getNameForUID(int uid)
	{
		AbstractApplication application = UID2Application.get(uid);
		if (application == null)
		{
			return "Unbekanntes Programm (" + uid + ")";
		}
		return application.getName();
	}

	public int getUid()
	{
		return uid;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return das Programmobjekt, das die Cobol-Laufzeitumgebung für dieses Programm ausführt
	 */
	public String getProgramObject()
	{
		return programObject;
	}

	/**
	 * Läuft ein solches Programm, findet der nächtliche automatische Shutdown nicht statt.
	 */
	public boolean isBlockingAutomatedShutdown()
	{
		return blockingAutomatedShutdown;
	}

	@Override
	public String toString()
	{
		return name + " (" + uid + ")";
	}
}
