/*
 * Swing frame that mirrors the dialog wrapper: each of its four constructors passes its arguments
 * to JFrame and then applies the application icon.
 */
package de.bravania.client.ui.components;

import de.bravania.client.ui.IconUtils;

import java.awt.GraphicsConfiguration;

import javax.swing.JFrame;

/**
 * JFrame with the icon of the application.
 */
public class KFZFrame extends JFrame
{
	private static final long	serialVersionUID	= 1L;

	public KFZFrame()
	{
		setApplicationIcon();
	}

	public KFZFrame(String title)
	{
		super(title);
		setApplicationIcon();
	}

	public KFZFrame(GraphicsConfiguration graphicsConfiguration)
	{
		super(graphicsConfiguration);
		setApplicationIcon();
	}

	public KFZFrame(String title, GraphicsConfiguration graphicsConfiguration)
	{
		super(title, graphicsConfiguration);
		setApplicationIcon();
	}

	/**
	 * The null check skips setIconImage when no image is available, so the frame keeps the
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
