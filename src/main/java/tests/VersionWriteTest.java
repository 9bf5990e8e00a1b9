/*
 * Builds a Version 7.6.0 with build 1887, prints it, and writes its six fields as big-endian ints
 * to fakedms/version.dat, replacing any existing file.
 */
package tests;

import de.kfz3000.globals.Version;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class VersionWriteTest {

	public static void main ( String[] args ) throws Exception {
		Version v = new Version();
		v.setMajor( 7 );
		v.setMinor( 6 );
		v.setRevision( 0 );
		v.setPhaseInt( 0 );
		v.setPhaselevel( 0 );
		v.setBuild( 1887 );
		System.out.println( v );
		
		FileOutputStream out = new FileOutputStream( "fakedms/version.dat", false );
		DataOutputStream dOut = new DataOutputStream( out );

		// Field order is the file format: a reader must read six ints in this same order, 24 bytes
		// in total.
		dOut.writeInt( v.getMajor());
		dOut.writeInt( v.getMinor());
		dOut.writeInt( v.getRevision());
		dOut.writeInt( v.getPhaseInt());
		dOut.writeInt( v.getPhaselevel());
		dOut.writeInt( v.getBuild());
		
		dOut.close();
	}
}
