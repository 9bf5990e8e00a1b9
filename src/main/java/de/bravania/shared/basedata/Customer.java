package de.bravania.shared.basedata;

/**
 * Stammdaten eines Kunden (z.B. des Fahrzeughalters).
 */
public class Customer
{
	private CustomerType	customerType;
	private String			salutation;
	private String			firstName;
	private String			lastName;
	private String			companyName;
	private String			street;
	private String			streetNumber;
	private String			zipCode;
	private String			city;
	private String			customerNumber;
	private String			taxNumber;

	public CustomerType getCustomerType()
	{
		return customerType;
	}

	public void setCustomerType(CustomerType customerType)
	{
		this.customerType = customerType;
	}

	/**
	 * @param salutation die Anrede als freier Text, z.B. "Herr"
	 */
	public void setSalutation(String salutation)
	{
		this.salutation = salutation;
	}

	public void setSalutation(Salutation salutation)
	{
		this.salutation = salutation != null ? salutation.toString() : null;
	}

	/**
	 * Übernimmt die beiden Namenszeilen abhängig vom zuvor gesetzten Kundentyp: bei {@link CustomerType#PRIVAT}
	 * ist name1 der Nachname und name2 der Vorname, sonst ergeben beide Zeilen zusammen den Firmennamen.
	 */
	public void setName(String name1, String name2)
	{
		if (customerType == CustomerType.PRIVAT)
		{
			this.lastName = name1;
			this.firstName = name2;
		}
		else
		{
			if (name2 == null || name2.isEmpty())
				this.companyName = name1;
			else if (name1 == null || name1.isEmpty())
				this.companyName = name2;
			else
				this.companyName = name1 + " " + name2;
		}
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

	public String getCompanyName()
	{
		return companyName;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public void setStreetNumber(String streetNumber)
	{
		this.streetNumber = streetNumber;
	}

	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public void setCustomerNumber(String customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public void setTaxNumber(String taxNumber)
	{
		this.taxNumber = taxNumber;
	}
}
