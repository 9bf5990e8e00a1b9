package de.bravania.client.dms.tools;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Anmeldedaten fuer SchwackeNET: Haendlernummer, Benutzername und Passwort
 */
public class SchwackeNETLoginPanel extends JPanel {
    public SchwackeNETLoginPanel() {
        initComponents();
    }

    public JTextField getHaendlerNummer() {
        return haendlerNummer;
    }

    public JTextField getUsername() {
        return username;
    }

    public JPasswordField getPassword() {
        return password;
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        label1 = new JLabel();
        haendlerNummer = new JTextField();
        label2 = new JLabel();
        username = new JTextField();
        label3 = new JLabel();
        password = new JPasswordField();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        setLayout(new MigLayout(
            "hidemode 3,gapx 5",
            // columns
            "[110px,fill]" +
            "[200px,grow,fill]",
            // rows
            "[]" +
            "[]" +
            "[]"));

        //---- label1 ----
        label1.setText("H\u00e4ndlernummer:");
        add(label1, "cell 0 0");
        add(haendlerNummer, "cell 1 0");

        //---- label2 ----
        label2.setText("Benutzername:");
        add(label2, "cell 0 1");
        add(username, "cell 1 1");

        //---- label3 ----
        label3.setText("Passwort:");
        add(label3, "cell 0 2");
        add(password, "cell 1 2");
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables  @formatter:off
    private JLabel label1;
    private JTextField haendlerNummer;
    private JLabel label2;
    private JTextField username;
    private JLabel label3;
    private JPasswordField password;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
