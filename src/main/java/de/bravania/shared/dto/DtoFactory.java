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
	 * Liefert die bereits bekannte Firma zur Nummer, sonst wird sie mit der Bezeichnung angelegt.
	 */
	public synchronized CompanyDto createOrGetCompany(int companyCode, String name)
	{
		CompanyDto company = companies.get(companyCode);
		if (company == null)
		{
			company = new CompanyDto(companyCode, name);
			companies.put(companyCode, company);
		}
		return company;
	}
}
