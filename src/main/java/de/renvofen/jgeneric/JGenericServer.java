/*
 * Executes incoming JSON-RPC 2.0 request strings against registered provider objects and returns
 * the response as a JSON string. processRequest parses the text and resolves the "method" field,
 * of the form interface name, dot, method name, against the interface classes held in providers.
 * It converts "params" into the single argument, copies "ctx" into a RequestContext and runs the
 * channel's handlers before invoking the provider by reflection. Each failure case it catches
 * becomes an error object built by errorResponse and is returned rather than thrown. createClient
 * pairs this server with a channel.
 */
package de.renvofen.jgeneric;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.renvofen.jgeneric.handler.RequestContext;
import de.renvofen.jgeneric.transport.SynchronousTransferChannelAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Hält die lokalen Provider, deren Methoden die Gegenstelle aufrufen kann.
 */
public class JGenericServer
{

	/**
	 * Error codes reserved by JSON-RPC 2.0, used in the "code" field of the error objects built by
	 * errorResponse.
	 */
	static final int PARSE_ERROR = -32700;
	static final int METHOD_NOT_FOUND = -32601;
	static final int INVALID_PARAMS = -32602;
	static final int INTERNAL_ERROR = -32603;
	/** Code einer {@link RemoteException} ohne eigenen Code */
	static final int SERVER_ERROR = -32000;

	private static final Logger LOG = LoggerFactory.getLogger(JGenericServer.class);

	/**
	 * Keyed by the API interface; processRequest compares each key's getName with the interface
	 * part of the method field, so the lookup scans every entry.
	 */
	private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

	/**
	 * Registriert die Implementierung einer Schnittstelle; eine frühere Registrierung wird ersetzt.
	 */
	public <T> void registerProvider(Class<T> apiInterface, T provider)
	{
		// Passing the same interface again overwrites the map entry, so later requests reach only
		// the newest provider.
		providers.put(apiInterface, provider);
	}

	/**
	 * Erzeugt einen Client, der über den angegebenen Kanal sendet.
	 */
	public JGenericClient createClient(SynchronousTransferChannelAdapter channelAdapter)
	{
		// The client gets this server as well as the channel, so the two can be wired together,
		// for example through the channel's bind.
		return new JGenericClient(this, channelAdapter);
	}

