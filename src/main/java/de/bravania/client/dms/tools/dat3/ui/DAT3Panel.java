/*
 * Builds the fixed layout of the DAT3 window in a single constructor pass; it registers no
 * listeners, so every action is wired by a subclass. initComponents first creates all components,
 * then configures them and adds them container by container, so every field is non-null once the
 * constructor returns. The header holds the vehicle summary with three identification buttons next
 * to the login box. The middle holds the network selector, the hidden filter note and the contract
 * table, and the bottom holds the status row above the action buttons.
 */
package de.bravania.client.dms.tools.dat3.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Layout of the DAT3 window: vehicle and customer data with the identification buttons, the DAT
 * login, the network and contract list with the status filter note, the status bar and the action
 * buttons. Subclasses use the protected fields directly.
 */
public class DAT3Panel extends JPanel {
    /**
     * A subclass constructor runs its own code only after this one has returned, so all protected
     * widgets already exist when the subclass attaches listeners.
     */
    public DAT3Panel() {
        initComponents();
    }

    /**
     * This is the only public access to a widget; the protected fields can be reached only from
     * subclasses and from this package.
     */
    public JTextField getDatKDNRTextField() {
        return datKDNRTextField;
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        headerPanel = new JPanel();
        // All components are created before any configuration, so later add calls never receive a
        // null child.
        vehiclePanel = new JPanel();
        label1 = new JLabel();
        fahrzeug = new JLabel();
        label2 = new JLabel();
        kennzeichen = new JLabel();
        label3 = new JLabel();
        vin = new JLabel();
        label4 = new JLabel();
        kba = new JLabel();
        label5 = new JLabel();
        datECode = new JLabel();
        label6 = new JLabel();
        kundenname = new JLabel();
        identificationPanel = new JPanel();
        vinIdentificationButton = new JButton();
        kbaIdentificationButton = new JButton();
        vinSelectionButton = new JButton();
        loginPanel = new JPanel();
        label7 = new JLabel();
        datKDNRCardLayoutPanel = new JPanel();
        datKDNRTextField = new JTextField();
        datKDNRLabel = new JLabel();
        label8 = new JLabel();
        username = new JTextField();
        label9 = new JLabel();
        password = new JPasswordField();
        savePassword = new JCheckBox();
        loginLogoutButton = new JToggleButton();
        contractsPanel = new JPanel();
        label10 = new JLabel();
        datNetzwerke = new JComboBox<>();
        contractsReload = new JButton();
        filterWarnPanel = new JPanel();
        label11 = new JLabel();
        filterDeleteButton = new JButton();
        contractsScrollPane = new JScrollPane();
        contracts = new JTable();
        southPanel = new JPanel();
        statusPanel = new JPanel();
        statusLabel = new JLabel();
        statusBar = new JProgressBar();
        statusInfoLabel = new JLabel();
        buttonPanel = new JPanel();
        addCalulation = new JButton();
        addValuation = new JButton();
        importButton = new JButton();
        localImportButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        // BorderLayout with 5 pixel gaps: the header sits at NORTH and the south panel at SOUTH,
        // while the contracts panel at CENTER takes all extra height.
        setLayout(new BorderLayout(5, 5));

        //======== headerPanel ========
        {
            // Two columns: the vehicle panel grows with the window and the login panel stays at
            // 320 pixels. Insets are 0 because the outer panel already has a 5 pixel empty border.
            headerPanel.setLayout(new MigLayout(
                "insets 0,hidemode 3,gapx 5",
                // columns
                "[grow,fill]" +
                "[320px,fill]",
                // rows
                "[fill]"));

            //======== vehiclePanel ========
            {
                vehiclePanel.setBorder(new TitledBorder("Fahrzeug"));
                // A 100 pixel label column and a growing value column over seven rows, the last of
                // which holds the identification buttons. With hidemode 3, invisible components
                // take no space.
                vehiclePanel.setLayout(new MigLayout(
                    "hidemode 3,gapx 5",
                    // columns
                    "[100px,fill]" +
                    "[grow,fill]",
                    // rows
                    "[]" +
                    "[]" +
                    "[]" +
                    "[]" +
                    "[]" +
                    "[]" +
                    "[]"));

                //---- label1 ----
                label1.setText("Fahrzeug:");
                vehiclePanel.add(label1, "cell 0 0");

                //---- fahrzeug ----
                fahrzeug.setFont(fahrzeug.getFont().deriveFont(fahrzeug.getFont().getStyle() | Font.BOLD));
                // The bold font is derived by OR-ing Font.BOLD into the current style, so an
                // italic font would stay italic and also become bold.
                vehiclePanel.add(fahrzeug, "cell 1 0");

                //---- label2 ----
                label2.setText("Kennzeichen:");
                vehiclePanel.add(label2, "cell 0 1");
                // The value labels start without text; the subclass fills them in.
                vehiclePanel.add(kennzeichen, "cell 1 1");

                //---- label3 ----
                label3.setText("FIN:");
                vehiclePanel.add(label3, "cell 0 2");
                vehiclePanel.add(vin, "cell 1 2");

                //---- label4 ----
                label4.setText("KBA:");
                vehiclePanel.add(label4, "cell 0 3");
                vehiclePanel.add(kba, "cell 1 3");

                //---- label5 ----
                label5.setText("DAT-E-Code:");
                vehiclePanel.add(label5, "cell 0 4");
                vehiclePanel.add(datECode, "cell 1 4");

                //---- label6 ----
                label6.setText("Kunde:");
                vehiclePanel.add(label6, "cell 0 5");
                vehiclePanel.add(kundenname, "cell 1 5");

                //======== identificationPanel ========
                {
                    // The vertical gap is 0, so the row of buttons adds no padding above or below
                    // inside its MigLayout cell.
                    identificationPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

                    //---- vinIdentificationButton ----
                    vinIdentificationButton.setText("VIN-Abfrage");
                    vinIdentificationButton.setToolTipText("Identifiziert das Fahrzeug bei der DAT anhand der Fahrgestellnummer");
                    identificationPanel.add(vinIdentificationButton);

                    //---- kbaIdentificationButton ----
                    kbaIdentificationButton.setText("KBA-Abfrage");
                    kbaIdentificationButton.setToolTipText("Identifiziert das Fahrzeug bei der DAT anhand der KBA-Nummer");
                    identificationPanel.add(kbaIdentificationButton);

                    //---- vinSelectionButton ----
                    vinSelectionButton.setText("Fahrzeugauswahl");
                    vinSelectionButton.setToolTipText("W\u00e4hlt das Fahrzeug aus der Modellstruktur der DAT aus");
                    identificationPanel.add(vinSelectionButton);
                }
                // "cell 0 6 2 1" places the button row at column 0, row 6, spanning two columns
                // and one row.
                vehiclePanel.add(identificationPanel, "cell 0 6 2 1");
            }
            headerPanel.add(vehiclePanel, "cell 0 0");

            //======== loginPanel ========
            {
                loginPanel.setBorder(new TitledBorder("DAT-Anmeldung"));
                loginPanel.setLayout(new MigLayout(
                    "hidemode 3,gapx 5",
                    // columns
                    "[120px,fill]" +
                    "[grow,fill]",
                    // rows
                    "[]" +
                    "[]" +
                    "[]" +
                    "[]" +
                    "[]"));

                //---- label7 ----
                label7.setText("DAT-Kundennummer:");
                loginPanel.add(label7, "cell 0 0");

                //======== datKDNRCardLayoutPanel ========
                {
                    // This cell shows either an editable text field or a read-only label. The
                    // visible card is switched outside this class through CardLayout.show; by
                    // default CardLayout shows the first card added, which is the text field.
                    datKDNRCardLayoutPanel.setLayout(new CardLayout());
                    // "textfield" and "label" are the card names a caller must pass to
                    // CardLayout.show; any other name leaves the current card unchanged.
                    datKDNRCardLayoutPanel.add(datKDNRTextField, "textfield");
                    datKDNRCardLayoutPanel.add(datKDNRLabel, "label");
                }
                loginPanel.add(datKDNRCardLayoutPanel, "cell 1 0");

                //---- label8 ----
                label8.setText("Benutzername:");
                loginPanel.add(label8, "cell 0 1");
                loginPanel.add(username, "cell 1 1");

                //---- label9 ----
                label9.setText("Passwort:");
                loginPanel.add(label9, "cell 0 2");
                loginPanel.add(password, "cell 1 2");

                //---- savePassword ----
                savePassword.setText("Passwort speichern");
                loginPanel.add(savePassword, "cell 1 3");

                //---- loginLogoutButton ----
                loginLogoutButton.setText("Login");
                // alignx right with growx 0 keeps the toggle button at its preferred width on the
                // right edge, overriding the fill set for the column.
                loginPanel.add(loginLogoutButton, "cell 1 4,alignx right,growx 0");
            }
            headerPanel.add(loginPanel, "cell 1 0");
        }
        add(headerPanel, BorderLayout.NORTH);

        //======== contractsPanel ========
        {
            contractsPanel.setBorder(new TitledBorder("Vorg\u00e4nge"));
            // Four columns: a caption, a 250 pixel network combo box, the reload button and a
            // growing filler. The third row grows, which gives the table the remaining height.
            contractsPanel.setLayout(new MigLayout(
                "hidemode 3,gapx 5",
                // columns
                "[]" +
                "[250px,fill]" +
                "[]" +
                "[grow,fill]",
                // rows
                "[]" +
                "[]" +
                "[grow,fill]"));

            //---- label10 ----
            label10.setText("Netzwerk:");
            contractsPanel.add(label10, "cell 0 0");
            contractsPanel.add(datNetzwerke, "cell 1 0");

            //---- contractsReload ----
            contractsReload.setText("Aktualisieren");
            contractsReload.setToolTipText("L\u00e4dt die Vorg\u00e4nge des Netzwerks neu");
            contractsPanel.add(contractsReload, "cell 2 0");

            //======== filterWarnPanel ========
            {
                // The note starts hidden, and with hidemode 3 its row collapses until a subclass
                // makes it visible.
                filterWarnPanel.setVisible(false);
                filterWarnPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

                //---- label11 ----
                label11.setText("Die Vorg\u00e4nge sind nach Status gefiltert (Rechtsklick auf die Spalte Status).");
                // This uses the same foreground color as statusInfoLabel.
                label11.setForeground(new Color(0xcc0000));
                filterWarnPanel.add(label11);

                //---- filterDeleteButton ----
                filterDeleteButton.setText("Filter entfernen");
                filterWarnPanel.add(filterDeleteButton);
            }
            // The note spans all four columns in row 1, above the table.
            contractsPanel.add(filterWarnPanel, "cell 0 1 4 1");

            //======== contractsScrollPane ========
            {

                //---- contracts ----
                contracts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // Single selection means getSelectedRow refers to at most one contract. Filling
                // the viewport height lets the empty area below the last row still belong to the
                // table.
                contracts.setFillsViewportHeight(true);
                contractsScrollPane.setViewportView(contracts);
            }
            // The scroll pane spans all four columns of the growing third row and grows in both
            // directions.
            contractsPanel.add(contractsScrollPane, "cell 0 2 4 1,grow");
        }
        add(contractsPanel, BorderLayout.CENTER);

        //======== southPanel ========
        {
            // The status row sits at NORTH and the buttons at SOUTH, so the status row stays
            // directly above the buttons.
            southPanel.setLayout(new BorderLayout(5, 5));

            //======== statusPanel ========
            {
                // Columns: the caption, a 250 pixel progress bar and a growing info label; insets
                // 0 keep the row flush with the buttons below.
                statusPanel.setLayout(new MigLayout(
                    "insets 0,hidemode 3,gapx 5",
                    // columns
                    "[]" +
                    "[250px,fill]" +
                    "[grow,fill]",
                    // rows
                    "[]"));

                //---- statusLabel ----
                statusLabel.setText("Status:");
                statusPanel.add(statusLabel, "cell 0 0");

                //---- statusBar ----
                statusBar.setStringPainted(true);
                // The painted string shows the bar's text on the bar itself; the preferred width
                // of 250 matches the fixed second column.
                statusBar.setPreferredSize(new Dimension(250, 18));
                statusPanel.add(statusBar, "cell 1 0");

                //---- statusInfoLabel ----
                statusInfoLabel.setForeground(new Color(0xcc0000));
                statusPanel.add(statusInfoLabel, "cell 2 0");
            }
            southPanel.add(statusPanel, BorderLayout.NORTH);

            //======== buttonPanel ========
            {
                // Right-aligned flow: the buttons keep the order in which they are added, ending
                // with Abbrechen at the far right.
                buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

                //---- addCalulation ----
                addCalulation.setText("Neue Kalkulation");
                addCalulation.setToolTipText("Legt eine neue Reparaturkalkulation bei der DAT an");
                buttonPanel.add(addCalulation);

                //---- addValuation ----
                addValuation.setText("Neue Bewertung");
                addValuation.setToolTipText("Legt eine neue Bewertung bei der DAT an");
                buttonPanel.add(addValuation);

                //---- importButton ----
                importButton.setText("Vorgang \u00fcbernehmen");
                importButton.setToolTipText("\u00dcbernimmt den selektierten Vorgang aus der Liste");
                buttonPanel.add(importButton);

                //---- localImportButton ----
                localImportButton.setText("DAT-Datei einladen");
                localImportButton.setToolTipText("\u00dcbernimmt eine lokal gespeicherte DAT-Datei (*.szf, *.xml)");
                buttonPanel.add(localImportButton);

                //---- cancelButton ----
                cancelButton.setText("Abbrechen");
                buttonPanel.add(cancelButton);
            }
            southPanel.add(buttonPanel, BorderLayout.SOUTH);
        }
        // The south panel is added last, after its children are complete.
        add(southPanel, BorderLayout.SOUTH);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables  @formatter:off
    private JPanel headerPanel;
    /**
     * The private fields are only layout containers and caption labels; the protected ones are the
     * widgets a subclass fills, reads or wires.
     */
    private JPanel vehiclePanel;
    private JLabel label1;
    protected JLabel fahrzeug;
    private JLabel label2;
    protected JLabel kennzeichen;
    private JLabel label3;
    protected JLabel vin;
    private JLabel label4;
    protected JLabel kba;
    private JLabel label5;
    protected JLabel datECode;
    private JLabel label6;
    protected JLabel kundenname;
    private JPanel identificationPanel;
    protected JButton vinIdentificationButton;
    protected JButton kbaIdentificationButton;
    protected JButton vinSelectionButton;
    private JPanel loginPanel;
    private JLabel label7;
    /**
     * This panel's layout is a CardLayout, so a caller switches cards by casting getLayout() to
     * CardLayout.
     */
    protected JPanel datKDNRCardLayoutPanel;
    protected JTextField datKDNRTextField;
    protected JLabel datKDNRLabel;
    private JLabel label8;
    protected JTextField username;
    private JLabel label9;
    protected JPasswordField password;
    protected JCheckBox savePassword;
    /**
     * A toggle button keeps a selected state, so one button can stand for both logged in and
     * logged out; its text starts as "Login" and is not changed here.
     */
    protected JToggleButton loginLogoutButton;
    private JPanel contractsPanel;
    private JLabel label10;
    /**
     * The combo box is created empty; the network names are added by a subclass.
     */
    protected JComboBox<String> datNetzwerke;
    protected JButton contractsReload;
    protected JPanel filterWarnPanel;
    private JLabel label11;
    protected JButton filterDeleteButton;
    private JScrollPane contractsScrollPane;
    /**
     * The table uses JTable's default empty model until a subclass sets its own model.
     */
    protected JTable contracts;
    private JPanel southPanel;
    private JPanel statusPanel;
    protected JLabel statusLabel;
    protected JProgressBar statusBar;
    /**
     * This label starts without text and is filled by a subclass to show extra status information.
     */
    protected JLabel statusInfoLabel;
    private JPanel buttonPanel;
    protected JButton addCalulation;
    protected JButton addValuation;
    protected JButton importButton;
    protected JButton localImportButton;
    protected JButton cancelButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
