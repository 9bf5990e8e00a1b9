package de.bravania.shared.communication.service.server;

/**
 * Kennzeichnet Klassen, die den "DMSService" des Servers aufrufen.
 */
public interface DMSServiceStatics
{
}
