/*
 * Builds a Swing request tester with a two-tab pane in the center and a bottom strip holding the
 * status text, a font button and a send button. Tab 0 stacks routing, module and method rows, a
 * parameter area and a read-only response block with a result-type field. Tab 1 splits its height
 * between a free request area and a read-only response area. The tabs and strips use TableLayout
 * inside a BorderLayout frame. All components are created once from the constructor and handed out
 * by getters, and the caller wires the buttons and fills the responses.
 */
package de.bravania.client.tools.tests;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.json.JSONObject;

/**
 * Form of the GenericRequest tester. Tab 0 builds the request from routing, module, method and
 * JSON parameters; tab 1 takes the whole request as free text. Status, font and send button are
 * shared by both tabs.
 */
class GenericRequestPanel extends JPanel {

    public GenericRequestPanel() {
        // Every getter returns null until this has run, so the call must stay in the constructor.
        initComponents();
    }

    public JTabbedPane getFormularVariation() {
        return formularVariation;
    }

    public JComboBox<String> getSchemaRoutingComboBox() {
        return schemaRoutingComboBox;
    }

    /**
     * The combo box is typed by JSONObject and no renderer is set, so each entry shows as its
     * toString JSON text. The model starts empty here.
     */
    public JComboBox<JSONObject> getSchemaLast() {
        return schemaLast;
    }

    public JTextField getSchemaRemoteTarget() {
        return schemaRemoteTarget;
    }

    public JTextField getSchemaRemoteMethod() {
        return schemaRemoteMethod;
    }

    public JTextArea getSchemaParameter() {
        return schemaParameter;
    }

    public JScrollPane getSchemaResponseScrollPane() {
        return schemaResponseScrollPane;
    }

    public JTextArea getSchemaResponse() {
        return schemaResponse;
    }

    public JTextField getSchemaResultType() {
        return schemaResultType;
    }

    public JTextArea getFreeRequest() {
        return freeRequest;
    }

    public JScrollPane getFreeResponseScrollPane() {
        return freeResponseScrollPane;
    }

    public JTextArea getFreeResponse() {
        return freeResponse;
    }

    public JButton getFontButton() {
        return fontButton;
    }

    public JLabel getStatusLabel() {
        return statusLabel;
    }

    public JButton getSendButton() {
        return sendButton;
    }

