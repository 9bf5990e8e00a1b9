/*
 * Lays out an instruction line at the top, a detail area in the centre and right-aligned approve
 * and cancel buttons at the bottom. The detail area stacks the hits table across all three
 * columns, four label rows for name, type, construction time and KBA, and three lists under
 * headings. No models, texts or listeners are set here: subclasses fill the table and lists and
 * write the labels through the protected fields, and nothing in this class ties the detail labels
 * or lists to the selected table row.
 */
package de.bravania.client.dms.tools.dat3.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Layout of the vehicle selection: table of the DAT hits, details of the chosen vehicle with its
 * attribute, series and special equipment lists, and the approve and cancel buttons. Subclasses
 * use the protected fields directly.
 */
public class VehicleSelectionPanel extends JPanel {
    public VehicleSelectionPanel() {
        initComponents();
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        label1 = new JLabel();
        vehiclesScrollPane = new JScrollPane();
        vehiclesTable = new JTable();
        detailPanel = new JPanel();
        label2 = new JLabel();
        vehicleName = new JLabel();
        label3 = new JLabel();
        vehicleType = new JLabel();
        label4 = new JLabel();
        vehicleConstructionTime = new JLabel();
        label5 = new JLabel();
        vehicleKBANumber = new JLabel();
        label6 = new JLabel();
        label7 = new JLabel();
        label8 = new JLabel();
        vehicleAttributetScrollPane = new JScrollPane();
        vehicleAttributetList = new JList<>();
        vehicleSeriesEquipmentScrollPane = new JScrollPane();
        vehicleSeriesEquipmentList = new JList<>();
        vehicleSpecialEquipmentScrollPane = new JScrollPane();
        vehicleSpecialEquipmentList = new JList<>();
        buttonPanel = new JPanel();
        approveButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        // Only the centre region grows; the instruction line and the button bar keep their
        // preferred heights, separated by 5-pixel gaps.
        setLayout(new BorderLayout(5, 5));

        //---- label1 ----
        label1.setText("Die DAT lieferte mehrere Fahrzeuge. Bitte w\u00e4hlen Sie das passende Fahrzeug aus:");
        add(label1, BorderLayout.NORTH);

        //======== detailPanel ========
        {
            // Row 0 holds the table and row 6 the lists; both grow from their minimum of 200px and
            // 180px, while rows 1 to 5 keep their preferred height. Columns 1 and 2 share extra
            // width; column 0 takes none.
            detailPanel.setLayout(new MigLayout(
                "insets 0,hidemode 3,gapx 5",
                // columns
                "[120px,fill]" +
                "[grow,fill]" +
                "[grow,fill]",
                // rows
                "[200px,grow,fill]" +
                "[]" +
                "[]" +
                "[]" +
                "[]" +
                "[]" +
                "[180px,grow,fill]"));

            //======== vehiclesScrollPane ========
            {
                // Preferred height 200 matches row 0's 200px minimum; the table allows a single
                // selected row, and fillsViewportHeight stretches it to the full viewport height
                // even when only a few hits are listed.
                vehiclesScrollPane.setPreferredSize(new Dimension(600, 200));

                //---- vehiclesTable ----
                vehiclesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                vehiclesTable.setFillsViewportHeight(true);
                vehiclesScrollPane.setViewportView(vehiclesTable);
            }
            // Spanning all three columns gives the table the full width of the detail area.
            detailPanel.add(vehiclesScrollPane, "cell 0 0 3 1");

            //---- label2 ----
            label2.setText("Fahrzeug:");
            detailPanel.add(label2, "cell 0 1");

            //---- vehicleName ----
            vehicleName.setFont(vehicleName.getFont().deriveFont(vehicleName.getFont().getStyle() | Font.BOLD));
            // Value labels span columns 1 and 2 so long texts use both; the bold font ORs BOLD
            // into the existing style, keeping any other style bits.
            detailPanel.add(vehicleName, "cell 1 1 2 1");

            //---- label3 ----
            label3.setText("Typ:");
            detailPanel.add(label3, "cell 0 2");
            // The type, construction time and KBA labels start empty, like the name.
            detailPanel.add(vehicleType, "cell 1 2 2 1");

            //---- label4 ----
            label4.setText("Bauzeit:");
            detailPanel.add(label4, "cell 0 3");
            detailPanel.add(vehicleConstructionTime, "cell 1 3 2 1");

            //---- label5 ----
            label5.setText("KBA:");
            detailPanel.add(label5, "cell 0 4");
            detailPanel.add(vehicleKBANumber, "cell 1 4 2 1");

            //---- label6 ----
            label6.setText("Merkmale");
            // Row 5 holds the three headings, each above the list in the same column of row 6.
            detailPanel.add(label6, "cell 0 5");

            //---- label7 ----
            label7.setText("Serienausstattung");
            detailPanel.add(label7, "cell 1 5");

            //---- label8 ----
            label8.setText("Sonderausstattung");
            detailPanel.add(label8, "cell 2 5");

            //======== vehicleAttributetScrollPane ========
            {
                vehicleAttributetScrollPane.setPreferredSize(new Dimension(200, 180));
                // No selection mode is set for these lists, so they keep the JList default of
                // multiple interval selection, unlike the table above.
                vehicleAttributetScrollPane.setViewportView(vehicleAttributetList);
            }
            // The attribute list sits in column 0, which does not grow, while the two equipment
            // lists share the extra width.
            detailPanel.add(vehicleAttributetScrollPane, "cell 0 6");

            //======== vehicleSeriesEquipmentScrollPane ========
            {
                vehicleSeriesEquipmentScrollPane.setPreferredSize(new Dimension(200, 180));
                vehicleSeriesEquipmentScrollPane.setViewportView(vehicleSeriesEquipmentList);
            }
            detailPanel.add(vehicleSeriesEquipmentScrollPane, "cell 1 6");

            //======== vehicleSpecialEquipmentScrollPane ========
            {
                vehicleSpecialEquipmentScrollPane.setPreferredSize(new Dimension(200, 180));
                vehicleSpecialEquipmentScrollPane.setViewportView(vehicleSpecialEquipmentList);
            }
            detailPanel.add(vehicleSpecialEquipmentScrollPane, "cell 2 6");
        }
        add(detailPanel, BorderLayout.CENTER);

        //======== buttonPanel ========
        {
            buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

            //---- approveButton ----
            approveButton.setText("\u00dcbernehmen");
            buttonPanel.add(approveButton);

            //---- cancelButton ----
            cancelButton.setText("Abbrechen");
            buttonPanel.add(cancelButton);
        }
        add(buttonPanel, BorderLayout.SOUTH);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables  @formatter:off
    private JLabel label1;
    private JScrollPane vehiclesScrollPane;
    /**
     * Created with an empty default model; subclasses supply the hit columns and rows.
     */
    protected JTable vehiclesTable;
    private JPanel detailPanel;
    private JLabel label2;
    protected JLabel vehicleName;
    private JLabel label3;
    protected JLabel vehicleType;
    private JLabel label4;
    protected JLabel vehicleConstructionTime;
    private JLabel label5;
    protected JLabel vehicleKBANumber;
    private JLabel label6;
    private JLabel label7;
    private JLabel label8;
    /**
     * The scroll panes are protected too; with hidemode 3 a subclass that hides one frees its
     * space in the layout.
     */
    protected JScrollPane vehicleAttributetScrollPane;
    protected JList<String> vehicleAttributetList;
    protected JScrollPane vehicleSeriesEquipmentScrollPane;
    protected JList<String> vehicleSeriesEquipmentList;
    protected JScrollPane vehicleSpecialEquipmentScrollPane;
    protected JList<String> vehicleSpecialEquipmentList;
    private JPanel buttonPanel;
    /**
     * No listeners are attached to these buttons here.
     */
    protected JButton approveButton;
    protected JButton cancelButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
