/*
 * Lays out a bold caption above a scrollable, read-only, monospaced text area that serves as the
 * update log. getLogArea exposes the area so other code can append lines to it.
 */
package de.bravania.client.tools.updater.ui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Layout des Update-Systems: ein Protokoll, in das UIUpdaterImpl schreibt.
 */
public class UpdaterPanel extends JPanel {
    public UpdaterPanel() {
        initComponents();
    }

    public JTextArea getLogArea() {
        return logArea;
    }

    private void initComponents() {
        label1 = new JLabel();
        logScrollPane = new JScrollPane();
        logArea = new JTextArea();

        //======== this ========
        setBorder(new EmptyBorder(5, 5, 5, 5));
        // The vertical gap of 5 separates the caption from the log. The scroll pane sits in
        // CENTER, so it takes all the space the window gives the panel.
        setLayout(new BorderLayout(0, 5));

        //---- label1 ----
        label1.setText("Protokoll:");
        // OR-ing BOLD into the current style keeps any other style bits already set. The font is
        // derived from the label's look-and-feel default instead of naming a family.
        label1.setFont(label1.getFont().deriveFont(label1.getFont().getStyle() | Font.BOLD));
        add(label1, BorderLayout.NORTH);

        //======== logScrollPane ========
        {
            // Only UIUpdaterImpl writes the log, so the user cannot edit it.
            logArea.setEditable(false);
            logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            logScrollPane.setViewportView(logArea);
        }
        add(logScrollPane, BorderLayout.CENTER);
    }

    private JLabel label1;
    private JScrollPane logScrollPane;
    protected JTextArea logArea;
}
