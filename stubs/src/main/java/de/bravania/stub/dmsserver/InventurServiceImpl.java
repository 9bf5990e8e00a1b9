// Stands in for the maker's DMS server: its "InventurService" (#1 start, #2 export, #3 close, #4 delete, #5 reopen of a stock-taking).
package de.bravania.stub.dmsserver;

import com.google.protobuf.InvalidProtocolBufferException;

import de.bravania.shared.communication.service.inventur.InventurServiceMessages;
import de.dmsserver.api.comm.endpoint.CommEngine;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.dmsserver.api.comm.endpoint.message.InflowMessage;
import de.dmsserver.api.comm.endpoint.service.Service;
import de.dmsserver.api.comm.endpoint.service.ServiceMethod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der Dienst "InventurService": Inventuren je Firma, Jahr, laufender Nummer und Hersteller in der Tabelle inventuren.
 * <p>
 * Regeln (eine Verweigerung ist eine Warnung, {@link ServiceException} mit Code {@value #CODE_WARNING}):
 * <ul>
 * <li>start legt die Inventur offen ("open") an; besteht sie schon, wird verweigert.</li>
 * <li>export markiert eine offene oder exportierte Inventur als exportiert ("exported"); eine abgeschlossene wird nicht exportiert.</li>
 * <li>close schließt eine exportierte Inventur ab ("closed"), eine offene nur mit force; eine abgeschlossene bleibt, wie sie ist.</li>
 * <li>reopen öffnet eine abgeschlossene Inventur wieder ("open"; vor dem nächsten close ist wieder ein export nötig).</li>
 * <li>delete löscht eine abgeschlossene Inventur, jede andere nur mit force.</li>
 * <li>Alle Methoden außer start verweigern eine Inventur, die es nicht gibt.</li>
 * </ul>
 */
public class InventurServiceImpl implements Service
{
	private static final Logger	LOG				= LoggerFactory.getLogger(InventurServiceImpl.class);

	/** Fehlercode einer Warnung an den Benutzer */
	private static final int	CODE_WARNING	= 50;

	private final DMSServer		server;

	public InventurServiceImpl(DMSServer server)
	{
		this.server = server;
	}

	@Override
	public String getServiceName()
	{
		return "InventurService";
	}

	@Override
	public ServiceMethod[] getServiceMethods()
	{
		return new ServiceMethod[] { new ServiceMethod(1, "startInventur", "Inventur anlegen"), new ServiceMethod(2, "exportInventur", "Inventur exportieren"),
				new ServiceMethod(3, "closeInventur", "Inventur abschließen"), new ServiceMethod(4, "deleteInventur", "Inventur löschen"),
				new ServiceMethod(5, "reopenInventur", "Inventur wieder öffnen") };
	}

	@Override
	public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException
	{
		try (Connection connection = server.getDatabase().getConnection())
		{
			connection.setAutoCommit(false);
			switch (targetMethod)
			{
				case 1:
					start(connection, InventurServiceMessages.StartInventurRequest.parseFrom(message.getData()));
					break;
				case 2:
				case 5:
					InventurServiceMessages.ExportInventurRequest exportRequest = InventurServiceMessages.ExportInventurRequest.parseFrom(message.getData());
					Key exportKey = new Key(exportRequest.getFirma(), exportRequest.getJahr(), exportRequest.getLfdnr(), exportRequest.getHersteller());
					if (targetMethod == 2)
						export(connection, exportKey);
					else
						reopen(connection, exportKey);
					break;
				case 3:
				case 4:
					InventurServiceMessages.CloseInventurRequest closeRequest = InventurServiceMessages.CloseInventurRequest.parseFrom(message.getData());
					Key closeKey = new Key(closeRequest.getFirma(), closeRequest.getJahr(), closeRequest.getLfdnr(), closeRequest.getHersteller());
					if (targetMethod == 3)
						close(connection, closeKey, closeRequest.getForce());
					else
						delete(connection, closeKey, closeRequest.getForce());
					break;
				default:
					throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
			}
			connection.commit();
			return null;
		}
		catch (InvalidProtocolBufferException e)
		{
			throw new ServiceException(-20, "Falscher oder unbekannter Parameter: " + e.getLocalizedMessage());
		}
		catch (SQLException e)
		{
			LOG.error("Datenbankfehler in InventurService #" + targetMethod, e);
			throw new ServiceException(-30, "Datenbankfehler: " + e.getLocalizedMessage());
		}
	}

	private void start(Connection connection, InventurServiceMessages.StartInventurRequest request) throws SQLException, ServiceException
	{
		Key key = new Key(request.getFirma(), request.getJahr(), request.getLfdnr(), request.getHersteller());
		if (!ServerDatabase.companyExists(connection, key.firma))
			throw new ServiceException(-20, "Die Firma " + key.firma + " ist nicht bekannt");
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO inventuren (company_code, jahr, lfdnr, hersteller, name) VALUES (?, ?, ?, ?, ?) ON CONFLICT DO NOTHING"))
		{
			key.set(statement);
			statement.setString(5, request.getName());
			if (statement.executeUpdate() == 0)
				throw new ServiceException(CODE_WARNING, key + " besteht bereits");
		}
		LOG.info(key + " (" + request.getName() + ") angelegt");
	}

	private void export(Connection connection, Key key) throws SQLException, ServiceException
	{
		if ("closed".equals(lockState(connection, key)))
			throw new ServiceException(CODE_WARNING, key + " ist abgeschlossen und kann nicht exportiert werden");
		setState(connection, key, "exported");
	}

	private void reopen(Connection connection, Key key) throws SQLException, ServiceException
	{
		if (!"closed".equals(lockState(connection, key)))
			throw new ServiceException(CODE_WARNING, key + " ist nicht abgeschlossen");
		setState(connection, key, "open");
	}

	private void close(Connection connection, Key key, boolean force) throws SQLException, ServiceException
	{
		String state = lockState(connection, key);
		if ("closed".equals(state))
			throw new ServiceException(CODE_WARNING, key + " ist bereits abgeschlossen");
		if ("open".equals(state) && !force)
			throw new ServiceException(CODE_WARNING, key + " wurde noch nicht exportiert");
		setState(connection, key, "closed");
	}

	private void delete(Connection connection, Key key, boolean force) throws SQLException, ServiceException
	{
		if (!"closed".equals(lockState(connection, key)) && !force)
			throw new ServiceException(CODE_WARNING, key + " ist nicht abgeschlossen");
		try (PreparedStatement statement = connection.prepareStatement("DELETE FROM inventuren WHERE company_code = ? AND jahr = ? AND lfdnr = ? AND hersteller = ?"))
		{
			key.set(statement);
			statement.executeUpdate();
		}
		LOG.info(key + " gelöscht");
	}

	/**
	 * @return	Der Zustand der Inventur, die bis zum Ende der Transaktion gesperrt ist
	 * @throws ServiceException	Die Inventur gibt es nicht
	 */
	private static String lockState(Connection connection, Key key) throws SQLException, ServiceException
	{
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT state FROM inventuren WHERE company_code = ? AND jahr = ? AND lfdnr = ? AND hersteller = ? FOR UPDATE"))
		{
			key.set(statement);
			try (ResultSet rs = statement.executeQuery())
			{
				if (!rs.next())
					throw new ServiceException(CODE_WARNING, key + " wurde nicht gefunden");
				return rs.getString(1);
			}
		}
	}

	private static void setState(Connection connection, Key key, String state) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement(
				"UPDATE inventuren SET state = ?, changed_at = now() WHERE company_code = ? AND jahr = ? AND lfdnr = ? AND hersteller = ?"))
		{
			statement.setString(1, state);
			statement.setInt(2, key.firma);
			statement.setInt(3, key.jahr);
			statement.setInt(4, key.lfdnr);
			statement.setString(5, key.hersteller);
			statement.executeUpdate();
		}
		LOG.info(key + " ist jetzt " + state);
	}

	private record Key(int firma, int jahr, int lfdnr, String hersteller)
	{
		private void set(PreparedStatement statement) throws SQLException
		{
			statement.setInt(1, firma);
			statement.setInt(2, jahr);
			statement.setInt(3, lfdnr);
			statement.setString(4, hersteller);
		}

		@Override
		public String toString()
		{
			return "Die Inventur " + jahr + "/" + lfdnr + " (" + hersteller + ") der Firma " + firma;
		}
	}
}