	/**
	 * Führt eine eingehende Anfrage beim passenden Provider aus. Fehler werden als Fehlerantwort
	 * geliefert, nie geworfen.
	 *
	 * @param json	Die Anfrage
	 * @param endpoint	Der Client, über den der Provider die Gegenstelle rufen kann
	 * @param serverInHandlers	Die Handler, die vor dem Aufruf des Providers den Kontext auswerten
	 * @return	Die Antwort
	 */
	public String processRequest(String json, JGenericClient endpoint, List<Consumer<RequestContext>> serverInHandlers)
	{
		// Parse failures and a non-object top level both yield PARSE_ERROR with a null id, because
		// no id can be read yet.
		ObjectMapper mapper = JGenericEndpointFactory.getObjectMapper();
		JsonNode request;
		try
		{
			request = mapper.readTree(json);
		}
		catch (JsonProcessingException e)
		{
			return errorResponse(null, PARSE_ERROR, "Anfrage nicht lesbar: " + e.getOriginalMessage(), null);
		}
		if (request == null || !request.isObject())
			return errorResponse(null, PARSE_ERROR, "Anfrage ist kein JSON-Objekt", null);

		JsonNode id = request.get("id");
		// path never returns null; a missing method gives an empty string, which has no dot and so
		// ends in METHOD_NOT_FOUND.
		String methodName = request.path("method").asText();
		Object provider = null;
		Method method = null;
		// For "a.b.Api.load" the last dot splits into interface "a.b.Api" and method "load";
		// separator > 0 also rejects names with no dot or only a leading dot.
		int separator = methodName.lastIndexOf('.');
		if (separator > 0)
		{
			String interfaceName = methodName.substring(0, separator);
			String name = methodName.substring(separator + 1);
			for (Map.Entry<Class<?>, Object> entry : providers.entrySet())
			{
				if (!entry.getKey().getName().equals(interfaceName))
					continue;
				// Only public methods with zero or one parameter qualify; the loop does not stop
				// on a match, so a later matching candidate replaces an earlier one.
				for (Method candidate : entry.getKey().getMethods())
				{
					if (candidate.getName().equals(name) && candidate.getParameterCount() <= 1)
					{
						provider = entry.getValue();
						method = candidate;
					}
				}
			}
		}
		if (method == null)
			return errorResponse(id, METHOD_NOT_FOUND, "Methode nicht gefunden: " + methodName, null);

		Object[] arguments = new Object[method.getParameterCount()];
		if (arguments.length == 1)
		{
			try
			{
				// The declared generic parameter type is used, so a parameter such as List<Foo>
				// gets its element type; a mismatch raised as IllegalArgumentException becomes
				// INVALID_PARAMS with the request's id.
				arguments[0] = mapper.convertValue(request.get("params"), mapper.constructType(method.getGenericParameterTypes()[0]));
			}
			catch (IllegalArgumentException e)
			{
				return errorResponse(id, INVALID_PARAMS, "Ungültige Parameter für " + methodName + ": " + e.getMessage(), null);
			}
		}

		RequestContext requestContext = new RequestContext();
		// path again avoids a null check when "ctx" is absent.
		for (Map.Entry<String, JsonNode> entry : request.path("ctx").properties())
		{
			JsonNode value = entry.getValue();
			if (!value.isNull())
				requestContext.appendCtxParameter(entry.getKey(), value.isValueNode() ? value.asText() : value.toString());
		}

		// The frame returned by enter is handed back to leave in finally, so leave runs whether
		// the handlers or the provider return or throw.
		JGenericRequestContext.Frame previous = JGenericRequestContext.enter(endpoint);
		try
		{
			// Handlers run inside the try, so a RuntimeException from a handler skips the provider
			// and is answered with INTERNAL_ERROR.
			for (Consumer<RequestContext> handler : serverInHandlers)
				handler.accept(requestContext);
			Object result = method.invoke(provider, arguments);
			ObjectNode response = mapper.createObjectNode();
			response.put("jsonrpc", "2.0");
			// set stores a JSON null when id is missing, so the response keeps an "id" field.
			response.set("id", id);
			response.set("result", mapper.valueToTree(result));
			return response.toString();
		}
		catch (InvocationTargetException e)
		{
			// Reflection wraps anything the provider throws; the unwrapped cause decides between
			// the provider's own code and INTERNAL_ERROR.
			Throwable cause = e.getCause();
			if (cause instanceof RemoteException remoteException)
			{
				LOG.debug("{} meldet einen Fehler", methodName, remoteException);
				// A RemoteException created without a code is reported as SERVER_ERROR, -32000.
				int code = remoteException.getCode() != null ? remoteException.getCode() : SERVER_ERROR;
				return errorResponse(id, code, remoteException.getMessage(), remoteException);
			}
			LOG.error("Fehler beim Ausführen von {}", methodName, cause);
			return errorResponse(id, INTERNAL_ERROR, cause.getMessage(), cause);
		}
		catch (IllegalAccessException | RuntimeException e)
		{
			LOG.error("Fehler beim Ausführen von {}", methodName, e);
			return errorResponse(id, INTERNAL_ERROR, e.getMessage(), e);
		}
		finally
		{
			JGenericRequestContext.leave(previous);
		}
	}

	/**
	 * Only the exception's class name goes into "data"; the message goes into "message" and the
	 * stack trace is left out.
	 */
	private static String errorResponse(JsonNode id, int code, String message, Throwable cause)
	{
		ObjectMapper mapper = JGenericEndpointFactory.getObjectMapper();
		ObjectNode error = mapper.createObjectNode();
		error.put("code", code);
		error.put("message", message);
		if (cause != null)
			error.put("data", cause.getClass().getName());
		ObjectNode response = mapper.createObjectNode();
		response.put("jsonrpc", "2.0");
		response.set("id", id);
		response.set("error", error);
		return response.toString();
	}

}
