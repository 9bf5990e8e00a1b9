/*
 * Package-private holder that keeps a frame, its print-job message panel and its button panel
 * together; they are set only through the constructor and returned as given.
 */
package de.bravania.client;

import de.bravania.client.ui.PrintJobMessagePanel;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardFrame;

class MessageDialogData
{
	private StandardFrame frame;
	private PrintJobMessagePanel panel;
	private ButtonPanel buttonPanel;

	public MessageDialogData(StandardFrame frame,
			PrintJobMessagePanel panel, ButtonPanel buttonPanel)
	{
		this.frame = frame;
		this.panel = panel;
		this.buttonPanel = buttonPanel;
	}

	public ButtonPanel getButtonPanel()
	{
		return this.buttonPanel;
	}

	public StandardFrame getFrame()
	{
		return this.frame;
	}

	public PrintJobMessagePanel getPanel()
	{
		return this.panel;
	}
}
