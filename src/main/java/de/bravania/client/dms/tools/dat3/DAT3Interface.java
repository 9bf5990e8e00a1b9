/*
 * Wraps four DAT SOAP service clients, all built from the same customer number, user and password.
 * Every public service method passes a lambda to call, which turns WebServiceException into
 * DAT3Exception. Arguments are converted on the way: contract types become DAT claim type strings,
 * dates become XMLGregorianCalendar values, and vehicle and customer data become a list of
 * key/value template entries. The class also offers local helpers for the target-country lookup
 * and for construction-time dates, and it lazily creates three JAXB contexts shared by all
 * instances.
 */
package de.bravania.client.dms.tools.dat3;

import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ClaimAttributes;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractDetails;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractOverview;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractStatus;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.CreateOrUpdateContractResponse;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.MyClaimExternalService;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.NetworkType;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.TemplateDataEntry;
import _external.dat3.valuationservice_n.eu.dat.myclaim.soap.v2.valuationservice_n.CreateValuationNResponse;
import _external.dat3.valuationservice_n.eu.dat.myclaim.soap.v2.valuationservice_n.GetValuationNResponse;
import _external.dat3.valuationservice_n.eu.dat.myclaim.soap.v2.valuationservice_n.ValuationServiceN;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByKbaResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByVinResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.ReleaseRestriction;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.VehicleIdentificationService;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Dossier;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.VINEquipment;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Vehicle;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.ConstructionTimePeriod;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.GetVehicleDataResponse;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.KeyValue;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.VehicleSelectionService;
import _external.dat3.vehicleselectionservice.de.dat.vxs.Dossiers;

import de.bravania.shared.basedata.Customer;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.ws.WebServiceException;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringJoiner;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Zugang zu den SOAP-Diensten der DAT (myClaim, Bewertung, Fahrzeugidentifikation und
 * Fahrzeugselektion) mit DAT-Kundennummer, Benutzername und Passwort. Fehler der Dienste werden
 * als DAT3Exception gemeldet, SOAP-Fehler mit der SOAPFaultException als Ursache.
 */
public class DAT3Interface
{
	/**
	 * The three contexts are static, created on first request and then reused by every instance;
	 * all access goes through the class lock in their getters.
	 */
	private static JAXBContext vehicleIdentificationJAXB = null;
	private static JAXBContext vehicleSelectionJAXB = null;
	private static JAXBContext vehicleSelectionVXSJAXB = null;

	private final MyClaimExternalService myClaimService;
	private final ValuationServiceN valuationService;
	private final VehicleIdentificationService vehicleIdentificationService;
	private final VehicleSelectionService vehicleSelectionService;

	/**
	 * Each service client receives the same credentials, and the instance holds no other state, so
	 * its methods only delegate and convert.
	 */
	public DAT3Interface(String datCustomerNumber, String user, String password)
	{
		this.myClaimService = new MyClaimExternalService(datCustomerNumber, user, password);
		this.valuationService = new ValuationServiceN(datCustomerNumber, user, password);
		this.vehicleIdentificationService = new VehicleIdentificationService(datCustomerNumber, user, password);
		this.vehicleSelectionService = new VehicleSelectionService(datCustomerNumber, user, password);
	}

	/**
	 * Ein Aufruf eines DAT-Dienstes
	 */
	private interface DATCall<T>
	{
		/**
		 * Lets each service method defer its SOAP call so that call can apply one uniform error
		 * translation.
		 */
		T call();
	}

	/**
	 * Führt den Aufruf aus; SOAP-Fehler und sonstige Fehler des Dienstes werden zur DAT3Exception mit dem Fehler als Ursache
	 */
	private static <T> T call(DATCall<T> call) throws DAT3Exception
	{
		try
		{
			// Only WebServiceException and its subclasses, which include SOAPFaultException, are
			// wrapped; other runtime exceptions pass through unchanged.
			return call.call();
		}
		catch (WebServiceException e)
		{
			throw new DAT3Exception(e);
		}
	}

	/**
	 * Liefert die Netzwerke, in denen der Benutzer Vorgänge der angegebenen Typen führen darf
	 */
	public List<NetworkType> listAvailableNetworkTypes(ContractType... contractTypes) throws DAT3Exception
	{
		// An empty argument list sends an empty list of claim types; Fahrzeuginstandsetzung_Extern
		// is sent as "vro_calculation", like every type other than Bewertung.
		return call(() -> myClaimService.listAvailableNetworkTypes(claimTypes(Arrays.asList(contractTypes))));
	}

	/**
	 * Liefert die möglichen Vorgangsstatus des Netzwerks
	 */
	public List<ContractStatus> getPossibleNetworkStatuses(String network) throws DAT3Exception
	{
		return call(() -> myClaimService.getPossibleNetworkStatuses(network));
	}

