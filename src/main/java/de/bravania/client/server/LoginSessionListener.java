package de.bravania.client.server;

/**
 * Beobachter einer {@link LoginSession}.
 */
public interface LoginSessionListener
{
}
