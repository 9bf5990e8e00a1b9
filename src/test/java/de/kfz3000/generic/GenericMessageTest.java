/*
 * Checks that GenericRequest and GenericResponse keep their fields when written with toString and
 * read back with parseFrom. It also checks that parseFrom on a response turns an error reply made
 * by GenericException.toJSON into a thrown GenericException carrying its code and message, and
 * that malformed text raises GenericFormatException. Every input is built by hand, so no
 * connection is involved.
 */
package de.kfz3000.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import de.kfz3000.ErrorCode;

class GenericMessageTest
{
	@Test
	void requestAndResponseSurviveTheirTextForm() throws GenericException
	{
		GenericRequest request = GenericRequest.build("core", "getEmployeeById", new JSONObject().put("id", 7));
		request.setDestination("server::local");
		GenericRequest parsed = GenericRequest.parseFrom(request.toString());
		assertEquals("core", parsed.getTarget());
		assertEquals("getEmployeeById", parsed.getMethod());
		assertEquals(7, parsed.getParams().getInt("id"));
		assertEquals("server::local", parsed.getDestination());

		// A request whose text has no params object still parses and gets an empty params object
		// rather than null. Keys of its header object become extra headers.
		GenericRequest withoutParams = GenericRequest.parseFrom("{\"target\":\"DAT3\",\"method\":\"showInterfaceDialog\",\"header\":{\"hwnd\":\"0x1A\"}}");
		assertEquals(0, withoutParams.getParams().length());
		assertEquals("0x1A", withoutParams.getExtraHeader("hwnd"));

		GenericResponse response = new GenericResponse(new JSONObject().put("time", "12:00"));
		assertEquals("12:00", GenericResponse.parseFrom(response.toString()).getResponse().getString("time"));
		// EMPTY_RESPONSE survives the round trip with a null response object, not an empty one.
		assertNull(GenericResponse.parseFrom(GenericResponse.EMPTY_RESPONSE.toString()).getResponse());
	}

	@Test
	void errorReplyIsThrownByParseFrom()
	{
		String reply = new GenericException(ErrorCode.PARAMETER_MISSING, "timeout").toJSON().toString();
		GenericException e = assertThrows(GenericException.class, () -> GenericResponse.parseFrom(reply));
		assertEquals(ErrorCode.PARAMETER_MISSING, e.getErrorCode());
		assertEquals("timeout", e.getMessage());

		// An exception built without a code must come back as ErrorCode.UNSPECIFIED.
		String unspecified = new GenericException("Target nicht gefunden").toJSON().toString();
		e = assertThrows(GenericException.class, () -> GenericResponse.parseFrom(unspecified));
		assertEquals(ErrorCode.UNSPECIFIED, e.getErrorCode());
	}

	@Test
	void badTextIsAFormatError()
	{
		assertThrows(GenericFormatException.class, () -> GenericRequest.parseFrom("kein json"));
		// Text that is valid JSON but lacks a target, or a response field holding an array instead
		// of an object, must also fail as a format error.
		assertThrows(GenericFormatException.class, () -> GenericRequest.parseFrom("{\"method\":\"x\"}"));
		assertThrows(GenericFormatException.class, () -> GenericResponse.parseFrom("{\"response\":[1]}"));
	}
}
