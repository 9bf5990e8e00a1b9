/*
 * Drives DAT3Interface against a running service through login, network and status lookup,
 * contract and valuation handling, vehicle identification and model selection, and checks the
 * exact values and SOAP faults it answers. The interface wraps faults in DAT3Exception, and the
 * fault helper unwraps that to the SOAPFaultException so fault code and string can be compared.
 * The calculation test depends on its order of calls. Contracts are created, then listed and
 * filtered, then the valuation is completed by a POST on its claim page, and only then can it be
 * fetched with full coverage.
 */
package de.bravania.client.dms.tools.dat3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ClaimAttributes;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractOverview;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.ContractStatus;
import _external.dat3.myclaimexternalservice.eu.dat.myclaim.soap.v2.myclaimexternalservice.NetworkType;
import _external.dat3.valuationservice_n.de.dat.vxs.Dossier;
import _external.dat3.vehicleidentificationservice.de.dat.sphinx.services.vehicleidentificationservice.ReleaseRestriction;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.TechInfo;
import _external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Vehicle;
import _external.dat3.vehicleselectionservice.de.dat.sphinx.services.vehicleselectionservice.KeyValue;

import de.bravania.shared.basedata.Customer;
import de.bravania.shared.basedata.CustomerType;

import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jeder Aufruf der DAT3Interface gegen den DAT-Ersatzdienst.
 */
class DAT3InterfaceTest
{
	/**
	 * Built anew for each test method under JUnit's default per-method lifecycle, with credentials
	 * the service accepts; the login test varies one credential at a time on separate instances.
	 */
	private final DAT3Interface dat3 = new DAT3Interface("3400000", "werkstatt", "dat3geheim");

	/**
	 * Relies on the DAT3Exception carrying a SOAPFaultException as its cause; any other cause
	 * fails the test with a ClassCastException instead of a failed assertion.
	 */
	private static SOAPFaultException fault(DAT3Exception e)
	{
		return (SOAPFaultException) e.getCause();
	}

	@Test
	void loginFaultsNetworksAndStatuses() throws Exception
	{
		// A wrong password and a wrong customer number fail in different ways: the first gives an
		// authorization fault code with a signature message, the second a fault string naming the
		// AuthorizationException class.
		DAT3Exception wrongPassword = assertThrows(DAT3Exception.class,
				() -> new DAT3Interface("3400000", "werkstatt", "falsch").listAvailableNetworkTypes(ContractType.Fahrzeuginstandsetzung));
		assertEquals("dat:Server.authorizationFailed", fault(wrongPassword).getFault().getFaultCode());
		assertEquals("Signature is not valid", fault(wrongPassword).getFault().getFaultString());
		DAT3Exception wrongCustomer = assertThrows(DAT3Exception.class,
				() -> new DAT3Interface("3400001", "werkstatt", "dat3geheim").listAvailableNetworkTypes(ContractType.Fahrzeuginstandsetzung));
		assertEquals("de.dat.sphinx.global.exception.AuthorizationException", fault(wrongCustomer).getFault().getFaultString());

		// The result depends on the contract types passed: two types give both networks, in the
		// order the service lists them, and the valuation type alone gives only one.
		assertEquals(List.of(NetworkType.DAT, NetworkType.ANIA), dat3.listAvailableNetworkTypes(ContractType.Fahrzeuginstandsetzung, ContractType.Bewertung));
		assertEquals(List.of(NetworkType.DAT), dat3.listAvailableNetworkTypes(ContractType.Bewertung));
		// The names come back in the order the service delivers the statuses, so this also checks
		// ordering.
		assertEquals(List.of("erfasst", "in Prüfung", "abgeschlossen"), dat3.getPossibleNetworkStatuses("ANIA").stream().map(ContractStatus::getName).toList());
	}

