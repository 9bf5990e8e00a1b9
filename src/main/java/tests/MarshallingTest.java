/*
 * Round-trips a changelog XML file through JAXB. The context is built from the generated
 * ObjectFactory, and the file is unmarshalled into a JAXBElement that wraps ChangelogsDef. The
 * number of changelog entries is printed, and the same wrapper is marshalled back to standard
 * output with indentation.
 */
package tests;

import de.bravania.client.dms.changelogs.xml.ChangelogsDef;
import de.bravania.client.dms.changelogs.xml.ObjectFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;

public class MarshallingTest {

    public static void main(String[] args) throws JAXBException {
        File changelogFile = new File("/home/jdoe/Downloads/changelog.dat");
        JAXBContext jaxb = JAXBContext.newInstance(ObjectFactory.class);
        Unmarshaller unmarshaller = jaxb.createUnmarshaller();
        JAXBElement<ChangelogsDef> jaxbChangelogs = (JAXBElement<ChangelogsDef>) unmarshaller.unmarshal(changelogFile);
        ChangelogsDef changelogs = jaxbChangelogs.getValue();
        System.out.println(changelogs.getChangelog().size());
        Marshaller marshaller = jaxb.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        // Marshalling the JAXBElement rather than its value keeps the root element name it was
        // read with.
        marshaller.marshal(jaxbChangelogs, System.out);
        
    }

}