	/**
	 * Liefert die Vorgänge der Netzwerke. Null bei statuses bzw. den Datumsgrenzen bedeutet keine
	 * Einschränkung.
	 */
	public List<ContractOverview> listContracts(List<ContractStatus> statuses, List<ContractType> contractTypes, List<String> networks, Date createdFrom, Date createdTo, Date changedFrom, Date changedTo, int limit, int offset, ClaimAttributes claimAttributes) throws DAT3Exception
	{
		// Null stays null, so the service gets no status restriction, whereas an empty list is
		// sent as an empty filter.
		List<Long> statusIds = null;
		if (statuses != null)
		{
			statusIds = new ArrayList<>();
			for (ContractStatus status : statuses)
			{
				statusIds.add(status.getStatusId());
			}
		}
		// The lambda needs an effectively final variable, which statusIds is not because it is
		// assigned twice.
		List<Long> filter = statusIds;
		// contractTypes must not be null because claimTypes iterates it; null date bounds stay
		// null through calendar.
		return call(() -> myClaimService.listContracts(filter, claimTypes(contractTypes), networks, calendar(createdFrom), calendar(createdTo), calendar(changedFrom), calendar(changedTo), limit, offset, claimAttributes));
	}

	/**
	 * Liefert die Adresse, unter der der Vorgang in der DAT-Weboberfläche geöffnet wird
	 */
	public String createClaimURL(String network, long contractId, ContractType contractType, boolean readOnly) throws DAT3Exception
	{
		// The contract type is reduced to its claim type string, so Fahrzeuginstandsetzung and
		// Fahrzeuginstandsetzung_Extern produce the same request.
		return call(() -> myClaimService.generateClaimUrl(network, contractId, claimType(contractType), readOnly));
	}

	/**
	 * Legt einen Vorgang an (contractId 0) oder aktualisiert ihn
	 */
	public CreateOrUpdateContractResponse createOrUpdateContract(long contractId, ContractType contractType, String network, String name, VehicleBean vehicle, Customer customer) throws DAT3Exception
	{
		// Vehicle and customer go through templateData, so null objects or null fields simply add
		// no entries.
		return call(() -> myClaimService.createOrUpdateContract(contractId, claimType(contractType), network, name, templateData(vehicle, customer)));
	}

	/**
	 * Legt eine Bewertung an
	 */
	public CreateValuationNResponse createValuation(String network, String name, VehicleBean vehicle, Customer customer) throws DAT3Exception
	{
		// Uses the valuation service rather than myClaim, and neither a contract id nor a claim
		// type is passed.
		return call(() -> valuationService.createValuationN(network, name, templateData(vehicle, customer)));
	}

	/**
	 * Lädt eine Bewertung herunter, bei complete mit vollständigem Umfang
	 */
	public GetValuationNResponse.VXS getValuation(long contractId, boolean complete) throws DAT3Exception
	{
		return call(() -> valuationService.getValuationN(contractId, complete));
	}

	/**
	 * Lädt einen Vorgang herunter
	 */
	public ContractDetails getContract(long contractId) throws DAT3Exception
	{
		return call(() -> myClaimService.getContract(contractId));
	}

	/**
	 * Identifiziert Fahrzeuge über die KBA-Nummer
	 */
	public GetVehicleIdentificationByKbaResponse.VXS getVehicleIdentificationByKba(String kba, ReleaseRestriction restriction) throws DAT3Exception
	{
		return call(() -> vehicleIdentificationService.getVehicleIdentificationByKba(kba, restriction));
	}

	/**
	 * Identifiziert Fahrzeuge über die Fahrgestellnummer
	 */
	public GetVehicleIdentificationByVinResponse.VXS getVehicleIdentificationByVin(String vin, ReleaseRestriction restriction) throws DAT3Exception
	{
		return call(() -> vehicleIdentificationService.getVehicleIdentificationByVin(vin, restriction));
	}

	/**
	 * Liefert das vollständige Fahrzeug zum DAT-E-Code und zur Bauzeit
	 */
	public GetVehicleIdentificationResponse.VXS getVehicleIdentification(Restriction restriction, String datECode, Integer constructionTime, String container) throws DAT3Exception
	{
		// Only REPAIR is passed on to the identification service; every other value, including
		// null, sends no release restriction.
		ReleaseRestriction releaseRestriction = restriction == Restriction.REPAIR ? ReleaseRestriction.REPAIR : null;
		return call(() -> vehicleIdentificationService.getVehicleIdentification(releaseRestriction, datECode, constructionTime, container));
	}

