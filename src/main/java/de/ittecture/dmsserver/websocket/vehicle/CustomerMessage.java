/*
 * Mutable holder for a customer's name, salutation, address and contact data, with bean getters
 * and setters. It does not extend Message, so it has no type, and it is used nested inside
 * VehicleMessage. The static Builder collects values and build copies them through the setters
 * into a new instance.
 */
package de.ittecture.dmsserver.websocket.vehicle;

/**
 * Halter eines gefundenen Fahrzeugs
 */
public class CustomerMessage
{
	private String city;

	private String email;

	private String firstName;

	private String lastName;

	private String phone;

	/**
	 * Null when unset; otherwise MR or MRS.
	 */
	private Salutation salutation;

	private String streetName;

	private String streetNumber;

	private String zipCode;

	public static Builder builder()
	{
		// A new Builder on every call, so separate builds share no state.
		return new Builder();
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public Salutation getSalutation()
	{
		return salutation;
	}

	public void setSalutation(Salutation salutation)
	{
		this.salutation = salutation;
	}

	public String getStreetName()
	{
		return streetName;
	}

	public void setStreetName(String streetName)
	{
		this.streetName = streetName;
	}

	public String getStreetNumber()
	{
		return streetNumber;
	}

	public void setStreetNumber(String streetNumber)
	{
		this.streetNumber = streetNumber;
	}

	public String getZipCode()
	{
		return zipCode;
	}

	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}

	public static class Builder
	{
		/**
		 * Fields that are never set stay null in the built message.
		 */
		private String city;

		private String email;

		private String firstName;

		private String lastName;

		private String phone;

		private Salutation salutation;

		private String streetName;

		private String streetNumber;

		private String zipCode;

		public Builder city(String city)
		{
			this.city = city;
			return this;
		}

		public Builder email(String email)
		{
			this.email = email;
			return this;
		}

		public Builder firstName(String firstName)
		{
			this.firstName = firstName;
			return this;
		}

		public Builder lastName(String lastName)
		{
			this.lastName = lastName;
			return this;
		}

		public Builder phone(String phone)
		{
			this.phone = phone;
			return this;
		}

		public Builder salutation(Salutation salutation)
		{
			this.salutation = salutation;
			return this;
		}

		public Builder streetName(String streetName)
		{
			this.streetName = streetName;
			return this;
		}

		public Builder streetNumber(String streetNumber)
		{
			this.streetNumber = streetNumber;
			return this;
		}

		public Builder zipCode(String zipCode)
		{
			this.zipCode = zipCode;
			return this;
		}

		public CustomerMessage build()
		{
			// Each call gives a new instance, so one Builder can produce several messages.
			// Changing the Builder afterwards does not affect messages already built.
			CustomerMessage message = new CustomerMessage();
			message.setCity(city);
			message.setEmail(email);
			message.setFirstName(firstName);
			message.setLastName(lastName);
			message.setPhone(phone);
			message.setSalutation(salutation);
			message.setStreetName(streetName);
			message.setStreetNumber(streetNumber);
			message.setZipCode(zipCode);
			return message;
		}
	}
}
