package de.bravania.client.tools.printerConfigManager.xml;

import de.bravania.client.tools.printerConfigManager.xml.schema.PrinterconfigDef;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.nio.file.Path;

/**
 * Liest und schreibt die Druckerkonfiguration als XML-Datei.
 */
public class XMLWorker {

	/**
	 * Schreibt die Konfiguration formatiert in UTF-8. Ein Fehler wird als IllegalStateException
	 * gemeldet.
	 */
	public static void writeConfigToFile(PrinterconfigDef config, Path path) {
		try {
			Marshaller marshaller = JAXBContext.newInstance(PrinterconfigDef.class).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.marshal(config, path.toFile());
		} catch (JAXBException e) {
			throw new IllegalStateException("Die Drucker-Config konnte nicht nach " + path + " geschrieben werden", e);
		}
	}

	/**
	 * Liest die Konfiguration. Ein Fehler wird als IllegalStateException gemeldet.
	 */
	public static PrinterconfigDef readConfigFromFile(Path path) {
		try {
			Unmarshaller unmarshaller = JAXBContext.newInstance(PrinterconfigDef.class).createUnmarshaller();
			return (PrinterconfigDef) unmarshaller.unmarshal(path.toFile());
		} catch (JAXBException e) {
			throw new IllegalStateException("Die Drucker-Config " + path + " konnte nicht gelesen werden", e);
		}
	}
}
