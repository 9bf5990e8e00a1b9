// Stands in for DAT's web services (myClaim, valuation, vehicle identification and selection) behind the generated client ports in _external.dat3, and for DAT's claim page that the browser opens.
package de.bravania.stub.dat3;

import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ClaimAttributes;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractDetails;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractOverview;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractStatus;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.CreateOrUpdateContractResponse;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.NetworkType;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.TemplateDataEntry;
import _external.dat3.valuationservice_n.eu.dat.myclaim.soap.v2.valuationservice_n.CreateValuationNResponse;
import _external.dat3.valuationservice_n.eu.dat.myclaim.soap.v2.valuationservice_n.GetValuationNResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByKbaResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationByVinResponse;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.GetVehicleIdentificationResponse;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Dossier;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Vehicle;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.ConstructionTimePeriod;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.GetVehicleDataResponse;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.KeyValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFactory;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Die Zugänge, Netzwerke und Vorgangsstatus stehen in /dat3/accounts.properties, die Fahrzeugtabelle in /dat3/vehicles.xml
 * (Fahrzeuge im VXS-Format, VehicleIdentNumber ist dort der Anfang der Fahrgestellnummern des Modells, die Bauzeit zählt die
 * Monate ab Januar 1900). Jeder Aufruf prüft Kundennummer, Benutzer und Passwort (sonst SOAP-Fehler
 * dat:Server.authorizationFailed). Die Vorgänge und Bewertungen, die angelegt werden, hält der Dienst im Speicher; eine
 * Bewertung ist vollständig, sobald sie auf der Vorgangsseite den Status "abgeschlossen" bekommt. Die Vorgangsseite liegt auf
 * 127.0.0.1, Port aus der Systemeigenschaft dat3.port (0 oder keine: ein freier Port). Einschränkungen (Restriction) und
 * Container werden nicht ausgewertet: alle Fahrzeuge der Tabelle sind für die Reparatur freigegeben.
 */
public class DATHost
{
	public record Login(String customerNumber, String user, String password)
	{
	}

	private static final String		VXS					= "http://www.dat.de";
	private static final String		VALUATION			= "vro_valuation";
	private static DATHost			instance;

	private final Properties		accounts			= new Properties();
	private final List<Element>		vehicles			= new ArrayList<>();
	private final Document			document;
	private final Map<Long, Contract>	contracts		= new ConcurrentHashMap<>();
	private final Map<String, Long>	claimTokens			= new ConcurrentHashMap<>();
	private final Map<Class<?>, JAXBContext>	contexts	= new ConcurrentHashMap<>();
	private final HttpServer		server;
	private long					nextContractId		= 10001;

	private static class Contract
	{
		long				id;
		String				customerNumber;
		String				network;
		String				claimType;
		String				name;
		long				statusId;
		Map<String, String>	data;
		Element				vehicle;
		Instant				created;
		Instant				lastChanged;
	}

	/**
	 * @return	Der Dienst dieser JVM; beim ersten Aufruf gestartet
	 */
	public static synchronized DATHost getInstance()
	{
		if (instance == null)
		{
			try
			{
				instance = new DATHost(Integer.getInteger("dat3.port", 0));
			}
			catch (Exception e)
			{
				throw new IllegalStateException("DAT-Ersatzdienst nicht startbar", e);
			}
		}
		return instance;
	}