	/**
	 * Liefert den Bauzeitraum zum DAT-E-Code
	 */
	public ConstructionTimePeriod getConstructionPeriods(Restriction restriction, String datECode, String container) throws DAT3Exception
	{
		// The selection service takes the restriction as its constant name, so restriction must
		// not be null here or in the other selection methods.
		return call(() -> vehicleSelectionService.getConstructionPeriods(restriction.name(), datECode, container));
	}

	/**
	 * Liefert die Fahrzeugdaten (mit technischen Daten) zum DAT-E-Code und zur Bauzeit
	 */
	public GetVehicleDataResponse.VXS getVehicleData(Restriction restriction, String datECode, String container, Integer constructionTime) throws DAT3Exception
	{
		// constructionTime is a boxed Integer, so it can be passed on as null.
		return call(() -> vehicleSelectionService.getVehicleData(restriction.name(), datECode, container, constructionTime));
	}

	/**
	 * Liefert die Hersteller der Fahrzeugauswahl
	 */
	public List<KeyValue> getManufacturers(Restriction restriction) throws DAT3Exception
	{
		return call(() -> vehicleSelectionService.getManufacturers(restriction.name()));
	}

	/**
	 * Liefert die Haupttypen des Herstellers
	 */
	public List<KeyValue> getBaseModels(Restriction restriction, String manufacturer) throws DAT3Exception
	{
		return call(() -> vehicleSelectionService.getBaseModels(restriction.name(), manufacturer));
	}

	/**
	 * Liefert die Untertypen des Haupttyps, der Schlüssel ist ihr DAT-E-Code
	 */
	public List<KeyValue> getSubModels(Restriction restriction, String manufacturer, String baseModel) throws DAT3Exception
	{
		// getManufacturers, getBaseModels and getSubModels form a chain in which each chosen key
		// is passed down; the sub-model key then feeds getConstructionPeriods and getVehicleData.
		return call(() -> vehicleSelectionService.getSubModels(restriction.name(), manufacturer, baseModel));
	}

	/**
	 * Liefert die Angaben zum Zielland des Fahrzeugs oder null
	 */
	public VINEquipment findTargetCountryInformation(Vehicle vehicle) throws DAT3Exception
	{
		// Purely local, with no service call: it returns the first equipment entry whose DAT AV
		// number has a value, which is the argument getCountryFromAvNumberDat expects.
		for (VINEquipment vinEquipment : vehicle.getVINEquipment())
		{
			if (vinEquipment.getAvNumberDat() != null && vinEquipment.getAvNumberDat().getValue() != null)
			{
				return vinEquipment;
			}
		}
		// Null means that no entry had an AV number, so callers must check for it before asking
		// for the country.
		return null;
	}

	/**
	 * Liefert das Land zur AV-Nummer der DAT
	 */
	public String getCountryFromAvNumberDat(VINEquipment vinEquipment) throws DAT3Exception
	{
		// vinEquipment must carry a non-null AV number, because the value is dereferenced inside
		// the lambda and a missing one fails with NullPointerException.
		return call(() -> vehicleIdentificationService.getCountryForAvNumber(vinEquipment.getAvNumberDat().getValue()));
	}

