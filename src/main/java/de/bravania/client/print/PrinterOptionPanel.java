package de.bravania.client.print;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Eine Zeile Druckoptionen: drucken ja/nein, Drucker und Anzahl der Exemplare
 */
public class PrinterOptionPanel extends JPanel {
    public PrinterOptionPanel() {
        initComponents();
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        printCheckBox = new JCheckBox();
        printerComboBox = new JComboBox<>();
        label1 = new JLabel();
        copiesSpinner = new JSpinner();

        //======== this ========
        setBorder(new EmptyBorder(2, 5, 2, 5));
        setLayout(new MigLayout(
            "hidemode 3,gapx 5",
            // columns
            "[fill]" +
            "[200px,grow,fill]" +
            "[fill]" +
            "[60px,fill]",
            // rows
            "[]"));

        //---- printCheckBox ----
        printCheckBox.setText("Drucken auf");
        printCheckBox.setSelected(true);
        add(printCheckBox, "cell 0 0");
        add(printerComboBox, "cell 1 0");

        //---- label1 ----
        label1.setText("Exemplare:");
        add(label1, "cell 2 0");

        //---- copiesSpinner ----
        copiesSpinner.setModel(new SpinnerNumberModel(1, 1, 99, 1));
        add(copiesSpinner, "cell 3 0");
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables  @formatter:off
    private JCheckBox printCheckBox;
    private JComboBox<String> printerComboBox;
    private JLabel label1;
    private JSpinner copiesSpinner;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
