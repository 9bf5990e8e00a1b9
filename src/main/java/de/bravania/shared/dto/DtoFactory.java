package de.bravania.shared.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Hält je Firmennummer genau ein {@link CompanyDto}.
 */
public class DtoFactory
{
	private static final DtoFactory		instance	= new DtoFactory();

	private final Map<Integer, CompanyDto>	companies	= new HashMap<>();

	private DtoFactory()
	{
	}

	public static DtoFactory getInstance()
	{
		return instance;
	}

	/**
	 * Liefert die bereits bekannte Firma zur Nummer, sonst wird sie mit der Bezeichnung angelegt. Eine ohne
	 * Bezeichnung angelegte Firma (z.B. beim Autologin) erhält die Bezeichnung hier.
	 */
	public synchronized CompanyDto createOrGetCompany(int companyCode, String name)
	{
		CompanyDto company = companies.get(companyCode);
		if (company == null)
		{
			company = new CompanyDto(companyCode, name);
			companies.put(companyCode, company);
		}
		else if (company.getName() == null)
			company.setName(name);
		return company;
	}
}
