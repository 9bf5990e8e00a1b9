/*
 * Mutable holder for one vehicle: plate, VIN, manufacturer code, mileage and the nested owner
 * data. The static Builder collects values and build copies them through the setters into a new
 * instance.
 */
package de.ittecture.dmsserver.websocket.vehicle;

/**
 * Ein gefundenes Fahrzeug mit seinem Halter
 */
public class VehicleMessage
{
	private CustomerMessage customerMessage;

	private String licensePlate;

	private String manufacturerCodeNumber;

	/**
	 * A primitive double, so an unset mileage reads as 0.0 and cannot be told apart from a real
	 * zero.
	 */
	private double mileageInKM;

	private String vin;

	public static Builder builder()
	{
		return new Builder();
	}

	public CustomerMessage getCustomerMessage()
	{
		return customerMessage;
	}

	public void setCustomerMessage(CustomerMessage customerMessage)
	{
		this.customerMessage = customerMessage;
	}

	public String getLicensePlate()
	{
		return licensePlate;
	}

	public void setLicensePlate(String licensePlate)
	{
		this.licensePlate = licensePlate;
	}

	public String getManufacturerCodeNumber()
	{
		return manufacturerCodeNumber;
	}

	public void setManufacturerCodeNumber(String manufacturerCodeNumber)
	{
		this.manufacturerCodeNumber = manufacturerCodeNumber;
	}

	public double getMileageInKM()
	{
		return mileageInKM;
	}

	public void setMileageInKM(double mileageInKM)
	{
		this.mileageInKM = mileageInKM;
	}

	public String getVin()
	{
		return vin;
	}

	public void setVin(String vin)
	{
		this.vin = vin;
	}

	public static class Builder
	{
		private CustomerMessage customerMessage;

		private String licensePlate;

		private String manufacturerCodeNumber;

		/**
		 * Defaults to 0.0 if mileageInKM is never called.
		 */
		private double mileageInKM;

		private String vin;

		public Builder customerMessage(CustomerMessage customerMessage)
		{
			this.customerMessage = customerMessage;
			return this;
		}

		public Builder licensePlate(String licensePlate)
		{
			this.licensePlate = licensePlate;
			return this;
		}

		public Builder manufacturerCodeNumber(String manufacturerCodeNumber)
		{
			this.manufacturerCodeNumber = manufacturerCodeNumber;
			return this;
		}

		public Builder mileageInKM(double mileageInKM)
		{
			this.mileageInKM = mileageInKM;
			return this;
		}

		public Builder vin(String vin)
		{
			this.vin = vin;
			return this;
		}

		public VehicleMessage build()
		{
			VehicleMessage message = new VehicleMessage();
			// The CustomerMessage reference is passed on, not copied, so later changes to that
			// object show in every message built with it.
			message.setCustomerMessage(customerMessage);
			message.setLicensePlate(licensePlate);
			message.setManufacturerCodeNumber(manufacturerCodeNumber);
			message.setMileageInKM(mileageInKM);
			message.setVin(vin);
			return message;
		}
	}
}
