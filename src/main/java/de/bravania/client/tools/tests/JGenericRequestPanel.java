/*
 * Builds a Swing form for composing a generic request and showing its response, with history,
 * routing, target and parameter inputs above a read-only response area and a status bar with a
 * send button. The constructor calls initComponents once, which creates every widget and then
 * places it in nested TableLayout grids. The panel attaches no listeners itself. Other code
 * reaches the interactive widgets through the getters, or through the protected fields in
 * subclasses, to fill the combo boxes, read the inputs and react to the buttons.
 */
package de.bravania.client.tools.tests;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.json.JSONObject;

/**
 * Uses a BorderLayout with 5-pixel gaps: the request form fills the center and the status/send bar
 * sits at the bottom edge.
 */
public class JGenericRequestPanel extends JPanel {

    /**
     * Outer form grid with five rows (history, routing, target, parameters, response), each with a
     * label column and a content column.
     */
    private JPanel schemaRequestPanel;
    private JLabel label4;
    private JPanel panel2;
    /**
     * Items are whole JSONObject values, so the default renderer shows each entry by its toString
     * output unless a renderer is set elsewhere.
     */
    protected JComboBox<JSONObject> historyRequests;
    protected JButton fontButton;
    private JLabel label3;
    private JPanel panel1;
    /**
     * Holds exactly three fixed routing names; initComponents disables it and preselects one.
     */
    protected JComboBox<String> schemaRoutingComboBox;
    private JLabel label2;
    /**
     * Hidden together with label2 at startup, so it takes no visible part in the form until code
     * elsewhere shows it.
     */
    protected JComboBox<JSONObject> schemaLast;
    private JLabel label5;
    protected JTextField remoteTarget;
    private JPanel panel7;
    private JScrollPane scrollPane3;
    protected JTextArea targetParameter;
    private JPanel panel8;
    protected JScrollPane schemaResponseScrollPane;
    protected JTextArea response;
    private JLabel label9;
    protected JTextField resultType;
    private JPanel panel5;
    private JLabel label1;
    protected JLabel statusLabel;
    protected JButton sendButton;

    /**
     * All widgets exist and are laid out once the constructor returns, so the getters never return
     * null after construction.
     */
    public JGenericRequestPanel() {
        initComponents();
    }

    public JComboBox<String> getSchemaRoutingComboBox() {
        return schemaRoutingComboBox;
    }

    public JComboBox<JSONObject> getSchemaLast() {
        return schemaLast;
    }

    public JTextField getRemoteTarget() {
        return remoteTarget;
    }

    public JTextArea getTargetParameter() {
        return targetParameter;
    }

    public JScrollPane getSchemaResponseScrollPane() {
        return schemaResponseScrollPane;
    }

    public JTextArea getResponse() {
        return response;
    }

    public JTextField getResultType() {
        return resultType;
    }

    public JLabel getStatusLabel() {
        return statusLabel;
    }

    public JButton getSendButton() {
        return sendButton;
    }

    public JButton getFontButton() {
        return fontButton;
    }

    public JComboBox<JSONObject> getHistoryRequests() {
        return historyRequests;
    }

