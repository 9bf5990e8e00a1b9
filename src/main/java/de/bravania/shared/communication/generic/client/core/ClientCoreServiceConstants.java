package de.bravania.shared.communication.generic.client.core;

/**
 * Kennzeichnet den Empfänger der Core-Nachrichten, die der Server an den Client richtet.
 */
public interface ClientCoreServiceConstants
{
}
