/*
 * Checks that PrintJobCreated and PrintJobUpdated both bind from one flat JSON object using a
 * plain Jackson ObjectMapper, with no extra module or configuration. Both classes read the same
 * text, so a key that one class lacks must not make its binding fail.
 */
package de.kfz3000.generic.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.kfz3000.globals.print.DocumentType;
import de.kfz3000.globals.print.PostProcessingType;
import de.kfz3000.globals.print.PrintVariation;

class PrintJobMessageTest
{
	@Test
	void flatJsonBindsWithPlainObjectMapper() throws Exception
	{
		String flat = "{\"id\":12,\"automatik\":true,\"autosend\":false,\"nachverarbeitung\":2,\"belegnummer\":\"R-4711\","
				+ "\"belegart\":1,\"belegteil\":\"O\",\"kdnr\":\"10023\",\"mail\":\"kunde@example.org\",\"ursprung\":\"M100\","
				+ "\"drucktyp\":4,\"status\":3,\"error\":\"Drucker aus\",\"filename\":\"R-4711.xml\"}";
		ObjectMapper objectMapper = new ObjectMapper();

		PrintJobCreated created = objectMapper.readValue(flat, PrintJobCreated.class);
		assertEquals(12, created.getId());
		assertTrue(created.isAutomatik());
		// Numeric codes map onto enums: nachverarbeitung 2 gives PostProcessingType.MAIL, belegart
		// 1 gives DocumentType.RECHNUNG and drucktyp 4 gives PrintVariation.XRECHNUNG.
		assertEquals(PostProcessingType.MAIL, created.getNachverarbeitung());
		// The all-lower-case JSON keys belegnummer and filename must reach getBelegNummer and
		// getFileName.
		assertEquals("R-4711", created.getBelegNummer());
		assertEquals(DocumentType.RECHNUNG, created.getBelegart());
		assertEquals("10023", created.getKdnr());
		assertEquals("kunde@example.org", created.getMail());
		assertEquals(PrintVariation.XRECHNUNG, created.getDrucktyp());

		PrintJobUpdated updated = objectMapper.readValue(flat, PrintJobUpdated.class);
		assertEquals(12, updated.getId());
		assertEquals(3, updated.getStatus());
		assertEquals("Drucker aus", updated.getError());
		assertEquals("R-4711.xml", updated.getFileName());
	}
}
