/*
 * Makes an AWT window behave like a modal dialog of a native owner window, through JNA calls on
 * Windows. makePseudoModal sets the owner and adds the modal-frame style. It then makes the window
 * topmost and foreground, disables the owner and registers a listener that enables the owner again
 * on close. Calls go first to the JNA platform User32, imported here instead of the same-package
 * one. They fall back to User32Ex or to the 32-bit window-long calls when an entry point cannot be
 * used.
 */
package de.renvofen.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Timer;

public final class Modalizer {

    /**
     * GWLP_HWNDPARENT sets the owner window, and GWL_EXSTYLE selects the extended window style.
     */
    private static final int GWLP_HWNDPARENT     = -8;
    private static final int GWL_EXSTYLE         = -20;
    private static final int WS_EX_DLGMODALFRAME = 0x00000001;

    private static final int SWP_NOSIZE         = 0x0001;
    private static final int SWP_NOMOVE         = 0x0002;
    private static final int SWP_SHOWWINDOW     = 0x0040;
    private static final int SWP_FRAMECHANGED   = 0x0020;

    private Modalizer() {}

    /**
     * -1 and -2 are the insert-after values SetWindowPos uses for topmost and non-topmost
     * placement.
     */
    private static final HWND HWND_TOPMOST   = new HWND(Pointer.createConstant(-1));
    private static final HWND HWND_NOTOPMOST = new HWND(Pointer.createConstant(-2));

    /**
     * The fallback binding, loaded from user32 and used only when a call through the platform
     * User32 fails.
     */
    public interface User32Ex extends StdCallLibrary {
        User32Ex INSTANCE = Native.load("user32", User32Ex.class, W32APIOptions.DEFAULT_OPTIONS);
        boolean EnableWindow(HWND hWnd, boolean bEnable);
        boolean IsWindow(HWND hWnd);
    }

    /**
     * The window needs a native handle already, so it must be displayable; otherwise an
     * IllegalStateException is thrown.
     */
    private static HWND hwndOf(Window w) {
        Pointer p = com.sun.jna.Native.getComponentPointer(w);
        if (p == null) throw new IllegalStateException("Kein native Handle f\u00fcr " + w);
        return new HWND(p);
    }

    private static boolean isWindow(HWND h) {
        try { return User32.INSTANCE.IsWindow(h); }
        catch (Throwable t) { return User32Ex.INSTANCE.IsWindow(h); }
    }

    private static void enableWindow(HWND h, boolean enable) {
        try {
            // The method is looked up by reflection, so a platform User32 without EnableWindow, or
            // a failed call, falls through to User32Ex.
            User32.class.getMethod("EnableWindow", HWND.class, boolean.class)
                    .invoke(User32.INSTANCE, h, enable);
        } catch (Throwable ignore) {
            User32Ex.INSTANCE.EnableWindow(h, enable);
        }
    }

    public static void safeReenable(final HWND hwndOwner) {
        // A null owner, or one whose handle no longer names a window, is skipped, so calling this
        // after the owner is gone does nothing.
        if (hwndOwner != null && isWindow(hwndOwner)) {
            enableWindow(hwndOwner, true);
        }
    }

    public static void makePseudoModal(final Window window, final HWND hwndOwner) {
        // Throws before any native state changes if the window has no handle yet.
        final HWND hwndDlg = hwndOf(window);
        final User32 U32 = User32.INSTANCE;

        // 1) Owner setzen
        setWindowLongPtrCompat(hwndDlg, GWLP_HWNDPARENT, hwndOwner.getPointer());

        // 2) Dialog-Style
        Pointer exPtr = getWindowLongPtrCompat(hwndDlg, GWL_EXSTYLE);
        // ORing keeps the existing extended styles. For example, 0x100 becomes 0x101.
        long ex = Pointer.nativeValue(exPtr) | WS_EX_DLGMODALFRAME;
        setWindowLongPtrCompat(hwndDlg, GWL_EXSTYLE, new Pointer(ex));

        // 3) Rahmen-Update
        U32.SetWindowPos(hwndDlg, null, 0, 0, 0, 0, SWP_NOSIZE | SWP_NOMOVE | SWP_FRAMECHANGED);

        // 4) TOPMOST + Fokus
        U32.SetWindowPos(hwndDlg, HWND_TOPMOST, 0, 0, 0, 0, SWP_NOMOVE | SWP_NOSIZE | SWP_SHOWWINDOW);
        U32.SetForegroundWindow(hwndDlg);
        U32.BringWindowToTop(hwndDlg);

        // 5) Owner deaktivieren
        enableWindow(hwndOwner, false);

        // 6) Sicherheitsnetz: nach kurzer Zeit erneut Fokus ziehen
        new javax.swing.Timer(60, e -> {
            U32.SetForegroundWindow(hwndDlg);
            ((javax.swing.Timer)e.getSource()).stop();
        }).start();

        // 7) Owner garantiert reaktivieren
        window.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e)  { safeReenable(hwndOwner); }
            @Override public void windowClosing(WindowEvent e) { safeReenable(hwndOwner); }
        });
    }

    private static Pointer getWindowLongPtrCompat(HWND hWnd, int nIndex) {
        // When the pointer-sized entry point cannot be linked, the 32-bit GetWindowLong is used
        // instead.
        try { return User32.INSTANCE.GetWindowLongPtr(hWnd, nIndex).toPointer(); }
        catch (UnsatisfiedLinkError e) {
            int val = User32.INSTANCE.GetWindowLong(hWnd, nIndex);
            // The mask treats the 32-bit result as unsigned, so -1 becomes 0xFFFFFFFF rather than
            // a negative long.
            long l = ((long) val) & 0xFFFFFFFFL;
            return new Pointer(l);
        }
    }

    private static Pointer setWindowLongPtrCompat(HWND hWnd, int nIndex, Pointer newVal) {
        try { return User32.INSTANCE.SetWindowLongPtr(hWnd, nIndex, newVal); }
        catch (UnsatisfiedLinkError e) {
            long l = Pointer.nativeValue(newVal);
            // Only the low 32 bits of the new value are kept for the 32-bit call, and the previous
            // value is widened back the same way.
            int i = (int)(l & 0xFFFFFFFFL);
            int prev = User32.INSTANCE.SetWindowLong(hWnd, nIndex, i);
            long prevL = ((long) prev) & 0xFFFFFFFFL;
            return new Pointer(prevL);
        }
    }
}
