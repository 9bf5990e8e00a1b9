/*
 * Swing panel for export progress, laid out with MigLayout in two columns and six rows. An action
 * text, a progress bar and a record counter span both columns. Below them, label and value pairs
 * show remaining time, transfer rate and the choice of what happens after completion. The panel
 * only builds its components and exposes them through getters; it holds no logic, so the code
 * showing it must fill the labels and the bar and read the combo box.
 */
package de.bravania.client.dms.tools.dataexport.ui;

import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Fortschrittsanzeige des Datenexports: Aktion, Fortschrittsbalken, Datensatzzaehler, Restzeit,
 * Uebertragungsrate und die Auswahl, was nach dem Abschluss geschieht.
 */
public class DataExportProgressPanel extends JPanel {
    /**
     * All components exist once the constructor returns, so the getters do not return null
     * afterwards.
     */
    public DataExportProgressPanel() {
        initComponents();
    }

    /**
     * Index 0 laesst das Fenster offen, 1 schliesst es, 2 schliesst es und oeffnet die Datei.
     */
    public JComboBox<String> getAutoAction() {
        return autoAction;
    }

    public JLabel getAutoActionLabel() {
        return autoActionLabel;
    }

    public JLabel getEtaLabel() {
        return etaLabel;
    }

    public JLabel getProgressAction() {
        return progressAction;
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public JLabel getProgressLabel() {
        return progressLabel;
    }

    public JLabel getTransferRateLabel() {
        return transferRateLabel;
    }

    /**
     * Builds all components, then the layout. The label column is 130 px wide and the value column
     * takes the remaining width. With 'hidemode 3' a hidden component takes no space and leaves no
     * gap, so hiding e.g. the after-completion row removes it completely.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        progressAction = new JLabel();
        progressBar = new JProgressBar();
        progressLabel = new JLabel();
        label1 = new JLabel();
        etaLabel = new JLabel();
        label2 = new JLabel();
        transferRateLabel = new JLabel();
        autoActionLabel = new JLabel();
        autoAction = new JComboBox<>();

        //======== this ========
        setBorder(new EmptyBorder(10, 10, 10, 10));
        setLayout(new MigLayout(
            "hidemode 3,gapx 5",
            // columns
            "[130px,fill]" +
            "[grow,fill]",
            // rows
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[]"));

        //---- progressAction ----
        progressAction.setText("Die Daten werden exportiert...");
        // 'cell 0 0 2 1' places the component at column 0, row 0, spanning two columns and one
        // row. The bar and the counter below use the same span.
        add(progressAction, "cell 0 0 2 1");

        //---- progressBar ----
        progressBar.setPreferredSize(new Dimension(380, 18));
        // The bar asks for 380 by 18 px, while the fill constraint of its cells can still stretch
        // it to the panel width.
        add(progressBar, "cell 0 1 2 1");

        //---- progressLabel ----
        progressLabel.setText("Datensatz 0");
        add(progressLabel, "cell 0 2 2 1");

        //---- label1 ----
        label1.setText("Verbleibende Zeit:");
        // Rows 3 to 5 pair a fixed caption in column 0 with a value in column 1. The values start
        // as '-' until they are filled in.
        add(label1, "cell 0 3");

        //---- etaLabel ----
        etaLabel.setText("-");
        add(etaLabel, "cell 1 3");

        //---- label2 ----
        label2.setText("\u00dcbertragungsrate:");
        add(label2, "cell 0 4");

        //---- transferRateLabel ----
        transferRateLabel.setText("-");
        add(transferRateLabel, "cell 1 4");

        //---- autoActionLabel ----
        autoActionLabel.setText("Nach dem Abschluss:");
        add(autoActionLabel, "cell 0 5");

        //---- autoAction ----
        autoAction.setModel(new DefaultComboBoxModel<>(new String[] {
            "Fenster ge\u00f6ffnet lassen",
            "Fenster schlie\u00dfen",
            "Fenster schlie\u00dfen und Datei \u00f6ffnen"
        }));
        // The order of the three entries is the index rule documented on getAutoAction, so
        // reordering them changes what each index means.
        add(autoAction, "cell 1 5");
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables  @formatter:off
    private JLabel progressAction;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    private JLabel label1;
    private JLabel etaLabel;
    private JLabel label2;
    private JLabel transferRateLabel;
    private JLabel autoActionLabel;
    private JComboBox<String> autoAction;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
