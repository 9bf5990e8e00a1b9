/*
 * Hex-dumps the first command-line argument into an in-memory buffer with Utils.Hexdump and prints
 * the result; without an argument, args[0] throws.
 */
package tests;

import de.bravania.share.Utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Teste Zeichensatz mit Hilfe des Hexdumps...
 *
 */
public class Zeichensatz {
	
	public static void main(String[] args) {
		ByteArrayOutputStream outS = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(outS);
		Utils.Hexdump( args[0], out, 10, true);
		System.out.println( new String( outS.toByteArray()));
	}

}
