/*
 * Holds one company's last-sync dates for eight DIH sub-interfaces. Jackson builds it through the
 * company-only creator and fills the dates through the setters. equals and hashCode cover the
 * company and all eight dates, so two instances match only when every date matches, with two nulls
 * counting as equal. The dates are mutable, so changing one also changes hashCode. An instance
 * used as a hash key must not be changed.
 */
package de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.util.Objects;

/**
 * Einstellungen der Hyundai-DIH-Schnittstelle einer Firma: der Tag der letzten Synchronisation
 * jeder Teilschnittstelle
 */
public class DIHProperties
{
	/**
	 * Final and set only by the constructor. Every date field starts as null until its setter
	 * runs.
	 */
	private final int company;

	private LocalDate partsMasterLastSync;

	private LocalDate ltsCodeLastSync;

	private LocalDate partsShipmentLastSync;

	private LocalDate partsOrderConfirmationLastSync;

	private LocalDate vehiclePriceLastSync;

	private LocalDate vehicleOrderLastSync;

	private LocalDate partsInvoiceLastSync;

	private LocalDate wholesalesInvoiceLastSync;

	/**
	 * Jackson reads "company" from the JSON into this constructor and then sets the dates through
	 * the setters. Reading and writing LocalDate as ISO text needs the JavaTimeModule that
	 * JGenericBootstrap.initialize registers on the shared ObjectMapper.
	 */
	@JsonCreator
	public DIHProperties(@JsonProperty("company") int company)
	{
		this.company = company;
	}

	public int getCompany()
	{
		return company;
	}

	public LocalDate getPartsMasterLastSync()
	{
		return partsMasterLastSync;
	}

	public void setPartsMasterLastSync(LocalDate partsMasterLastSync)
	{
		this.partsMasterLastSync = partsMasterLastSync;
	}

	public LocalDate getLtsCodeLastSync()
	{
		return ltsCodeLastSync;
	}

	public void setLtsCodeLastSync(LocalDate ltsCodeLastSync)
	{
		this.ltsCodeLastSync = ltsCodeLastSync;
	}

	public LocalDate getPartsShipmentLastSync()
	{
		return partsShipmentLastSync;
	}

	public void setPartsShipmentLastSync(LocalDate partsShipmentLastSync)
	{
		this.partsShipmentLastSync = partsShipmentLastSync;
	}

	public LocalDate getPartsOrderConfirmationLastSync()
	{
		return partsOrderConfirmationLastSync;
	}

	public void setPartsOrderConfirmationLastSync(LocalDate partsOrderConfirmationLastSync)
	{
		this.partsOrderConfirmationLastSync = partsOrderConfirmationLastSync;
	}

	public LocalDate getVehiclePriceLastSync()
	{
		return vehiclePriceLastSync;
	}

	public void setVehiclePriceLastSync(LocalDate vehiclePriceLastSync)
	{
		this.vehiclePriceLastSync = vehiclePriceLastSync;
	}

	public LocalDate getVehicleOrderLastSync()
	{
		return vehicleOrderLastSync;
	}

	public void setVehicleOrderLastSync(LocalDate vehicleOrderLastSync)
	{
		this.vehicleOrderLastSync = vehicleOrderLastSync;
	}

	public LocalDate getPartsInvoiceLastSync()
	{
		return partsInvoiceLastSync;
	}

	public void setPartsInvoiceLastSync(LocalDate partsInvoiceLastSync)
	{
		this.partsInvoiceLastSync = partsInvoiceLastSync;
	}

	public LocalDate getWholesalesInvoiceLastSync()
	{
		return wholesalesInvoiceLastSync;
	}

	public void setWholesalesInvoiceLastSync(LocalDate wholesalesInvoiceLastSync)
	{
		this.wholesalesInvoiceLastSync = wholesalesInvoiceLastSync;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// A null obj fails instanceof and returns false. Subclass instances pass this check.
		if (!(obj instanceof DIHProperties))
			return false;
		DIHProperties other = (DIHProperties) obj;
		// Objects.equals treats two null dates as equal and compares non-null dates by value.
		return company == other.company
				&& Objects.equals(partsMasterLastSync, other.partsMasterLastSync)
				&& Objects.equals(ltsCodeLastSync, other.ltsCodeLastSync)
				&& Objects.equals(partsShipmentLastSync, other.partsShipmentLastSync)
				&& Objects.equals(partsOrderConfirmationLastSync, other.partsOrderConfirmationLastSync)
				&& Objects.equals(vehiclePriceLastSync, other.vehiclePriceLastSync)
				&& Objects.equals(vehicleOrderLastSync, other.vehicleOrderLastSync)
				&& Objects.equals(partsInvoiceLastSync, other.partsInvoiceLastSync)
				&& Objects.equals(wholesalesInvoiceLastSync, other.wholesalesInvoiceLastSync);
	}

	@Override
	public int hashCode()
	{
		// Hashes exactly the fields that equals compares, so equal instances get equal hashes. A
		// new field must be added to both methods.
		return Objects.hash(company, partsMasterLastSync, ltsCodeLastSync, partsShipmentLastSync,
				partsOrderConfirmationLastSync, vehiclePriceLastSync, vehicleOrderLastSync,
				partsInvoiceLastSync, wholesalesInvoiceLastSync);
	}
}
