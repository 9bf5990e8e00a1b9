// Stands in for the maker's DMS server: the generic target "Subaru::ASP" (aquireLoginLock, releaseLoginLock, aspRequest) behind the Subaru ASP connector.
package de.bravania.stub.dmsserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ittecture.dmsserver.websocket.core.Message;
import de.ittecture.dmsserver.websocket.core.MessageType;
import de.ittecture.dmsserver.websocket.vehicle.CustomerMessage;
import de.ittecture.dmsserver.websocket.vehicle.GetVehiclesByLicensePlateMessage;
import de.ittecture.dmsserver.websocket.vehicle.Salutation;
import de.ittecture.dmsserver.websocket.vehicle.VehicleMessage;
import de.ittecture.dmsserver.websocket.vehicle.VehiclesErrorMessage;
import de.ittecture.dmsserver.websocket.vehicle.VehiclesFoundMessage;
import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Die Methoden des generischen Ziels "Subaru::ASP". Ein ASP-Benutzername darf nur von einer LoginSession zugleich gesperrt sein;
 * Anfragen des Portals werden aus subaru_asp_vehicles der Firma der LoginSession beantwortet.
 */
public class SubaruASPRoute
{
	private final DMSServer	server;
	private final Map<String, Integer>	loginLocks	= new HashMap<>();
	private final ObjectMapper	objectMapper	= new ObjectMapper();

	public SubaruASPRoute(DMSServer server)
	{
		this.server = server;
	}

	/**
	 * @param loginSessionId	Die angegebene und geprüfte LoginSession; ohne sie wird jede Methode abgelehnt
	 */
	public GenericResponse process(String clientUuid, Integer loginSessionId, GenericRequest request) throws GenericException
	{
		if (loginSessionId == null)
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "Subaru::ASP braucht eine angemeldete LoginSession");
		try
		{
			switch (request.getMethod())
			{
				case "aquireLoginLock":
					return new GenericResponse(new JSONObject().put("approved", aquireLoginLock(request.getParams().getString("username"), loginSessionId)));
				case "releaseLoginLock":
					synchronized (loginLocks)
					{
						loginLocks.values().removeIf(loginSessionId::equals);
					}
					return null;
				case "aspRequest":
					return new GenericResponse(new JSONObject().put("asp-response", answer(request.getParams().getString("asp-request"), loginSessionId)));
				default:
					throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Unbekannte Methode: Subaru::ASP/" + request.getMethod());
			}
		}
		catch (JSONException | JsonProcessingException e)
		{
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, e.getMessage());
		}
		catch (SQLException e)
		{
			throw new GenericException("Datenbankfehler: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Die Sperre einer inzwischen beendeten LoginSession (Abmeldung, neu gestarteter Client) gilt nicht mehr.
	 */
	private boolean aquireLoginLock(String username, int loginSessionId) throws SQLException
	{
		synchronized (loginLocks)
		{
			Integer holder = loginLocks.get(username);
			if (holder != null && holder != loginSessionId && !isOpen(holder))
				loginLocks.remove(username);
			return loginLocks.computeIfAbsent(username, name -> loginSessionId) == loginSessionId;
		}
	}

	private boolean isOpen(int loginSessionId) throws SQLException
	{
		try (Connection connection = server.getDatabase().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM login_sessions WHERE id = ? AND closed_at IS NULL"))
		{
			statement.setInt(1, loginSessionId);
			try (ResultSet rs = statement.executeQuery())
			{
				return rs.next();
			}
		}
	}

	/**
	 * @return	Die Antwort an das Portal als JSON-Text: VEHICLES_FOUND für eine Kennzeichenanfrage, sonst VEHICLES_ERROR
	 */
	private String answer(String aspRequest, int loginSessionId) throws JsonProcessingException, SQLException, GenericException
	{
		Message message = objectMapper.readValue(aspRequest, Message.class);
		if (message.getType() != MessageType.GET_VEHICLE_BY_LICENSE_PLATE)
			return objectMapper.writeValueAsString(VehiclesErrorMessage.builder().type(MessageType.VEHICLES_ERROR).errorMessage("Methode nicht implementiert").build());
		String licensePlate = objectMapper.readValue(aspRequest, GetVehiclesByLicensePlateMessage.class).getLicensePlate();
		List<VehicleMessage> vehicles = new ArrayList<>();
		try (Connection connection = server.getDatabase().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT v.* FROM subaru_asp_vehicles v JOIN login_sessions l ON l.company_code = v.company_code "
						+ "WHERE l.id = ? AND upper(replace(replace(v.license_plate, ' ', ''), '-', '')) = upper(replace(replace(?, ' ', ''), '-', ''))"))
		{
			statement.setInt(1, loginSessionId);
			statement.setString(2, licensePlate);
			try (ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
					vehicles.add(VehicleMessage.builder()
							.customerMessage(CustomerMessage.builder().salutation(Salutation.valueOf(rs.getString("salutation"))).firstName(rs.getString("first_name"))
									.lastName(rs.getString("last_name")).streetName(rs.getString("street_name")).streetNumber(rs.getString("street_number"))
									.zipCode(rs.getString("zip_code")).city(rs.getString("city")).phone(rs.getString("phone")).email(rs.getString("email")).build())
							.licensePlate(rs.getString("license_plate")).manufacturerCodeNumber(rs.getString("manufacturer_code_number"))
							.mileageInKM(rs.getDouble("mileage_km")).vin(rs.getString("vin")).build());
			}
		}
		return objectMapper.writeValueAsString(VehiclesFoundMessage.builder().type(MessageType.VEHICLES_FOUND).vehicleMessages(vehicles).build());
	}
}
