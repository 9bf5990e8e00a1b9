/*
 * Logs one info message through the inherited LOG and exits.
 */
package tests;

public class Verschiedenes extends AbstractTestClass {

	public static void main ( String[] args ) throws Exception {
		
		LOG.info( "" );
		
	}
}
