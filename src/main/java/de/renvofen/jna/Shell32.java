package de.renvofen.jna;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

/**
 * shell32 functions missing in jna-platform's Shell32. Windows only.
 */
public interface Shell32 extends StdCallLibrary
{
	Shell32 INSTANCE = Native.load("shell32", Shell32.class);

	boolean IsUserAnAdmin();
}