    private void initComponents() {
        formularVariation = new JTabbedPane();
        schemaRequestPanel = new JPanel();
        label1 = new JLabel();
        panel1 = new JPanel();
        schemaRoutingComboBox = new JComboBox<>();
        label2 = new JLabel();
        schemaLast = new JComboBox<>();
        label3 = new JLabel();
        schemaRemoteTarget = new JTextField();
        label4 = new JLabel();
        schemaRemoteMethod = new JTextField();
        panel2 = new JPanel();
        scrollPane1 = new JScrollPane();
        schemaParameter = new JTextArea();
        panel3 = new JPanel();
        label5 = new JLabel();
        schemaResultType = new JTextField();
        schemaResponseScrollPane = new JScrollPane();
        schemaResponse = new JTextArea();
        freeRequestPanel = new JPanel();
        panel4 = new JPanel();
        scrollPane2 = new JScrollPane();
        freeRequest = new JTextArea();
        panel5 = new JPanel();
        freeResponseScrollPane = new JScrollPane();
        freeResponse = new JTextArea();
        panel6 = new JPanel();
        label6 = new JLabel();
        statusLabel = new JLabel();
        fontButton = new JButton();
        sendButton = new JButton();

        // The 5 px vertical gap separates the tab pane in the center from the status strip at
        // PAGE_END.
        setLayout(new BorderLayout(5, 5));

        //======== schemaRequestPanel ========
        {
            schemaRequestPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            // Label column of 80 px. Rows 0 to 2 at preferred height, the parameters at 150 px and
            // the response takes the remaining height.
            schemaRequestPanel.setLayout(new TableLayout(new double[][]{
                    {80.0, TableLayout.FILL},
                    {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, 150.0, TableLayout.FILL}}));
            ((TableLayout) schemaRequestPanel.getLayout()).setHGap(5);
            ((TableLayout) schemaRequestPanel.getLayout()).setVGap(5);

            label1.setText("Routing:");
            // ORing BOLD into the current style keeps any existing style bits, such as italic, and
            // only adds bold.
            label1.setFont(label1.getFont().deriveFont(label1.getFont().getStyle() | Font.BOLD));
            // TableLayoutConstraints take first column, first row, last column, last row, then
            // horizontal and vertical alignment, so 0,0,0,0 is the single cell at column 0, row 0.
            schemaRequestPanel.add(label1, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

            //======== panel1 ========
            {
                // The routing chooser sits in the preferred-width column 0. The fill column in
                // between pushes the hidden label and list to the right edge.
                panel1.setLayout(new TableLayout(new double[][]{
                        {TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED},
                        {TableLayout.PREFERRED}}));
                ((TableLayout) panel1.getLayout()).setHGap(5);
                ((TableLayout) panel1.getLayout()).setVGap(5);

                // LocalTests maps index 0 to client::local, 1 to server::local and 2 to
                // server::cobol, so the order must stay.
                schemaRoutingComboBox.setModel(new DefaultComboBoxModel<>(new String[]{
                        "DMSClient",
                        "DMSServer",
                        "Cobol"
                }));
                // LEFT keeps the combo box at its preferred width instead of stretching it across
                // the cell.
                panel1.add(schemaRoutingComboBox, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.LEFT, TableLayoutConstraints.FULL));

                // Hidden together with schemaLast, as in JGenericRequestPanel.
                label2.setText("Letzte: ");
                // Both hidden components stay in the layout, so a caller can show them with
                // setVisible(true) without rebuilding the row.
                label2.setVisible(false);
                panel1.add(label2, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.RIGHT, TableLayoutConstraints.FULL));

                schemaLast.setVisible(false);
                panel1.add(schemaLast, new TableLayoutConstraints(2, 0, 2, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
            }
            schemaRequestPanel.add(panel1, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

            label3.setText("Modul:");
            label3.setFont(label3.getFont().deriveFont(label3.getFont().getStyle() | Font.BOLD));
            schemaRequestPanel.add(label3, new TableLayoutConstraints(0, 1, 0, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

            // 30 columns sets the preferred width. With LEFT alignment the field keeps that width
            // rather than filling column 1.
            schemaRemoteTarget.setColumns(30);
            schemaRequestPanel.add(schemaRemoteTarget, new TableLayoutConstraints(1, 1, 1, 1, TableLayoutConstraints.LEFT, TableLayoutConstraints.FULL));

            label4.setText("Methode:");
            label4.setFont(label4.getFont().deriveFont(label4.getFont().getStyle() | Font.BOLD));
            schemaRequestPanel.add(label4, new TableLayoutConstraints(0, 2, 0, 2, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

            schemaRemoteMethod.setColumns(30);
            schemaRequestPanel.add(schemaRemoteMethod, new TableLayoutConstraints(1, 2, 1, 2, TableLayoutConstraints.LEFT, TableLayoutConstraints.FULL));

            //======== panel2 ========
            {
                panel2.setBorder(new CompoundBorder(
                        new TitledBorder("Parameter"),
                        new EmptyBorder(5, 5, 5, 5)));
                panel2.setLayout(new BorderLayout());

                scrollPane1.setViewportView(schemaParameter);
                panel2.add(scrollPane1, BorderLayout.CENTER);
            }
            // 0,3,1,3 spans both columns in row 3, so the parameter area uses the full width at
            // the fixed 150 px height.
            schemaRequestPanel.add(panel2, new TableLayoutConstraints(0, 3, 1, 3, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

            //======== panel3 ========
            {
                panel3.setBorder(new CompoundBorder(
                        new TitledBorder("Response"),
                        new EmptyBorder(5, 5, 5, 5)));
                // Row 0 of the response block holds the result-type label and field. Row 1 holds
                // the response area, which spans both columns and takes the remaining height.
                panel3.setLayout(new TableLayout(new double[][]{
                        {TableLayout.PREFERRED, TableLayout.FILL},
                        {TableLayout.PREFERRED, TableLayout.FILL}}));
                ((TableLayout) panel3.getLayout()).setHGap(5);
                ((TableLayout) panel3.getLayout()).setVGap(5);

                label5.setText("Ergebnis-Typ:");
                label5.setFont(label5.getFont().deriveFont(label5.getFont().getStyle() | Font.BOLD));
                panel3.add(label5, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.LEFT, TableLayoutConstraints.FULL));

                schemaResultType.setColumns(15);
                // setEditable(false) stops typing, while setText from code still works, which is
                // how results get shown.
                schemaResultType.setEditable(false);
                panel3.add(schemaResultType, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.LEFT, TableLayoutConstraints.FULL));

                schemaResponse.setEditable(false);
                schemaResponseScrollPane.setViewportView(schemaResponse);
                // The scroll pane is kept in a field and returned by a getter, so callers can
                // reach its viewport and scroll bars.
                panel3.add(schemaResponseScrollPane, new TableLayoutConstraints(0, 1, 1, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
            }
            // Row 4 is the FILL row. For example, in a 600 px tall tab with three 25 px preferred
            // rows, it gets 600 minus 10 px border, 75 px, 150 px and four 5 px gaps, which is 345
            // px.
            schemaRequestPanel.add(panel3, new TableLayoutConstraints(0, 4, 1, 4, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
        }
        // Tab index 0 is the schema form and 1 the free form; LocalTests stores the index.
        formularVariation.addTab("Schema", schemaRequestPanel);

        //======== freeRequestPanel ========
        {
            freeRequestPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            // Request and response share the height equally.
            freeRequestPanel.setLayout(new TableLayout(new double[][]{
                    {TableLayout.FILL},
                    {TableLayout.FILL, TableLayout.FILL}}));
            ((TableLayout) freeRequestPanel.getLayout()).setHGap(5);
            ((TableLayout) freeRequestPanel.getLayout()).setVGap(5);

            //======== panel4 ========
            {
                panel4.setBorder(new CompoundBorder(
                        new TitledBorder("Request"),
                        new EmptyBorder(5, 5, 5, 5)));
                panel4.setLayout(new BorderLayout());

                scrollPane2.setViewportView(freeRequest);
                panel4.add(scrollPane2, BorderLayout.CENTER);
            }
            freeRequestPanel.add(panel4, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

            //======== panel5 ========
            {
                panel5.setBorder(new CompoundBorder(
                        new TitledBorder("Response"),
                        new EmptyBorder(5, 5, 5, 5)));
                panel5.setLayout(new BorderLayout());

                // Only the response is read-only, and freeRequest stays editable so the whole
                // request can be typed in.
                freeResponse.setEditable(false);
                freeResponseScrollPane.setViewportView(freeResponse);
                panel5.add(freeResponseScrollPane, BorderLayout.CENTER);
            }
            freeRequestPanel.add(panel5, new TableLayoutConstraints(0, 1, 0, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
        }
        // The bottom strip is added outside the tab pane, so status, font and send stay visible on
        // both tabs.
        formularVariation.addTab("Frei", freeRequestPanel);

        add(formularVariation, BorderLayout.CENTER);

        //======== panel6 ========
        {
            // Column 1 is FILL, so the status text takes all free width and pushes the two buttons
            // to the right.
            panel6.setLayout(new TableLayout(new double[][]{
                    {TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED},
                    {TableLayout.PREFERRED}}));
            ((TableLayout) panel6.getLayout()).setHGap(5);
            ((TableLayout) panel6.getLayout()).setVGap(5);

            label6.setText("Status:");
            panel6.add(label6, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

            // "Bereit" is only the initial text, and callers can replace it through
            // getStatusLabel.
            statusLabel.setText("Bereit");
            panel6.add(statusLabel, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

            fontButton.setText("Schriftart");
            fontButton.setToolTipText("Einstellung Schriftart");
            panel6.add(fontButton, new TableLayoutConstraints(2, 0, 2, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

            sendButton.setText("Senden");
            panel6.add(sendButton, new TableLayoutConstraints(3, 0, 3, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
        }
        // PAGE_END places the strip below the tab pane at its preferred height.
        add(panel6, BorderLayout.PAGE_END);
    }

    private JTabbedPane formularVariation;
    private JPanel schemaRequestPanel;
    private JLabel label1;
    private JPanel panel1;
    private JComboBox<String> schemaRoutingComboBox;
    private JLabel label2;
    private JComboBox<JSONObject> schemaLast;
    private JLabel label3;
    private JTextField schemaRemoteTarget;
    private JLabel label4;
    private JTextField schemaRemoteMethod;
    private JPanel panel2;
    private JScrollPane scrollPane1;
    private JTextArea schemaParameter;
    private JPanel panel3;
    private JLabel label5;
    private JTextField schemaResultType;
    private JScrollPane schemaResponseScrollPane;
    private JTextArea schemaResponse;
    private JPanel freeRequestPanel;
    private JPanel panel4;
    private JScrollPane scrollPane2;
    private JTextArea freeRequest;
    private JPanel panel5;
    private JScrollPane freeResponseScrollPane;
    private JTextArea freeResponse;
    private JPanel panel6;
    private JLabel label6;
    private JLabel statusLabel;
    private JButton fontButton;
    private JButton sendButton;
}
