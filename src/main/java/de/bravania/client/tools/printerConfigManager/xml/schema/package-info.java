/**
 * Places the schema classes' XML elements in one namespace and requires local elements to be
 * qualified.
 */
@XmlSchema(namespace = "http://www.bravania.de/client/printerconfig", elementFormDefault = XmlNsForm.QUALIFIED)
package de.bravania.client.tools.printerConfigManager.xml.schema;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
