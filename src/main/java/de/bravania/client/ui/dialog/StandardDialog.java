package de.bravania.client.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * The public constructors that take an owner always pass false, so only the no-owner boolean
 * constructor can switch on the full-screen fade mode.
 */
public class StandardDialog extends FadeoutAttentionDialog {

    public StandardDialog(final Frame owner) {
        this(owner, false);
    }

    public StandardDialog(final Dialog owner) {
        this(owner, false);
    }

    public StandardDialog() {
        this(false);
    }

    private StandardDialog(Frame owner, boolean fullscreenFadeMode) {
        super(owner, fullscreenFadeMode);
        initComponents();
    }

    private StandardDialog(Dialog owner, boolean fullscreenFadeMode) {
        super(owner, fullscreenFadeMode);
        initComponents();
    }

    public StandardDialog(boolean fullscreenFadeMode) {
        super(fullscreenFadeMode);
        initComponents();
    }

    /**
     * sets the main component to c.
     * @param c the component the mainpanel should get (use a JPanel, yes?!?)
     */
    public void setMainComponent(final Component c) {
        // c replaces the previous main component inside messagePanel, whose border keeps the gap to the icon.
        messagePanel.removeAll();
        messagePanel.add(c, BorderLayout.CENTER);
        mainPanel.validate();
    }

    /**
     * sets an icon to the left header
     * @param i the icon, or null to hide it
     */
    public void setLeftHeaderIcon(final Icon i) {
        if (i == null) {
            leftHeaderIcon.setVisible(false);
        } else {
            leftHeaderIcon.setIcon(i);
            leftHeaderIcon.setVisible(true);
        }
    }

    /**
     * sets an icon to the main area
     * @param i the icon, or null to hide it
     */
    public void setMainIcon(final Icon i) {
        if (i == null) {
            // Dropping the border removes the left gap that is only needed next to a visible icon.
            icon.setVisible(false);
            messagePanel.setBorder(null);
        } else {
            icon.setIcon(i);
            icon.setVisible(true);
            messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        }
    }

    /**
     * sets the title to show in the header
     * @param title the header title
     */
    public void setHeaderTitle(final String title) {
        headerTitle.setText(title);
    }

    /**
     * sets an icon to the right header
     * @param i the icon
     */
    public void setHeaderIcon(final Icon i) {
        rightHeaderIcon.setIcon(i);
    }

    /**
     * sets the panel for the button area
     * @param buttonPanel the button panel, or null to hide the button area
     */
    public void setButtonPanel(final JPanel buttonPanel) {
        setButtonPanel(buttonPanel, null);
    }

     /**
     * sets the panel for the button area
     * @param buttonPanel the button panel, or null to hide the button area
     * @param constraints the layout constraints for the button panel
     */
    public void setButtonPanel(final JPanel buttonPanel, Object constraints) {
        // null removes the current panel and hides the whole area, separator included. If no panel
        // was ever set, the area stays hidden as created.
        if (buttonPanel == null) {

            if (this.buttonPanel != null) {
                buttonPanelContainer.remove(this.buttonPanel);
                buttonPanelContainer.setVisible(false);
            }

        } else {

            if (this.buttonPanel != null) {
                buttonPanelContainer.remove(this.buttonPanel);
            }

            // With null constraints BorderLayout puts the panel in the center. NORTH is taken by
            // the separator.
            buttonPanelContainer.add(buttonPanel, constraints);

            buttonPanelContainer.setVisible(true);
            buttonPanelContainer.validate();

        }

        // Kept so the next call can remove the panel it replaces.
        this.buttonPanel = buttonPanel;
    }

    /**
     * returns the buttonPanel
     * @return the button panel
     */
    public JPanel getButtonPanel() {
        return buttonPanel;
    }

    /**
     * returns the mainPanel
     * @return the mainPanel
     */
    public JPanel getMainPanel() {
        return mainPanel;
    }
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents

        headPanel = new JPanel();
        rightHeaderIcon = new JLabel();
        panel2 = new JPanel();
        headerTitle = new JLabel();
        leftHeaderIcon = new JLabel();
        mainPanel = new JPanel();
        icon = new JLabel();
        messagePanel = new JPanel();
        buttonPanelContainer = new JPanel();
        separator1 = new JSeparator();

        //======== this ========
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        setIconImage(new ImageIcon(getClass().getResource("/icons/cps-fernau.png")).getImage());

        //======== headPanel ========
        {
            headPanel.setBorder(new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, Color.lightGray),
                new EmptyBorder(10, 10, 10, 10)));
            headPanel.setBackground(Color.white);
            headPanel.setLayout(new BorderLayout());

            //---- rightHeaderIcon ----
            rightHeaderIcon.setIcon(new ImageIcon(getClass().getResource("/pics/StandardFrame_logo.png")));
            headPanel.add(rightHeaderIcon, BorderLayout.EAST);

            //======== panel2 ========
            {
                panel2.setBackground(Color.white);
                panel2.setLayout(new BorderLayout());

                //---- headerTitle ----
                headerTitle.setFont(headerTitle.getFont().deriveFont(headerTitle.getFont().getStyle() | Font.BOLD));
                panel2.add(headerTitle, BorderLayout.CENTER);

                //---- leftHeaderIcon ----
                leftHeaderIcon.setVisible(false);
                leftHeaderIcon.setBorder(new EmptyBorder(0, 0, 0, 5));
                panel2.add(leftHeaderIcon, BorderLayout.WEST);
            }
            headPanel.add(panel2, BorderLayout.WEST);
        }
        contentPane.add(headPanel, BorderLayout.NORTH);

        //======== mainPanel ========
        {
            mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
            mainPanel.setLayout(new BorderLayout());

            //---- icon ----
            icon.setBorder(new EmptyBorder(5, 5, 5, 15));
            icon.setVisible(false);
            mainPanel.add(icon, BorderLayout.WEST);

            //======== messagePanel ========
            {
                messagePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
                messagePanel.setLayout(new BorderLayout());
            }
            mainPanel.add(messagePanel, BorderLayout.CENTER);
        }
        contentPane.add(mainPanel, BorderLayout.CENTER);

        //======== buttonPanelContainer ========
        {
            // Hidden until setButtonPanel supplies a panel.
            buttonPanelContainer.setVisible(false);
            buttonPanelContainer.setBorder(new EmptyBorder(5, 10, 5, 10));
            buttonPanelContainer.setLayout(new BorderLayout(5, 5));

            //---- separator1 ----
            buttonPanelContainer.add(separator1, BorderLayout.NORTH);
        }
        contentPane.add(buttonPanelContainer, BorderLayout.SOUTH);
        // In fade mode this goes through the override, which also centers on the maximum window
        // bounds; setLocationRelativeTo then repositions relative to the owner.
        pack();
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel headPanel;
    private JLabel rightHeaderIcon;
    private JPanel panel2;
    private JLabel headerTitle;
    private JLabel leftHeaderIcon;
    private JPanel mainPanel;
    private JLabel icon;
    private JPanel messagePanel;
    private JPanel buttonPanel, buttonPanelContainer;
    private JSeparator separator1;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
