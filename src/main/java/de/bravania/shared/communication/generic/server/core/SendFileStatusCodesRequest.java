/*
 * Collects file status codes, each turned into JSON when added, and wraps the collected array
 * under one key for the request body.
 */
package de.bravania.shared.communication.generic.server.core;

import de.bravania.shared.dto.FileStatusCodeDto;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parameter für core/sendFileStatusCodes: eine Liste von Datei-Statuscodes.
 */
public class SendFileStatusCodesRequest
{
	private final JSONArray	fileStatusCodes	= new JSONArray();

	public void add(FileStatusCodeDto fileStatusCode)
	{
		fileStatusCodes.put(fileStatusCode.toJSON());
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		// The array itself is put, so codes added after this call also show up in JSON returned
		// earlier.
		json.put("fileStatusCodes", fileStatusCodes);
		return json;
	}
}
