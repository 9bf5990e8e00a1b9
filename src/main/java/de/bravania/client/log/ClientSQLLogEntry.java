/*
 * Converts a Log4j event into a serializable log entry. Known context keys fill typed fields, and
 * all other context keys are collected into a map. Time, logger, thread, level, formatted message
 * and, if present, a stack trace are copied from the event.
 */
package de.bravania.client.log;

import de.renvofen.commons.DateUtils;
import de.renvofen.commons.Utils;
import de.kfz3000.data.types.LogEntry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.util.ReadOnlyStringMap;

public class ClientSQLLogEntry extends LogEntry implements Serializable {
	
	private static final long serialVersionUID = 823069286989835469L;

	
	/**
	 * Builds a detached entry from the event. adjustTimestamps is added to the event's epoch
	 * milliseconds before conversion, so an event at 1000 ms with an adjustment of 500 is stored
	 * as 1500.
	 */
	public static ClientSQLLogEntry ToImmutable(LogEvent logEvent, long adjustTimestamps) {
		ClientSQLLogEntry event = new ClientSQLLogEntry();
		
		ReadOnlyStringMap contextData = logEvent.getContextData();
		final Map<String, Object> undefinedMDC = new HashMap<String, Object>();

        if (contextData != null) {
        	contextData.forEach((key, valueO) -> {
	        	
	        	String value = valueO != null ? valueO.toString() : null;
	        	
	        	switch (key) {
				case "employeeId":
					// Integer.parseInt throws NumberFormatException for both non-numeric text and
					// null, so an unusable value leaves the field at its default.
					try {
						event.employeeId = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						; // nicht von interesse
					}
					break;
				case "companyCode":
					try {
						event.companyCode = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						; // nicht von interesse
					}
					break;
				case "employeeLogin":
					event.employeeLogin = value;
					break;
				case "employeeName":
					event.employeeName = value;
					break;
					
				default:
					// Unrecognised keys keep their string form; a null value is stored as a null
					// entry.
					undefinedMDC.put(key, value);
					break;
				}
	        });
        }
		
		event.time = DateUtils.asLocalDateTime(logEvent.getInstant().getEpochMillisecond() + adjustTimestamps);
		event.loggerName = logEvent.getLoggerName();
		event.threadName = logEvent.getThreadName();
		event.levelName = logEvent.getLevel().toString();
		event.message = logEvent.getMessage().getFormattedMessage();
		
        Throwable thrown = logEvent.getThrown();
        if (thrown != null) {
        	event.stackTrace = Utils.toString(thrown);
        }
        
        // The map is assigned only when it holds entries, so an event with only known keys leaves
        // mdc untouched.
        if (undefinedMDC.size() > 0) {
        	event.mdc = undefinedMDC;
        }
        
        return event;
	}
	
	
	
	
	/**
	 * Private, so instances come only from ToImmutable.
	 */
	private ClientSQLLogEntry() {
	}
}
