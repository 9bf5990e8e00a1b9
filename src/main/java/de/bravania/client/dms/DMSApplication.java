package de.bravania.client.dms;

import java.util.HashMap;
import java.util.Map;

/**
 * Ein Programm des DMS. Neben der UID hat es eine Programm-ID, mit der das DMS selbst das Programm
 * benennt (z.B. in STARTDMSPROCESS).
 */
public class DMSApplication extends AbstractApplication
{
	/** UID → Programm */
	public static final Map<Integer, DMSApplication>	UID2DMSApplication	= new HashMap<>();

	public static final DMSApplication					Hauptmenü			= new DMSApplication(1, 100, "Hauptmenü", "HAUPTMENUE", false);
	public static final DMSApplication					Administrator		= new DMSApplication(2, 900, "Administrator", "ADMIN", false);
	public static final DMSApplication					Stempeluhr			= new DMSApplication(5, 710, "Stempeluhr", "STEMPEL", true);
	public static final DMSApplication					StempeluhrAlt		= new DMSApplication(3, 700, "StempeluhrAlt", "STEMPELALT", true);

	private DMSApplication(int uid, int dmsId, String name, String programObject, boolean blockingAutomatedShutdown)
	{
		super(uid, name, programObject, blockingAutomatedShutdown);

		UID2DMSApplication.put(uid, this);
		DMSID2Uid.put(dmsId, uid);
	}
}
