/*
 * A JNA binding to the Windows user32 library, covering window enumeration, window text, idle-time
 * lookup, placement and positioning, cursors and activation. INSTANCE is loaded without extra
 * options, which is why the ANSI "A" functions take byte arrays. The SW_ constants are show
 * commands for ShowWindow, and the SWP_ constants are flags that are ORed together for
 * SetWindowPos.
 */
package de.renvofen.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef.BOOL;
import com.sun.jna.platform.win32.WinDef.HCURSOR;
import com.sun.jna.platform.win32.WinDef.HINSTANCE;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.UINT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.WinUser.WINDOWPLACEMENT;
import com.sun.jna.win32.StdCallLibrary;

import java.util.Arrays;
import java.util.List;

public interface User32 extends StdCallLibrary {

	public final static int SW_HIDE = 0;
	public final static int SW_SHOW = 5;
	public final static int SW_SHOWNORMAL = 1;
	public final static int SW_MINIMIZE = 6;
	public final static int SW_FORCEMINIMIZE = 11;	
	public final static int SW_MAXIMIZE = 3;
	/**
	 * SW_MAXIMIZE and SW_SHOWMAXIMIZED share the value 3, so either name gives the same ShowWindow
	 * call.
	 */
	public final static int SW_SHOWMAXIMIZED = 3;
	public final static int SW_SHOWNOACTIVATE = 4;
	public final static int SW_SHOWNA = 8;
	public final static int SW_SHOWMINNOACTIVE = 7;
	public final static int SW_SHOWMINIMIZED = 2;
	public final static int SW_SHOWDEFAULT = 10;
	public final static int SW_RESTORE = 9;
		
	public final static int SWP_NOACTIVATE = 0x0010;
	public final static int SWP_NOZORDER = 0x0004;
	public final static int SWP_NOMOVE = 0x0002;
	public final static int SWP_NOSIZE = 0x0001;
	public final static int SWP_ASYNCWINDOWPOS = 0x4000;
	public final static int SWP_DEFERERASE = 0x2000;
	public final static int SWP_HIDEWINDOW = 0x0080;
	public final static int SWP_NOOWNERZORDER = 0x0200;
	public final static int SWP_NOREDRAW = 0x0008;
	public final static int SWP_NOSENDCHANGING = 0x0400;
	/**
	 * Flags combine by OR; for example, SWP_NOMOVE | SWP_NOSIZE = 0x0003 leaves position and size
	 * unchanged.
	 */
	public final static int SWP_SHOWWINDOW = 0x0040;
	
	User32 INSTANCE = Native.load("user32", User32.class);
    
	
	/**
	 * Native layout for GetLastInputInfo. cbSize must stay 8, the size of the two 4-byte ints,
	 * before the call, and dwTime receives the tick count of the last input.
	 */
	static class LASTINPUTINFO extends Structure {
		
		public int cbSize = 8;
		
		public int dwTime;
		 
		@SuppressWarnings("rawtypes")
		@Override
		protected List getFieldOrder() {
			// JNA lays the fields out in exactly this order, so it must match the native struct.
			return Arrays.asList(new String[] { "cbSize", "dwTime" });
		}
	}
    
    
    public boolean EnumWindows(WinUser.WNDENUMPROC lpEnumFunc, Pointer arg);
    
    /**
     * Fills lpString with at most nMaxCount bytes, including the terminator, and returns the
     * number of characters copied.
     */
    public int GetWindowTextA(HWND hWnd, byte[] lpString, int nMaxCount);
    
    public boolean GetLastInputInfo(LASTINPUTINFO plii);
    
    /**
     * Both names are passed as null-terminated ANSI byte arrays, and either may be null to match
     * any.
     */
    public HWND FindWindowA(byte[] lpClassName, byte[] lpWindowName);

    public BOOL BringWindowToTop(HWND hwnd);
    public BOOL SetForegroundWindow(HWND hWnd);

	public BOOL GetWindowRect(HWND hWnd, RECT rect);

	public BOOL GetWindowPlacement(HWND hWnd, WINDOWPLACEMENT lpwndpl);

	public BOOL MoveWindow(HWND hWnd, int x, int y, int nWidth, int nHeight, boolean bRepaint);
	
	/**
	 * uFlags takes SWP_ constants combined with OR, wrapped in a UINT.
	 */
	public BOOL SetWindowPos(HWND hWnd, HWND hWndInsertAfter, int x, int y, int cx, int cy, UINT uFlags);
	
	public HCURSOR LoadCursorA(HINSTANCE hInstance, String lpCursorName);
	public HCURSOR SetCursor(HCURSOR hCursor);
	
	public HWND GetParent(HWND hwnd);
	public HWND SetActiveWindow(HWND hwnd);
	public HWND GetActiveWindow();
	public HWND GetLastActivePopup(HWND hwnd);

	public BOOL ShowWindow(HWND hWnd, int nCmdShow);

	public HWND GetForegroundWindow();
}