	@Test
	void calculationAndValuationAreListedFilteredAndDownloaded() throws Exception
	{
		// Only VIN, europa code and plate number are set on the vehicle, with no KBA number; the
		// contract read back later still reports KBA numbers.
		VehicleBean vehicle = new VehicleBean();
		vehicle.setVin("WVWZZZAUZGW000111");
		vehicle.setDatEuropaCode("010600390220001");
		vehicle.setKennzeichen("M-DA 123");
		Customer customer = new Customer();
		customer.setCustomerType(CustomerType.PRIVAT);
		customer.setName("Erika", "Mustermann");

		// With id 0, the call's return value is taken as the id of the contract it produced.
		long calculationId = dat3.createOrUpdateContract(0, ContractType.Fahrzeuginstandsetzung, "DAT", "Kalkulation 1", vehicle, customer).getReturn();
		Dossier valuation = dat3.createValuation("DAT", "Bewertung 1", vehicle, customer).getVXS().getDossier().get(0);
		// The valuation's dossier id arrives as a string and is parsed so it can be compared with
		// the numeric contract ids below.
		long valuationId = Long.parseLong(valuation.getDossierId().getValue());

		// Only the VIN is set on the attributes, so listing is narrowed to contracts of this
		// vehicle; the null arguments leave the other filters open.
		ClaimAttributes attributes = new ClaimAttributes();
		attributes.setVin(vehicle.getVin());
		List<ContractOverview> all = dat3.listContracts(null, List.of(ContractType.Fahrzeuginstandsetzung, ContractType.Bewertung), List.of("DAT"), null, null, null, null, 20, 0,
				attributes);
		// The valuation, created second, is listed first, so index 1 is the calculation in the
		// assertions that follow.
		assertEquals(List.of(valuationId, calculationId), all.stream().map(ContractOverview::getContractId).toList());
		// The description is filled in by the service from the europa code, because the test never
		// sent one.
		assertEquals("Volkswagen Golf VII 2.0 TDI Comfortline", all.get(1).getVehicleDescription());
		assertEquals("M-DA 123", all.get(1).getLicenseNumber());
		assertEquals(ContractType.Fahrzeuginstandsetzung, ContractType.findValue(all.get(1).getClaimType()));
		assertEquals("erfasst", all.get(1).getStatusName());
		// This is the second status of the network, while the new calculation is still in the
		// status checked just above, so filtering on it must return an empty list.
		ContractStatus kalkuliert = dat3.getPossibleNetworkStatuses("DAT").get(1);
		assertEquals(List.of(), dat3.listContracts(List.of(kalkuliert), List.of(ContractType.Fahrzeuginstandsetzung), List.of("DAT"), null, null, null, null, 20, 0, attributes));
		// The same filter with a VIN that no created contract has also gives an empty list.
		attributes.setVin("WVWZZZAUZGW000999");
		assertEquals(List.of(), dat3.listContracts(null, List.of(ContractType.Fahrzeuginstandsetzung), List.of("DAT"), null, null, null, null, 20, 0, attributes));

		// Two KBA numbers come back for the calculation's vehicle, although none was sent when it
		// was created.
		assertEquals(List.of("0603/BGU", "0603/BJR"), dat3.getContract(calculationId).getDossier().getVehicle().getKbaNumbersN().getKbaNumber());

		// Asking for full coverage (true) is refused while the valuation is still incomplete.
		DAT3Exception incomplete = assertThrows(DAT3Exception.class, () -> dat3.getValuation(valuationId, true));
		assertEquals("dat:validation.WrongCoverage", fault(incomplete).getFault().getFaultCode());
		assertEquals("Coverage COMPLETE not allowed with Incomplete Valuation", fault(incomplete).getFault().getFaultString());

		// Auf der Vorgangsseite wird die Bewertung abgeschlossen
		String url = dat3.createClaimURL("DAT", valuationId, ContractType.Bewertung, false);
		// A plain HTTP POST to the claim URL changes the status just as the claim page's form
		// would. The page echoes the valuation's name and marks the posted status as selected.
		HttpClient http = HttpClient.newHttpClient();
		HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString("status=3")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertTrue(page.body().contains("Bewertung 1") && page.body().contains("value=\"3\" selected"), page.body());
		// After the POST, the same full-coverage request that failed above returns the dossier
		// with the expected id.
		assertEquals(String.valueOf(valuationId), dat3.getValuation(valuationId, true).getDossier().get(0).getDossierId().getValue());
		// Asking for the claim URL of the same valuation under the other network throws.
		assertThrows(DAT3Exception.class, () -> dat3.createClaimURL("ANIA", valuationId, ContractType.Bewertung, false));
	}

