package de.bravania.shared.communication.service.hybrid;

/**
 * Kennzeichnet Klassen, die den "GenericService" aufrufen oder bereitstellen.
 */
public interface GenericServiceStatics
{
}
