/*
 * Turns calls on proxy interfaces into JSON-RPC 2.0 requests and sends them through the channel
 * adapter, waiting for each answer. Before sending, every registered out-handler fills a fresh
 * RequestContext, whose ctx parameters travel with the request. An error object in the response
 * becomes a RemoteException with its code and message. Otherwise the result is converted to the
 * called method's generic return type using the shared ObjectMapper.
 */
package de.renvofen.jgeneric;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.renvofen.jgeneric.handler.RequestContext;
import de.renvofen.jgeneric.transport.SynchronousTransferChannelAdapter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Ruft die Dienste der Gegenstelle über typisierte Proxies auf.
 */
public class JGenericClient
{

	private final SynchronousTransferChannelAdapter channelAdapter;
	/**
	 * Copy-on-write, so handlers added while a call runs do not disturb that call's loop.
	 */
	private final List<Consumer<RequestContext>> clientOutHandlers = new CopyOnWriteArrayList<>();

	JGenericClient(JGenericServer server, SynchronousTransferChannelAdapter channelAdapter)
	{
		this.channelAdapter = channelAdapter;
		// Binding gives the adapter both this client and the server, before any proxy can send.
		channelAdapter.bind(server, this);
	}

	/**
	 * Der Handler wird für jede ausgehende Anfrage vor dem Senden gerufen.
	 */
	public void addClientOutHandler(Consumer<RequestContext> handler)
	{
		clientOutHandlers.add(handler);
	}

	/**
	 * @return	Ein Proxy, dessen Methoden die gleichnamigen Methoden der Gegenstelle aufrufen
	 */
	public <T> T createProxy(Class<T> apiInterface)
	{
		Object proxy = Proxy.newProxyInstance(apiInterface.getClassLoader(), new Class<?>[] { apiInterface }, (self, method, args) -> {
			// equals, hashCode and toString are answered locally and never sent.
			if (method.getDeclaringClass() == Object.class)
			{
				switch (method.getName())
				{
					case "equals":
						return self == args[0];
					case "hashCode":
						return System.identityHashCode(self);
					default:
						return "JGeneric-Proxy für " + apiInterface.getName();
				}
			}
			// The remote name is the interface's full name plus the method name. Only the first
			// argument is sent as params, and null when the method has none.
			return call(apiInterface.getName() + "." + method.getName(), method, args == null ? null : args[0]);
		});
		return apiInterface.cast(proxy);
	}

	private Object call(String methodName, Method method, Object parameter) throws RemoteException
	{
		ObjectMapper mapper = JGenericEndpointFactory.getObjectMapper();
		RequestContext requestContext = new RequestContext();
		for (Consumer<RequestContext> handler : clientOutHandlers)
			handler.accept(requestContext);

		ObjectNode request = mapper.createObjectNode();
		request.put("jsonrpc", "2.0");
		// A new random id for every request.
		request.put("id", UUID.randomUUID().toString());
		request.put("method", methodName);
		request.set("params", mapper.valueToTree(parameter));
		request.set("ctx", mapper.valueToTree(requestContext.getCtxParameters()));

		JsonNode response;
		try
		{
			String responseJson = channelAdapter.sendRequest(request.toString());
			// A missing answer is reported as a RemoteException rather than a null result.
			if (responseJson == null)
				throw new RemoteException("Keine Antwort auf " + methodName);
			response = mapper.readTree(responseJson);
		}
		catch (JsonProcessingException e)
		{
			throw new RemoteException("Antwort auf " + methodName + " nicht lesbar", e);
		}
		catch (IOException e)
		{
			throw new RemoteException("Fehler beim Senden von " + methodName, e);
		}

		// path yields a missing node when there is no error, so isObject is false and the call
		// goes on.
		JsonNode error = response.path("error");
		if (error.isObject())
		{
			JsonNode code = error.path("code");
			// The code is passed only when it is an int; otherwise it is null.
			throw new RemoteException(code.isInt() ? Integer.valueOf(code.intValue()) : null, error.path("message").asText(null));
		}
		// For void methods the result field is not read at all.
		if (method.getReturnType() == void.class)
			return null;
		try
		{
			// Using the generic return type lets a type such as List<Foo> convert into Foo
			// elements. A mismatch raises IllegalArgumentException.
			return mapper.convertValue(response.get("result"), mapper.constructType(method.getGenericReturnType()));
		}
		catch (IllegalArgumentException e)
		{
			throw new RemoteException("Antwort auf " + methodName + " passt nicht zum Rückgabetyp", e);
		}
	}

}
