/*
 * Builds a Swing form with eight labelled date pickers for fetch timestamps, a warning label and a
 * pair of cancel and save buttons. The constructor builds every component in one pass, and the
 * getters hand the pickers and buttons to other code, which must read or set the dates and attach
 * button listeners, since this panel registers no listeners and loads or stores no values. An
 * outer three-row TableLayout stacks the warning, the picker group and the button bar.
 */
package de.bravania.client.server.settings.ui;

import com.github.lgooddatepicker.components.DatePicker;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class M015DIHSettingsPanel extends JPanel {
    /**
     * initComponents must run here, because every getter returns a field that stays null until it
     * is called.
     */
    public M015DIHSettingsPanel() {
        initComponents();
    }

    /**
     * Each getter returns the same instance built in initComponents, so a date set through it
     * shows in this panel.
     */
    public DatePicker getPartsMasterLastSync() { return partsMasterLastSync; }
    public JButton getCancelButton() { return cancelButton; }
    public JButton getSaveButton() { return saveButton; }
    public DatePicker getLtsCodeLastSync() { return ltsCodeLastSync; }
    public DatePicker getPartsOrderConfirmationLastSync() { return partsOrderConfirmationLastSync; }
    public DatePicker getPartsShipmentLastSync() { return partsShipmentLastSync; }
    public DatePicker getVehiclePreiceLastSync() { return vehiclePreiceLastSync; }
    public DatePicker getPartsInvoiceLastSync() { return partsInvoiceLastSync; }
    public DatePicker getWholesalesInvoiceLastSync() { return wholesalesInvoiceLastSync; }
    public DatePicker getVehicleOrderLastSync() { return vehicleOrderLastSync; }

    private void initComponents() {
        panel2 = new JPanel();
        label2 = new JLabel();
        partsMasterLastSync = new DatePicker();
        label4 = new JLabel();
        ltsCodeLastSync = new DatePicker();
        label5 = new JLabel();
        partsOrderConfirmationLastSync = new DatePicker();
        label6 = new JLabel();
        partsShipmentLastSync = new DatePicker();
        label8 = new JLabel();
        vehiclePreiceLastSync = new DatePicker();
        label11 = new JLabel();
        vehicleOrderLastSync = new DatePicker();
        label10 = new JLabel();
        wholesalesInvoiceLastSync = new DatePicker();
        label9 = new JLabel();
        partsInvoiceLastSync = new DatePicker();
        label1 = new JLabel();
        panel1 = new JPanel();
        cancelButton = new JButton();
        saveButton = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(10, 10, 10, 10));
        // One FILL column and three PREFERRED rows: each row is as tall as its content, and
        // children span the full width unless their constraint aligns them otherwise.
        setLayout(new TableLayout(new double[][]{
            {TableLayout.FILL},
            {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED}}));
        ((TableLayout)getLayout()).setHGap(10);
        ((TableLayout)getLayout()).setVGap(10);

        //======== panel2 ========
        {
            panel2.setBorder(new CompoundBorder(
                new TitledBorder("Abruf-Zeitstempel"),
                new EmptyBorder(5, 5, 5, 5)));
            // Labels get a fixed 150-pixel column; the picker column may grow up to 500 pixels but
            // never shrinks. There are eight rows, one for each label and picker pair.
            panel2.setLayout(new MigLayout(
                "gap 10 10",
                // columns
                "[150,fill]" +
                "[::500,grow,shrink 0,fill]",
                // rows
                "[fill]" +
                "[]" +
                "[]" +
                "[]" +
                "[]" +
                "[]" +
                "[]" +
                "[]"));

            //---- label2 ----
            label2.setText("Teiledaten");
            panel2.add(label2, "cell 0 0");
            // Placing the picker with "alignx left,growx 0" keeps it at its preferred width at the
            // left of the cell, instead of stretching across the growable column. Every later
            // picker row uses the same pattern.
            panel2.add(partsMasterLastSync, "cell 1 0,alignx left,growx 0");

            //---- label4 ----
            label4.setText("Arbeitswerte");
            panel2.add(label4, "cell 0 1");
            panel2.add(ltsCodeLastSync, "cell 1 1,alignx left,growx 0");

            //---- label5 ----
            label5.setText("Bestellbest\u00e4tigungen");
            panel2.add(label5, "cell 0 2");
            panel2.add(partsOrderConfirmationLastSync, "cell 1 2,alignx left,growx 0");

            //---- label6 ----
            label6.setText("Lieferscheine");
            panel2.add(label6, "cell 0 3");
            panel2.add(partsShipmentLastSync, "cell 1 3,alignx left,growx 0");

            //---- label8 ----
            label8.setText("Fahrzeugpreise");
            panel2.add(label8, "cell 0 4");
            panel2.add(vehiclePreiceLastSync, "cell 1 4,alignx left,growx 0");

            //---- label11 ----
            label11.setText("Fahrzeugbestellungen");
            panel2.add(label11, "cell 0 5");
            panel2.add(vehicleOrderLastSync, "cell 1 5,alignx left,growx 0");

            //---- label10 ----
            label10.setText("Fahrzeugrechnungen");
            panel2.add(label10, "cell 0 6");
            panel2.add(wholesalesInvoiceLastSync, "cell 1 6,alignx left,growx 0");

            //---- label9 ----
            label9.setText("Teilerechnungen");
            panel2.add(label9, "cell 0 7");
            panel2.add(partsInvoiceLastSync, "cell 1 7,alignx left,growx 0");
        }
        // The constraint means column 0 to 0 and row 1 to 1, so this group sits in the middle row
        // although it is added before the warning label. Position comes from the row index, not
        // from the order of add calls.
        add(panel2, new TableLayoutConstraints(0, 1, 0, 1, TableLayout.FULL, TableLayout.FULL));

        //---- label1 ----
        label1.setText("<html><body><p>\u00c4nderung des aktuellen internen DIH Zustands</p>\n<p><b>\u00c4nderung bitte mit Bedacht durchf\u00fchren!</p></body></html>");
        // The HTML text makes the JLabel render two paragraphs, the second in bold; row 0 puts it
        // above the picker group.
        add(label1, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.FULL, TableLayout.FULL));

        //======== panel1 ========
        {
            // Two PREFERRED columns keep each button at its natural width, with cancel in column 0
            // and save in column 1.
            panel1.setLayout(new TableLayout(new double[][] {
                {TableLayout.PREFERRED, TableLayout.PREFERRED},
                {TableLayout.PREFERRED}}));
            ((TableLayout)panel1.getLayout()).setHGap(10);
            ((TableLayout)panel1.getLayout()).setVGap(10);

            //---- cancelButton ----
            cancelButton.setText("Beenden");
            panel1.add(cancelButton, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.FULL, TableLayout.FULL));

            //---- saveButton ----
            saveButton.setText("Speichern");
            panel1.add(saveButton, new TableLayoutConstraints(1, 0, 1, 0, TableLayout.FULL, TableLayout.FULL));
        }
        // TableLayout.RIGHT keeps the button bar at its preferred width against the right edge of
        // the FILL column, rather than stretching it to full width.
        add(panel1, new TableLayoutConstraints(0, 2, 0, 2, TableLayout.RIGHT, TableLayout.FULL));
    }

    /**
     * Pickers and buttons are protected and also have getters; labels and panels stay private
     * because only initComponents uses them.
     */
    private JPanel panel2;
    private JLabel label2;
    protected DatePicker partsMasterLastSync;
    private JLabel label4;
    protected DatePicker ltsCodeLastSync;
    private JLabel label5;
    protected DatePicker partsOrderConfirmationLastSync;
    private JLabel label6;
    protected DatePicker partsShipmentLastSync;
    private JLabel label8;
    protected DatePicker vehiclePreiceLastSync;
    private JLabel label11;
    protected DatePicker vehicleOrderLastSync;
    private JLabel label10;
    protected DatePicker wholesalesInvoiceLastSync;
    private JLabel label9;
    protected DatePicker partsInvoiceLastSync;
    private JLabel label1;
    private JPanel panel1;
    protected JButton cancelButton;
    protected JButton saveButton;
}
