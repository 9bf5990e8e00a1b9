package de.bravania.client.tools.paint;

import javax.swing.JPanel;

/**
 * Zeichenfläche, z.B. zum Markieren von Stellen in einem Screenshot.
 */
public class PaintComponent extends JPanel
{
	private static final long	serialVersionUID	= 1L;

	public PaintComponent()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
