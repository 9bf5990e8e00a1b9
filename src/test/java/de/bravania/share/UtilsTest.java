/*
 * Tests two Utils helpers: reading a binary version.dat into a Version, and rolling the log after
 * the logger was reconfigured with the SQL appender.
 */
package de.bravania.share;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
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
			// The values 7, 6, 2 and 1887 come back as "7.6.2+1887", with the build after the
			// plus.
			for (int value : new int[] { 7, 6, 2, 1887 })
				out.writeInt(value);
		}

		Version version = Utils.getVersionFromVersionFile(versionFile);

		assertEquals("7.6.2+1887", version.toString());
	}

	/** After reconfiguring with the SQL appender, two rollovers on one day leave two archives next to the log file. */
	@Test
	void rolloversAfterReconfigureKeepArchivesInLogFolder(@TempDir Path dir) throws Exception
	{
		Utils.configureLogger(dir.resolve("client.log").toFile(), Level.INFO, Level.INFO, true);
		Utils.reconfigureLoggerWithSQLAppender();
		LoggerContext context = LoggerContext.getContext(false);
		// The rolling appender is looked up by its configured name, so that rollovers can be
		// forced.
		RollingFileManager manager = ((RollingFileAppender) context.getConfiguration().getAppender("file-appender")).getManager();
		try
		{
			for (int i = 0; i < 2; i++)
			{
				LogManager.getLogger("de.bravania.UtilsTest").info("Zeile " + i);
				manager.rollover();
			}
			// Gives the rollovers a second to finish before the directory is counted.
			Thread.sleep(1000);
			// Three entries: the current client.log plus one archive per rollover.
			assertEquals(3, dir.toFile().list().length);
		}
		finally
		{
			// Reloads the context's configuration in place of the one set up here, so later tests
			// keep no appenders bound to this directory.
			context.reconfigure();
		}
	}
}
