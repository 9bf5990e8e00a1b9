/*
 * Builds a Swing input form with two text fields, four check boxes and a start button in a
 * MigLayout grid of two columns and seven rows. The constructor creates and places all components
 * once. Callers get them through the getters to read the VIN, the order number and the options and
 * to hook up the start button. The panel registers no listeners itself.
 */
package de.bravania.client.tools.tests;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Form of the Ford FSA test: VIN, order number, the three display options, whether the result goes
 * to the DMS, and the start button.
 */
class FSATestPanel extends JPanel {

    public FSATestPanel() {
        initComponents();
    }

    public JTextField getVin() {
        return vin;
    }

    public JTextField getOrderNumber() {
        return orderNumber;
    }

    public JCheckBox getShowCampaigns() {
        return showCampaigns;
    }

    public JCheckBox getShowEmptyResults() {
        return showEmptyResults;
    }

    public JCheckBox getShowErrors() {
        return showErrors;
    }

    public JCheckBox getSendDMS() {
        return sendDMS;
    }

    public JButton getStartButton() {
        return startButton;
    }

    private void initComponents() {
        label1 = new JLabel();
        vin = new JTextField();
        label2 = new JLabel();
        orderNumber = new JTextField();
        showCampaigns = new JCheckBox();
        showEmptyResults = new JCheckBox();
        showErrors = new JCheckBox();
        sendDMS = new JCheckBox();
        startButton = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        // Column 0 holds the two labels at 100 px. Column 1 starts at 250 px and grows, so text
        // fields and check boxes stretch with the window.
        setLayout(new MigLayout(
            "hidemode 3,gapx 5",
            // columns
            "[100px,fill]" +
            "[250px,grow,fill]",
            // rows
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[]"));

        label1.setText("VIN:");
        add(label1, "cell 0 0");
        // 17 characters for a VIN.
        vin.setColumns(17);
        // Because the column uses fill, the width from setColumns only feeds the preferred size,
        // and the field still stretches to the full column width.
        add(vin, "cell 1 0");

        label2.setText("Auftragsnummer:");
        add(label2, "cell 0 1");
        add(orderNumber, "cell 1 1");

        showCampaigns.setText("Kampagnen anzeigen");
        // The check boxes carry their own text and sit in column 1, so column 0 stays empty in
        // rows 2 to 5 and the boxes line up under the text fields.
        add(showCampaigns, "cell 1 2");

        showEmptyResults.setText("Leere Ergebnisse anzeigen");
        add(showEmptyResults, "cell 1 3");

        showErrors.setText("Fehler anzeigen");
        add(showErrors, "cell 1 4");

        sendDMS.setText("Ergebnis an das DMS senden");
        add(sendDMS, "cell 1 5");

        startButton.setText("Starten");
        // growx 0 cancels the column fill, so the button keeps its own width at the right edge.
        add(startButton, "cell 1 6,alignx right,growx 0");
    }

    private JLabel label1;
    private JTextField vin;
    private JLabel label2;
    private JTextField orderNumber;
    private JCheckBox showCampaigns;
    private JCheckBox showEmptyResults;
    private JCheckBox showErrors;
    private JCheckBox sendDMS;
    private JButton startButton;
}
