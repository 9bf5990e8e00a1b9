package de.bravania.client.dms.tools.dat3;

/**
 * Vorgangstypen der DAT. Der Name der Konstante wird als responseType an das DMS gemeldet.
 * Fahrzeuginstandsetzung_Extern steht für eine lokal eingeladene DAT-Datei und hat keinen
 * Vorgangstyp bei der DAT.
 */
public enum ContractType
{
	Fahrzeuginstandsetzung("vro_calculation"),
	Bewertung("vro_valuation"),
	Fahrzeuginstandsetzung_Extern(null);

	private final String datClaimType;

	private ContractType(String datClaimType)
	{
		this.datClaimType = datClaimType;
	}

	/**
	 * Liefert den Vorgangstyp zum Vorgangstyp-Text der DAT
	 * 
	 * @param datClaimType
	 * @return der Vorgangstyp oder null, wenn er unbekannt ist
	 */
	public static ContractType findValue(String datClaimType)
	{
		if (datClaimType != null)
		{
			for (ContractType contractType : values())
			{
				if (datClaimType.equalsIgnoreCase(contractType.datClaimType))
				{
					return contractType;
				}
			}
		}
		return null;
	}
}
