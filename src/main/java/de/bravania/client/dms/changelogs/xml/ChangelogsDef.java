package de.bravania.client.dms.changelogs.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Alle Changelogs einer DMS-Installation, je Version ein "changelog"-Element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changelogs_def", propOrder = {
		"changelog"
})
public class ChangelogsDef
{
	protected List<ChangelogDef>	changelog;

	/**
	 * @return die Liste selbst, keine Kopie; nie null
	 */
	public List<ChangelogDef> getChangelog()
	{
		if (changelog == null)
		{
			changelog = new ArrayList<ChangelogDef>();
		}
		return this.changelog;
	}
}
