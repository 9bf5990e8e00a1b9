/*
 * Builds a form with three labelled rows and a right-aligned start button on a three-column
 * MigLayout grid. The rows hold the serial letter path, the data source path and the action
 * choice. The panel attaches no listeners and reads no values itself. Its getters are the only way
 * to reach the text fields, the chooser buttons, the combo box and the start button from outside,
 * so wiring them and reading their contents happens elsewhere.
 */
package de.bravania.client.tools.tests;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Form of the Word serial-letter test: the serial letter and the CSV data source, each with a
 * chooser button, the action after the merge and the start button.
 */
class WordSerienbriefTestPanel extends JPanel {

    public WordSerienbriefTestPanel() {
        initComponents();
    }

    public JTextField getSerialLetterSource() {
        return serialLetterSource;
    }

    public JButton getOpenSerialLetterButton() {
        return openSerialLetterButton;
    }

    public JTextField getDataSource() {
        return dataSource;
    }

    public JButton getOpenDataSourceButton() {
        return openDataSourceButton;
    }

    public JComboBox<String> getFixedAction() {
        return fixedAction;
    }

    public JButton getStartButton() {
        return startButton;
    }

    private void initComponents() {
        label1 = new JLabel();
        serialLetterSource = new JTextField();
        openSerialLetterButton = new JButton();
        label2 = new JLabel();
        dataSource = new JTextField();
        openDataSourceButton = new JButton();
        label3 = new JLabel();
        fixedAction = new JComboBox<>();
        startButton = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        // Column 0 holds the labels at 100px. Column 1 holds the fields, starts at 350px and takes
        // all extra width. Column 2 sizes itself to the chooser buttons. With hidemode 3, a
        // control that is made invisible gives up its cell space entirely.
        setLayout(new MigLayout(
            "hidemode 3,gapx 5",
            // columns
            "[100px,fill]" +
            "[350px,grow,fill]" +
            "[]",
            // rows
            "[]" +
            "[]" +
            "[]" +
            "[]"));

        label1.setText("Serienbrief:");
        add(label1, "cell 0 0");
        add(serialLetterSource, "cell 1 0");
        openSerialLetterButton.setText("...");
        add(openSerialLetterButton, "cell 2 0");

        label2.setText("Datenquelle:");
        add(label2, "cell 0 1");
        add(dataSource, "cell 1 1");
        openDataSourceButton.setText("...");
        add(openDataSourceButton, "cell 2 1");

        label3.setText("Aktion:");
        add(label3, "cell 0 2");

        // Index 0 passes no action, 1 opens and 2 prints the serial letter.
        fixedAction.setModel(new DefaultComboBoxModel<>(new String[] {
            "Keine feste Aktion",
            "Serienbrief öffnen",
            "Serienbrief drucken"
        }));
        add(fixedAction, "cell 1 2");

        startButton.setText("Starten");
        // 'cell 1 3 2 1' spans the start button over the field and button columns of the last row.
        // Column 1 would otherwise fill, so growx 0 keeps the button at its preferred width and
        // alignx right moves it to the right edge instead of stretching it.
        add(startButton, "cell 1 3 2 1,alignx right,growx 0");
    }

    private JLabel label1;
    private JTextField serialLetterSource;
    private JButton openSerialLetterButton;
    private JLabel label2;
    private JTextField dataSource;
    private JButton openDataSourceButton;
    private JLabel label3;
    private JComboBox<String> fixedAction;
    private JButton startButton;
}
