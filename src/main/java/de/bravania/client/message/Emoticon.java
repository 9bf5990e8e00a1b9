package de.bravania.client.message;

import de.bravania.client.ui.IconUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

/**
 * Die Emoticons des Chats. Jedes hat mindestens einen Code, der im Nachrichtentext für das Bild
 * steht; der erste ist der, den die Auswahl einfügt.
 */
public enum Emoticon
{
	Smile("smile", ":-)", ":)"),
	Wink("wink", ";-)", ";)"),
	Grin("grin", ":-D", ":D"),
	Sad("sad", ":-(", ":("),
	Tongue("tongue", ":-P", ":P"),
	Surprised("surprised", ":-O", ":O"),
	Cool("cool", "8-)");

	private static final Collection<Emoticon>	EMOTICONS	= Collections.unmodifiableList(Arrays.asList(values()));

	private final String						iconName;
	private final String[]						codes;

	private Emoticon(String iconName, String... codes)
	{
		this.iconName = iconName;
		this.codes = codes;
	}

	public static Collection<Emoticon> getEmoticons()
	{
		return EMOTICONS;
	}

	/**
	 * @return das Bild aus /icons/emoticons, oder null, wenn es fehlt
	 */
	public Icon getIcon()
	{
		return IconUtils.loadIcon(getIconPath());
	}

	/**
	 * @return der Pfad des Bildes im Klassenpfad
	 */
	String getIconPath()
	{
		return "/icons/emoticons/" + iconName + ".png";
	}

	/**
	 * @return die Codes; der Aufrufer darf das Array nicht ändern
	 */
	public String[] getCodes()
	{
		return codes;
	}
}
