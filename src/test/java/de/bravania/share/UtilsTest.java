package de.bravania.share;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.kfz3000.globals.Version;

class UtilsTest
{
	/** version.dat holds major, minor, revision and build as four big-endian ints. */
	@Test
	void readsVersionFile(@TempDir Path dir) throws Exception
	{
		File versionFile = dir.resolve("version.dat").toFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(versionFile)))
		{
			for (int value : new int[] { 7, 6, 2, 1887 })
				out.writeInt(value);
		}

		Version version = Utils.getVersionFromVersionFile(versionFile);

		assertEquals("7.6.2+1887", version.toString());
	}
}
