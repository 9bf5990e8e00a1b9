/*
 * Builds a modal dialog with a two-column prompt, a combo box for KBA strings and two
 * right-aligned buttons. No items and no listeners are set here: callers fill the combo box and
 * attach actions through the getters before showing the dialog, then read the selection once
 * setVisible returns.
 */
package de.bravania.client.dms.tools.dat3.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog for choosing one of several KBA numbers delivered by the DAT. setVisible(true)
 * returns only after the dialog is closed.
 */
public class KBASelectionDialog extends JDialog {
    public KBASelectionDialog(Window owner) {
        // APPLICATION_MODAL blocks input to every other window of the application while the dialog
        // is shown, not only to its owner.
        super(owner, ModalityType.APPLICATION_MODAL);
        initComponents();
    }

    /**
     * Starts with no items; the chosen entry is read from here after the dialog closes.
     */
    public JComboBox<String> getKbaComboBox() {
        return kbaComboBox;
    }

    /**
     * Neither button gets a listener from this class, so pressing one does nothing, not even close
     * the dialog, until a caller adds an action.
     */
    public JButton getOkButton() {
        return okButton;
    }

    public JButton getSkipButton() {
        return skipButton;
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        contentPanel = new JPanel();
        label1 = new JLabel();
        label2 = new JLabel();
        kbaComboBox = new JComboBox<>();
        buttonBar = new JPanel();
        okButton = new JButton();
        skipButton = new JButton();

        //======== this ========
        setTitle("KBA-Nummer ausw\u00e4hlen");
        // Closing by the window frame disposes the dialog without any button being pressed, so
        // setVisible returns with neither button's action run.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        //======== contentPanel ========
        {
            // The border supplies the padding, which is why the MigLayout below uses insets 0.
            contentPanel.setBorder(new EmptyBorder(10, 10, 5, 10));
            contentPanel.setLayout(new MigLayout(
                "insets 0,hidemode 3,gapx 5",
                // columns
                "[]" +
                "[200px,grow,fill]",
                // rows
                "[]" +
                "[]"));

            //---- label1 ----
            label1.setText("Die DAT lieferte mehrere KBA-Nummern zu diesem Fahrzeug. Bitte w\u00e4hlen Sie die passende aus.");
            // Spanning both columns keeps the long prompt from widening the label column on its
            // own.
            contentPanel.add(label1, "cell 0 0 2 1");

            //---- label2 ----
            label2.setText("KBA-Nummer:");
            contentPanel.add(label2, "cell 0 1");
            contentPanel.add(kbaComboBox, "cell 1 1");
        }
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        //======== buttonBar ========
        {
            // Right alignment keeps the buttons at the right edge in adding order, OK before skip.
            buttonBar.setLayout(new FlowLayout(FlowLayout.RIGHT));

            //---- okButton ----
            okButton.setText("\u00dcbernehmen");
            buttonBar.add(okButton);

            //---- skipButton ----
            skipButton.setText("\u00dcberspringen");
            skipButton.setToolTipText("\u00dcbernimmt keine KBA-Nummer");
            buttonBar.add(skipButton);
        }
        getContentPane().add(buttonBar, BorderLayout.SOUTH);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables  @formatter:off
    private JPanel contentPanel;
    private JLabel label1;
    private JLabel label2;
    private JComboBox<String> kbaComboBox;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton skipButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
