package de.bravania.client;

/**
 * Keys of the client and user settings. A key constant X may have a partner "__DEFAULT__X"
 * holding its built-in default (read by LocalConfig and StringDefaultsProviderAdapter).
 */
public class ConfigParameter
{

	/**
	 * Keys of the roaming and local client config.
	 */
	public static class Client
	{
		public static final String	SERVER_SETTINGS_INTERFACE_TOYOTAEFA_UI_MANUALEXPORT_LAST_SELECTED_PATH	= "server.settings.interface.toyotaefa.ui.manualexport.last-selected-path";
	}

	/**
	 * Keys of the user config kept in the database.
	 */
	public static class User
	{
		public static final String	APPROVEMSG_MESSSAG_FORD_FHDSALES_USERAUTH_HOWTO	= "approve-message.ford.fhdsales.user-auth.howto";
	}

}
