package de.bravania.client.tools.printerConfigManager.ui.panels.Settings;

/**
 * Ein Ziel der Druckerkonfiguration (Benutzer und/oder Host), wie es der Editor zur Auswahl
 * anbietet.
 */
public class Target {
}
