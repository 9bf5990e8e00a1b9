/*
 * Lays out three single-selection string lists side by side under headings, a status line spanning
 * all three below them, and right-aligned approve and cancel buttons. No list models, listeners or
 * status text are set here; subclasses supply them through the protected fields, so any cascade
 * from one list's selection to the next list's contents lives outside this class.
 */
package de.bravania.client.dms.tools.dat3.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Layout of the DAT vehicle selection by model structure: manufacturer, base model and sub model
 * lists, a status line and the approve and cancel buttons. Subclasses use the protected fields
 * directly.
 */
public class VehicleIdentificationPanel extends JPanel {
    public VehicleIdentificationPanel() {
        initComponents();
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        selectionPanel = new JPanel();
        label1 = new JLabel();
        label2 = new JLabel();
        label3 = new JLabel();
        manufacturerScrollPane = new JScrollPane();
        manufacturerList = new JList<>();
        baseModelScrollPane = new JScrollPane();
        baseModelList = new JList<>();
        subModelScrollPane = new JScrollPane();
        subModelList = new JList<>();
        statusLabel = new JLabel();
        buttonPanel = new JPanel();
        approveButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        // The 5-pixel gaps separate the list area in the centre from the button bar in the south,
        // which keeps its preferred height while the centre takes all extra space.
        setLayout(new BorderLayout(5, 5));

        //======== selectionPanel ========
        {
            // Each column grows with the same default weight, so extra width is split evenly; only
            // the list row grows in height, from 300px up, while the heading and status rows keep
            // their preferred height.
            selectionPanel.setLayout(new MigLayout(
                "insets 0,hidemode 3,gapx 5",
                // columns
                "[grow,fill]" +
                "[grow,fill]" +
                "[grow,fill]",
                // rows
                "[]" +
                "[300px,grow,fill]" +
                "[]"));

            //---- label1 ----
            label1.setText("Hersteller");
            selectionPanel.add(label1, "cell 0 0");

            //---- label2 ----
            label2.setText("Haupttyp");
            selectionPanel.add(label2, "cell 1 0");

            //---- label3 ----
            label3.setText("Untertyp");
            selectionPanel.add(label3, "cell 2 0");

            //======== manufacturerScrollPane ========
            {
                // Preferred 200x300 matches the 300px minimum of the list row; the list is
                // restricted to single selection, so at most one entry is selected at a time.
                manufacturerScrollPane.setPreferredSize(new Dimension(200, 300));

                //---- manufacturerList ----
                manufacturerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                manufacturerScrollPane.setViewportView(manufacturerList);
            }
            selectionPanel.add(manufacturerScrollPane, "cell 0 1");

            //======== baseModelScrollPane ========
            {
                baseModelScrollPane.setPreferredSize(new Dimension(200, 300));

                //---- baseModelList ----
                baseModelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                baseModelScrollPane.setViewportView(baseModelList);
            }
            selectionPanel.add(baseModelScrollPane, "cell 1 1");

            //======== subModelScrollPane ========
            {
                // The sub model pane prefers 260px instead of 200px, making the third column the
                // widest before extra width is shared.
                subModelScrollPane.setPreferredSize(new Dimension(260, 300));

                //---- subModelList ----
                subModelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                subModelScrollPane.setViewportView(subModelList);
            }
            selectionPanel.add(subModelScrollPane, "cell 2 1");
            // Spanning all three columns lets the status text use the full width; the label starts
            // empty.
            selectionPanel.add(statusLabel, "cell 0 2 3 1");
        }
        add(selectionPanel, BorderLayout.CENTER);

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
    private JPanel selectionPanel;
    private JLabel label1;
    private JLabel label2;
    private JLabel label3;
    private JScrollPane manufacturerScrollPane;
    /**
     * Constructed with an empty model; nothing is shown until a subclass sets one.
     */
    protected JList<String> manufacturerList;
    private JScrollPane baseModelScrollPane;
    protected JList<String> baseModelList;
    private JScrollPane subModelScrollPane;
    protected JList<String> subModelList;
    protected JLabel statusLabel;
    private JPanel buttonPanel;
    /**
     * Neither button has a listener from this class.
     */
    protected JButton approveButton;
    protected JButton cancelButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
