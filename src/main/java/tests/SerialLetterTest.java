/*
 * Feeds each line of a CSV file to a serial-letter exporter built from a .docx template, after
 * loading the client config from a local fakehome directory.
 */
package tests;

import de.bravania.client.ClientImpl;
import de.bravania.client.dms.tools.DMSTools;
import de.bravania.client.dms.tools.onlineexporter.OnlineExporter;
import de.bravania.share.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.swing.UIManager;

public class SerialLetterTest
{
	public static void main(String[] args)
		throws Exception
	{
        // When Utils.getOS() returns 2 the Windows look and feel is tried, and any failure leaves
        // the default in place.
        if (Utils.getOS() == 2)
        {
            try
            {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            }
            catch (Exception e)
            {
            }
        }
        else if (Utils.getOS() == 1)
        {
        }
        
		ClientImpl.loadConfig(new File("fakehome"));
		
		File testCSV = new File("fakedms/tmp/serienbrief_fahrzeuge_weniger.csv");
		File vorlage = new File("fakedms/dokument/vorlage.docx");
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(testCSV), "ISO8859-1"));
		OnlineExporter exporter = DMSTools.serielLetterExport(null, vorlage,"Test-Liste",null);
		String line = null;
 		try
		{
			while ((line = in.readLine()) != null)
			{

				// Pauses 0 to 24 ms before each line, since the cast truncates a random double
				// below 25.
				Thread.sleep((long)(Math.random()*25.));
				exporter.exportCSVLine(line);

			}
		}
		finally
		{
			// The exporter is closed before the reader, even when a line fails.
			exporter.close();
			in.close();
		}
	}
	

}
