/*
 * Reads a printer configuration file with XMLWorker, changes one env value in the object tree,
 * writes the file back and reads it again. The checks show that the printers, the other target,
 * the refs and the continueOnHit attribute survive the round trip unchanged. A final check on the
 * raw text shows that writing adds none of the checked names the input lacked.
 */
package de.bravania.client.tools.printerConfigManager.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.bravania.client.tools.printerConfigManager.xml.schema.PrinterconfigDef;
import de.bravania.client.tools.printerConfigManager.xml.schema.TargetDef;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLWorkerTest {

	@Test
	void readChangeWriteKeepsTheOtherEntries(@TempDir Path dir) throws Exception {
		Path path = dir.resolve("printers.xml");
		Files.writeString(path, """
				<printerconfig xmlns="http://www.bravania.de/client/printerconfig">
				  <printers><printer ref="p1"><name>Laser</name></printer></printers>
				  <targets continueOnHit="true">
				    <target username="mmu" hostname="ws01"><env env="DRUCKER_A" ref="p1"/><env env="DRUCKER_B" value="x"/></target>
				    <target hostname="ws01"><env env="DRUCKER_A" value="y"/></target>
				  </targets>
				</printerconfig>
				""");

		PrinterconfigDef config = XMLWorker.readConfigFromFile(path);
		// Only the second env of the first target (DRUCKER_B) changes, from x to z; DRUCKER_A
		// keeps its ref p1.
		config.getTargets().getTarget().get(0).getEnv().get(1).setValue("z");
		XMLWorker.writeConfigToFile(config, path);

		PrinterconfigDef reread = XMLWorker.readConfigFromFile(path);
		assertEquals("Laser", reread.getPrinters().getPrinter().get(0).getName());
		assertEquals("p1", reread.getPrinters().getPrinter().get(0).getRef());
		TargetDef first = reread.getTargets().getTarget().get(0);
		assertEquals("p1", first.getEnv().get(0).getRef());
		assertEquals("z", first.getEnv().get(1).getValue());
		TargetDef second = reread.getTargets().getTarget().get(1);
		// The second target had no username attribute; after the round trip it must still be null,
		// not an empty string.
		assertEquals(null, second.getUsername());
		assertEquals("y", second.getEnv().get(0).getValue());
		assertEquals(true, reread.getTargets().isContinueOnHit());
		String xml = Files.readString(path);
		// The input contains neither searchSequence nor duplicateDealing, and no empty username,
		// so finding any of them means writing added them.
		assertFalse(xml.contains("searchSequence") || xml.contains("duplicateDealing") || xml.contains("username=\"\""), xml);
	}
}
