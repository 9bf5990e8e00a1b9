package de.bravania.shared.db;

/**
 * Die in der Datenbank abgelegte Konfiguration eines Moduls.
 */
public interface DatabaseConfig
{
}