	@Test
	void identificationByVinKbaAndDatECode() throws Exception
	{
		// One VIN can match several vehicles: here it gives two dossiers, one per europa code, in
		// this order.
		List<_external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Dossier> byVin = dat3
				.getVehicleIdentificationByVin("WVWZZZAUZGW123456", ReleaseRestriction.REPAIR).getDossier();
		assertEquals(List.of("010600390180001", "010600390220001"), byVin.stream().map(d -> d.getVehicle().getDatECode().getValue()).toList());
		// The target country comes from the identified vehicle and is then turned into a country
		// name. A second VIN gives a different country.
		assertEquals("Deutschland", dat3.getCountryFromAvNumberDat(dat3.findTargetCountryInformation(byVin.get(0).getVehicle())));
		Vehicle focus = dat3.getVehicleIdentificationByVin("WF0NXXGCHNJA12345", ReleaseRestriction.REPAIR).getDossier().get(0).getVehicle();
		assertEquals("Frankreich", dat3.getCountryFromAvNumberDat(dat3.findTargetCountryInformation(focus)));

		List<_external.dat3.vehicleidentificationservice.de.dat.vxs_vehicleidentificationservice.Dossier> byKba = dat3
				.getVehicleIdentificationByKba("0603/BGU", ReleaseRestriction.REPAIR).getDossier();
		// Identification by KBA number also gives two dossiers, marked with a KBA source, and
		// these carry no target-country information, so the lookup returns null.
		assertEquals(2, byKba.size());
		assertEquals("IDENTIFICATIONSOURCE_KBA", byKba.get(0).getVehicle().getIdentificationSource());
		assertEquals(null, dat3.findTargetCountryInformation(byKba.get(0).getVehicle()));

		// The earliest construction time of the model is the only value accepted below. It is
		// converted to a date that starts on the first of a month.
		int from = dat3.getConstructionPeriods(Restriction.REPAIR, "010600390220001", null).getConstructionTimeMin();
		assertEquals("01.11.2012", new SimpleDateFormat("dd.MM.yyyy").format(dat3.constructionTime2Date(from)));
		// A negative construction time cannot be converted and throws.
		assertThrows(DAT3Exception.class, () -> dat3.constructionTime2Date(-1));
		Vehicle full = dat3.getVehicleIdentification(Restriction.REPAIR, "010600390220001", from, null).getVehicle();
		assertEquals("Anhängerkupplung", full.getEquipment().getSpecialEquipment().getEquipmentPosition().get(0).getDescription().getValue());
		// One less than the earliest construction time lies outside the model's period, so
		// identification is refused.
		assertThrows(DAT3Exception.class, () -> dat3.getVehicleIdentification(Restriction.REPAIR, "010600390220001", from - 1, null));

		// Die TechInfo des Selektionsdienstes wird wie in DAT3Pane.appendTechInfo ins Identifikationsmodell übertragen
		StringWriter writer = new StringWriter();
		// The two services use separate generated classes. The selection service's TechInfo is
		// therefore marshalled to XML with its own JAXB context and unmarshalled with the
		// identification context. This works only while both schemas share element names.
		dat3.getVehicleSelectionJAXB().createMarshaller().marshal(dat3.getVehicleData(Restriction.ALL, "010600390220001", null, from).getVehicle().getTechInfo(), writer);
		TechInfo techInfo = (TechInfo) dat3.getVehicleIdentificationJAXB().createUnmarshaller().unmarshal(new StringReader(writer.toString()));
		full.setTechInfo(techInfo);
		writer = new StringWriter();
		dat3.getVehicleIdentificationJAXB().createMarshaller().marshal(full, writer);
		// Marshalling the whole vehicle shows that the copied TechInfo, including its capacity
		// value, ends up in the identification XML.
		assertTrue(writer.toString().contains(">1968</Capacity>"), writer.toString());
	}

	@Test
	void selectionByManufacturerBaseAndSubModel() throws Exception
	{
		// Manufacturers come back sorted by name, and the key of one of them is then used for the
		// base-model query.
		assertEquals(List.of("Ford", "Opel", "Volkswagen"), dat3.getManufacturers(Restriction.ALL).stream().map(KeyValue::getValue).toList());
		List<KeyValue> baseModels = dat3.getBaseModels(Restriction.ALL, "060");
		assertEquals(List.of("Golf VII", "Passat B8"), baseModels.stream().map(KeyValue::getValue).toList());
		// The sub-model keys are europa codes, the same two that identification by VIN returned.
		assertEquals(List.of("010600390180001", "010600390220001"), dat3.getSubModels(Restriction.ALL, "060", baseModels.get(0).getKey()).stream().map(KeyValue::getKey).toList());
	}
}
