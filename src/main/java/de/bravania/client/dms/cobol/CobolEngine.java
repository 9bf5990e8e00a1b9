package de.bravania.client.dms.cobol;

import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.dms.DMSEnvironment;

/**
 * Ruft Cobol-Programme des DMS auf. Die Rückgabewerte eines Programms ersetzen die übergebenen
 * Parameter.
 */
public interface CobolEngine extends Engine
{
	/**
	 * Bereitet die Engine für die DMS-Umgebung vor, vor startEngine.
	 */
	public void initEngine(DMSEnvironment dmsEnvironment) throws EngineException;

	public void setDebugging(boolean debug);

	/**
	 * @param program program-id des Cobol-Programms
	 * @param params die Parameter; nach dem Aufruf stehen darin die Rückgabewerte
	 */
	public void callProgram(String program, Object[] params) throws CobolRuntimeException;

	/**
	 * @param program program-id des Cobol-Programms
	 * @param params die Parameterliste; nach dem Aufruf stehen darin die Rückgabewerte
	 */
	public void callProgram(String program, CobolParameterList params) throws CobolRuntimeException;
}
