package de.renvofen.jna;

import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.platform.win32.WinDef;

/**
 * Win32 RECT with LONG fields, filled by {@link User32#GetWindowRect}.
 */
@FieldOrder({ "left", "top", "right", "bottom" })
public class RECT extends Structure
{
	public WinDef.LONG	left;
	public WinDef.LONG	top;
	public WinDef.LONG	right;
	public WinDef.LONG	bottom;
}
