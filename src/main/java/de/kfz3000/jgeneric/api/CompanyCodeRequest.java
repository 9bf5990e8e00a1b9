/*
 * Record holding one company number, with a fluent builder. A builder whose companyCode was never
 * set builds 0, the int default.
 */
package de.kfz3000.jgeneric.api;

/**
 * Anfrage, die nur eine Firmennummer trägt.
 */
public record CompanyCodeRequest(int companyCode)
{

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private int companyCode;

		public Builder companyCode(int companyCode)
		{
			this.companyCode = companyCode;
			return this;
		}

		public CompanyCodeRequest build()
		{
			return new CompanyCodeRequest(companyCode);
		}
	}

}
