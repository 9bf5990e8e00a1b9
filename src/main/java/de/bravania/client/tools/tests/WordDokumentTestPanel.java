/*
 * Builds a Swing form for filling placeholders in a document: a path field with a chooser button,
 * eight placeholder and value field pairs, an autofill button and a start button. All of these sit
 * in one MigLayout grid of four columns and eleven rows. The constructor builds the grid once. The
 * getters expose every field and button, so callers pick the file, read or fill the pairs and
 * start the run. The panel registers no listeners and opens no file chooser itself.
 */
package de.bravania.client.tools.tests;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Form of the Word document test: the document with a chooser button, eight placeholder/value
 * pairs, a button that fills them with sample address data, and the start button.
 */
class WordDokumentTestPanel extends JPanel {

    public WordDokumentTestPanel() {
        // All component fields are null until initComponents has run, so the getters depend on
        // this call.
        initComponents();
    }

    public JTextField getDateipfad() {
        return dateipfad;
    }

    public JButton getOpenFileButton() {
        return openFileButton;
    }

    public JButton getAutoDataAddress() {
        return autoDataAddress;
    }

    public JButton getStartButton() {
        return startButton;
    }

    public JTextField getTest1Key() {
        return test1Key;
    }

    public JTextField getTest1Value() {
        return test1Value;
    }

    public JTextField getTest2Key() {
        return test2Key;
    }

    public JTextField getTest2Value() {
        return test2Value;
    }

    public JTextField getTest3Key() {
        return test3Key;
    }

    public JTextField getTest3Value() {
        return test3Value;
    }

    public JTextField getTest4Key() {
        return test4Key;
    }

    public JTextField getTest4Value() {
        return test4Value;
    }

    public JTextField getTest5Key() {
        return test5Key;
    }

    public JTextField getTest5Value() {
        return test5Value;
    }

    public JTextField getTest6Key() {
        return test6Key;
    }

    public JTextField getTest6Value() {
        return test6Value;
    }

    public JTextField getTest7Key() {
        return test7Key;
    }

    public JTextField getTest7Value() {
        return test7Value;
    }

    public JTextField getTest8Key() {
        return test8Key;
    }

    public JTextField getTest8Value() {
        return test8Value;
    }

    private void initComponents() {
        label1 = new JLabel();
        dateipfad = new JTextField();
        openFileButton = new JButton();
        label2 = new JLabel();
        label3 = new JLabel();
        test1Key = new JTextField();
        test1Value = new JTextField();
        test2Key = new JTextField();
        test2Value = new JTextField();
        test3Key = new JTextField();
        test3Value = new JTextField();
        test4Key = new JTextField();
        test4Value = new JTextField();
        test5Key = new JTextField();
        test5Value = new JTextField();
        test6Key = new JTextField();
        test6Value = new JTextField();
        test7Key = new JTextField();
        test7Value = new JTextField();
        test8Key = new JTextField();
        test8Value = new JTextField();
        autoDataAddress = new JButton();
        startButton = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        // Row 0 holds the document, row 1 the column titles, rows 2 to 9 the eight pairs and row
        // 10 the buttons.
        setLayout(new MigLayout(
            "hidemode 3,gapx 5",
            // columns
            "[100px,fill]" +
            "[200px,grow,fill]" +
            "[200px,grow,fill]" +
            "[]",
            // rows
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[]" +
            "[]"));

        label1.setText("Dokument:");
        add(label1, "cell 0 0");
        // cell 1 0 2 1 spans the path over both value columns, so it lines up with the key and
        // value fields below. The chooser button takes column 3.
        add(dateipfad, "cell 1 0 2 1");
        openFileButton.setText("...");
        // The three-dot button is only placed here, and choosing the file is left to whoever
        // listens on getOpenFileButton.
        add(openFileButton, "cell 3 0");

        label2.setText("Platzhalter");
        add(label2, "cell 1 1");
        label3.setText("Wert");
        add(label3, "cell 2 1");

        // The two arrays pair test1Key with test1Value and so on by index, so both lists must keep
        // the same order. The arrays exist only during layout, and callers reach the fields
        // through the getters.
        JTextField[] keys = { test1Key, test2Key, test3Key, test4Key, test5Key, test6Key, test7Key, test8Key };
        JTextField[] values = { test1Value, test2Value, test3Value, test4Value, test5Value, test6Value, test7Value, test8Value };

        for (int i = 0; i < keys.length; i++) {
            // Row i + 2 skips the path row and the title row, so pair 1 (i = 0) lands in row 2 and
            // pair 8 (i = 7) in row 9. These row labels are created inline and kept in no field,
            // so nothing can reach them later.
            add(new JLabel("Paar " + (i + 1) + ":"), "cell 0 " + (i + 2));
            add(keys[i], "cell 1 " + (i + 2));
            add(values[i], "cell 2 " + (i + 2));
        }

        autoDataAddress.setText("Autofill");
        autoDataAddress.setToolTipText("Füllt die Paare mit einer Beispieladresse");
        // alignx left with growx 0 keeps the button at its own width under the key column instead
        // of filling column 1.
        add(autoDataAddress, "cell 1 10,alignx left,growx 0");

        startButton.setText("Starten");
        // cell 2 10 2 1 spans the value column and the narrow button column, so alignx right puts
        // the button flush with the chooser button in row 0.
        add(startButton, "cell 2 10 2 1,alignx right,growx 0");
    }

    private JLabel label1;
    private JTextField dateipfad;
    private JButton openFileButton;
    private JLabel label2;
    private JLabel label3;
    private JTextField test1Key;
    private JTextField test1Value;
    private JTextField test2Key;
    private JTextField test2Value;
    private JTextField test3Key;
    private JTextField test3Value;
    private JTextField test4Key;
    private JTextField test4Value;
    private JTextField test5Key;
    private JTextField test5Value;
    private JTextField test6Key;
    private JTextField test6Value;
    private JTextField test7Key;
    private JTextField test7Value;
    private JTextField test8Key;
    private JTextField test8Value;
    private JButton autoDataAddress;
    private JButton startButton;
}
