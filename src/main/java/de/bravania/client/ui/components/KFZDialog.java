/*
 * Swing dialog whose four constructors each pass their arguments to JDialog and then put the
 * shared application icon on the window.
 */
package de.bravania.client.ui.components;

import de.bravania.client.ui.IconUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * JDialog with the icon of the application.
 */
public class KFZDialog extends JDialog
{
	private static final long	serialVersionUID	= 1L;

	public KFZDialog()
	{
		setApplicationIcon();
	}

	public KFZDialog(Frame owner)
	{
		super(owner);
		setApplicationIcon();
	}

	public KFZDialog(Dialog owner)
	{
		super(owner);
		setApplicationIcon();
	}

	public KFZDialog(Window owner, String title, Dialog.ModalityType modalityType)
	{
		super(owner, title, modalityType);
		setApplicationIcon();
	}

	/**
	 * When IconUtils.IMAGE_CPSFERNAU is null, setIconImage is skipped, so the dialog keeps the
	 * platform's default icon.
	 */
	private void setApplicationIcon()
	{
		if (IconUtils.IMAGE_CPSFERNAU != null)
		{
			setIconImage(IconUtils.IMAGE_CPSFERNAU);
		}
	}
}
