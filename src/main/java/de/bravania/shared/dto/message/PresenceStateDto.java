package de.bravania.shared.dto.message;

/**
 * Onlinestatus eines Mitarbeiters: 0 offline, 1 online, 2 abwesend, 3 länger abwesend, 4 beschäftigt,
 * 9 unsichtbar. Dazu optional ein Statustext.
 */
public class PresenceStateDto
{
	private final int		state;
	private final String	message;

	public PresenceStateDto(int state, String message)
	{
		this.state = state;
		this.message = message;
	}

	public int getState()
	{
		return state;
	}

	/**
	 * @return der Statustext oder null
	 */
	public String getMessage()
	{
		return message;
	}

	public static String stateIdToString(int state)
	{
		switch (state)
		{
			case 0:
				return "offline";
			case 1:
				return "online";
			case 2:
				return "abwesend";
			case 3:
				return "länger abwesend";
			case 4:
				return "beschäftigt";
			case 9:
				return "unsichtbar";
			default:
				return "unbekannt (" + state + ")";
		}
	}
}
