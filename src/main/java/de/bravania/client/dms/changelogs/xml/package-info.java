/**
 * Das Format von changelog.dat im Programmpfad des DMS. Alle Elemente liegen in diesem Namespace,
 * Attribute bleiben unqualifiziert.
 */
@XmlSchema(namespace = "http://www.bravania.de/client/changelogs", elementFormDefault = XmlNsForm.QUALIFIED)
package de.bravania.client.dms.changelogs.xml;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
