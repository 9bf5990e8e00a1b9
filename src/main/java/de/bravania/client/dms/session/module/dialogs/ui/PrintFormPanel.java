package de.bravania.client.dms.session.module.dialogs.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Layout der Formularauswahl: Tabelle der Formulare und die Buttons zum Uebernehmen und Abbrechen.
 * Die Unterklasse nutzt die protected Felder direkt.
 */
public class PrintFormPanel extends JPanel {
    public PrintFormPanel() {
        initComponents();
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        scrollPane = new JScrollPane();
        table = new JTable();
        buttonPanel = new JPanel();
        approveButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        setLayout(new BorderLayout(0, 5));

        //======== scrollPane ========
        {

            //---- table ----
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setFillsViewportHeight(true);
            scrollPane.setViewportView(table);
        }
        add(scrollPane, BorderLayout.CENTER);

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
    private JScrollPane scrollPane;
    protected JTable table;
    private JPanel buttonPanel;
    protected JButton approveButton;
    protected JButton cancelButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
