// Stands in for Ford's VLM service (VIN Level Menu, https://menus-api-europe.superservice.com/ford-vlm/v1/vinLevelMenu/hierarchy): the menu hierarchy of a VIN from a small data set; FHDSalesHost serves it.
package de.bravania.stub.ford;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Die Menüs der bekannten VINs: Ebenen mit Hierarchiecodes ("10", "10.1", …), an den Blättern Servicepakete mit Paketnummer
 * und Arbeitszeit. Ohne hierarchyCode liefert die Anfrage die oberste Ebene, mit dem Code einer Ebene deren Einträge.
 */
class VLMMenus
{
	/** VIN → Modell */
	private static final Map<String, String>		VEHICLES	= Map.of("WF0DXXWPCDFJ62586", "Transit Custom", "WF0JXXGAHJKE54321", "Fiesta");

	/** Modell → Einträge "Hierarchiecode|Name" (Ebene) oder "Hierarchiecode|Name|Paketnummer|Arbeitszeit in Stunden" (Paket) */
	private static final Map<String, List<String>>	MENUS		= Map.of(
			"Transit Custom", List.of(
					"10|Inspektion",
					"10.1|Jahresinspektion",
					"10.1.1|Inspektion 1 Jahr / 30.000 km|TC-INS-1|1.8",
					"10.1.2|Inspektion 2 Jahre / 60.000 km|TC-INS-2|2.6",
					"10.2|Sicherheitsprüfung|TC-SIC-1|0.6",
					"20|Verschleißteile",
					"20.1|Bremsen",
					"20.1.1|Bremsbeläge vorn erneuern|TC-BRV-1|1.1",
					"20.1.2|Bremsflüssigkeit wechseln|TC-BFL-1|0.7"),
			"Fiesta", List.of(
					"10|Inspektion",
					"10.1|Inspektion 1 Jahr / 15.000 km|FI-INS-1|1.2",
					"20|Klimaanlage",
					"20.1|Klimaservice",
					"20.1.1|Klimaservice mit Desinfektion|FI-KLI-1|0.9"));

	/**
	 * @param request	{marketCode, language, hierarchyCode?, vin}
	 * @return	Die Einträge der Ebene
	 * @throws IllegalArgumentException	Marktcode oder Sprache fehlen
	 * @throws NoSuchElementException	Zur VIN gibt es kein Menü oder darin keine Ebene mit dem Hierarchiecode
	 */
	static JSONArray hierarchy(JSONObject request)
	{
		if (request.optString("marketCode").isEmpty() || request.optString("language").isEmpty())
			throw new IllegalArgumentException("marketCode und language müssen angegeben sein");
		String vin = request.optString("vin");
		String model = VEHICLES.get(vin);
		if (model == null)
			throw new NoSuchElementException("Zur VIN " + vin + " gibt es kein Menü");
		String level = request.optString("hierarchyCode");
		boolean levelFound = level.isEmpty();
		JSONArray entries = new JSONArray();
		for (String line : MENUS.get(model))
		{
			String[] fields = line.split("\\|");
			levelFound |= fields[0].equals(level) && fields.length == 2;
			int dot = fields[0].lastIndexOf('.');
			if ((dot < 0 ? "" : fields[0].substring(0, dot)).equals(level))
			{
				JSONObject entry = new JSONObject().put("hierarchyCode", fields[0]).put("name", fields[1]).put("type", fields.length == 2 ? "LEVEL" : "PACKAGE");
				if (fields.length > 2)
					entry.put("packageCode", fields[2]).put("labourTime", Double.parseDouble(fields[3]));
				entries.put(entry);
			}
		}
		if (!levelFound)
			throw new NoSuchElementException("Im Menü der VIN " + vin + " gibt es keine Ebene " + level);
		return entries;
	}
}
