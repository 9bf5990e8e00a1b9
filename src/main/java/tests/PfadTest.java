/*
 * Reports whether the running code was loaded from an app directory below the user's APPDATA
 * folder. main builds that directory and passes it to the check. The check finds the code source
 * of Starter and turns it into a URI. Without an authority it compares the location's parent
 * directory with the given directory; with one, it compares path strings with the authority and
 * jar name removed.
 */
package tests;

import de.bravania.starter.Starter;
import de.bravania.starter.StarterException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PfadTest {

    public static void main(String[] args) throws StarterException {
        // If APPDATA is unset, getenv returns null and the concatenation produces a path that
        // starts with the text null.
        File localClientBasePath = new File(System.getenv("APPDATA") + File.separatorChar + "Beispielhersteller" + File.separatorChar + "BRAVANIA Client");
        File localClientBinPath = new File(localClientBasePath, "app");
    
        boolean localInstance = checkIfRunningProcessIsLocatedInGivenPath(localClientBinPath);
        System.out.println("Dies ist eine lokale Instanz: " + localInstance);
        
        
    }
    
   private static boolean checkIfRunningProcessIsLocatedInGivenPath(File localAppPath) throws StarterException {
        if (localAppPath == null) {
            throw new StarterException("Fehler beim Ermitteln des Pfades der aktuell laufenden Instanz: Der Vergleichspfad ist null");
        }
        
        URL urlOfJARFile = null;
        try {
            // Reading the code source can fail with a SecurityException. The fallback then uses
            // the URL of Starter's own class file resource.
            urlOfJARFile = Starter.class.getProtectionDomain().getCodeSource().getLocation();
        } catch (SecurityException e) {
            urlOfJARFile = Starter.class.getResource(Starter.class.getSimpleName() + ".class");
        }

        if (urlOfJARFile == null) {
            throw new StarterException("Fehler beim Ermitteln des Pfades der aktuell laufenden Instanz: Es konnte kein Pfad für die aktuelle Instanz festgestetllt werden");
        }
        try {
            URI uriOfJar = urlOfJARFile.toURI();
            File currentPath = null;
            String authority = uriOfJar.getAuthority();
            if (authority != null) {
                URI uriOfPath = localAppPath.toURI();
                System.out.println("Die zu einer URI konvertierten URL besitzt eine Authority: '" + uriOfJar.getAuthority() + "'. Es wird eine alternative Schreibweise versucht.");
                System.out.println(uriOfPath.toASCIIString());
                System.out.println(uriOfJar.toASCIIString());
                // Authority-Anteil und optionalen JAR-Namen entfernen, um nur die Pfade zu vergleichen
                Pattern p = Pattern.compile("^(file:)?/+" + authority + "(.*?)/?(DMSClient.jar)?$");
                Matcher m = p.matcher(uriOfPath.toASCIIString());
                if(m.matches()) {
                    uriOfPath = new URI(m.group(2));
                }
                m = p.matcher(uriOfJar.toASCIIString());
                if(m.matches()) {
                    uriOfJar = new URI(m.group(2));
                }
                // The method returns here, so the path output below only runs for URIs without an
                // authority.
                return uriOfJar.equals(uriOfPath);
            } else {
                // The parent of the code source is the jar's directory, e.g. .../app/DMSClient.jar
                // gives .../app, which File.equals then compares with the given path.
                currentPath = new File(uriOfJar).getParentFile();
            }
            System.out.println("Konvertiertes Parent-File-Objekt ist " + currentPath.getAbsolutePath());
            System.out.println("Vergleiche '" + currentPath + "' mit '" + localAppPath + "'");
            return localAppPath.equals(currentPath);
        } catch (URISyntaxException e) {
            throw new StarterException("Fehler beim Ermitteln des Pfades der aktuell laufenden Instanz: " + e.getLocalizedMessage(), e);
        }

    }
}
