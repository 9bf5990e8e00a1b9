/*
 * Client-side stub that turns method calls into protobuf requests for the remote "DMSService" on a
 * shared connection session, each operation picked by a numeric method id, and turns the replies
 * or failures back into result objects or RemoteException. connect and reconnect exchange
 * key/value properties and work without an established connection, while every other call first
 * checks through ensureOnline that the session state is ESTABLISHED. login checks the program and
 * company arguments, builds a KFZUser or FibuUser from the reply and wraps it in a
 * LoginSessionImpl. That inner session uses the stub's connection and client: it tunnels JSON
 * generic-service calls through the same session, tags each one with its login session id, and
 * builds user configuration from the client's database engine.
 */
package de.bravania.client.server.stubs;

import com.google.protobuf.InvalidProtocolBufferException;

import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ConnectionState;
import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.renvofen.commons.config.Config;
import de.renvofen.commons.config.provider.StringBasedConfig;
import de.renvofen.commons.config.provider.StringDefaultsProviderAdapter;
import de.renvofen.jgeneric.JGenericClient;
import de.renvofen.jgeneric.transport.SynchronousTransferChannelAdapter;
import de.kfz3000.globals.Interface;
import de.bravania.client.AuthenticationException;
import de.bravania.client.Client;
import de.bravania.client.ConfigParameter;
import de.bravania.client.beans.user.FibuUser;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.beans.user.UserRights;
import de.bravania.client.dms.LicenseException;
import de.bravania.client.server.ConnectResult;
import de.bravania.client.server.LoginResult;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.LoginSessionListener;
import de.bravania.client.server.ReconnectResult;
import de.bravania.share.Utils;
import de.bravania.shared.communication.service.server.DMSServiceMessages;
import de.bravania.shared.communication.service.server.DMSServiceStatics;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.DtoFactory;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.LoginInfosDto;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMSServiceStub implements DMSServiceStatics {

	private static final Logger LOG = LoggerFactory.getLogger(DMSServiceStub.class);

	/**
	 * Every LoginSessionImpl created by login sends its generic-service traffic over this same
	 * connection.
	 */
	private ConnectionSession session;
	/**
	 * Supplies the generic-service server used to create each session's JGenericClient and the
	 * database engine used for per-user configuration.
	 */
	private Client client;

	public DMSServiceStub(Client client, ConnectionSession session) {
		this.client = client;
		this.session = session;
	}

	public void applicationClose(LoginSession loginSession, int applicationSessionId, int closeReason)
			throws RemoteException {
		ensureOnline();
		DMSServiceMessages.ApplicationCloseRequest request = DMSServiceMessages.ApplicationCloseRequest.newBuilder()
				.setLoginSessionId(loginSession.getSessionId()).setApplicationSessionId(applicationSessionId)
				.setCloseReason(closeReason).build();
		try {
			// Sent with callRemoteMethodAsync and a null last argument, and nothing is awaited, so
			// the method returns without a reply; only a ServiceException thrown by the call
			// reaches the caller, wrapped as RemoteException.
			session.callRemoteMethodAsync("DMSService",
					(short) 14, request.toByteArray(), null);
		} catch (ServiceException e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * Blocks until the server answers and returns the application session id from the reply;
	 * service errors, interruption and unparsable replies all surface as RemoteException.
	 */
	public int applicationStart(LoginSession loginSession, int applicationId) throws RemoteException {
		ensureOnline();
		DMSServiceMessages.ApplicationStartRequest request = DMSServiceMessages.ApplicationStartRequest.newBuilder()
				.setLoginSessionId(loginSession.getSessionId()).setApplicationId(applicationId).build();
		try {
			DMSServiceMessages.ApplicationStartRespose response = DMSServiceMessages.ApplicationStartRespose.parseFrom(session.callRemoteMethod(
					"DMSService", (short) 13, request.toByteArray()));
			return response.getApplicationSessionId();
		} catch (ServiceException e) {
			throw new RemoteException(e);
		} catch (InterruptedException e) {
			throw new RemoteException(e);
		} catch (InvalidProtocolBufferException e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * Does not call ensureOnline, so it can run before the session is ESTABLISHED. Each name from
	 * propertyNames, which also yields keys of the defaults, is sent with its getProperty value;
	 * for example props {a=1} with defaults {b=2} sends two pairs.
	 */
	public ConnectResult connect(Properties props) throws RemoteException {
		LOG.trace("Sende connect an den Server");
		DMSServiceMessages.ConnectRequest.Builder requestBuilder = DMSServiceMessages.ConnectRequest.newBuilder();
		Enumeration<?> enu = props.propertyNames();
		String key;
		while (enu.hasMoreElements()) {
			key = enu.nextElement().toString();
			requestBuilder.addParams(DMSServiceMessages.KeyValue.newBuilder()
					.setKey(key)
					.setValue(props.getProperty(key)).build());
		}
		try {
			DMSServiceMessages.ConnectResponse response = DMSServiceMessages.ConnectResponse.parseFrom(session.callRemoteMethod(
					"DMSService", (short) 11, requestBuilder.build().toByteArray()));
			LOG.trace("connect gesendet, Rückmeldung erhalten");
			// The parameter is reused for a fresh Properties that holds only the server's pairs,
			// so the caller's object is left unchanged; if a key repeats, the last value wins.
			props = new Properties();
			List<DMSServiceMessages.KeyValue> paramsList = response.getParamsList();
			if (paramsList != null) {
				for (DMSServiceMessages.KeyValue keyValue : paramsList) {
					props.setProperty(keyValue.getKey(), keyValue.getValue());
				}
			}
			// The service condition string is parsed as JSON here; if it is not valid JSON, the
			// JSONObject constructor throws JSONException, which none of the catch blocks below
			// handle.
			return new ConnectResult(props, new JSONObject(response.getServiceCondition()));
		} catch (ServiceException e) {
			throw new RemoteException(e);
		} catch (RemoteException e) {
			throw new RemoteException(e);
		} catch (InterruptedException e) {
			throw new RemoteException(e);
		} catch (InvalidProtocolBufferException e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * Maps each company in the reply to a CompanyDto from DtoFactory.createOrGetCompany, using the
	 * company number and label and keeping the server's order; an empty reply gives an empty list.
	 */
	public List<CompanyDto> getFirmen() throws RemoteException {
		ensureOnline();
		DMSServiceMessages.GetFirmenRequest request = DMSServiceMessages.GetFirmenRequest.newBuilder().build();
		try {
			byte[] data = session.callRemoteMethod("DMSService",
					(short) 1, request.toByteArray());
			DMSServiceMessages.GetFirmenResponse response = DMSServiceMessages.GetFirmenResponse.parseFrom(data);
			List<DMSServiceMessages.GetFirmenResponse.Firma> serverFirmenListe = response.getFirmenList();
			List<CompanyDto> returnListe = new ArrayList<CompanyDto>();
			for (DMSServiceMessages.GetFirmenResponse.Firma serverFirma : serverFirmenListe) {
				CompanyDto firma = DtoFactory.getInstance().createOrGetCompany(serverFirma.getFirmenNr(),
						serverFirma.getBezeichnung());
				returnListe.add(firma);
			}
			return returnListe;
		} catch (InterruptedException e) {
			throw new RemoteException(e);
		} catch (InvalidProtocolBufferException e) {
			throw new RemoteException(e);
		}

	}

	/**
	 * These checks run before anything is sent: programUid 1 needs a dmsSessionId, a clientPort
	 * above zero and a company, and without a company only programUid 19 or 4 are accepted. For
	 * example, firma null with programUid 1 fails on the company check, while firma null with 4 is
	 * sent with company -1.
	 */
	public LoginResult login(String kuerzel, String password, CompanyDto firma, int programUid, UUID dmsSessionId,
			int clientPort) throws RemoteException, AuthenticationException, LicenseException {
		ensureOnline();
		if (programUid == 1) {
			if ((dmsSessionId == null) || (clientPort <= 0)) {
				throw new RemoteException("dmsSession und/oder clientPort nicht angegeben");
			}
			if (firma == null) {
				throw new RemoteException("Start des Hauptmenüs nur mit einem DMSUser möglich");
			}
		}
		if (firma == null && (programUid != 19 && programUid != 4)) {
			throw new RemoteException("Ein Fibu-User kann nur die Finanzbuchhaltung starten");
		}
		// Passwort in Großbuchstaben wandeln, das ß bleibt dabei erhalten
		password = password.replace('\u00df', '\u9999').toUpperCase().replace('\u9999', '\u00df');
		DMSServiceMessages.LoginRequest request = null;
		DMSServiceMessages.LoginRequest.Builder builder = DMSServiceMessages.LoginRequest.newBuilder().setUsername(kuerzel).setPassword(password)
				.setProgramUid(programUid);
		if (programUid == 1) {
			// Only programUid 1 sends the DMS session id and client port; the checks above
			// guarantee that dmsSessionId is non-null here.
			builder.setDmsSessionId(dmsSessionId.toString()).setClientPort(clientPort);
		}
		if (firma != null) {
			builder.setFirma(firma.getCompanyCode());
		} else {
			// -1 is sent when no company is given.
			builder.setFirma(-1);
		}
		request = builder.build();
		try {
			byte[] data = session.callRemoteMethod("DMSService", (short) 15,
					request.toByteArray());
			DMSServiceMessages.LoginResponse response = DMSServiceMessages.LoginResponse.parseFrom(data);
			User user = null;
			// A given company selects KFZUser and no company selects FibuUser; the admin flag in
			// the reply decides between admin and user rights.
			if (firma != null) {
				user = new KFZUser(kuerzel, password, response.getUsername(),
						response.getAdmin() ? UserRights.admin : UserRights.user, firma);
			} else {
				user = new FibuUser(kuerzel, password, response.getUsername(),
						response.getAdmin() ? UserRights.admin : UserRights.user);
			}
			
			// An exact match of the short name against this literal sets superadmin rights,
			// whatever the admin flag in the reply said.
			if("%31".equals(kuerzel)) {
				user.setUserRights(UserRights.superadmin);
			}
			EmployeeDto mitarbeiter = null;
			// The employee is parsed only when the field is present and non-empty; otherwise
			// mitarbeiter stays null, and every getConfig variant of the session then returns
			// null.
			if (response.hasMitarbeiter() && !response.getMitarbeiter().equals("")) {
				LOG.debug(response.getMitarbeiter());
				mitarbeiter = EmployeeDto.parseMitarbeiter(response.getMitarbeiter());
			}
			LoginSession loginSession = new LoginSessionImpl(response.getLoginSessionId(), programUid,
					response.getApplicationSessionId(), user, mitarbeiter);
			LoginInfosDto loginInfosDto = null;
			// Login infos are parsed only for programUid 1; for any other program the result
			// carries a null LoginInfosDto.
			if (programUid == 1) {
				loginInfosDto = LoginInfosDto.parseDMSSession(response.getLoginInfos());
			}
			LOG.debug("Login erfolgreich. LoginSessionID: " + loginSession.getSessionId());
			return new LoginResult(loginSession, dmsSessionId, loginInfosDto,
					new JSONObject(response.getServiceCondition()));
		} catch (ServiceException e) {
			// Server code 100 becomes AuthenticationException and 1565 becomes LicenseException;
			// any other code is wrapped as RemoteException.
			if (100 == e.getCode()) {
				throw new AuthenticationException(e.getLocalizedMessage());
			} else if (1565 == e.getCode()) {
				throw new LicenseException(1565, e.getLocalizedMessage());
			}
			throw new RemoteException(e);
		} catch (InterruptedException e) {
			throw new RemoteException(e);
		} catch (InvalidProtocolBufferException e) {
			throw new RemoteException(e);
		}

	}

	/**
	 * Waits for the reply but ignores its content; only errors reach the caller.
	 */
	public void logout(int loginSessionId) throws RemoteException {
		ensureOnline();
		DMSServiceMessages.LogoutUserRequest request = DMSServiceMessages.LogoutUserRequest.newBuilder().setLoginSessionId(loginSessionId).build();
		try {
			session.callRemoteMethod("DMSService", (short) 6,
					request.toByteArray());
		} catch (ServiceException e) {
			throw new RemoteException(e);
		} catch (InterruptedException e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * Performs the same property exchange as connect, using method id 12 and the same
	 * ConnectRequest message, and also returns the login session ids listed in the reply.
	 */
	public ReconnectResult reconnect(Properties props) throws RemoteException {
		LOG.trace("Sende reconnect an den Server");
		DMSServiceMessages.ConnectRequest.Builder requestBuilder = DMSServiceMessages.ConnectRequest.newBuilder();
		Enumeration<?> enu = props.propertyNames();
		String key;
		while (enu.hasMoreElements()) {
			key = enu.nextElement().toString();
			requestBuilder.addParams(DMSServiceMessages.KeyValue.newBuilder()
					.setKey(key)
					.setValue(props.getProperty(key)).build());
		}
		try {
			DMSServiceMessages.ReconnectResponse response = DMSServiceMessages.ReconnectResponse.parseFrom(session.callRemoteMethod(
					"DMSService", (short) 12,
					requestBuilder.build().toByteArray()));
			LOG.trace("reconnect gesendet, Rückmeldung erhalten");
			props = new Properties();
			List<DMSServiceMessages.KeyValue> paramsList = response.getParamsList();
			if (paramsList != null) {
				for (DMSServiceMessages.KeyValue keyValue : paramsList) {
					props.setProperty(keyValue.getKey(), keyValue.getValue());
				}
			}
			// Copies the repeated loginSessionId field into a plain array in reply order; an empty
			// field yields a zero-length array.
			int[] loginSessionIds = new int[response.getLoginSessionIdCount()];
			for (int i = 0; i < loginSessionIds.length; i++) {
				loginSessionIds[i] = response.getLoginSessionId(i);
			}
			return new ReconnectResult(props, loginSessionIds, new JSONObject(response.getServiceCondition()));
		} catch (ServiceException e) {
			throw new RemoteException(e);
		} catch (RemoteException e) {
			throw new RemoteException(e);
		} catch (InterruptedException e) {
			throw new RemoteException(e);
		} catch (InvalidProtocolBufferException e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * Called first by every operation except connect and reconnect, so any state other than
	 * ESTABLISHED fails before a request is built.
	 */
	private void ensureOnline() throws RemoteException {
		if (session.getConnectionState() != ConnectionState.ESTABLISHED) {
			throw new RemoteException("Not connected");
		}
	}

	/**
	 * A non-static inner class: it reads the outer stub's session and client, so each instance
	 * stays bound to the connection of the stub that created it.
	 */
	class LoginSessionImpl implements LoginSession {

		private int sessionId;
		private int programId;
		private User user;
		private int applicationSessionId;
		private EmployeeDto mitarbeiter;
		/**
		 * The host name is read once at construction. If the lookup fails it stays null, and
		 * getHostConfig then passes a null host name just as getConfig does.
		 */
		private String cachesHostname;

		private JGenericClient jGenericClient;

		private List<LoginSessionListener> loginSessionListeners = new CopyOnWriteArrayList<LoginSessionListener>();

		public LoginSessionImpl(int sessionId, int programId, int applicationSessionId, User user,
				EmployeeDto mitarbeiter) {
			super();
			this.sessionId = sessionId;
			this.programId = programId;
			this.applicationSessionId = applicationSessionId;
			this.user = user;
			this.mitarbeiter = mitarbeiter;
			try {
				this.cachesHostname = Utils.getHostOrClientName();
			} catch (UnknownHostException e) {
				LOG.error(
						"Fehler bei der Abfrage es Hostnamens. Host-Gebundene Konfigurationen können nicht geliefert werden. Statt dessen werden nicht gebundene Konfigurationen geliefert",
						e);
			}
			// Sends each JSON request synchronously to GenericService method 2 over the stub's
			// session as UTF-8 bytes and decodes the reply the same way; ServiceException,
			// RemoteException and InterruptedException are rethrown as IOException.
			SynchronousTransferChannelAdapter channelAdapter = new SynchronousTransferChannelAdapter(json -> {
				try {
					return new String(session.callRemoteMethod("GenericService",
							(short) 2, json.getBytes(StandardCharsets.UTF_8)),
							StandardCharsets.UTF_8);
				} catch (ServiceException e) {
					throw new IOException("Fehler beim Senden der Nachricht an den Client", e);
				} catch (RemoteException e) {
					throw new IOException("Fehler beim Senden der Nachricht an den Client", e);
				} catch (InterruptedException e) {
					throw new IOException("Fehler beim Senden der Nachricht an den Client", e);
				}
			});
			this.jGenericClient = client.getJGenericServer().createClient(channelAdapter);
			// Adds this session's id as the login-session-id context parameter to each outgoing
			// request, so every proxy from getRemoteService carries it.
			this.jGenericClient.addClientOutHandler(requestContext -> {
				requestContext.appendCtxParameter("login-session-id", Integer.toString(sessionId));
			});
		}

		/**
		 * Compares with == rather than equals, so the same object is added only once while equal
		 * but distinct objects are both kept; the CopyOnWriteArrayList lets this loop run on a
		 * snapshot while other threads add or remove listeners.
		 */
		@Override
		public void addLoginSessionListener(LoginSessionListener listener) {
			boolean isAlreadyRegistered = false;
			for (LoginSessionListener l : loginSessionListeners) {
				if (l == listener) {
					isAlreadyRegistered = true;
					break;
				}
			}
			if (!isAlreadyRegistered) {
				loginSessionListeners.add(listener);
			}
		}

		@Override
		public int getApplicationSessionId() {
			return applicationSessionId;
		}

		@Override
		public Config getConfig() {
			return getConfig(false, null);
		}

		@Override
		public Config getConfig(Interface iface) {
			return getConfig(false, iface);
		}

		@Override
		public Config getHostConfig() {
			return getConfig(true, null);
		}

		@Override
		public Config getHostConfig(Interface iface) {
			return getConfig(true, iface);
		}

		@Override
		public EmployeeDto getMitarbeiter() {
			return mitarbeiter;
		}

		@Override
		public int getProgramId() {
			return programId;
		}

		/**
		 * Each call creates a new proxy from this session's JGenericClient, so its requests go
		 * through the channel adapter above.
		 */
		@Override
		public <T> T getRemoteService(Class<T> apiInterface) {
			return jGenericClient.createProxy(apiInterface);
		}

		@Override
		public int getSessionId() {
			return sessionId;
		}

		@Override
		public User getUser() {
			return user;
		}

		@Override
		public void removeLoginSessionListener(LoginSessionListener listener) {
			// remove matches by equals, unlike the identity check in addLoginSessionListener;
			// removing a listener that was never registered changes nothing.
			loginSessionListeners.remove(listener);
		}

		/**
		 * Returns null when the login has no employee. Otherwise it wraps a database string
		 * property provider, keyed by employee id, company code, host name (only when hostAware is
		 * set) and interface, in a StringBasedConfig with defaults from ConfigParameter.User. A
		 * new Config is built on every call, and a company code above 32767 wraps around in the
		 * cast to short.
		 */
		private Config getConfig(boolean hostAware, Interface iface) {
			if (mitarbeiter == null) {
				return null;
			}
			String hostname = null;
			if (hostAware) {
				hostname = cachesHostname;
			}
			return new StringBasedConfig(new StringDefaultsProviderAdapter(ConfigParameter.User.class,
					client.getDatabaseEngine().getDatabaseUserStringPropertyProvider(mitarbeiter.getId(),
							(short) mitarbeiter.getCompanyCode(), hostname, iface)));
		}

	}

}
