/*
 * Builds a settings form as a tabbed pane with one tab, "Global", holding two titled groups of
 * connection fields inside a scroll pane: host, port, user name and password for one service, and
 * host and port for a second. Each input is paired with a small grey hint label that only displays
 * a default value as text; nothing here fills or reads the fields. The constructor builds the
 * whole component tree at once, and the public getters then hand the text fields to outside code,
 * which loads and saves their values.
 */
package de.bravania.client.server.settings.ui;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Settings panel for the IA-XD access and the DMSBB server.
 */
public class M035Panel extends JTabbedPane
{

  /**
   * Builds the full component tree, so every getter returns a non-null component as soon as
   * construction finishes.
   */
  public M035Panel()
  {
    initComponents();
  }

  /**
   * Returns the scroll pane used as the only tab, whose viewport shows both groups.
   */
  public JScrollPane getScollPane()
  {
    return scollPane;
  }

  public JTextField getIaxdPort()
  {
    return iaxdPort;
  }

  public JTextField getIaxdHost()
  {
    return iaxdHost;
  }

  public JTextField getIaxdUser()
  {
    return iaxdUser;
  }

  /**
   * The returned component is a JPasswordField, so its input is masked; callers can cast it to use
   * getPassword, which returns a char array instead of a String.
   */
  public JTextField getIaxdPass()
  {
    return iaxdPass;
  }

  public JTextField getDmsbbHost()
  {
    return dmsbbHost;
  }

  public JTextField getDmsbbPort()
  {
    return dmsbbPort;
  }

