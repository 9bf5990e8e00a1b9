/*
 * Builds a Swing panel of three action buttons, each next to a wrapping text area that describes
 * it, under a note spanning both columns. All components are created from the constructor and
 * exposed by getters. The panel attaches no listeners, so callers wire the buttons and may restyle
 * the text areas.
 */
package de.bravania.client.tools.tests;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Form of the Ford OWS triggers: one button per request, each with a describing text, and a general
 * note at the top. LocalTests turns the texts into label-like components.
 */
class FordTestPanel extends JPanel {

    public FordTestPanel() {
        initComponents();
    }

    public JTextArea getNotesInfo() {
        return notesInfo;
    }

    public JTextArea getClaimStatusInfo() {
        return claimStatusInfo;
    }

    public JTextArea getClaimStatusReconciliationInfo() {
        return claimStatusReconciliationInfo;
    }

    public JTextArea getTestFilesInfo() {
        return testFilesInfo;
    }

    public JButton getClaimStatusButton() {
        return claimStatusButton;
    }

    public JButton getClaimStatusReconciliationButton() {
        return claimStatusReconciliationButton;
    }

    public JButton getGenerateTestFilesButton() {
        return generateTestFilesButton;
    }

    private void initComponents() {
        notesInfo = new JTextArea();
        claimStatusButton = new JButton();
        claimStatusInfo = new JTextArea();
        claimStatusReconciliationButton = new JButton();
        claimStatusReconciliationInfo = new JTextArea();
        generateTestFilesButton = new JButton();
        testFilesInfo = new JTextArea();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        // Buttons at a common width in column 0, their descriptions wrap in column 1.
        setLayout(new MigLayout(
            "hidemode 3,gapx 10,gapy 10",
            // columns
            "[200px,fill]" +
            "[350px,grow,fill]",
            // rows
            "[]" +
            "[]" +
            "[]" +
            "[]"));

        // The note says the buttons start the interface processing on the DMSServer at once,
        // regardless of the configured schedule.
        notesInfo.setText("Die Schaltflächen lösen die Verarbeitung der Ford-OWS-Schnittstelle sofort auf dem DMSServer aus, "
            + "unabhängig vom eingestellten Zeitplan.");
        // Wrapping by word lets the note break inside the growing 350 px column instead of
        // widening the panel.
        notesInfo.setLineWrap(true);
        notesInfo.setWrapStyleWord(true);
        // cell 0 0 2 1 spans both columns, so the note runs over the full width above the button
        // rows.
        add(notesInfo, "cell 0 0 2 1");

        claimStatusButton.setText("Claim-Status");
        // aligny top keeps each button level with the first line of its description when that text
        // wraps onto several lines.
        add(claimStatusButton, "cell 0 1,aligny top");

        // The description says this queries the status of submitted warranty claims.
        claimStatusInfo.setText("Fragt den Status der eingereichten Garantieanträge bei Ford ab.");
        claimStatusInfo.setLineWrap(true);
        claimStatusInfo.setWrapStyleWord(true);
        add(claimStatusInfo, "cell 1 1");

        claimStatusReconciliationButton.setText("Claim-Status-Abgleich");
        add(claimStatusReconciliationButton, "cell 0 2,aligny top");

        // The description says this compares the status of all open warranty claims.
        claimStatusReconciliationInfo.setText("Gleicht den Status aller offenen Garantieanträge mit Ford ab.");
        claimStatusReconciliationInfo.setLineWrap(true);
        claimStatusReconciliationInfo.setWrapStyleWord(true);
        add(claimStatusReconciliationInfo, "cell 1 2");

        generateTestFilesButton.setText("Testdateien erzeugen");
        add(generateTestFilesButton, "cell 0 3,aligny top");

        // The description says this generates test files for the interface on the DMSServer.
        testFilesInfo.setText("Erzeugt auf dem DMSServer Testdateien für die Schnittstelle.");
        testFilesInfo.setLineWrap(true);
        testFilesInfo.setWrapStyleWord(true);
        add(testFilesInfo, "cell 1 3");
    }

    private JTextArea notesInfo;
    private JButton claimStatusButton;
    private JTextArea claimStatusInfo;
    private JButton claimStatusReconciliationButton;
    private JTextArea claimStatusReconciliationInfo;
    private JButton generateTestFilesButton;
    private JTextArea testFilesInfo;
}
