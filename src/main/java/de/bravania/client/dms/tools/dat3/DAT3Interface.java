package de.bravania.client.dms.tools.dat3;

import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ClaimAttributes;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractDetails;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractOverview;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractStatus;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.CreateOrUpdateContractResponse;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.NetworkType;
import _external.dat3.valuationservice_n.eu.dat.myclaim.soap.v2.valuationservice_n.CreateValuationNResponse;
import _external.dat3.valuationservice_n.eu.dat.myclaim.soap.v2.valuationservice_n.GetValuationNResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByKbaResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByVinResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.ReleaseRestriction;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Dossier;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.VINEquipment;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Vehicle;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.ConstructionTimePeriod;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.GetVehicleDataResponse;
import _external.dat3.vehicleselectionservice.de.dat.vxs.Dossiers;

import de.bravania.shared.basedata.Customer;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.util.Date;
import java.util.List;

/**
 * Zugang zu den SOAP-Diensten der DAT (myClaim, Bewertung, Fahrzeugidentifikation und
 * Fahrzeugselektion) mit DAT-Kundennummer, Benutzername und Passwort. Fehler der Dienste werden
 * als DAT3Exception gemeldet, SOAP-Fehler mit der SOAPFaultException als Ursache.
 */
public class DAT3Interface
{
	private static JAXBContext vehicleIdentificationJAXB = null;
	private static JAXBContext vehicleSelectionJAXB = null;
	private static JAXBContext vehicleSelectionVXSJAXB = null;

	private String datCustomerNumber;
	private String user;
	private String password;

	public DAT3Interface(String datCustomerNumber, String user, String password)
	{
		this.datCustomerNumber = datCustomerNumber;
		this.user = user;
		this.password = password;
	}

	/**
	 * Liefert die Netzwerke, in denen der Benutzer Vorgänge der angegebenen Typen führen darf
	 */
	public List<NetworkType> listAvailableNetworkTypes(ContractType... contractTypes) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Liefert die möglichen Vorgangsstatus des Netzwerks
	 */
	public List<ContractStatus> getPossibleNetworkStatuses(String network) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Liefert die Vorgänge der Netzwerke. Null bei statuses bzw. den Datumsgrenzen bedeutet keine
	 * Einschränkung.
	 */
	public List<ContractOverview> listContracts(List<ContractStatus> statuses, List<ContractType> contractTypes, List<String> networks, Date createdFrom, Date createdTo, Date changedFrom, Date changedTo, int limit, int offset, ClaimAttributes claimAttributes) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Liefert die Adresse, unter der der Vorgang in der DAT-Weboberfläche geöffnet wird
	 */
	public String createClaimURL(String network, long contractId, ContractType contractType, boolean readOnly) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Legt einen Vorgang an (contractId 0) oder aktualisiert ihn
	 */
	public CreateOrUpdateContractResponse createOrUpdateContract(long contractId, ContractType contractType, String network, String name, VehicleBean vehicle, Customer customer) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Legt eine Bewertung an
	 */
	public CreateValuationNResponse createValuation(String network, String name, VehicleBean vehicle, Customer customer) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Lädt eine Bewertung herunter, bei complete mit vollständigem Umfang
	 */
	public GetValuationNResponse.VXS getValuation(long contractId, boolean complete) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Lädt einen Vorgang herunter
	 */
	public ContractDetails getContract(long contractId) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Identifiziert Fahrzeuge über die KBA-Nummer
	 */
	public GetVehicleIdentificationByKbaResponse.VXS getVehicleIdentificationByKba(String kba, ReleaseRestriction restriction) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Identifiziert Fahrzeuge über die Fahrgestellnummer
	 */
	public GetVehicleIdentificationByVinResponse.VXS getVehicleIdentificationByVin(String vin, ReleaseRestriction restriction) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Liefert das vollständige Fahrzeug zum DAT-E-Code und zur Bauzeit
	 */
	public GetVehicleIdentificationResponse.VXS getVehicleIdentification(Restriction restriction, String datECode, Integer constructionTime, String container) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Liefert den Bauzeitraum zum DAT-E-Code
	 */
	public ConstructionTimePeriod getConstructionPeriods(Restriction restriction, String datECode, String container) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Liefert die Fahrzeugdaten (mit technischen Daten) zum DAT-E-Code und zur Bauzeit
	 */
	public GetVehicleDataResponse.VXS getVehicleData(Restriction restriction, String datECode, String container, Integer constructionTime) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Liefert die Angaben zum Zielland des Fahrzeugs oder null
	 */
	public VINEquipment findTargetCountryInformation(Vehicle vehicle) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Liefert das Land zur AV-Nummer der DAT
	 */
	public String getCountryFromAvNumberDat(VINEquipment vinEquipment) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Wandelt eine DAT-Bauzeit in ein Datum um
	 */
	public Date constructionTime2Date(int constructionTime) throws DAT3Exception
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Liefert den JAXB-Kontext für das Modell des Identifikationsdienstes (Wurzeln Vehicle und
	 * TechInfo)
	 */
	public JAXBContext getVehicleIdentificationJAXB() throws DAT3Exception
	{
		synchronized (DAT3Interface.class)
		{
			if (vehicleIdentificationJAXB == null)
			{
				vehicleIdentificationJAXB = createJAXBContext(Vehicle.class, Dossier.class, _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.TechInfo.class);
			}
			return vehicleIdentificationJAXB;
		}
	}

	/**
	 * Liefert den JAXB-Kontext für die Antworten des Selektionsdienstes (Wurzel TechInfo)
	 */
	public JAXBContext getVehicleSelectionJAXB() throws DAT3Exception
	{
		synchronized (DAT3Interface.class)
		{
			if (vehicleSelectionJAXB == null)
			{
				vehicleSelectionJAXB = createJAXBContext(GetVehicleDataResponse.class, ConstructionTimePeriod.class, _external.dat3.vehicleselectionservice.de.dat.vxs.TechInfo.class);
			}
			return vehicleSelectionJAXB;
		}
	}

	/**
	 * Liefert den JAXB-Kontext für das VXS-Modell des Selektionsdienstes (Wurzeln Dossiers und
	 * TechInfo)
	 */
	public JAXBContext getVehicleSelectionVXSJAXB() throws DAT3Exception
	{
		synchronized (DAT3Interface.class)
		{
			if (vehicleSelectionVXSJAXB == null)
			{
				vehicleSelectionVXSJAXB = createJAXBContext(Dossiers.class, _external.dat3.vehicleselectionservice.de.dat.vxs.Vehicle.class, _external.dat3.vehicleselectionservice.de.dat.vxs.TechInfo.class);
			}
			return vehicleSelectionVXSJAXB;
		}
	}

	private static JAXBContext createJAXBContext(Class<?>... classes) throws DAT3Exception
	{
		try
		{
			return JAXBContext.newInstance(classes);
		}
		catch (JAXBException e)
		{
			throw new DAT3Exception(e);
		}
	}
}
