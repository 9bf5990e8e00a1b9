/*
 * Runs COBOL programs on the DMS server instead of locally. callProgram turns each String or
 * Integer argument into a CobolParameterDto JSON entry and sends a "core"/"executeCobolProgram"
 * generic request through the client's server engine. It then writes the returned values back into
 * the caller's array, position by position. Apart from the lifecycle state the engine keeps no
 * state, and initEngine and setDebugging do nothing. The CobolParameterList variant passes that
 * list's array, so results land there as well.
 */
package de.bravania.client.dms.cobol;

import de.dmsserver.api.comm.endpoint.ServiceException;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.bravania.client.AbstractEngine;
import de.bravania.client.ClientImpl;
import de.bravania.client.Engine;
import de.bravania.client.EngineException;
import de.bravania.client.EngineShutdownWorker;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.shared.dto.CobolParameterDto;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Cobolengine, die mittels des DMS-Servers verwendet wird
 * 
 * 
 */
public class DMSServerCobolEngine extends AbstractEngine implements CobolEngine {

  private static final Logger LOG = LoggerFactory.getLogger(DMSServerCobolEngine.class);

  @Override
  public void initEngine(DMSEnvironment dmsEnvironment) throws EngineException {
    // Erst mal passiert nichts
  }

  @Override
  public void setDebugging(boolean debug) {
    // Bedeutung unbekannt
  }

  @Override
  public void startEngine() throws EngineException {
    setEngineState(Engine.EngineState.STARTING);
    setEngineState(Engine.EngineState.STARTED);
  }

  @Override
  public void shutdownEngine(boolean wait) throws EngineException {
    if (!wait) {
      // A non-waiting shutdown is handed to the EngineShutdownWorker and returns at once.
      EngineShutdownWorker.getInstance().addEngineShutdown(this);
      return;
    }

    // Checking the state and setting STOPPING under the lock lets only one caller proceed; a
    // concurrent second call sees STOPPING and returns.
    synchronized (this) {
      if (this.currentEngineState != Engine.EngineState.STARTED) {
        return;
      }
      LOG.trace("Shutdown");
      setEngineState(Engine.EngineState.STOPPING);
    }

    // There is nothing to release, so STOPPED follows directly outside the lock.
    setEngineState(Engine.EngineState.STOPPED);
  }

  /** Aufruf des Cobol-Programms mit der Parameterlist
   * 
   * @param program program-id des Cobol-Programms
   * @param params die Parameterliste für das Cobol-Programm. Die Rückgabewerte werden in der Parameterlist zurückgegeben
   * @throws CobolRuntimeException
   */
  @Override
  public void callProgram(String program, Object[] params) throws CobolRuntimeException {
    try {
      // The guard keeps the string building out of the call when trace is off.
      if (LOG.isTraceEnabled()) {
        LOG.trace("Aufruf Cobol-Programm: " + program);
        LOG.trace("# Übergabeparameter: " + params.length);
        for (int i = 0; i < params.length; i++) {
          LOG.trace("  #" + i + ": '" + params[i] + "'");
        }
      }

      // Request FLOW
      GenericRequest request = new GenericRequest("core", "executeCobolProgram");
      JSONArray cobolParameterArray = new JSONArray();
      request.put("program", program);
      request.put("cobolParameter", cobolParameterArray);
      // Every element must be a non-null String or Integer; for example Integer 42 becomes value
      // "42" with type "int", and a Long is rejected before any request is sent.
      for (Object object : params) {
        CobolParameterDto cobolParameter = new CobolParameterDto();
        cobolParameter.setValue(object.toString());
        if (object instanceof String) {
          cobolParameter.setType("string");
        } else if (object instanceof Integer) {
          cobolParameter.setType("int");
        } else {
          throw new CobolRuntimeException(false, 0,
              "Der Parameter-Typ wird nicht unterstützt: " + object.getClass());
        }
        cobolParameterArray.put(cobolParameter.toJSON());
      }

      GenericResponse response = ClientImpl.getInstance().getServerEngine().getGenericService()
          .sendMessageWithReturn(null, request);

      // The optional result text is only used in the trace output below.
      String result = null;
      if (response.getResponse().has("result")) {
        result = response.getResponse().getString("result");
      }

      // Wert der Parameter aufbereiten, wir brauchen die Änderung, weil Strings in Java immutable sind und wir
      // also den String austauschen und nicht ändern können.
      CobolParameterDto[] cobolParameters =
          CobolParameterDto.parseCobolParameter(response.getResponse().getJSONArray("cobolParameter"));

      // Entries are matched by position, so the server must return at least as many parameters as
      // were sent; for example type "int" or "integer" with value "7" becomes Integer 7.
      for (int i = 0; i < params.length; i++) {
        CobolParameterDto cobolParameter = cobolParameters[i];
        switch (cobolParameter.getType()) {
          case "string":
            params[i] = new String(cobolParameter.getValue());
            break;
          case "int":
          case "integer":
            params[i] = Integer.parseInt(cobolParameter.getValue());
            break;
          default:
            LOG.error(
                "Der vom Server gelieferte Parameter-Typ wird nicht unterstützt und wird als String interpretiert: "
                    + cobolParameter.getType());
            // Unknown types are logged and kept as the raw string value.
            params[i] = new String(cobolParameter.getValue());
        }
      }

      if (LOG.isTraceEnabled()) {
        LOG.trace("Return von Cobol-Programm: " + program);
        LOG.trace("Optionale Ausgabe: " + result);
        LOG.trace("# Returnparameter: " + params.length);
        for (int i = 0; i < params.length; i++) {
          LOG.trace("  #" + i + ": '" + params[i] + " '");
        }
      }
    } catch (ServiceException e) {
      // Service failures map to code -2 and generic failures to -1, both with true as the first
      // argument, whereas the unsupported-type error uses false and 0.
      throw new CobolRuntimeException(true, -2, e.getLocalizedMessage());
    } catch (GenericException e1) {
      throw new CobolRuntimeException(true, -1, e1.getLocalizedMessage());
    }
  }

  /** Aufruf des Cobol-Programms mit der Parameterlist
   * 
   * @param program program-id des Cobol-Programms
   * @param params die Parameterliste für das Cobol-Programm. Die Rückgabewerte werden in der Parameterlist zurückgegeben
   * @throws CobolRuntimeException
   */
  @Override
  public void callProgram(String program, CobolParameterList params) throws CobolRuntimeException {
    // The results are written into the array that getParameter returns.
    callProgram(program, params.getParameter());
  }


}
