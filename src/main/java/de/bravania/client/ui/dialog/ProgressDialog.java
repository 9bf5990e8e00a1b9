/*
 * Builds a waiting dialog with a white header carrying a bold title and a picture on the right, a
 * message label above an indeterminate progress bar, and a bottom button area. Everything is
 * assembled once in initComponents, which runs from both constructors and ends by packing the
 * dialog and centring it on its owner. The window's close button does nothing, so the caller that
 * shows the dialog must also hide or dispose it. The getters hand out the inner panels and labels
 * so callers can change the texts, switch the bar to a determinate range or add buttons.
 */
package de.bravania.client.ui.dialog;

import de.bravania.client.ui.components.KFZDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Progress dialog that the user cannot close.
 *
 */
public class ProgressDialog extends KFZDialog {

    private static final long serialVersionUID = 177054337389772600L;

    public ProgressDialog(final Frame owner) {
        super(owner);
        initComponents();
    }

    public ProgressDialog(final Dialog owner) {
        super(owner);
        initComponents();
    }

    /**
     * Holds the message area in its centre; a caller adding to it shares the BorderLayout regions
     * with that area.
     */
    public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * JLabel that displays a message.
     * @return the message JLabel
     */
    public JLabel getMessage() {
        return message;
    }

    /**
     * Starts indeterminate; a caller that knows the amount of work can switch it off and set a
     * range and value.
     */
    public JProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * The separator occupies the NORTH region of its BorderLayout, so buttons belong in another
     * region.
     */
    public JPanel getButtonPanel() {
        return buttonPanel;
    }

    /**
     * returns the JLabel that contains the header title.
     * @return JLabel header title
     */
    public JLabel getHeaderTitle() {
        return headerTitle;
    }
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents

        panel1 = new JPanel();
        headPanel = new JPanel();
        picRight = new JLabel();
        panel2 = new JPanel();
        headerTitle = new JLabel();
        mainPanel = new JPanel();
        messagePanel = new JPanel();
        message = new JLabel();
        progressBar = new JProgressBar();
        buttonPanel = new JPanel();
        separator1 = new JSeparator();

        //======== this ========
        setTitle("Bitte warten...");
        // Stays above other windows so the wait notice is not hidden while work runs.
        setAlwaysOnTop(true);
        // Closing from the window frame is ignored, so the dialog disappears only when code hides
        // or disposes it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        // getResource returns null for a missing resource, and building an ImageIcon from a null
        // URL throws, so both images must be on the classpath.
        setIconImage(new ImageIcon(getClass().getResource("/icons/cps-fernau.png")).getImage());

        //======== panel1 ========
        {
            panel1.setLayout(new BorderLayout());

            //======== headPanel ========
            {
                // A one-pixel light-grey line under the header separates it from the message area,
                // with 15 pixels of padding at the sides.
                headPanel.setBorder(new CompoundBorder(
                    new MatteBorder(0, 0, 1, 0, Color.lightGray),
                    new EmptyBorder(0, 15, 0, 15)));
                headPanel.setBackground(Color.white);
                headPanel.setLayout(new BorderLayout());

                //---- picRight ----
                picRight.setIcon(new ImageIcon(getClass().getResource("/pics/wizard_right.png")));
                headPanel.add(picRight, BorderLayout.EAST);

                //======== panel2 ========
                {
                    panel2.setBackground(Color.white);
                    panel2.setLayout(new BorderLayout());

                    //---- headerTitle ----
                    headerTitle.setFont(headerTitle.getFont().deriveFont(headerTitle.getFont().getStyle() | Font.BOLD));
                    headerTitle.setText("Bitte warten...");
                    panel2.add(headerTitle, BorderLayout.CENTER);
                }
                headPanel.add(panel2, BorderLayout.WEST);
            }
            panel1.add(headPanel, BorderLayout.NORTH);

            //======== mainPanel ========
            {
                mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
                mainPanel.setLayout(new BorderLayout());

                //======== messagePanel ========
                {
                    messagePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
                    // The 5-pixel gaps separate the message text from the progress bar below it.
                    messagePanel.setLayout(new BorderLayout(5, 5));

                    //---- message ----
                    message.setText("Nachricht");
                    messagePanel.add(message, BorderLayout.NORTH);

                    //---- progressBar ----
                    progressBar.setIndeterminate(true);
                    messagePanel.add(progressBar, BorderLayout.CENTER);
                }
                mainPanel.add(messagePanel, BorderLayout.CENTER);
            }
            panel1.add(mainPanel, BorderLayout.CENTER);

            //======== buttonPanel ========
            {
                buttonPanel.setLayout(new BorderLayout());

                //---- separator1 ----
                buttonPanel.add(separator1, BorderLayout.NORTH);
            }
            panel1.add(buttonPanel, BorderLayout.SOUTH);
        }
        contentPane.add(panel1, BorderLayout.CENTER);
        // Packing first gives the dialog its final size, which setLocationRelativeTo needs to
        // centre it on the owner.
        pack();
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel panel1;
    private JPanel headPanel;
    private JLabel picRight;
    private JPanel panel2;
    private JLabel headerTitle;
    private JPanel mainPanel;
    private JPanel messagePanel;
    private JLabel message;
    private JProgressBar progressBar;
    private JPanel buttonPanel;
    private JSeparator separator1;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
