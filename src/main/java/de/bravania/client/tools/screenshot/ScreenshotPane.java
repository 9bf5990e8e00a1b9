package de.bravania.client.tools.screenshot;

import java.awt.Component;

/**
 * Erstellt ein Bildschirmfoto und lässt es vom Anwender freigeben.
 */
public class ScreenshotPane
{
	public static void showApproveScreenshotPane(Component parent)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
