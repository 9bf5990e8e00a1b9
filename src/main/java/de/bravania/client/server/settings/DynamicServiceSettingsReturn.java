package de.bravania.client.server.settings;

import de.bravania.shared.config.Configuration;

import org.json.JSONArray;

/**
 * Ergebnis des Speicherns: die übernommene Konfiguration und die Rückmeldungen des DMSServers je
 * Schlüssel.
 */
public class DynamicServiceSettingsReturn
{
	private final Configuration	config;
	private final JSONArray		resultEntries;

	public DynamicServiceSettingsReturn(Configuration config, JSONArray resultEntries)
	{
		this.config = config;
		this.resultEntries = resultEntries;
	}

	public Configuration getConfig()
	{
		return this.config;
	}
}
