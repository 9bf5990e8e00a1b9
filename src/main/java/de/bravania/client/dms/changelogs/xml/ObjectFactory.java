/*
 * Registry through which JAXB creates the two bound changelog types and wraps a ChangelogsDef as
 * the root element "changelogs" in the changelogs namespace, both for reading and for writing.
 */
package de.bravania.client.dms.changelogs.xml;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * Wurzelelement ist "changelogs"; es wird als JAXBElement&lt;ChangelogsDef&gt; gelesen und
 * geschrieben.
 */
@XmlRegistry
public class ObjectFactory
{
	private final static QName	_Changelogs_QNAME	= new QName("http://www.bravania.de/client/changelogs", "changelogs");

	public ObjectFactory()
	{
	}

	public ChangelogsDef createChangelogsDef()
	{
		return new ChangelogsDef();
	}

	public ChangelogDef createChangelogDef()
	{
		return new ChangelogDef();
	}

	@XmlElementDecl(namespace = "http://www.bravania.de/client/changelogs", name = "changelogs")
	public JAXBElement<ChangelogsDef> createChangelogs(ChangelogsDef value)
	{
		// The null scope marks the element as global, and ChangelogsDef.class fixes the type that
		// is bound under this name.
		return new JAXBElement<ChangelogsDef>(_Changelogs_QNAME, ChangelogsDef.class, null, value);
	}
}
