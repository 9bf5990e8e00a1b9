/*
 * Interactive Swing harness for the notification engine. A form with a title field, a message
 * area, a closeable checkbox and a timeout field posts information notifications through one
 * shared NotificationEngine, and two more buttons minimize and restore them. Each added
 * notification gets a close listener that logs and, about half the time, consumes the closing
 * event, plus a click listener that closes it. All state lives in final locals captured by the
 * anonymous listeners, so the engine and the fields must exist before the listeners that read
 * them.
 */
package tests;

import de.bravania.client.notification.ClickListener;
import de.bravania.client.notification.CloseEvent;
import de.bravania.client.notification.CloseListener;
import de.bravania.client.notification.Notification;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.ui.components.KFZFrame;
import de.bravania.share.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class InformationPanelTest {

    public static void main(String[] args) {
        // A failed look-and-feel switch is swallowed and the default stays; only getOS results 2
        // and 1 select a look and feel.
        if (Utils.getOS() == 2) {
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception e) {
            }
        } else if (Utils.getOS() == 1) {
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
            } catch (Exception e) {
            }
        }

        // SystemTray.getSystemTray throws UnsupportedOperationException where no tray is
        // supported, which would end main before the frame is built.
        System.out.println(SystemTray.getSystemTray().getTrayIconSize());
        System.out.println(SystemTray.getSystemTray().getTrayIcons().length);

        final NotificationEngine engine = new NotificationEngine();
        final KFZFrame f = new KFZFrame();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        final JTextField title = new JTextField();
        final JTextArea message = new JTextArea();
        message.setWrapStyleWord(true);
        message.setLineWrap(true);
        message.setColumns(30);
        message.setRows(5);
        final JButton add = new JButton("Hinzufügen");
        f.add(title, BorderLayout.NORTH);
        f.add(message, BorderLayout.CENTER);

        JPanel flow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JCheckBox closeable = new JCheckBox("Schließbar");
        closeable.setSelected(true);
        flow.add(closeable);
        final JTextField timeout = new JTextField("0");
        timeout.setColumns(5);
        flow.add(timeout);
        flow.add(add);
        JButton minimize = new JButton("mini");
        flow.add(minimize);
        JButton restore = new JButton("maxi");
        flow.add(restore);
        f.add(flow, BorderLayout.SOUTH);

        // One listener serves both buttons: a JButton's action command defaults to its text, so
        // "mini" minimizes and any other command, here "maxi", restores.
        ActionListener miniRestore = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if ("mini".equals(e.getActionCommand())) {
                    engine.minimize();
                } else {
                    engine.restore();
                }
            }
        };

        minimize.addActionListener(miniRestore);
        restore.addActionListener(miniRestore);

        add.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A blank or non-numeric timeout leaves time at 0. The value is multiplied by
                // 1000, so 5 becomes 5000, and inputs above 2147483 overflow int.
                int time = 0;
                try {
                    time = Integer.parseInt(timeout.getText());
                } catch (NumberFormatException ex) {
                }

                final Notification n = engine.addNotification(NotificationEngine.NotificationType.Information, title.getText(), message.getText(),
                        time * 1000, closeable.isSelected());
                n.addCloseListener(new CloseListener() {

                    @Override
                    public void notificationClosing(CloseEvent event) {
                        System.out.println("Die Nachricht soll geschlossen werden");
                        // Math.random is below 0.5 about half the time, so roughly every second
                        // closing notice is consumed. notificationClosed later prints the close
                        // originator.
                        if (Math.random() < 0.5) {
                            System.out.println("Ne, heute ma ned!");
                            event.comsumeEvent(true);
                        }
                    }

                    @Override
                    public void notificationClosed(CloseEvent event) {
                        System.out.println("Die Nachricht wurde geschlossen von " + event.getCloseOriginator());
                    }
                });
                n.addClickListener(new ClickListener() {

                    @Override
                    public void mouseClicked(Notification notification, MouseEvent e) {
                        System.out.println("schließe das angeklickt Element");
                        // Closes the notification n captured from the enclosing addNotification
                        // call rather than using the notification argument.
                        n.close();
                    }
                });
            }
        });

        // pack sizes the frame to its children's preferred sizes, including the 30-column, 5-row
        // message area, before it is centred on screen.
        f.pack();
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }

}