    /**
     * Every field is instantiated before any layout call, because several steps nest one container
     * inside another that must already exist.
     */
    private void initComponents() {

        schemaRequestPanel = new JPanel();
        label4 = new JLabel();
        panel2 = new JPanel();
        historyRequests = new JComboBox<>();
        fontButton = new JButton();
        label3 = new JLabel();
        panel1 = new JPanel();
        schemaRoutingComboBox = new JComboBox<>();
        label2 = new JLabel();
        schemaLast = new JComboBox<>();
        label5 = new JLabel();
        remoteTarget = new JTextField();
        panel7 = new JPanel();
        scrollPane3 = new JScrollPane();
        targetParameter = new JTextArea();
        panel8 = new JPanel();
        schemaResponseScrollPane = new JScrollPane();
        response = new JTextArea();
        label9 = new JLabel();
        resultType = new JTextField();
        panel5 = new JPanel();
        label1 = new JLabel();
        statusLabel = new JLabel();
        sendButton = new JButton();


        // The 5-pixel gaps separate the center form from the bottom status bar.
        setLayout(new BorderLayout(5, 5));

        // Column 0 is an 80-pixel label column and column 1 takes the rest. Rows 0 to 2
        // use preferred height, row 3 is fixed at 150 pixels for the parameters, and row 4 gets
        // all remaining height for the response.
        schemaRequestPanel.setLayout(new TableLayout(new double[][]{
                {80.0, TableLayout.FILL},
                {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, 150.0, TableLayout.FILL}}));
        ((TableLayout) schemaRequestPanel.getLayout()).setHGap(5);
        ((TableLayout) schemaRequestPanel.getLayout()).setVGap(5);

        // Label "History"
        label4.setText("Historie:");
        // Adds bold by OR-ing with the current style rather than replacing it, e.g. PLAIN (0) |
        // BOLD (1) gives 1, while ITALIC (2) | BOLD (1) gives 3 and keeps the italic.
        label4.setFont(label4.getFont().deriveFont(label4.getFont().getStyle() | Font.BOLD));
        // TableLayoutConstraints takes start column, start row, end column, end row, then
        // horizontal and vertical alignment; here it is the single cell at column 0, row 0.
        schemaRequestPanel.add(label4, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        // ComboBox für Historie
        panel2.setLayout(new TableLayout(new double[][]{
                {TableLayout.FILL, TableLayout.PREFERRED},
                {TableLayout.PREFERRED}}));
        ((TableLayout) panel2.getLayout()).setHGap(5);
        ((TableLayout) panel2.getLayout()).setVGap(5);
        // LEFT keeps the combo box at its preferred width inside the FILL column instead of
        // stretching it, and FULL fills the row height.
        panel2.add(historyRequests, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.LEFT, TableLayoutConstraints.FULL));

        // ImageIcon's URL constructor throws if getResource finds no such icon on the classpath,
        // so building the panel depends on this resource being packaged.
        fontButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/font.png")));
        fontButton.setToolTipText("Einstellung Schriftart");
        panel2.add(fontButton, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
        schemaRequestPanel.add(panel2, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        // Label Routing
        label3.setText("Routing:");
        label3.setFont(label3.getFont().deriveFont(label3.getFont().getStyle() | Font.BOLD));
        schemaRequestPanel.add(label3, new TableLayoutConstraints(0, 1, 0, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        // ComboBox für Routing
        panel1.setLayout(new TableLayout(new double[][]{
                {TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED},
                {TableLayout.PREFERRED}}));
        ((TableLayout) panel1.getLayout()).setHGap(5);
        ((TableLayout) panel1.getLayout()).setVGap(5);

        schemaRoutingComboBox.setModel(new DefaultComboBoxModel<>(new String[]{
                "DMSClient",
                "DMSServer",
                "Cobol"
        }));
        // Disabled, so the user sees the routing but cannot change it from this panel.
        schemaRoutingComboBox.setEnabled(false);
        // Index 1 selects the second of the three entries, "DMSServer".
        schemaRoutingComboBox.setSelectedIndex(1);
        // The routing box sits in the PREFERRED first column, leaving the FILL middle column to
        // push the hidden label and schemaLast to the right edge.
        panel1.add(schemaRoutingComboBox, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.LEFT, TableLayoutConstraints.FULL));

        label2.setText("Letzte: ");
        label2.setVisible(false);
        panel1.add(label2, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.RIGHT, TableLayoutConstraints.FULL));

        schemaLast.setVisible(false);
        panel1.add(schemaLast, new TableLayoutConstraints(2, 0, 2, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
        schemaRequestPanel.add(panel1, new TableLayoutConstraints(1, 1, 1, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        // Label Target
        label5.setText("Target");
        label5.setFont(label5.getFont().deriveFont(label5.getFont().getStyle() | Font.BOLD));
        schemaRequestPanel.add(label5, new TableLayoutConstraints(0, 2, 0, 2, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        // Fifty columns sets the field's preferred width, and the LEFT alignment below keeps that
        // width rather than filling the cell.
        remoteTarget.setColumns(50);
        schemaRequestPanel.add(remoteTarget, new TableLayoutConstraints(1, 2, 1, 2, TableLayoutConstraints.LEFT, TableLayoutConstraints.FULL));

        panel7.setBorder(new CompoundBorder(
                new TitledBorder("Parameter"),
                new EmptyBorder(5, 5, 5, 5)));
        panel7.setLayout(new BorderLayout(0, 3));

        scrollPane3.setViewportView(targetParameter);
        panel7.add(scrollPane3, BorderLayout.CENTER);
        // Spans columns 0 to 1 of row 3, so the parameter box uses the full width within that
        // row's fixed 150-pixel height.
        schemaRequestPanel.add(panel7, new TableLayoutConstraints(0, 3, 1, 3, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        // ResultPanel
        panel8.setBorder(new CompoundBorder(
                new TitledBorder("Response"),
                new EmptyBorder(5, 5, 5, 5)));
        // Inner grid: row 0 holds the result type label and field, and row 1 (FILL) gives the
        // response text all remaining height.
        panel8.setLayout(new TableLayout(new double[][]{
                {TableLayout.PREFERRED, TableLayout.FILL},
                {TableLayout.PREFERRED, TableLayout.FILL}}));
        ((TableLayout) panel8.getLayout()).setHGap(5);
        ((TableLayout) panel8.getLayout()).setVGap(5);

        // Read-only, so only code can write the response text.
        response.setEditable(false);
        schemaResponseScrollPane.setViewportView(response);
        // Spans both columns of row 1 so the scrolled response is as wide as the whole panel.
        panel8.add(schemaResponseScrollPane, new TableLayoutConstraints(0, 1, 1, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        // Label Result
        label9.setText("Ergebnis-Typ:");
        label9.setFont(label9.getFont().deriveFont(label9.getFont().getStyle() | Font.BOLD));
        panel8.add(label9, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.LEFT, TableLayoutConstraints.FULL));

        // Result Type
        resultType.setColumns(15);
        resultType.setEditable(false);
        panel8.add(resultType, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.LEFT, TableLayoutConstraints.FULL));
        // Row 4 is the only FILL row of the outer grid, so the response panel grows and shrinks
        // with the window while rows above keep their sizes.
        schemaRequestPanel.add(panel8, new TableLayoutConstraints(0, 4, 1, 4, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        add(schemaRequestPanel, BorderLayout.CENTER);

        // Status und Send-Button
        panel5.setLayout(new TableLayout(new double[][]{
                {TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED},
                {TableLayout.PREFERRED}}));
        ((TableLayout) panel5.getLayout()).setHGap(5);
        ((TableLayout) panel5.getLayout()).setVGap(5);

        // Status Label
        label1.setText("Status:");
        panel5.add(label1, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        // Initial status text; it stays until code elsewhere updates statusLabel.
        statusLabel.setText("Bereit");
        panel5.add(statusLabel, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        // Senden-Button
        sendButton.setText("Senden");
        sendButton.setIcon(new ImageIcon(getClass().getResource("/icons/Basic/16x16/execute.png")));
        // The send button sits in the PREFERRED last column, and the FILL middle column gives the
        // status text the remaining width.
        panel5.add(sendButton, new TableLayoutConstraints(2, 0, 2, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        // PAGE_END places the bar along the bottom edge for left-to-right orientation.
        add(panel5, BorderLayout.PAGE_END);

    }

}
