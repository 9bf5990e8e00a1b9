// Stands in for the maker's DMS server: its JSON-RPC providers of the Hyundai DIH state (DIH) and the IRIS initial export (PartsMaster).
package de.bravania.stub.dmsserver;

import de.kfz3000.jgeneric.api.CompanyCodeRequest;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIH;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.DIHProperties;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.PartsMaster;
import de.renvofen.jgeneric.RemoteException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

/**
 * Die Synchronisationsstände der DIH je Firma (Tabelle hyundai_dih_properties) und der initiale IRIS-Export, der nur mit aktivierter
 * DIH und IRIS in der Konfiguration des Moduls M015 läuft und in hyundai_iris_exports vermerkt wird.
 */
public class HyundaiDIHImpl implements DIH, PartsMaster
{
	private static final String	COLUMNS	= "parts_master_last_sync, lts_code_last_sync, parts_shipment_last_sync, parts_order_confirmation_last_sync, "
			+ "vehicle_price_last_sync, vehicle_order_last_sync, parts_invoice_last_sync, wholesales_invoice_last_sync";

	private final DMSServer		server;

	public HyundaiDIHImpl(DMSServer server)
	{
		this.server = server;
	}

	@Override
	public DIHProperties getProperties(CompanyCodeRequest request) throws RemoteException
	{
		DIHProperties properties = new DIHProperties(request.companyCode());
		try (Connection connection = server.getDatabase().getConnection())
		{
			requireCompany(connection, request.companyCode());
			try (PreparedStatement statement = connection.prepareStatement("SELECT " + COLUMNS + " FROM hyundai_dih_properties WHERE company_code = ?"))
			{
				statement.setInt(1, request.companyCode());
				try (ResultSet rs = statement.executeQuery())
				{
					if (rs.next())
					{
						properties.setPartsMasterLastSync(date(rs, 1));
						properties.setLtsCodeLastSync(date(rs, 2));
						properties.setPartsShipmentLastSync(date(rs, 3));
						properties.setPartsOrderConfirmationLastSync(date(rs, 4));
						properties.setVehiclePriceLastSync(date(rs, 5));
						properties.setVehicleOrderLastSync(date(rs, 6));
						properties.setPartsInvoiceLastSync(date(rs, 7));
						properties.setWholesalesInvoiceLastSync(date(rs, 8));
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw new RemoteException("Die DIH-Einstellungen konnten nicht gelesen werden: " + e.getMessage(), e);
		}
		return properties;
	}

	@Override
	public void setProperties(DIHProperties properties) throws RemoteException
	{
		try (Connection connection = server.getDatabase().getConnection())
		{
			requireCompany(connection, properties.getCompany());
			try (PreparedStatement statement = connection.prepareStatement("INSERT INTO hyundai_dih_properties (company_code, " + COLUMNS
					+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT (company_code) DO UPDATE SET (" + COLUMNS + ") = (EXCLUDED."
					+ COLUMNS.replace(", ", ", EXCLUDED.") + ")"))
			{
				statement.setInt(1, properties.getCompany());
				LocalDate[] dates = { properties.getPartsMasterLastSync(), properties.getLtsCodeLastSync(), properties.getPartsShipmentLastSync(),
						properties.getPartsOrderConfirmationLastSync(), properties.getVehiclePriceLastSync(), properties.getVehicleOrderLastSync(),
						properties.getPartsInvoiceLastSync(), properties.getWholesalesInvoiceLastSync() };
				for (int i = 0; i < dates.length; i++)
					statement.setDate(i + 2, dates[i] != null ? Date.valueOf(dates[i]) : null);
				statement.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			throw new RemoteException("Die DIH-Einstellungen konnten nicht gespeichert werden: " + e.getMessage(), e);
		}
	}

	@Override
	public void doIRISInitialExport(CompanyCodeRequest request) throws RemoteException
	{
		int company = request.companyCode();
		try (Connection connection = server.getDatabase().getConnection())
		{
			requireCompany(connection, company);
			try (PreparedStatement statement = connection.prepareStatement("SELECT count(*) FROM server_property WHERE plugin = 'M015' AND property_key IN (?, ?) "
					+ "AND property_value = 'true'"))
			{
				statement.setString(1, "company[" + company + "].dih.enabled");
				statement.setString(2, "company[" + company + "].dih.iris.enabled");
				try (ResultSet rs = statement.executeQuery())
				{
					rs.next();
					if (rs.getInt(1) != 2)
						throw new RemoteException("Für die Firma " + company + " sind DIH und IRIS nicht aktiviert");
				}
			}
			try (PreparedStatement statement = connection.prepareStatement("INSERT INTO hyundai_iris_exports (company_code) VALUES (?)"))
			{
				statement.setInt(1, company);
				statement.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			throw new RemoteException("Der IRIS-Export ist fehlgeschlagen: " + e.getMessage(), e);
		}
	}

	private static void requireCompany(Connection connection, int company) throws SQLException, RemoteException
	{
		try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM companies WHERE company_code = ?"))
		{
			statement.setInt(1, company);
			try (ResultSet rs = statement.executeQuery())
			{
				if (!rs.next())
					throw new RemoteException(-32602, "Die Firma " + company + " ist nicht bekannt");
			}
		}
	}

	private static LocalDate date(ResultSet rs, int column) throws SQLException
	{
		Date date = rs.getDate(column);
		return date != null ? date.toLocalDate() : null;
	}
}
