// Stand-in for the vendor's generated DAT client port of the myClaim service (wsimport output of DAT's WSDL): each call goes with the login to the DAT stand-in de.bravania.stub.dat3.DATHost in this JVM.
package _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice;

import de.bravania.stub.dat3.DATHost;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public class MyClaimExternalService
{
	private final DATHost.Login login;

	public MyClaimExternalService(String customerNumber, String user, String password)
	{
		this.login = new DATHost.Login(customerNumber, user, password);
	}

	public List<NetworkType> listAvailableNetworkTypes(List<String> claimTypes)
	{
		return DATHost.getInstance().listAvailableNetworkTypes(login, claimTypes);
	}

	public List<ContractStatus> getPossibleNetworkStatuses(String networkType)
	{
		return DATHost.getInstance().getPossibleNetworkStatuses(login, networkType);
	}

	public List<ContractOverview> listContracts(List<Long> statusIds, List<String> claimTypes, List<String> networkTypes, XMLGregorianCalendar createdFrom,
			XMLGregorianCalendar createdTo, XMLGregorianCalendar changedFrom, XMLGregorianCalendar changedTo, int limit, int offset, ClaimAttributes claimAttributes)
	{
		return DATHost.getInstance().listContracts(login, statusIds, claimTypes, networkTypes, new XMLGregorianCalendar[] { createdFrom, createdTo, changedFrom, changedTo }, limit,
				offset, claimAttributes);
	}

	public CreateOrUpdateContractResponse createOrUpdateContract(long contractId, String claimType, String networkType, String name, List<TemplateDataEntry> templateData)
	{
		return DATHost.getInstance().createOrUpdateContract(login, contractId, claimType, networkType, name, templateData);
	}

	public ContractDetails getContract(long contractId)
	{
		return DATHost.getInstance().getContract(login, contractId);
	}

	public String generateClaimUrl(String networkType, long contractId, String claimType, boolean readOnly)
	{
		return DATHost.getInstance().generateClaimUrl(login, networkType, contractId, claimType, readOnly);
	}
}
