/*
 * Opens a frame whose whole content pane is a PaintComponent, sized by pack to that component's
 * preferred size and centred on screen. When getOS returns 2 the Windows look and feel is tried
 * first, and a failure leaves the default.
 */
package tests;

import de.bravania.client.tools.paint.PaintComponent;
import de.bravania.client.ui.components.KFZFrame;
import de.bravania.share.Utils;

import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class PaintTest {
    
    public static void main(String[] args) {
        if(Utils.getOS() == 2) {
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception e) {
            }
        }
        
        final KFZFrame frame = new KFZFrame("Paint Test");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        final PaintComponent paint = new PaintComponent();
        
        frame.setContentPane(paint);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

}
