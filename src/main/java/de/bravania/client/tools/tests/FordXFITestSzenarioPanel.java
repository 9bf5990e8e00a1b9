/*
 * Builds a Swing form with an interface chooser on top and two titled sub-panels below. The first
 * sub-panel holds an evaluation chooser, a trigger id field and the buttons to start a test
 * scenario or return to live operation. The second holds a file upload button. Both sub-panels
 * span the two columns of the outer MigLayout and use their own grids. Everything is created once
 * from the constructor, and callers read the selections and wire the three buttons through the
 * getters, since the panel adds no listeners.
 */
package de.bravania.client.tools.tests;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Form of the Ford XFI test scenarios: target interface, evaluation type and trigger id, the
 * buttons to start a test scenario or switch back to live, and the manual file upload.
 */
class FordXFITestSzenarioPanel extends JPanel {

    public FordXFITestSzenarioPanel() {
        initComponents();
    }

    public JComboBox<String> getTargetInterface() {
        return targetInterface;
    }

    public JComboBox<String> getEvaluationType() {
        return evaluationType;
    }

    public JTextField getTriggerId() {
        return triggerId;
    }

    public JButton getStartTestSzenarioButton() {
        return startTestSzenarioButton;
    }

    public JButton getStartLiveButton() {
        return startLiveButton;
    }

    public JButton getUploadFile() {
        return uploadFile;
    }

    private void initComponents() {
        label1 = new JLabel();
        targetInterface = new JComboBox<>();
        szenarioPanel = new JPanel();
        label2 = new JLabel();
        evaluationType = new JComboBox<>();
        label3 = new JLabel();
        triggerId = new JTextField();
        startTestSzenarioButton = new JButton();
        startLiveButton = new JButton();
        uploadPanel = new JPanel();
        label4 = new JLabel();
        uploadFile = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        // Row 0 holds the interface chooser, and rows 1 and 2 hold the two sub-panels, each
        // spanning both columns.
        setLayout(new MigLayout(
            "hidemode 3,gapx 5",
            // columns
            "[120px,fill]" +
            "[300px,grow,fill]",
            // rows
            "[]" +
            "[]" +
            "[]"));

        label1.setText("Schnittstelle:");
        add(label1, "cell 0 0");

        // LocalTests maps the indexes 0 to 4 to UVS, CU, OTC, RO and RO with the service record,
        // so the order must stay.
        targetInterface.setModel(new DefaultComboBoxModel<>(new String[] {
            "UVS - Used Vehicle Sales",
            "CU - Customer Update",
            "OTC - Over The Counter",
            "RO - Repair Order",
            "RO - Digital Service Record"
        }));
        add(targetInterface, "cell 1 0");

        //======== szenarioPanel ========
        {
            szenarioPanel.setBorder(new TitledBorder("Test-Szenario"));
            // The inner grid has its own 110 px label column, separate from the outer 120 px
            // column, so the inner labels do not align with the interface label.
            szenarioPanel.setLayout(new MigLayout(
                "hidemode 3,gapx 5",
                // columns
                "[110px,fill]" +
                "[grow,fill]",
                // rows
                "[]" +
                "[]" +
                "[]"));

            label2.setText("Auswertung:");
            szenarioPanel.add(label2, "cell 0 0");

            // The indexes 0 to 3 are mapped to BASIC, MOCK, PHASE1 and PHASE2 in LocalTests.
            evaluationType.setModel(new DefaultComboBoxModel<>(new String[] {
                "BASIC",
                "MOCK",
                "PHASE1",
                "PHASE2"
            }));
            szenarioPanel.add(evaluationType, "cell 1 0");

            label3.setText("x-motive-trigger-id:");
            szenarioPanel.add(label3, "cell 0 1");
            szenarioPanel.add(triggerId, "cell 1 1");

            startTestSzenarioButton.setText("Test-Szenario starten");
            // Both buttons go into cell 1 2, and MigLayout flows them side by side in that cell in
            // add order. The start button therefore sits left of the live button, and growx 0
            // keeps each at its preferred width.
            szenarioPanel.add(startTestSzenarioButton, "cell 1 2,alignx right,growx 0");

            startLiveButton.setText("Live-Betrieb");
            // The tooltip says this button ends the test scenario of the interface.
            startLiveButton.setToolTipText("Beendet das Test-Szenario der Schnittstelle");
            szenarioPanel.add(startLiveButton, "cell 1 2,alignx right,growx 0");
        }
        add(szenarioPanel, "cell 0 1 2 1");

        //======== uploadPanel ========
        {
            uploadPanel.setBorder(new TitledBorder("Manuelle Übergabe"));
            // Column 0 grows, so the description takes the free width and the upload button keeps
            // its preferred size on the right.
            uploadPanel.setLayout(new MigLayout(
                "hidemode 3,gapx 5",
                // columns
                "[grow,fill]" +
                "[]",
                // rows
                "[]"));

            // The 5 MB limit appears only in this label text, and nothing in this panel checks a
            // file size.
            label4.setText("Übergabedatei (max. 5 MB) an die Schnittstelle senden");
            uploadPanel.add(label4, "cell 0 0");

            uploadFile.setText("Datei senden...");
            uploadPanel.add(uploadFile, "cell 1 0");
        }
        // cell 0 2 2 1 spans both outer columns, like the scenario panel in row 1.
        add(uploadPanel, "cell 0 2 2 1");
    }

    private JLabel label1;
    private JComboBox<String> targetInterface;
    private JPanel szenarioPanel;
    private JLabel label2;
    private JComboBox<String> evaluationType;
    private JLabel label3;
    private JTextField triggerId;
    private JButton startTestSzenarioButton;
    private JButton startLiveButton;
    private JPanel uploadPanel;
    private JLabel label4;
    private JButton uploadFile;
}
