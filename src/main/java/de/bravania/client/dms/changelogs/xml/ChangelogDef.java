package de.bravania.client.dms.changelogs.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Die Änderungen einer Version. Die id steigt mit jeder Version; sie entscheidet, welche Changelogs
 * ein Benutzer schon gesehen hat.
 * 
 * <pre>
 * &lt;changelog id="42" version="6.3.0" date="2024-03-01"&gt;
 *   &lt;title&gt;...&lt;/title&gt;
 *   &lt;entry&gt;...&lt;/entry&gt;
 * &lt;/changelog&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changelog_def", propOrder = {
		"title",
		"entry"
})
public class ChangelogDef
{
	protected String				title;
	@XmlElement(required = true)
	protected List<String>			entry;
	@XmlAttribute(name = "id", required = true)
	protected long					id;
	@XmlAttribute(name = "version")
	protected String				version;
	@XmlAttribute(name = "date")
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar	date;

	/**
	 * @return der Titel, oder null
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * @return die Liste selbst, keine Kopie; nie null
	 */
	public List<String> getEntry()
	{
		if (entry == null)
		{
			entry = new ArrayList<String>();
		}
		return this.entry;
	}

	public long getId()
	{
		return id;
	}

	/**
	 * @return die Version, oder null
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * @return das Datum, oder null
	 */
	public XMLGregorianCalendar getDate()
	{
		return date;
	}
}
