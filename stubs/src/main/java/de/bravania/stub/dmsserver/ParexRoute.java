// Stands in for the maker's DMS server: the generic target "Parex" (checkPart), answered from the parts table parex_parts instead of the Parex part service.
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
 * Die Methoden des generischen Ziels "Parex": checkPart sagt, ob Parex das Teil (partNumber) der Marke (internalBrand) kennt.
 */
public class ParexRoute
{
	private final DMSServer	server;

	public ParexRoute(DMSServer server)
	{
		this.server = server;
	}

	/**
	 * @return	"known": true, wenn parex_parts das Teil der Marke enthält
	 */
	public GenericResponse process(GenericRequest request) throws GenericException
	{
		if (!"checkPart".equals(request.getMethod()))
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Unbekannte Methode: Parex/" + request.getMethod());
		try (Connection connection = server.getDatabase().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM parex_parts WHERE internal_brand = ? AND part_number = ?"))
		{
			statement.setString(1, request.getParams().getString("internalBrand"));
			statement.setString(2, request.getParams().getString("partNumber"));
			try (ResultSet rs = statement.executeQuery())
			{
				return new GenericResponse(new JSONObject().put("known", rs.next()));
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
}
