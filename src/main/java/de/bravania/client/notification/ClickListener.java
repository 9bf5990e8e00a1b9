package de.bravania.client.notification;

import java.awt.event.MouseEvent;

/**
 * Is told when the user clicks on a notification.
 */
public interface ClickListener
{
	public void mouseClicked(Notification notification, MouseEvent e);
}
