/*
 * Tests keeping a fixed-width frame anchored above the bottom of the screen while its height
 * changes. main measures the gap between the screen size and the maximum window bounds and derives
 * a bottom-left anchor from it. The shared listener then resizes or moves the frame so its bottom
 * edge stays on that anchor.
 */
package tests;

import de.bravania.client.ui.components.KFZFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;

public class JFrameTest {

    public static void main(String[] args) {
        Dimension scrnSize = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // This is the gap between the full screen height and the usable window height, e.g. 1080
        // minus 1040 gives 40. A gap of 0 falls back to 45.
        int taskBarHeight = scrnSize.height - winSize.height;
        if (taskBarHeight == 0)
            taskBarHeight = 45;
        // x leaves 200 pixels plus the 350-pixel frame width to the right, so a 1920-wide screen
        // gives 1370. y is the top of the measured gap.
        final Point downLeftCorner = new Point(scrnSize.width - 200 - 350, scrnSize.height - taskBarHeight);

        final KFZFrame f = new KFZFrame();
        f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        f.setUndecorated(false);
        f.setSize(350, 100);
        f.setLocation(downLeftCorner.x, downLeftCorner.y - 100);
        f.setResizable(false);
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout());

        ActionListener l = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if ("grow".equals(e.getActionCommand())) {
                    // Growing moves the top up by the same 100 pixels, so the bottom edge stays
                    // fixed; e.g. height 100 becomes 200 with the top at anchor y minus 200.
                    // Shrinking mirrors this, e.g. 200 becomes 100.
                    int height = f.getSize().height + 100;
                    f.setBounds(downLeftCorner.x, downLeftCorner.y - height, 350, height);
                } else if ("shrink".equals(e.getActionCommand())) {
                    int height = f.getSize().height - 100;
                    f.setBounds(downLeftCorner.x, downLeftCorner.y - height, 350, height);
                } else if ("location".equals(e.getActionCommand())) {
                    // Re-aligns the bottom edge with the anchor without changing the size.
                    f.setLocation(downLeftCorner.x, downLeftCorner.y - f.getSize().height);
                }
            }
        };

        JButton grow = new JButton("grow");
        grow.addActionListener(l);

        JButton shrink = new JButton("shrink");
        shrink.addActionListener(l);

        JButton location = new JButton("location");
        location.addActionListener(l);

        p.add(location);
        p.add(grow);
        p.add(shrink);

        JLabel label = new JLabel("Text");
        label.setBorder(new LineBorder(Color.RED));

        f.add(label, BorderLayout.CENTER);
        f.add(p, BorderLayout.SOUTH);
        f.setVisible(true);
    }

}
