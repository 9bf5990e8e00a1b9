/*
 * Builds the Swing layout of the Subaru ASP connection window and leaves all behaviour to a
 * subclass, which reaches the controls through the protected fields. The constructor runs
 * initComponents once, and every field stays null until it has finished. The login area at the top
 * uses a four-column grid, the read-only log fills the centre, and the close button sits at the
 * bottom right.
 */
package de.bravania.client.dms.tools.subaru.asp;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Layout des Subaru-ASP-Fensters: Anmeldedaten mit Login/Logout und Status, das Protokoll der
 * Verbindung und der Schliessen-Button. Die Unterklasse nutzt die protected Felder direkt.
 */
public class ASPConnectorPanel extends JPanel {
    /**
     * Fields are assigned only inside initComponents, so a subclass can rely on them once this
     * constructor has returned.
     */
    public ASPConnectorPanel() {
        initComponents();
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        loginPanel = new JPanel();
        label1 = new JLabel();
        username = new JTextField();
        label2 = new JLabel();
        password = new JPasswordField();
        autostartCheckBox = new JCheckBox();
        loginButton = new JButton();
        logoutButton = new JButton();
        label3 = new JLabel();
        aspLoginStatus = new JLabel();
        logScrollPane = new JScrollPane();
        logPane = new JTextPane();
        buttonPanel = new JPanel();
        closeButton = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        setLayout(new BorderLayout(0, 5));

        //======== loginPanel ========
        {
            loginPanel.setBorder(new TitledBorder("Anmeldung am ASP"));
            // Column 0 is fixed at 100px for the labels and column 1 grows with the window.
            // Columns 2 and 3 hold the buttons at their preferred width. hidemode 3 makes hidden
            // controls take up no space.
            loginPanel.setLayout(new MigLayout(
                "hidemode 3,gapx 5",
                // columns
                "[100px,fill]" +
                "[grow,fill]" +
                "[fill]" +
                "[fill]",
                // rows
                "[]" +
                "[]" +
                "[]" +
                "[]"));

            //---- label1 ----
            label1.setText("Benutzername:");
            loginPanel.add(label1, "cell 0 0");
            loginPanel.add(username, "cell 1 0");

            //---- loginButton ----
            loginButton.setText("Anmelden");
            loginPanel.add(loginButton, "cell 2 0");

            //---- logoutButton ----
            logoutButton.setText("Abmelden");
            // Starts disabled, matching the initial status text; only the subclass can enable it.
            logoutButton.setEnabled(false);
            loginPanel.add(logoutButton, "cell 3 0");

            //---- label2 ----
            label2.setText("Passwort:");
            loginPanel.add(label2, "cell 0 1");
            loginPanel.add(password, "cell 1 1");

            //---- autostartCheckBox ----
            autostartCheckBox.setText("Automatisch anmelden");
            // Placed in column 1 under the password field, so it lines up with the input fields
            // rather than with the labels.
            loginPanel.add(autostartCheckBox, "cell 1 2");

            //---- label3 ----
            label3.setText("Status:");
            loginPanel.add(label3, "cell 0 3");

            //---- aspLoginStatus ----
            aspLoginStatus.setText("Nicht verbunden");
            // Spans columns 1 to 3, so long status texts can extend under both buttons.
            loginPanel.add(aspLoginStatus, "cell 1 3 3 1");
        }
        add(loginPanel, BorderLayout.NORTH);

        //======== logScrollPane ========
        {

            //---- logPane ----
            logPane.setEditable(false);
            // The log is read-only for the user, but text can still be inserted through code via
            // its document.
            logScrollPane.setViewportView(logPane);
        }
        add(logScrollPane, BorderLayout.CENTER);

        //======== buttonPanel ========
        {
            // The right-aligned flow keeps closeButton at the bottom right however wide the window
            // becomes.
            buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

            //---- closeButton ----
            closeButton.setText("Schlie\u00dfen");
            buttonPanel.add(closeButton);
        }
        add(buttonPanel, BorderLayout.SOUTH);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables  @formatter:off
    private JPanel loginPanel;
    private JLabel label1;
    protected JTextField username;
    private JLabel label2;
    protected JPasswordField password;
    protected JCheckBox autostartCheckBox;
    protected JButton loginButton;
    protected JButton logoutButton;
    private JLabel label3;
    protected JLabel aspLoginStatus;
    protected JScrollPane logScrollPane;
    protected JTextPane logPane;
    private JPanel buttonPanel;
    protected JButton closeButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