	private DATHost(int port) throws Exception
	{
		try (InputStream in = DATHost.class.getResourceAsStream("/dat3/accounts.properties"))
		{
			accounts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try (InputStream in = DATHost.class.getResourceAsStream("/dat3/vehicles.xml"))
		{
			document = factory.newDocumentBuilder().parse(in);
		}
		removeBlanks(document.getDocumentElement());
		for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element element)
				vehicles.add(element);
		}
		// The real generateClaimUrl leads to a claim page on DAT's own web servers. Here the page
		// is served by an HTTP server inside this JVM, bound to the loopback address. Only a
		// browser on the same machine can open it, and only while this process runs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/claim/", exchange -> {
			try (exchange)
			{
				claimPage(exchange);
			}
		});
		server.setExecutor(null);
		server.start();
	}

	// ---------------------------------------------------------------- myClaim

	public synchronized List<NetworkType> listAvailableNetworkTypes(Login login, List<String> claimTypes)
	{
		authorize(login);
		List<NetworkType> networks = new ArrayList<>();
		for (String network : networks(login))
		{
			List<String> allowed = list("claim-types." + network);
			if (claimTypes.stream().anyMatch(allowed::contains))
				networks.add(NetworkType.valueOf(network));
		}
		return networks;
	}

	public synchronized List<ContractStatus> getPossibleNetworkStatuses(Login login, String network)
	{
		authorize(login);
		checkNetwork(login, network);
		List<ContractStatus> statuses = new ArrayList<>();
		for (Map.Entry<Long, String> entry : statuses(network).entrySet())
		{
			ContractStatus status = new ContractStatus();
			status.setStatusId(entry.getKey());
			status.setName(entry.getValue());
			statuses.add(status);
		}
		return statuses;
	}

	public synchronized List<ContractOverview> listContracts(Login login, List<Long> statusIds, List<String> claimTypes, List<String> networks, XMLGregorianCalendar[] dates,
			int limit, int offset, ClaimAttributes claimAttributes)
	{
		authorize(login);
		String vin = claimAttributes != null ? claimAttributes.getVin() : null;
		List<ContractOverview> list = new ArrayList<>();
		contracts.values().stream()
				.filter(c -> c.customerNumber.equals(login.customerNumber()) && networks.contains(c.network) && claimTypes.contains(c.claimType))
				.filter(c -> statusIds == null || statusIds.contains(c.statusId))
				.filter(c -> vin == null || vin.isEmpty() || vin.equals(c.data.get("vin")))
				.filter(c -> within(c.created, dates[0], dates[1]) && within(c.lastChanged, dates[2], dates[3]))
				.sorted(Comparator.comparing((Contract c) -> c.created).thenComparing(c -> c.id).reversed())
				.skip(offset).limit(limit).forEach(c -> {
					ContractOverview overview = new ContractOverview();
					overview.setContractId(c.id);
					overview.setName(c.name);
					overview.setClaimType(c.claimType);
					overview.setStatusId(c.statusId);
					overview.setStatusName(statuses(c.network).get(c.statusId));
					overview.setLicenseNumber(c.data.get("licenseNumber"));
					overview.setVehicleDescription(describe(c.vehicle));
					overview.setCreated(calendar(c.created));
					overview.setLastChanged(calendar(c.lastChanged));
					list.add(overview);
				});
		return list;
	}

	public synchronized CreateOrUpdateContractResponse createOrUpdateContract(Login login, long contractId, String claimType, String network, String name,
			List<TemplateDataEntry> templateData)
	{
		authorize(login);
		Contract contract = store(login, contractId, claimType, network, name, templateData);
		CreateOrUpdateContractResponse response = new CreateOrUpdateContractResponse();
		response.setReturn(contract.id);
		return response;
	}

	public synchronized ContractDetails getContract(Login login, long contractId)
	{
		authorize(login);
		ContractDetails details = new ContractDetails();
		details.setDossier(bind(dossier(contract(login, contractId)), _external.dat3.myclaimexternalservice.de.dat.vxs.Dossier.class));
		return details;
	}

	public synchronized String generateClaimUrl(Login login, String network, long contractId, String claimType, boolean readOnly)
	{
		authorize(login);
		Contract contract = contract(login, contractId);
		if (!contract.network.equals(network) || !contract.claimType.equals(claimType))
			throw fault("validation.contractMismatch", "Contract " + contractId + " is no " + claimType + " in network " + network);
		String token = UUID.randomUUID().toString();
		// The real service hands out the claim URL for DAT's own page. Here the URL carries a
		// random token, and the token maps to the contract ID, negated when the page is read-only.
		// A read-only page therefore shows the data without the status form. Tokens are kept for
		// the life of the JVM and never expire.
		claimTokens.put(token, readOnly ? -contract.id : contract.id);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/claim/" + token;
	}

	// ---------------------------------------------------------------- Bewertung

	public synchronized CreateValuationNResponse createValuation(Login login, String network, String name, List<TemplateDataEntry> templateData)
	{
		authorize(login);
		Contract contract = store(login, 0, VALUATION, network, name, templateData);
		CreateValuationNResponse.VXS vxs = new CreateValuationNResponse.VXS();
		vxs.getDossier().add(bind(dossier(contract), _external.dat3.valuationservice_n.de.dat.vxs.Dossier.class));
		CreateValuationNResponse response = new CreateValuationNResponse();
		response.setVXS(vxs);
		return response;
	}

	public synchronized GetValuationNResponse.VXS getValuation(Login login, long contractId, boolean complete)
	{
		authorize(login);
		Contract contract = contract(login, contractId);
		if (!VALUATION.equals(contract.claimType))
			throw fault("validation.contractMismatch", "Contract " + contractId + " is no valuation");
		if (complete && !"abgeschlossen".equals(statuses(contract.network).get(contract.statusId)))
			throw fault("validation.WrongCoverage", "Coverage COMPLETE not allowed with Incomplete Valuation");
		GetValuationNResponse.VXS vxs = new GetValuationNResponse.VXS();
		vxs.getDossier().add(bind(dossier(contract), _external.dat3.valuationservice_n.de.dat.vxs.Dossier.class));
		return vxs;
	}

	// ---------------------------------------------------------------- Identifikation und Selektion

	/**
	 * Treffer sind die Fahrzeuge der Tabelle, mit deren VehicleIdentNumber die Fahrgestellnummer beginnt.
	 */
	public synchronized GetVehicleIdentificationByVinResponse.VXS identifyByVin(Login login, String vin)
	{
		authorize(login);
		if (vin == null || vin.length() != 17)
			throw fault("validation.invalidVin", "VIN must have 17 characters: " + vin);
		GetVehicleIdentificationByVinResponse.VXS vxs = new GetVehicleIdentificationByVinResponse.VXS();
		for (Element entry : vehicles)
		{
			if (vin.startsWith(text(entry, "VehicleIdentNumber")))
			{
				Element vehicle = copy(entry, vin);
				setText(vehicle, "IdentificationSource", "IDENTIFICATIONSOURCE_VIN");
				vxs.getDossier().add(identificationDossier(vehicle));
			}
		}
		return vxs;
	}

	/**
	 * Treffer sind die Fahrzeuge mit dieser KBA-Nummer, nur mit den Angaben, die die KBA-Nummer hergibt.
	 */
	public synchronized GetVehicleIdentificationByKbaResponse.VXS identifyByKba(Login login, String kba)
	{
		authorize(login);
		List<String> kept = List.of("DatECode", "ManufacturerName", "BaseModelName", "SubModelName", "VehicleTypeName", "KbaNumbersN", "ConstructionTimeFrom",
				"ConstructionTimeTo");
		GetVehicleIdentificationByKbaResponse.VXS vxs = new GetVehicleIdentificationByKbaResponse.VXS();
		for (Element entry : vehicles)
		{
			if (kbaNumbers(entry).stream().anyMatch(k -> k.equalsIgnoreCase(kba)))
			{
				Element vehicle = copy(entry, null);
				for (Element child : children(vehicle))
				{
					if (!kept.contains(child.getLocalName()))
						vehicle.removeChild(child);
				}
				setText(vehicle, "IdentificationSource", "IDENTIFICATIONSOURCE_KBA");
				vxs.getDossier().add(identificationDossier(vehicle));
			}
		}
		return vxs;
	}

	public synchronized GetVehicleIdentificationResponse.VXS identifyByDatECode(Login login, String datECode, Integer constructionTime)
	{
		authorize(login);
		Element vehicle = copy(vehicle(datECode, constructionTime), null);
		setText(vehicle, "IdentificationSource", "IDENTIFICATIONSOURCE_DATECODE");
		GetVehicleIdentificationResponse.VXS vxs = new GetVehicleIdentificationResponse.VXS();
		vxs.setVehicle(bind(vehicle, Vehicle.class));
		return vxs;
	}

	public synchronized String getCountryForAvNumber(Login login, String avNumberDat)
	{
		authorize(login);
		String country = accounts.getProperty("country." + avNumberDat);
		if (country == null)
			throw fault("validation.unknownAvNumber", "Unknown AV number " + avNumberDat);
		return country;
	}

	public synchronized ConstructionTimePeriod getConstructionPeriods(Login login, String datECode)
	{
		authorize(login);
		ConstructionTimePeriod period = new ConstructionTimePeriod();
		period.setConstructionTimeMin(Integer.valueOf(text(vehicle(datECode, null), "ConstructionTimeFrom")));
		return period;
	}

	public synchronized GetVehicleDataResponse.VXS getVehicleData(Login login, String datECode, Integer constructionTime)
	{
		authorize(login);
		Element data = document.createElementNS(VXS, "Vehicle");
		data.appendChild(child(vehicle(datECode, constructionTime), "TechInfo").cloneNode(true));
		GetVehicleDataResponse.VXS vxs = new GetVehicleDataResponse.VXS();
		vxs.setVehicle(bind(data, _external.dat3.vehicleselectionservice.de.dat.vxs.Vehicle.class));
		return vxs;
	}

	/**
	 * Die Auswahl nach der Struktur des DAT-E-Codes (2 Stellen Fahrzeugart, 3 Hersteller, 3 Haupttyp, 3 Untertyp): ohne
	 * Hersteller die Hersteller, ohne Haupttyp dessen Haupttypen, sonst die Untertypen mit ihrem DAT-E-Code als Schlüssel.
	 */
	public synchronized List<KeyValue> getSelection(Login login, String manufacturer, String baseModel)
	{
		authorize(login);
		Map<String, String> selection = new TreeMap<>();
		for (Element entry : vehicles)
		{
			String code = text(entry, "DatECode");
			if (manufacturer == null)
				selection.put(code.substring(2, 5), text(entry, "ManufacturerName"));
			else if (code.substring(2, 5).equals(manufacturer) && baseModel == null)
				selection.put(code.substring(5, 8), text(entry, "BaseModelName"));
			else if (code.substring(2, 5).equals(manufacturer) && code.substring(5, 8).equals(baseModel))
				selection.put(code, text(entry, "SubModelName"));
		}
		List<KeyValue> list = new ArrayList<>();
		selection.forEach((key, value) -> list.add(new KeyValue(key, value)));
		list.sort(Comparator.comparing(KeyValue::getValue));
		return list;
	}

	// ---------------------------------------------------------------- Vorgangsseite

	private void claimPage(HttpExchange exchange) throws IOException
	{
		String token = exchange.getRequestURI().getPath().substring("/claim/".length());
		Long id = claimTokens.get(token);
		String html;
		int code = 200;
		synchronized (this)
		{
			Contract contract = id != null ? contracts.get(Math.abs(id)) : null;
			if (contract == null)
			{
				code = 404;
				html = "<html><body><h1>Vorgang unbekannt</h1></body></html>";
			}
			else
			{
				// The real claim page is where the claim is worked on. This page only lists the
				// stored data and, unless it is read-only, offers a status selector. Posting that
				// form is the only way a contract's status changes after store gives a new
				// contract the first configured status.
				if ("POST".equals(exchange.getRequestMethod()) && id > 0)
				{
					String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					for (String pair : form.split("&"))
					{
						if (pair.startsWith("status="))
						{
							long statusId = Long.parseLong(URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8));
							if (statuses(contract.network).containsKey(statusId))
							{
								contract.statusId = statusId;
								contract.lastChanged = Instant.now();
							}
						}
					}
				}
				StringBuilder page = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>DAT-Vorgang ").append(escape(contract.name))
						.append("</title></head><body><h1>").append(VALUATION.equals(contract.claimType) ? "Bewertung " : "Kalkulation ").append(escape(contract.name))
						.append("</h1><table>");
				row(page, "Vorgang", String.valueOf(contract.id));
				row(page, "Netzwerk", contract.network);
				row(page, "Status", statuses(contract.network).get(contract.statusId));
				row(page, "Fahrzeug", describe(contract.vehicle));
				contract.data.forEach((key, value) -> row(page, key, value));
				page.append("</table>");
				if (id > 0)
				{
					page.append("<form method=\"post\"><select name=\"status\">");
					statuses(contract.network).forEach((statusId, name) -> page.append("<option value=\"").append(statusId).append('"')
							.append(statusId == contract.statusId ? " selected" : "").append('>').append(escape(name)).append("</option>"));
					page.append("</select> <button type=\"submit\">Status setzen</button></form>");
				}
				html = page.append("</body></html>").toString();
			}
		}
		byte[] body = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static void row(StringBuilder page, String label, String value)
	{
		page.append("<tr><th align=\"left\">").append(escape(label)).append("</th><td>").append(escape(value)).append("</td></tr>");
	}

	private static String escape(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- Daten

	private void authorize(Login login)
	{
		String password = accounts.getProperty("login." + login.customerNumber() + "." + login.user());
		if (password == null)
			throw fault("Server.authorizationFailed", "de.dat.sphinx.global.exception.AuthorizationException");
		if (!password.equals(login.password()))
			throw fault("Server.authorizationFailed", "Signature is not valid");
	}

	private static SOAPFaultException fault(String code, String message)
	{
		try
		{
			// With a real port, faults arrive in SOAP responses and JAX-WS raises them as
			// SOAPFaultException. Here the fault is built locally and thrown straight out of the
			// calling method, with code dat:<code>, the given message, actor "DAT" and no detail
			// element.
			SOAPFault fault = SOAPFactory.newInstance().createFault(message, new QName(VXS, code, "dat"));
			fault.setFaultActor("DAT");
			return new SOAPFaultException(fault);
		}
		catch (SOAPException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private List<String> list(String key)
	{
		String value = accounts.getProperty(key, "");
		return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
	}

	private List<String> networks(Login login)
	{
		return list("networks." + login.customerNumber());
	}

	private void checkNetwork(Login login, String network)
	{
		if (!networks(login).contains(network))
			throw fault("validation.invalidNetwork", "Network " + network + " not available");
	}

	/**
	 * @return	Status-ID → Name in der Reihenfolge der Einstellung statuses.&lt;Netzwerk&gt;; der erste gilt für neue Vorgänge
	 */
	private Map<Long, String> statuses(String network)
	{
		Map<Long, String> statuses = new LinkedHashMap<>();
		for (String status : list("statuses." + network))
		{
			String[] parts = status.split(":", 2);
			statuses.put(Long.valueOf(parts[0].trim()), parts[1].trim());
		}
		return statuses;
	}

	private Contract contract(Login login, long contractId)
	{
		Contract contract = contracts.get(contractId);
		if (contract == null || !contract.customerNumber.equals(login.customerNumber()))
			throw fault("Server.contractNotFound", "Contract " + contractId + " not found");
		return contract;
	}

	private Contract store(Login login, long contractId, String claimType, String network, String name, List<TemplateDataEntry> templateData)
	{
		checkNetwork(login, network);
		if (!list("claim-types." + network).contains(claimType))
			throw fault("validation.invalidClaimType", "Claim type " + claimType + " not allowed in network " + network);
		Contract contract;
		if (contractId == 0)
		{
			contract = new Contract();
			contract.id = nextContractId++;
			contract.customerNumber = login.customerNumber();
			contract.network = network;
			contract.claimType = claimType;
			contract.statusId = statuses(network).keySet().iterator().next();
			contract.created = Instant.now();
			contracts.put(contract.id, contract);
		}
		else
		{
			contract = contract(login, contractId);
		}
		contract.name = name;
		contract.data = new LinkedHashMap<>();
		for (TemplateDataEntry entry : templateData)
		{
			if (entry.getValue() != null)
				contract.data.put(entry.getKey(), entry.getValue());
		}
		contract.vehicle = contractVehicle(contract.data);
		contract.lastChanged = Instant.now();
		return contract;
	}

	/**
	 * Das Fahrzeug des Vorgangs: aus der Tabelle nach DAT-E-Code, sonst Fahrgestellnummer, sonst KBA-Nummer; sonst aus den
	 * Angaben des Vorgangs.
	 */
	private Element contractVehicle(Map<String, String> data)
	{
		String vin = data.get("vin");
		for (Element entry : vehicles)
		{
			if (text(entry, "DatECode").equals(data.get("datECode")))
				return copy(entry, vin);
		}
		for (Element entry : vehicles)
		{
			if (vin != null && vin.startsWith(text(entry, "VehicleIdentNumber")))
				return copy(entry, vin);
		}
		for (Element entry : vehicles)
		{
			if (data.get("kba") != null && kbaNumbers(entry).contains(data.get("kba")))
				return copy(entry, vin);
		}
		Element vehicle = document.createElementNS(VXS, "Vehicle");
		setText(vehicle, "VehicleIdentNumber", vin);
		setText(vehicle, "DatECode", data.get("datECode"));
		setText(vehicle, "ManufacturerName", data.get("manufacturer"));
		setText(vehicle, "BaseModelName", data.get("model"));
		if (data.get("kba") != null)
			setText(add(vehicle, "KbaNumbersN"), "KbaNumber", data.get("kba"));
		return vehicle;
	}

	private Element dossier(Contract contract)
	{
		Element dossier = document.createElementNS(VXS, "Dossier");
		setText(dossier, "DossierId", String.valueOf(contract.id));
		dossier.appendChild(contract.vehicle.cloneNode(true));
		setText(dossier, "Name", contract.name);
		setText(dossier, "Network", contract.network);
		setText(dossier, "ClaimType", contract.claimType);
		setText(dossier, "Status", statuses(contract.network).get(contract.statusId));
		setText(dossier, "Created", calendar(contract.created).toXMLFormat());
		Element data = add(dossier, "TemplateData");
		contract.data.forEach((key, value) -> {
			Element entry = add(data, "Entry");
			entry.setAttribute("key", key);
			entry.setTextContent(value);
		});
		return dossier;
	}

	private Dossier identificationDossier(Element vehicle)
	{
		Element dossier = document.createElementNS(VXS, "Dossier");
		dossier.appendChild(vehicle);
		return bind(dossier, Dossier.class);
	}

	private Element vehicle(String datECode, Integer constructionTime)
	{
		for (Element entry : vehicles)
		{
			if (text(entry, "DatECode").equals(datECode))
			{
				if (constructionTime != null && (constructionTime < Integer.parseInt(text(entry, "ConstructionTimeFrom"))
						|| constructionTime > Integer.parseInt(text(entry, "ConstructionTimeTo"))))
					throw fault("validation.constructionTime", "Construction time " + constructionTime + " outside the period of " + datECode);
				return entry;
			}
		}
		throw fault("validation.unknownDatECode", "Unknown DAT European code " + datECode);
	}

	/**
	 * Eine Kopie des Tabellenfahrzeugs; VehicleIdentNumber wird die Fahrgestellnummer oder entfällt ohne sie.
	 */
	private Element copy(Element entry, String vin)
	{
		Element vehicle = (Element) entry.cloneNode(true);
		Element ident = child(vehicle, "VehicleIdentNumber");
		if (ident != null)
			vehicle.removeChild(ident);
		if (vin != null)
			vehicle.insertBefore(document.createElementNS(VXS, "VehicleIdentNumber"), vehicle.getFirstChild()).setTextContent(vin);
		return vehicle;
	}

	private static String describe(Element vehicle)
	{
		return String.join(" ", List.of(text(vehicle, "ManufacturerName"), text(vehicle, "BaseModelName"), text(vehicle, "SubModelName"))).trim();
	}

	private static List<String> kbaNumbers(Element vehicle)
	{
		List<String> numbers = new ArrayList<>();
		Element kbaNumbers = child(vehicle, "KbaNumbersN");
		if (kbaNumbers != null)
			children(kbaNumbers).forEach(kba -> numbers.add(kba.getTextContent().trim()));
		return numbers;
	}

	/**
	 * Entfernt die Leerräume zwischen den Elementen, damit die Antworten sie nicht mitnehmen
	 */
	private static void removeBlanks(Node node)
	{
		Node child = node.getFirstChild();
		while (child != null)
		{
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank())
				node.removeChild(child);
			else
				removeBlanks(child);
			child = next;
		}
	}

	private static List<Element> children(Element parent)
	{
		List<Element> children = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element element)
				children.add(element);
		}
		return children;
	}

	private static Element child(Element parent, String name)
	{
		return children(parent).stream().filter(e -> name.equals(e.getLocalName())).findFirst().orElse(null);
	}

	private static String text(Element parent, String name)
	{
		Element child = child(parent, name);
		return child != null ? child.getTextContent().trim() : "";
	}

	private Element add(Element parent, String name)
	{
		return (Element) parent.appendChild(document.createElementNS(VXS, name));
	}

	private void setText(Element parent, String name, String value)
	{
		if (value == null)
			return;
		Element child = child(parent, name);
		(child != null ? child : add(parent, name)).setTextContent(value);
	}

	private <T> T bind(Element element, Class<T> type)
	{
		try
		{
			JAXBContext context = contexts.get(type);
			if (context == null)
			{
				context = JAXBContext.newInstance(type);
				contexts.put(type, context);
			}
			return context.createUnmarshaller().unmarshal(element, type).getValue();
		}
		catch (JAXBException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static boolean within(Instant instant, XMLGregorianCalendar from, XMLGregorianCalendar to)
	{
		return (from == null || !instant.isBefore(from.toGregorianCalendar().toInstant())) && (to == null || !instant.isAfter(to.toGregorianCalendar().toInstant()));
	}

	private static XMLGregorianCalendar calendar(Instant instant)
	{
		try
		{
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(instant.toEpochMilli());
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
		}
		catch (DatatypeConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
