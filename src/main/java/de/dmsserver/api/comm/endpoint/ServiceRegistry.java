package de.dmsserver.api.comm.endpoint;

import de.dmsserver.api.comm.endpoint.service.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Die lokalen Dienste einer Engine, nach ihrem Namen abgelegt.
 */
public class ServiceRegistry implements ProtocolServer
{

	private final Map<String, Service> services = new ConcurrentHashMap<>();

	@Override
	public void addLocalService(Service service)
	{
		services.put(service.getServiceName(), service);
	}

	/**
	 * @return	Der Dienst mit diesem Namen oder null
	 */
	public Service getLocalService(String serviceName)
	{
		return services.get(serviceName);
	}

}
