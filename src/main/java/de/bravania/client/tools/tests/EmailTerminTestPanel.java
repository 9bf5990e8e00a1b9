/*
 * Lays out a fixed form with MigLayout and exposes its inputs and buttons through getters; it
 * registers no listeners itself. A caller reads the entered values through the getters, attaches
 * action listeners to the buttons and tells them apart by their action commands. Nothing in the
 * panel enables the disabled controls later, so that is left to the caller. All components are
 * created in initComponents, which the constructor calls once.
 */
package de.bravania.client.tools.tests;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Form of the appointment-by-mail test: organizer, receiver, title and description, then one row
 * each to create, move and cancel the appointment. The three buttons carry the action commands
 * "execute1" to "execute3"; moving and cancelling start disabled.
 */
class EmailTerminTestPanel extends JPanel {

    /**
     * Date field in the form dd.MM.yyyy. getDate returns null while the field is empty.
     */
    static class DateChooser extends JFormattedTextField {

        /**
         * Formats and parses through a SimpleDateFormat with day, month and four-digit year
         * separated by dots; ten columns fit one such date.
         */
        DateChooser() {
            super(new SimpleDateFormat("dd.MM.yyyy"));
            setColumns(10);
        }

        /**
         * Returns the last committed value, which this formatter produces as a Date; text still
         * being edited counts only once it is committed.
         */
        public Date getDate() {
            return (Date) getValue();
        }
    }

    public EmailTerminTestPanel() {
        initComponents();
    }

    public JTextField getOrganizerName() {
        return organizerName;
    }

    public JTextField getOrganizerMail() {
        return organizerMail;
    }

    public JTextField getReceiverName() {
        return receiverName;
    }

    public JTextField getReceiverMail() {
        return receiverMail;
    }

    public JTextField getTitle() {
        return title;
    }

    public JTextArea getDescription() {
        return description;
    }

    public DateChooser getCreateDateChooser() {
        return createDateChooser;
    }

    public JButton getCreateExecute() {
        return createExecute;
    }

    public DateChooser getMoveDateChooser() {
        return moveDateChooser;
    }

    public JButton getMoveExecute() {
        return moveExecute;
    }

    public JButton getCancelExecute() {
        return cancelExecute;
    }

    /**
     * Every component field is assigned here, and the getters rely on the constructor having
     * called it.
     */
    private void initComponents() {
        label1 = new JLabel();
        organizerName = new JTextField();
        label2 = new JLabel();
        organizerMail = new JTextField();
        label3 = new JLabel();
        receiverName = new JTextField();
        label4 = new JLabel();
        receiverMail = new JTextField();
        label5 = new JLabel();
        title = new JTextField();
        label6 = new JLabel();
        scrollPane1 = new JScrollPane();
        description = new JTextArea();
        actionPanel = new JPanel();
        label7 = new JLabel();
        createDateChooser = new DateChooser();
        createExecute = new JButton();
        label8 = new JLabel();
        moveDateChooser = new DateChooser();
        moveExecute = new JButton();
        label9 = new JLabel();
        cancelExecute = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        // Two columns: a 110 px label column and a growing field column. Of the seven rows only
        // row 5, the description, grows, so extra height goes to the text area. hidemode 3 lets
        // hidden components take no space.
        setLayout(new MigLayout(
            "hidemode 3,gapx 5",
            // columns
            "[110px,fill]" +
            "[grow,fill]",
            // rows
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[grow,fill]" +
            "[]"));

        label1.setText("Organisator:");
        add(label1, "cell 0 0");
        add(organizerName, "cell 1 0");

        label2.setText("Organisator-Mail:");
        add(label2, "cell 0 1");
        add(organizerMail, "cell 1 1");

        label3.setText("Empfänger:");
        add(label3, "cell 0 2");
        add(receiverName, "cell 1 2");

        label4.setText("Empfänger-Mail:");
        add(label4, "cell 0 3");
        add(receiverMail, "cell 1 3");

        label5.setText("Titel:");
        add(label5, "cell 0 4");
        add(title, "cell 1 4");

        label6.setText("Beschreibung:");
        // aligny top keeps the label at the top of the growing description row.
        add(label6, "cell 0 5,aligny top");

        //======== scrollPane1 ========
        {
            description.setLineWrap(true);
            description.setWrapStyleWord(true);
            // Three rows set only the preferred height; the growing layout row can make the area
            // taller, and the scroll pane takes longer text.
            description.setRows(3);
            scrollPane1.setViewportView(description);
        }
        add(scrollPane1, "cell 1 5");

        //======== actionPanel ========
        {
            actionPanel.setBorder(new TitledBorder("Termin"));
            // Inner grid with 100 px labels, a growing date column and 120 px buttons, one row per
            // action.
            actionPanel.setLayout(new MigLayout(
                "hidemode 3,gapx 5",
                // columns
                "[100px,fill]" +
                "[grow,fill]" +
                "[120px,fill]",
                // rows
                "[]" +
                "[]" +
                "[]"));

            label7.setText("Anlegen am:");
            actionPanel.add(label7, "cell 0 0");
            actionPanel.add(createDateChooser, "cell 1 0");
            createExecute.setText("Einladen");
            // Callers identify the buttons by these commands: execute1 creates, execute2 moves,
            // execute3 cancels.
            createExecute.setActionCommand("execute1");
            actionPanel.add(createExecute, "cell 2 0");

            label8.setText("Verschieben auf:");
            actionPanel.add(label8, "cell 0 1");
            // Moving needs an existing appointment, so the row is enabled after the first mail.
            moveDateChooser.setEnabled(false);
            actionPanel.add(moveDateChooser, "cell 1 1");
            moveExecute.setText("Verschieben");
            moveExecute.setActionCommand("execute2");
            moveExecute.setEnabled(false);
            actionPanel.add(moveExecute, "cell 2 1");

            label9.setText("Absagen:");
            // The cancel row has no date field, so its column 1 stays empty.
            actionPanel.add(label9, "cell 0 2");
            cancelExecute.setText("Absagen");
            cancelExecute.setActionCommand("execute3");
            cancelExecute.setEnabled(false);
            actionPanel.add(cancelExecute, "cell 2 2");
        }
        // Spans both columns of row 6, the last row.
        add(actionPanel, "cell 0 6 2 1");
    }

    private JLabel label1;
    private JTextField organizerName;
    private JLabel label2;
    private JTextField organizerMail;
    private JLabel label3;
    private JTextField receiverName;
    private JLabel label4;
    private JTextField receiverMail;
    private JLabel label5;
    private JTextField title;
    private JLabel label6;
    private JScrollPane scrollPane1;
    private JTextArea description;
    private JPanel actionPanel;
    private JLabel label7;
    private DateChooser createDateChooser;
    private JButton createExecute;
    private JLabel label8;
    private DateChooser moveDateChooser;
    private JButton moveExecute;
    private JLabel label9;
    private JButton cancelExecute;
}
