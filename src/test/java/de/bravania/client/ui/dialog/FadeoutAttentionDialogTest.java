/*
 * Shows FadeoutAttentionDialog with its backdrop and FadeoutAttentionFrame without one, both on
 * the Swing thread. Both tests are skipped when no display is available.
 */
package de.bravania.client.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The dialog with the half-transparent backdrop, and the frame without one. Needs a display (the build runs under xvfb-run).
 */
class FadeoutAttentionDialogTest
{
	@Test
	void aSizeSetOverTheBackdropWaitsForTheCollapseAndTheCollapsedDialogCanBeShownAgain() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			FadeoutAttentionDialog dialog = new FadeoutAttentionDialog(true);
			dialog.setVisible(true);
			// While the backdrop is on, setSize leaves the size unchanged. The 300 by 200 takes
			// effect only once disableFadeoutEffekt collapses the dialog.
			Dimension screen = dialog.getSize();
			dialog.setSize(300, 200);
			assertEquals(screen, dialog.getSize());
			dialog.disableFadeoutEffekt();
			assertEquals(new Dimension(300, 200), dialog.getSize());
			// Hiding the collapsed dialog and showing it again must not fail.
			dialog.setVisible(false);
			dialog.setVisible(true);
			dialog.dispose();
		});
	}

	@Test
	void aFrameWithoutBackdropRepaints() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> new FadeoutAttentionFrame().repaintContentPanes());
	}
}
