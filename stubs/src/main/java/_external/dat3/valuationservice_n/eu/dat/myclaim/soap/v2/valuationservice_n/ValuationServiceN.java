// Stand-in for the vendor's generated DAT client port of the valuation service (wsimport output of DAT's WSDL): each call goes with the login to the DAT stand-in de.bravania.stub.dat3.DATHost in this JVM.
package _external.dat3.valuationservice_n.eu.dat.myclaim.soap.v2.valuationservice_n;

import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.TemplateDataEntry;

import de.bravania.stub.dat3.DATHost;

import java.util.List;

public class ValuationServiceN
{
	private final DATHost.Login login;

	public ValuationServiceN(String customerNumber, String user, String password)
	{
		this.login = new DATHost.Login(customerNumber, user, password);
	}

	public CreateValuationNResponse createValuationN(String networkType, String name, List<TemplateDataEntry> templateData)
	{
		return DATHost.getInstance().createValuation(login, networkType, name, templateData);
	}

	public GetValuationNResponse.VXS getValuationN(long contractId, boolean complete)
	{
		return DATHost.getInstance().getValuation(login, contractId, complete);
	}
}