  /**
   * Creates every component first, then configures and nests them from the innermost panels
   * outward, so each container is complete before it is added to its parent.
   */
  private void initComponents()
  {
    scollPane = new JScrollPane();
    panel2 = new JPanel();
    panel4 = new JPanel();
    label6 = new JLabel();
    label11 = new JLabel();
    panel1 = new JPanel();
    iaxdHost = new JTextField();
    label3 = new JLabel();
    label13 = new JLabel();
    panel5 = new JPanel();
    iaxdPort = new JTextField();
    label15 = new JLabel();
    label1 = new JLabel();
    panel3 = new JPanel();
    iaxdUser = new JTextField();
    label4 = new JLabel();
    label2 = new JLabel();
    panel7 = new JPanel();
    iaxdPass = new JPasswordField();
    label5 = new JLabel();
    panel6 = new JPanel();
    label7 = new JLabel();
    label12 = new JLabel();
    panel8 = new JPanel();
    dmsbbHost = new JTextField();
    label8 = new JLabel();
    label14 = new JLabel();
    panel9 = new JPanel();
    dmsbbPort = new JTextField();
    label16 = new JLabel();

    //======== this ========
    {

      //======== scollPane ========
      {

        //======== panel2 ========
        {
          panel2.setBorder(new EmptyBorder(10, 10, 10, 10));
          // One FILL column stretches both groups to the viewport width; two PREFERRED rows give
          // each group its natural height, with 10px gaps set on the next two lines.
          panel2.setLayout(new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED, TableLayout.PREFERRED } }));
          ((TableLayout) panel2.getLayout()).setHGap(10);
          ((TableLayout) panel2.getLayout()).setVGap(10);

          //======== panel4 ========
          {
            panel4.setBorder(new CompoundBorder(new TitledBorder("IA-XD Zugang"), new EmptyBorder(5, 5, 5, 5)));
            // Column 0 is fixed at 150px for captions, column 1 is a fixed 16px column that no
            // component is placed in, and column 2 starts at 400px and grows; hidemode 3 makes
            // hidden components take no space.
            panel4.setLayout(new MigLayout("hidemode 3,gap 10 10", "[150px!,label][16px!,fill][400px,grow,left]",
                "[][shrink 0][][][]"));

            //---- label6 ----
            label6.setText("Empfang/Versand von Daten für die Schnittstellen Autopart und DSMARIA");
            panel4.add(label6, "cell 0 0");

            //---- label11 ----
            label11.setText("Host");
            panel4.add(label11, "cell 0 1");

            //======== panel1 ========
            {
              // Host field in CENTER with the hint in EAST, so the field stretches and the hint
              // stays at the right edge, 10px away.
              panel1.setLayout(new BorderLayout(10, 0));

              //---- iaxdHost ----
              iaxdHost.setColumns(20);
              panel1.add(iaxdHost, BorderLayout.CENTER);

              //---- label3 ----
              label3.setText("Default: lpnbb");
              label3.setForeground(new Color(0x666666));
              // Hint font is one point smaller than the label's default, for example 12pt becomes
              // 11pt.
              label3.setFont(label3.getFont().deriveFont(label3.getFont().getSize() - 1f));
              panel1.add(label3, BorderLayout.EAST);
            }
            panel4.add(panel1, "cell 2 1");

            //---- label13 ----
            label13.setText("Port");
            panel4.add(label13, "cell 0 2");

            //======== panel5 ========
            {
              panel5.setLayout(new BorderLayout(10, 0));

              //---- iaxdPort ----
              iaxdPort.setColumns(5);
              // Port field in WEST keeps its 5-column preferred width, while the hint in CENTER
              // takes the remaining space, unlike the host row where the field stretches.
              panel5.add(iaxdPort, BorderLayout.WEST);

              //---- label15 ----
              label15.setText("Default: 82");
              label15.setFont(label15.getFont().deriveFont(label15.getFont().getSize() - 1f));
              label15.setForeground(new Color(0x666666));
              panel5.add(label15, BorderLayout.CENTER);
            }
            panel4.add(panel5, "cell 2 2");

            //---- label1 ----
            label1.setText("Benutzername");
            panel4.add(label1, "cell 0 3");

            //======== panel3 ========
            {
              panel3.setLayout(new BorderLayout(10, 0));

              //---- iaxdUser ----
              iaxdUser.setColumns(20);
              panel3.add(iaxdUser, BorderLayout.CENTER);

              //---- label4 ----
              label4.setText("Default: IA-XD");
              label4.setForeground(new Color(0x666666));
              label4.setFont(label4.getFont().deriveFont(label4.getFont().getSize() - 1f));
              panel3.add(label4, BorderLayout.EAST);
            }
            panel4.add(panel3, "cell 2 3");

            //---- label2 ----
            label2.setText("Passwort");
            panel4.add(label2, "cell 0 4");

            //======== panel7 ========
            {
              panel7.setLayout(new BorderLayout(10, 0));

              //---- iaxdPass ----
              iaxdPass.setColumns(20);
              // A JPasswordField is created here although the field is declared as JTextField, so
              // it echoes mask characters instead of the typed text.
              panel7.add(iaxdPass, BorderLayout.CENTER);

              //---- label5 ----
              label5.setText("Default: iaxd");
              label5.setForeground(new Color(0x666666));
              label5.setFont(label5.getFont().deriveFont(label5.getFont().getSize() - 1f));
              panel7.add(label5, BorderLayout.EAST);
            }
            panel4.add(panel7, "cell 2 4");
          }
          // Constraints (0, 1, 0, 1) put this group in row 1, below the group added later in row
          // 0, even though it is built first.
          panel2.add(panel4, new TableLayoutConstraints(0, 1, 0, 1, TableLayout.FULL, TableLayout.FULL));

          //======== panel6 ========
          {
            panel6.setBorder(new CompoundBorder(new TitledBorder("DMSBB Server"), new EmptyBorder(5, 5, 5, 5)));
            // Uses the same column spec as the first group, so captions and fields line up across
            // both groups; this group has only three rows.
            panel6.setLayout(new MigLayout("hidemode 3,gap 10 10", "[150px!,label][16px!,fill][400px,grow,left]", "[][shrink 0][]"));

            //---- label7 ----
            label7.setText("Händler-Zentraler Server für die ELSA und SAGA Schnittstelle");
            panel6.add(label7, "cell 0 0");

            //---- label12 ----
            label12.setText("Host");
            panel6.add(label12, "cell 0 1");

            //======== panel8 ========
            {
              panel8.setLayout(new BorderLayout(10, 0));

              //---- dmsbbHost ----
              dmsbbHost.setColumns(20);
              panel8.add(dmsbbHost, BorderLayout.CENTER);

              //---- label8 ----
              label8.setText("Default: lpnbb");
              label8.setForeground(new Color(0x666666));
              label8.setFont(label8.getFont().deriveFont(label8.getFont().getSize() - 1f));
              panel8.add(label8, BorderLayout.EAST);
            }
            panel6.add(panel8, "cell 2 1");

            //---- label14 ----
            label14.setText("Port");
            panel6.add(label14, "cell 0 2");

            //======== panel9 ========
            {
              panel9.setLayout(new BorderLayout(10, 0));

              //---- dmsbbPort ----
              dmsbbPort.setColumns(5);
              panel9.add(dmsbbPort, BorderLayout.WEST);

              //---- label16 ----
              label16.setText("Default: 81");
              label16.setFont(label16.getFont().deriveFont(label16.getFont().getSize() - 1f));
              label16.setForeground(new Color(0x666666));
              panel9.add(label16, BorderLayout.CENTER);
            }
            panel6.add(panel9, "cell 2 2");
          }
          // Constraints (0, 0, 0, 0) place this group in the top row, so it appears above the one
          // built first.
          panel2.add(panel6, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.FULL, TableLayout.FULL));
        }
        // The scroll pane shows panel2 as its viewport view, so if the window is shorter than both
        // groups the content scrolls instead of being squeezed.
        scollPane.setViewportView(panel2);
      }
      // Adds the only tab; more tabs can be added to this pane by subclasses or callers.
      addTab("Global", scollPane);
    }
  }

  /**
   * Input fields and the scroll pane are protected, so subclasses can reach them directly as well
   * as through the getters; the layout panels and labels stay private.
   */
  protected JScrollPane scollPane;
  private JPanel panel2;
  private JPanel panel4;
  private JLabel label6;
  private JLabel label11;
  private JPanel panel1;
  protected JTextField iaxdHost;
  private JLabel label3;
  private JLabel label13;
  private JPanel panel5;
  protected JTextField iaxdPort;
  private JLabel label15;
  private JLabel label1;
  private JPanel panel3;
  protected JTextField iaxdUser;
  private JLabel label4;
  private JLabel label2;
  private JPanel panel7;
  /**
   * Holds the JPasswordField created in initComponents.
   */
  protected JTextField iaxdPass;
  private JLabel label5;
  private JPanel panel6;
  private JLabel label7;
  private JLabel label12;
  private JPanel panel8;
  protected JTextField dmsbbHost;
  private JLabel label8;
  private JLabel label14;
  private JPanel panel9;
  protected JTextField dmsbbPort;
  private JLabel label16;
}
