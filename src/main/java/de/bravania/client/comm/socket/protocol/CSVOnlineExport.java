/*
 * Relays a line-based socket protocol into an OnlineExporter and answers every command with a
 * "+OK" or "-ERR ..." reply text. "EXPORTLINE " hands the rest of the line to the exporter as one
 * CSV line, and "ABOARD " hands over a reason. "CLOSE" closes the socket connection first and then
 * the exporter. Any other input also ends the connection. A new connection is refused at once in
 * processConnection, so the handler only works on input.
 */
package de.bravania.client.comm.socket.protocol;

import de.bravania.client.comm.socket.ConnectionHandler;
import de.bravania.client.comm.socket.ProtocolException;
import de.bravania.client.comm.socket.ProtocolHandler;
import de.bravania.client.dms.tools.onlineexporter.ExportException;
import de.bravania.client.dms.tools.onlineexporter.OnlineExporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVOnlineExport implements ProtocolHandler {

  private static final Logger LOG = LoggerFactory.getLogger(CSVOnlineExport.class);

  private ConnectionHandler connectionHandler;

  private OnlineExporter exporter = null;

  public CSVOnlineExport(ConnectionHandler connectionHandler, OnlineExporter exporter) {
    this.connectionHandler = connectionHandler;
    this.exporter = exporter;
  }

  @Override
  public String processConnection() throws ProtocolException {
    // Closes immediately on connect and returns the error text as the reply.
    connectionHandler.closeConnection();
    return "-ERR Unsupported use";
  }

  @Override
  public String processInput(String input) throws ProtocolException {
    LOG.trace("Protocol input: " + input);

    if (input.startsWith("EXPORTLINE ")) {
      // The prefix includes its trailing space, so "EXPORTLINE a;b" passes "a;b", while a bare
      // "EXPORTLINE" drops to the unknown-command branch.
      String csvLine = input.substring("EXPORTLINE ".length());
      try {
        exporter.exportCSVLine(csvLine);
        return "+OK";
      } catch (ExportException e) {
        LOG.error("Es gabe eine Fehlermeldung w\u00e4hrend des Exports: " + e.getLocalizedMessage(), e);
        return "-ERR " + e.getLocalizedMessage();
      }
    }
    if (input.startsWith("ABOARD ")) {
      String reason = input.substring("ABOARD ".length());
      exporter.aboard(reason);
      return "+OK";
    }
    if (input.equals("CLOSE")) {
      // The connection is closed before the exporter, so it is closed even when exporter.close()
      // fails and the -ERR reply is returned.
      connectionHandler.closeConnection();
      try {
        exporter.close();
        return "+OK";
      } catch (ExportException e) {
        LOG.error("Es gabe eine Fehlermeldung beim Close: " + e.getLocalizedMessage(), e);
        return "-ERR " + e.getLocalizedMessage();
      }
    }

    // Unknown commands, including an empty line, end the connection.
    connectionHandler.closeConnection();
    return "-ERR Command not unterstood";
  }

  @Override
  public String processDisconnection() throws ProtocolException {
    return "+GOODBYE";
  }


}
