/*
 * Immutable result of the DAT3 dialog, holding the kind of outcome, the contract type and the
 * returned file. The two shared constants cover outcomes that carry neither a contract type nor a
 * file. Every other result is built through CreateDAT3Return, because the constructor is private.
 */
package de.bravania.client.dms.tools.dat3;

import java.io.File;

/**
 * Ergebnis des DAT3 Dialogs: Art der Rückgabe, bei Vorgängen der Vorgangstyp und die
 * Rückgabedatei.
 */
public class DAT3Return
{
	public static enum ReturnType
	{
		CANCELLED, ASYNCHRONOUS, APPROVED_CONTRACT, APPROVED_IDENTIFICATION
	}

	/**
	 * Both constants hold null for the contract type and the file, so callers must check
	 * getReturnType before they use getContractType or getFile.
	 */
	public static final DAT3Return asynchronReturn = new DAT3Return(ReturnType.ASYNCHRONOUS, null, null);
	public static final DAT3Return cancelledReturn = new DAT3Return(ReturnType.CANCELLED, null, null);

	private final ReturnType returnType;
	private final ContractType contractType;
	private final File file;

	private DAT3Return(ReturnType returnType, ContractType contractType, File file)
	{
		this.returnType = returnType;
		this.contractType = contractType;
		this.file = file;
	}

	public static DAT3Return CreateDAT3Return(ReturnType returnType, ContractType contractType, File file)
	{
		return new DAT3Return(returnType, contractType, file);
	}

	public ReturnType getReturnType()
	{
		return returnType;
	}

	public ContractType getContractType()
	{
		return contractType;
	}

	public File getFile()
	{
		return file;
	}
}
