package de.bravania.shared.dto;

/**
 * Eine Firma des DMS. Instanzen entstehen nur über {@link DtoFactory#createOrGetCompany(int, String)}.
 */
public class CompanyDto
{
	private final int		companyCode;
	private String			name;

	CompanyDto(int companyCode, String name)
	{
		this.companyCode = companyCode;
		this.name = name;
	}

	public int getCompanyCode()
	{
		return companyCode;
	}

	public String getName()
	{
		return name;
	}

	void setName(String name)
	{
		this.name = name;
	}
}
