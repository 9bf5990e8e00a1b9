package de.bravania.client.ui;

import de.bravania.client.ui.dialog.ProgressDialog;

import javax.swing.SwingUtilities;

/**
 * Handle of a wait dialog made by UIUtils.createProgressDialog. The calls may come from any thread
 * and do not wait for the dialog.
 */
public class ProgressDialogControl
{
	private final ProgressDialog	dialog;

	ProgressDialogControl(ProgressDialog dialog)
	{
		this.dialog = dialog;
	}

	public void setVisible(final boolean visible)
	{
		SwingUtilities.invokeLater(() -> dialog.setVisible(visible));
	}

	public void dispose()
	{
		SwingUtilities.invokeLater(dialog::dispose);
	}
}
