/*
 * Moves a LocalConfig from the old key layout to config version 1: each old key's value is copied
 * to its new name, then the old key is deleted, and obsolete keys are only deleted. The version is
 * read from "config-version", defaulting to 1, but a non-empty "dms.build.lastseen" marks an old
 * layout and forces version 0. Synchronous mode is switched off while the keys change and its
 * previous value is restored in the finally block. The config is saved only if the method got
 * through without an exception and the config reports itself dirty.
 */
package de.bravania.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUpgrader {
	
	private final static Logger LOG = LoggerFactory.getLogger(ConfigUpgrader.class);
	
	/**
	 * Runs the whole upgrade on the passed config and saves it itself, so callers need no separate
	 * save. Keys are copied before they are deleted, so the order inside each block must stay the
	 * same.
	 */
	public static void DoRoamingConfigUpgrades(final LocalConfig clientConfig) {
		
		// A config without "config-version" counts as version 1 and skips the upgrade, unless the
		// marker check below resets it.
		int currentConfigVersion = clientConfig.getInteger("config-version", 1);
		
		boolean wasSynchronous = false;
		boolean success = false;
		
		try {
			
			// The value returned here is kept in wasSynchronous and handed back to setSynchronous
			// in the finally block.
			wasSynchronous = clientConfig.setSynchronous(false);
			
			// The stored version is ignored when the marker is present. For example,
			// "config-version" = 1 plus a non-empty "dms.build.lastseen" still runs case 0.
			if (clientConfig.isNotEmpty("dms.build.lastseen")) {
				// bastel die Config-Version auf 0 zurück
				currentConfigVersion = 0;
			}			
			
			if (currentConfigVersion < 1) {

				LoggerUtils.info(LOG, "F\u00fchre ClientConfig-Upgrade von Version {0} auf Version {1} aus", currentConfigVersion, 1);
				
				// Only case 0 exists, so each run can raise the version by at most one step, from
				// 0 to 1.
				switch (currentConfigVersion) {
				
					case 0: {
						
						// Deleting the marker first matters: if it stayed, the check above would
						// force version 0 again on every later start and the upgrade would rerun.
						clientConfig.delete("dms.build.lastseen");
						
						
						// von 'statistics.next.send' auf 'main.statistics.next-send'
						
						clientConfig.setString("main.statistics.next-send", clientConfig.getString("statistics.next.send"));
						clientConfig.delete("statistics.next.send");
						
						
						// Entferne 'license.14days.warn' aus der Config
						
						clientConfig.delete("license.14days.warn");
						
						
						// Entferne 'license.30days.warn' aus der Config
						
						clientConfig.delete("license.30days.warn");
						
						
						// von 'login.last.(firma|user|password|save)' auf 'main.ui.login.last-(firma|user|password|save-last-values)'
												
						clientConfig.setString("main.ui.login.last-firma", clientConfig.getString("login.last.firma"));
						// The three login values are each copied from the same-named
						// "login.last.*" key. The save flag is renamed from "save" to
						// "save-last-values".
						clientConfig.setString("main.ui.login.last-user", clientConfig.getString("login.last.user"));
						clientConfig.setString("main.ui.login.last-password", clientConfig.getString("login.last.password"));
						clientConfig.setString("main.ui.login.save-last-values", clientConfig.getString("login.last.save"));
						
						clientConfig.delete("login.last.firma");
						clientConfig.delete("login.last.user");
						clientConfig.delete("login.last.password");
						clientConfig.delete("login.last.save");
						
						
						// Entferne 'client.running' aus der Config
						
						clientConfig.delete("client.running");
						
						
						// Entferne 'client.dirty-shutdown-flag' aus der Config
						
						clientConfig.delete("client.dirty-shutdown-flag");
						
						
						
						// Entferne 'depotauswertung.saveas.lastpath' aus der Config
							
						clientConfig.delete("depotauswertung.saveas.lastpath");
						
						
						// Entferne 'csvtools.saveas.lastpath' aus der Config
						
						clientConfig.delete("csvtools.saveas.lastpath");
						
						

						
						// ui/mcl						
						
						clientConfig.setPoint("message.ui.contactlist.position", clientConfig.getPoint("message.contactlist.position"));
						clientConfig.setDimension("message.ui.contactlist.size", clientConfig.getDimension("message.contactlist.size"));
						clientConfig.setBoolean("message.ui.contactlist.show-offline-contacts", clientConfig.getBoolean("message.contactlist.show-offline-contacts"));
						clientConfig.setBoolean("message.ui.docklet.doublecklick-style", clientConfig.getBoolean("message.docklet.doublecklickstyle"));
						clientConfig.setBoolean("message.ui.docklet.start-minimized", clientConfig.getBoolean("message.docklet.start.minimized"));
						clientConfig.setInteger("message.ui.contactlist.default-action", clientConfig.getInteger("message.default-action"));						
						
						clientConfig.setInteger("message.auto-idle", clientConfig.getInteger("message.auto-idle.after"));
						clientConfig.setInteger("message.auto-na", clientConfig.getInteger("message.auto-na.after"));
							
						// This reads and writes the same key, with true as the second argument,
						// unlike the neighbouring moves that take their value from an old key
						// name.
						clientConfig.setBoolean("message.events.new-message.auto-open", clientConfig.getBoolean("message.events.new-message.auto-open", true));
						clientConfig.setBoolean("message.events.new-message.raise", clientConfig.getBoolean("message.events.new-message.raise"));
						clientConfig.setBoolean("message.events.new-message.notify", clientConfig.getBoolean("message.events.new-message.notify"));						
						
						clientConfig.setPoint("message.ui.chatpane.position", clientConfig.getPoint("message.chatpane.position"));
						clientConfig.setDimension("message.ui.chatpane.size", clientConfig.getDimension("message.chatpane.size"));
						clientConfig.setInteger("message.ui.chatpane.devider.location", clientConfig.getInteger("message.chatpane.devider.location"));	
						
						clientConfig.delete("message.contactlist.position");
						clientConfig.delete("message.contactlist.size");
						clientConfig.delete("message.contactlist.show-offline-contacts");						
						clientConfig.delete("message.docklet.doublecklickstyle");
						clientConfig.delete("message.docklet.start.minimized");
						clientConfig.delete("message.default-action");
						
						clientConfig.delete("message.auto-idle.after");
						clientConfig.delete("message.auto-na.after");
						
						clientConfig.delete("message.chatpane.position");
						clientConfig.delete("message.chatpane.size");
						clientConfig.delete("message.chatpane.devider.location");
						
						
						
						
						//
						// server.comm
						
						clientConfig.setString("server.comm.endpoint-ip", clientConfig.getString("comm.server.endpoint.ip"));
						// Renames the port key from "serverPort" to "endpoint-port" and moves it,
						// with the IP, under "server.comm".
						clientConfig.setInteger("server.comm.endpoint-port", clientConfig.getInteger("comm.server.endpoint.serverPort"));
						

						clientConfig.delete("comm.server.endpoint.ip");
						clientConfig.delete("comm.server.endpoint.serverPort");

						
						
						//
						// Schnittstelle | Toyota - Manueller Export						
						
						clientConfig.setString(ConfigParameter.Client.SERVER_SETTINGS_INTERFACE_TOYOTAEFA_UI_MANUALEXPORT_LAST_SELECTED_PATH,
								clientConfig.getString("de.bravania.client.server.settings.M044Settings#lastSelectedPath"));
						
						clientConfig.delete("de.bravania.client.server.settings.M044Settings#lastSelectedPath");
						
						
						
						clientConfig.delete("fileexplorer.dialog#size");
						
						
						
						
						//
						// global FileExplorerFrame ziwschenspeicher
						
						clientConfig.delete("fileexplorer.lastSelectedPath");

						
						
						
						//
						// tools.paint
						
						clientConfig.setString("tools.paintcomponent.ui.last-color", clientConfig.getString("paint.lastColor"));
						clientConfig.setInteger("tools.paintcomponent.ui.last-pencil-size", clientConfig.getInteger("paint.lastPencilSize"));
						
						clientConfig.delete("paint.lastColor");
						clientConfig.delete("paint.lastPencilSize");
						
						
						
						//
						// tools.screenshot
						
						clientConfig.setInteger("tools.screenshot.ui.last-mode", clientConfig.getInteger("screenshot.lastMode"));
						// The old key name "screenshot.lastDealy" is read exactly as spelled, so
						// the stored value is found.
						clientConfig.setString("tools.screenshot.ui.last-delay", clientConfig.getString("screenshot.lastDealy"));
						
						clientConfig.delete("screenshot.lastMode");
						clientConfig.delete("screenshot.lastDealy");
						
						

						//
						// support.attachments.files
						
						clientConfig.delete("support.attachments.files.lastSelectedPath");
						
						
						
						
						// After case 0 the counter is 1, which is the version written below.
						currentConfigVersion++;
					}					
				}
				
				LoggerUtils.info(LOG, "RoamingClientConfig-Upgrade auf Version {0} abgeschlossen", currentConfigVersion);
				
				// Storing the new version makes later runs skip this block, as long as the marker
				// key is gone.
				clientConfig.setInteger("config-version", currentConfigVersion);				
			}
			
			
			success = true;
			
		} finally {
			
			// If an exception left the upgrade half done, nothing is saved here, even though some
			// keys may already have changed in memory.
			if (success && clientConfig.isDirty()) {
				clientConfig.save();
			}			
			
			clientConfig.setSynchronous(wasSynchronous);			
		}		
	}
}
