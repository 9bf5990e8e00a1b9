/*
 * Runs de.renvofen.commons.Utils.parseArguments on one long string and discards the result, so
 * only the parser's own output or an exception can be observed.
 */
package tests;

import de.renvofen.commons.Utils;

public class ParamsTest {

    public static void main(String[] args) {
        // The string mixes empty quoted values, doubled quotes inside quoted values, a name with
        // no value, and a name repeated twice with two values each time.
        String params = "--message \"\" --customerNr \"99999\" --customerName \"Eine \"\"Musterwaren\"\"-Handels AG&Partner\" --customerStreet \"Beispielweg 1\" --customerPlz \"00000\" --customerCity \"Musterstadt\" --salutation \"Sehr geehrte Damen und Herren\" --salutationName \"\" --senderProgram \"201KFZ\" --isCustomer --phoneNumber \"012345678901\" \"Eine \"\"Musterwaren\"\"-Handels AG&Partner(g:)\" --phoneNumber \"019876543210\" \"Eine Musterwaren-Handels AG&Partner(m:)\"";
        Utils.parseArguments(params);
    }

}
