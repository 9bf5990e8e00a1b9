/*
 * Builds a Swing form for writing a test mail: four single-line fields, a wrapping message area
 * and a send button in a two-column MigLayout grid. The constructor creates and places everything
 * once. The public getters hand out the live components, so the caller reads the fields and
 * attaches the listener to the send button. The panel adds no listeners and sends nothing itself.
 */
package de.bravania.client.tools.tests;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Form of the mail test: one address each for to, CC and BCC, subject, plain-text message and the
 * send button.
 */
class EmailTestPanel extends JPanel {

    public EmailTestPanel() {
        // This must stay in the constructor, because every component field is null until
        // initComponents assigns it and each getter would return null before that.
        initComponents();
    }

    public JTextField getMailTo() {
        return mailTo;
    }

    public JTextField getMailCC() {
        return mailCC;
    }

    public JTextField getMailBCC() {
        return mailBCC;
    }

    public JTextField getSubject() {
        return subject;
    }

    public JTextArea getMessage() {
        return message;
    }

    public JButton getSendMail() {
        return sendMail;
    }

    private void initComponents() {
        label1 = new JLabel();
        mailTo = new JTextField();
        label2 = new JLabel();
        mailCC = new JTextField();
        label3 = new JLabel();
        mailBCC = new JTextField();
        label4 = new JLabel();
        subject = new JTextField();
        label5 = new JLabel();
        scrollPane1 = new JScrollPane();
        message = new JTextArea();
        sendMail = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        // Labels at 80 px, fields fill the rest. The message row takes all remaining height.
        setLayout(new MigLayout(
            "hidemode 3,gapx 5",
            // columns
            "[80px,fill]" +
            "[grow,fill]",
            // rows
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[grow,fill]" +
            "[]"));

        label1.setText("An:");
        add(label1, "cell 0 0");
        add(mailTo, "cell 1 0");

        label2.setText("CC:");
        add(label2, "cell 0 1");
        add(mailCC, "cell 1 1");

        label3.setText("BCC:");
        add(label3, "cell 0 2");
        add(mailBCC, "cell 1 2");

        label4.setText("Betreff:");
        add(label4, "cell 0 3");
        add(subject, "cell 1 3");

        label5.setText("Nachricht:");
        // aligny top keeps the label level with the first text line instead of centring it against
        // row 4, which grows.
        add(label5, "cell 0 4,aligny top");

        //======== scrollPane1 ========
        {
            // With line wrap in word style the text follows the viewport width and breaks at word
            // boundaries, so no horizontal scrolling is needed.
            message.setLineWrap(true);
            message.setWrapStyleWord(true);
            scrollPane1.setViewportView(message);
        }
        // The scroll pane, not the text area, goes into the grid. Cell 1 4 is the grow,fill row,
        // so enlarging the window enlarges the message area.
        add(scrollPane1, "cell 1 4");

        sendMail.setText("Senden");
        // growx 0 overrides the column's fill, so the button keeps its preferred width and sits at
        // the right edge of column 1.
        add(sendMail, "cell 1 5,alignx right,growx 0");
    }

    private JLabel label1;
    private JTextField mailTo;
    private JLabel label2;
    private JTextField mailCC;
    private JLabel label3;
    private JTextField mailBCC;
    private JLabel label4;
    private JTextField subject;
    private JLabel label5;
    private JScrollPane scrollPane1;
    private JTextArea message;
    private JButton sendMail;
}
