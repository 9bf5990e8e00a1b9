package de.bravania.client.dms.tools.dat3.ui;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Details of a SOAP fault reported by the DAT: fault code, fault string and fault actor.
 */
public class ErrorMessagePanel extends JPanel {
    public ErrorMessagePanel() {
        initComponents();
    }

    public JTextField getErrorCode() {
        return errorCode;
    }

    public JTextArea getErrorMessage() {
        return errorMessage;
    }

    public JTextField getErrorActor() {
        return errorActor;
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        label1 = new JLabel();
        errorCode = new JTextField();
        label2 = new JLabel();
        errorMessageScrollPane = new JScrollPane();
        errorMessage = new JTextArea();
        label3 = new JLabel();
        errorActor = new JTextField();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        setLayout(new MigLayout(
            "hidemode 3,gapx 5",
            // columns
            "[80px,fill]" +
            "[grow,fill]",
            // rows
            "[]" +
            "[grow,fill]" +
            "[]"));

        //---- label1 ----
        label1.setText("Fehlercode:");
        add(label1, "cell 0 0");

        //---- errorCode ----
        errorCode.setEditable(false);
        add(errorCode, "cell 1 0");

        //---- label2 ----
        label2.setText("Meldung:");
        add(label2, "cell 0 1,aligny top,growy 0");

        //======== errorMessageScrollPane ========
        {
            errorMessageScrollPane.setPreferredSize(new Dimension(400, 80));

            //---- errorMessage ----
            errorMessage.setEditable(false);
            errorMessage.setLineWrap(true);
            errorMessage.setWrapStyleWord(true);
            errorMessageScrollPane.setViewportView(errorMessage);
        }
        add(errorMessageScrollPane, "cell 1 1");

        //---- label3 ----
        label3.setText("Verursacher:");
        add(label3, "cell 0 2");

        //---- errorActor ----
        errorActor.setEditable(false);
        add(errorActor, "cell 1 2");
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables  @formatter:off
    private JLabel label1;
    private JTextField errorCode;
    private JLabel label2;
    private JScrollPane errorMessageScrollPane;
    private JTextArea errorMessage;
    private JLabel label3;
    private JTextField errorActor;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
