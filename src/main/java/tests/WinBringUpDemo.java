/*
 * Shows a frame and a separately created modeless dialog, then attaches the dialog natively to the
 * frame on Windows through JNA. Both windows are built and shown on the Swing event thread, and
 * only after showing does hwndOf fetch their Win32 handles. With the modality flag set, the dialog
 * and the owner handle go to Modalizer.makePseudoModal; otherwise the dialog's owner is set
 * through SetWindowLongPtr and its z-order is adjusted with SetWindowPos.
 */
package tests;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import de.renvofen.jna.Modalizer;
import de.bravania.client.ui.components.KFZDialog;
import de.bravania.client.ui.components.KFZFrame;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class WinBringUpDemo {
    /**
     * Special insert-after values for SetWindowPos: -1 places a window in the topmost band, -2
     * moves it back out of that band.
     */
    private static final WinDef.HWND HWND_TOPMOST   = new WinDef.HWND( Pointer.createConstant(-1));
    private static final WinDef.HWND HWND_NOTOPMOST = new WinDef.HWND( Pointer.createConstant(-2));

    /**
     * Index for SetWindowLongPtr that replaces a window's owner handle.
     */
    private static final int GWLP_HWNDPARENT = -8;

    /**
     * SetWindowPos flags that keep size and position unchanged and avoid activating the window, so
     * only the z-order changes.
     */
    private static final int SWP_NOSIZE      = 0x0001;
    private static final int SWP_NOMOVE      = 0x0002;
    private static final int SWP_NOACTIVATE  = 0x0010;

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            // Owner-Fenster
        	KFZFrame owner = new KFZFrame( "SP2-Owner-Attrappe" );
            owner.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            owner.setSize(400, 250);
            owner.setLocationByPlatform(true);
            owner.setVisible( true );


            // MODELESS Swing-Dialog
            KFZDialog dlg = new KFZDialog( (Frame) null, "Swing-Dialog (owned)", Dialog.ModalityType.MODELESS );
            dlg.add(new JLabel("Ich werde vom Owner 'besessen' \ud83d\ude09", SwingConstants.CENTER), BorderLayout.CENTER);
            dlg.setSize(320, 160);
            dlg.setLocationRelativeTo(owner); // sichtbar neben Owner
            dlg.setVisible(true);

            // ----- Native HWNDs holen -----
            WinDef.HWND hwndOwner  = hwndOf( owner );
            // Both handles are fetched only after setVisible(true), because hwndOf throws when a
            // window has no native handle yet.
            WinDef.HWND hwndDialog = hwndOf( dlg );

            // ----- Trick: Owner setzen + topmost nur kurz schubsen -----
            // (damit Z-Order garantiert über Owner landet)
            boolean modality = true;

            // modality is fixed to true, so the else branch runs only after that line is edited.
            if ( modality ) {
                Modalizer.makePseudoModal( dlg, hwndOwner );
            } else {
            	// So wirkt es nicht-modal und bleibt über dem Owner:
            	User32.INSTANCE.SetWindowLongPtr ( hwndDialog, GWLP_HWNDPARENT, hwndOwner.getPointer());
            	// Raising the dialog to topmost and at once back to not topmost puts it above the
            	// owner in z-order without leaving it above all other windows.
            	User32.INSTANCE.SetWindowPos     ( hwndDialog, HWND_TOPMOST,   0, 0, 0, 0, SWP_NOSIZE | SWP_NOMOVE | SWP_NOACTIVATE );
            	User32.INSTANCE.SetWindowPos     ( hwndDialog, HWND_NOTOPMOST, 0, 0, 0, 0, SWP_NOSIZE | SWP_NOMOVE | SWP_NOACTIVATE );
            }
        });
    }

    /** Liefert das Win32-HWND eines Swing-Fensters. */
    private static WinDef.HWND hwndOf(Window w) {
        // Null means the window has no native peer yet, for example before it is shown; that case
        // is turned into IllegalStateException.
        Pointer p = Native.getComponentPointer(w);
        if (p == null) throw new IllegalStateException("Kein native Handle f\u00fcr " + w);
        return new WinDef.HWND(p);
    }
}
