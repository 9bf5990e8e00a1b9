// Stands in for the maker's DMS server: the generic target "boerse" (mobileTransfer, modixTransfer); a transfer is recorded as a job instead of being sent to mobile.de or MODIX.
package de.bravania.stub.dmsserver;

import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Die Methoden des generischen Ziels "boerse". Die Zugangsdaten werden gegen boerse_accounts geprüft; jede Übertragung wird mit der
 * Zahl der Fahrzeuge der Firma (vehicle_stock) als Auftrag in boerse_transfers abgelegt.
 */
public class BoerseRoute
{
	private final DMSServer	server;

	public BoerseRoute(DMSServer server)
	{
		this.server = server;
	}

	/**
	 * @param clientUuid	Der mit connect angemeldete Client der Verbindung oder null
	 * @param loginSessionId	Die angegebene und geprüfte LoginSession oder null
	 * @return	Die Nummer des Auftrags als "jobId" und die Zahl der Fahrzeuge als "vehicles"
	 */
	public GenericResponse process(String clientUuid, Integer loginSessionId, GenericRequest request) throws GenericException
	{
		String boerse;
		switch (request.getMethod())
		{
			case "mobileTransfer":
				boerse = "mobile";
				break;
			case "modixTransfer":
				boerse = "modix";
				break;
			default:
				throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Unbekannte Methode: boerse/" + request.getMethod());
		}
		if (loginSessionId == null)
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "Die Börsenübertragung braucht eine angemeldete LoginSession");
		JSONObject params = request.getParams();
		try (Connection connection = server.getDatabase().getConnection())
		{
			String username = params.getString("username");
			if (!params.getString("password").equals(accountPassword(connection, boerse, username)))
				throw new GenericException("Anmeldung bei der Börse " + boerse + " fehlgeschlagen: Benutzername oder Passwort falsch");
			int companyCode = companyCode(connection, loginSessionId);
			int vehicles = vehicleCount(connection, companyCode);
			try (PreparedStatement statement = connection.prepareStatement("INSERT INTO boerse_transfers (boerse, username, company_code, login_session_id, "
					+ "client_uuid, with_pictures, keep_files, vehicle_count) VALUES (?, ?, ?, ?, ?, ?, ?, ?) RETURNING id"))
			{
				statement.setString(1, boerse);
				statement.setString(2, username);
				statement.setInt(3, companyCode);
				statement.setInt(4, loginSessionId);
				statement.setString(5, clientUuid);
				statement.setBoolean(6, "mobile".equals(boerse) && params.getBoolean("withPictures"));
				statement.setBoolean(7, params.getBoolean("keepFiles"));
				statement.setInt(8, vehicles);
				try (ResultSet rs = statement.executeQuery())
				{
					rs.next();
					return new GenericResponse(new JSONObject().put("jobId", rs.getLong(1)).put("vehicles", vehicles));
				}
			}
		}
		catch (SQLException e)
		{
			throw new GenericException("Datenbankfehler: " + e.getLocalizedMessage(), e);
		}
		catch (JSONException e)
		{
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, e.getMessage());
		}
	}

	private String accountPassword(Connection connection, String boerse, String username) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement("SELECT password FROM boerse_accounts WHERE boerse = ? AND username = ?"))
		{
			statement.setString(1, boerse);
			statement.setString(2, username);
			try (ResultSet rs = statement.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private int companyCode(Connection connection, int loginSessionId) throws SQLException, GenericException
	{
		try (PreparedStatement statement = connection.prepareStatement("SELECT company_code FROM login_sessions WHERE id = ? AND company_code IS NOT NULL"))
		{
			statement.setInt(1, loginSessionId);
			try (ResultSet rs = statement.executeQuery())
			{
				if (!rs.next())
					throw new GenericException("Die LoginSession " + loginSessionId + " gehört zu keiner Firma");
				return rs.getInt(1);
			}
		}
	}

	private int vehicleCount(Connection connection, int companyCode) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement("SELECT count(*) FROM vehicle_stock WHERE company_code = ?"))
		{
			statement.setInt(1, companyCode);
			try (ResultSet rs = statement.executeQuery())
			{
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