	/**
	 * Wandelt eine DAT-Bauzeit in ein Datum um: die Bauzeit zählt die Monate ab Januar 1900, das Datum ist der Erste des
	 * Monats
	 */
	public Date constructionTime2Date(int constructionTime) throws DAT3Exception
	{
		// Negative values are rejected before conversion. For example, 0 gives 1 January 1900, 1
		// gives 1 February 1900, and 1457 (121 years and 5 months) gives 1 June 2021, each at
		// midnight in the system time zone.
		if (constructionTime < 0)
		{
			throw new DAT3Exception("Ungültige DAT-Bauzeit: " + constructionTime);
		}
		return Date.from(LocalDate.of(1900, 1, 1).plusMonths(constructionTime).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Die Vorgangsarten der DAT zu den Vorgangstypen
	 */
	private static List<String> claimTypes(List<ContractType> contractTypes)
	{
		// Keeps the input order, with one claim type per contract type, duplicates included.
		List<String> claimTypes = new ArrayList<>();
		for (ContractType contractType : contractTypes)
		{
			claimTypes.add(claimType(contractType));
		}
		return claimTypes;
	}

	private static String claimType(ContractType contractType)
	{
		// Decides by Bewertung alone: every other type, and null, maps to "vro_calculation",
		// independent of the string stored in ContractType.
		return contractType == ContractType.Bewertung ? "vro_valuation" : "vro_calculation";
	}

	/**
	 * Die Fahrzeug- und Halterangaben als Vorgangsdaten der DAT
	 */
	private static List<TemplateDataEntry> templateData(VehicleBean vehicle, Customer customer)
	{
		// Either argument may be null and is then skipped; with both null the list is empty.
		List<TemplateDataEntry> entries = new ArrayList<>();
		if (vehicle != null)
		{
			// Each key is added only when its getter returns non-null, and the resulting list
			// keeps the order of these calls.
			entry(entries, "vin", vehicle.getVin());
			entry(entries, "kba", vehicle.getKba());
			entry(entries, "datECode", vehicle.getDatEuropaCode());
			entry(entries, "datContainer", vehicle.getDatContainer());
			entry(entries, "manufacturer", vehicle.getHersteller());
			entry(entries, "model", vehicle.getTyp());
			entry(entries, "version", vehicle.getVersion());
			entry(entries, "licenseNumber", vehicle.getKennzeichen());
			entry(entries, "capacity", vehicle.getHubraum());
			entry(entries, "powerKw", vehicle.getKw());
			entry(entries, "mileage", vehicle.getTachostand());
			entry(entries, "constructionTime", vehicle.getDatBauzeit());
			// The first registration is formatted as year-month-day, for example "2019-03-15",
			// with a new SimpleDateFormat in the default time zone.
			entry(entries, "firstRegistration", vehicle.getErstzulassung() != null ? new SimpleDateFormat("yyyy-MM-dd").format(vehicle.getErstzulassung()) : null);
			// equipment returns null for an empty list, so these keys are left out entirely; the
			// lists themselves must not be null.
			entry(entries, "seriesEquipment", equipment(vehicle.getSerienausstattungen()));
			entry(entries, "deselectedSeriesEquipment", equipment(vehicle.getSerienausstattungenDeselektiert()));
			entry(entries, "specialEquipment", equipment(vehicle.getSonderausstattungen()));
			entry(entries, "additionalEquipment", equipment(vehicle.getZusatzausstattungen()));
		}
		if (customer != null)
		{
			// The customer fields follow the vehicle fields and go through the same null check and
			// toString conversion.
			entry(entries, "ownerType", customer.getCustomerType());
			entry(entries, "ownerFirstName", customer.getFirstName());
			entry(entries, "ownerLastName", customer.getLastName());
			entry(entries, "ownerCompany", customer.getCompanyName());
		}
		return entries;
	}

	private static void entry(List<TemplateDataEntry> entries, String key, Object value)
	{
		// Null values add no entry, so the key is omitted rather than sent empty; numbers and
		// other objects are sent via toString.
		if (value != null)
		{
			TemplateDataEntry entry = new TemplateDataEntry();
			entry.setKey(key);
			entry.setValue(value.toString());
			entries.add(entry);
		}
	}

	/**
	 * Die Ausstattungen als "Nummer Bezeichnung", durch Semikolon getrennt, oder null ohne Ausstattung
	 */
	private static String equipment(List<VehicleBean.Ausstattung> ausstattungen)
	{
		// For example, the entries (123, "Klimaanlage") and (456, "Navigation") yield "123
		// Klimaanlage; 456 Navigation".
		StringJoiner joiner = new StringJoiner("; ");
		for (VehicleBean.Ausstattung ausstattung : ausstattungen)
		{
			joiner.add(ausstattung.getId() + " " + ausstattung.getBezeichnung());
		}
		// An empty list yields null, not the empty string, so entry then drops the key.
		return ausstattungen.isEmpty() ? null : joiner.toString();
	}

	private static XMLGregorianCalendar calendar(Date date)
	{
		if (date == null)
		{
			return null;
		}
		// The calendar uses the default time zone, so the XML value carries the local offset.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		try
		{
			// A factory is created for every conversion; a configuration failure is rethrown
			// unchecked, since callers of calendar declare no checked exception.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
		}
		catch (DatatypeConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Liefert den JAXB-Kontext für das Modell des Identifikationsdienstes (Wurzeln Vehicle und
	 * TechInfo)
	 */
	public JAXBContext getVehicleIdentificationJAXB() throws DAT3Exception
	{
		// The lock is on the class object rather than the instance because the fields are static
		// and shared. If creation throws, the field stays null and the next call tries again.
		synchronized (DAT3Interface.class)
		{
			if (vehicleIdentificationJAXB == null)
			{
				vehicleIdentificationJAXB = createJAXBContext(Vehicle.class, Dossier.class, _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.TechInfo.class);
			}
			// The context is returned while the lock is still held, so a caller never sees a
			// context that is only partly assigned.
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
				// The selection contexts differ only in their root classes; each is built once and
				// reused afterwards.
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
			// JAXBException is wrapped, so callers of the getters only have to handle
			// DAT3Exception.
			return JAXBContext.newInstance(classes);
		}
		catch (JAXBException e)
		{
			throw new DAT3Exception(e);
		}
	}
}
