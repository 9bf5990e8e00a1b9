// Stand-in for the vendor's generated DAT client port of the vehicle identification service (wsimport output of DAT's WSDL): each call goes with the login to the DAT stand-in de.bravania.stub.dat3.DATHost in this JVM.
package _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice;

import de.bravania.stub.dat3.DATHost;

public class VehicleIdentificationService
{
	private final DATHost.Login login;

	public VehicleIdentificationService(String customerNumber, String user, String password)
	{
		this.login = new DATHost.Login(customerNumber, user, password);
	}

	public GetVehicleIdentificationByVinResponse.VXS getVehicleIdentificationByVin(String vin, ReleaseRestriction restriction)
	{
		return DATHost.getInstance().identifyByVin(login, vin);
	}

	public GetVehicleIdentificationByKbaResponse.VXS getVehicleIdentificationByKba(String kba, ReleaseRestriction restriction)
	{
		return DATHost.getInstance().identifyByKba(login, kba);
	}

	public GetVehicleIdentificationResponse.VXS getVehicleIdentification(ReleaseRestriction restriction, String datECode, Integer constructionTime, String container)
	{
		return DATHost.getInstance().identifyByDatECode(login, datECode, constructionTime);
	}

	public String getCountryForAvNumber(String avNumberDat)
	{
		return DATHost.getInstance().getCountryForAvNumber(login, avNumberDat);
	}
}
