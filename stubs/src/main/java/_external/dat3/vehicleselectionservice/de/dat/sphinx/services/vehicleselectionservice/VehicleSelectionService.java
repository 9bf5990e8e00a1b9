// Stand-in for the vendor's generated DAT client port of the vehicle selection service (wsimport output of DAT's WSDL): each call goes with the login to the DAT stand-in de.bravania.stub.dat3.DATHost in this JVM.
package _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice;

import de.bravania.stub.dat3.DATHost;

import java.util.List;

public class VehicleSelectionService
{
	private final DATHost.Login login;

	public VehicleSelectionService(String customerNumber, String user, String password)
	{
		this.login = new DATHost.Login(customerNumber, user, password);
	}

	public ConstructionTimePeriod getConstructionPeriods(String restriction, String datECode, String container)
	{
		return DATHost.getInstance().getConstructionPeriods(login, datECode);
	}

	public GetVehicleDataResponse.VXS getVehicleData(String restriction, String datECode, String container, Integer constructionTime)
	{
		return DATHost.getInstance().getVehicleData(login, datECode, constructionTime);
	}

	public List<KeyValue> getManufacturers(String restriction)
	{
		return DATHost.getInstance().getSelection(login, null, null);
	}

	public List<KeyValue> getBaseModels(String restriction, String manufacturer)
	{
		return DATHost.getInstance().getSelection(login, manufacturer, null);
	}

	public List<KeyValue> getSubModels(String restriction, String manufacturer, String baseModel)
	{
		return DATHost.getInstance().getSelection(login, manufacturer, baseModel);
	}
}
