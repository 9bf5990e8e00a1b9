/*
 * Captures the screen, shows the capture in a modal dialog with a PaintComponent, and hands the
 * image back when the user approves it. Both public entry points go through the private
 * approveScreenshot and differ only in the check run on approval. showApproveScreenshotPane passes
 * save, which writes a PNG and remembers its folder in the client configuration.
 * approveScreenshot(Component) accepts at once. When the check returns false the dialog stays
 * open, and the calling thread blocks until the dialog closes.
 */
package de.bravania.client.tools.screenshot;

import de.bravania.client.ClientImpl;
import de.bravania.client.tools.paint.PaintComponent;
import de.renvofen.commons.config.Config;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BiPredicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Erstellt ein Bildschirmfoto und lässt es vom Anwender freigeben.
 */
public class ScreenshotPane
{
	private static final Logger	LOG					= LoggerFactory.getLogger(ScreenshotPane.class);

	/**
	 * Configuration key under which save keeps the folder of the last written file; the next
	 * chooser opens there, or in the user's home directory when the key is unset.
	 */
	private static final String	LAST_SELECTED_PATH	= "tools.screenshot.last-selected-path";

	/**
	 * Nimmt den Bildschirm auf und zeigt das Bild in einem modalen Dialog, in dem der Anwender
	 * Stellen markieren kann; "Freigeben" speichert es als PNG in eine gewählte Datei, deren
	 * Ordner sich die Roaming-Konfiguration merkt.
	 */
	public static void showApproveScreenshotPane(Component parent)
	{
		approveScreenshot(parent, ScreenshotPane::save);
	}

	/**
	 * Nimmt den Bildschirm auf und lässt das Bild wie in showApproveScreenshotPane markieren und freigeben, ohne es zu speichern.
	 *
	 * @return das freigegebene Bild mit den Markierungen oder null, wenn abgebrochen wurde oder die Aufnahme scheiterte
	 */
	public static BufferedImage approveScreenshot(Component parent)
	{
		// The predicate always returns true, so Freigeben closes the dialog at once and the image
		// is returned without being written anywhere.
		return approveScreenshot(parent, (dialog, paint) -> true);
	}

	/**
	 * Returns the approved image, or null when the capture fails, the user cancels or closes the
	 * window, or onApprove never returned true.
	 */
	private static BufferedImage approveScreenshot(Component parent, BiPredicate<Component, PaintComponent> onApprove)
	{
		final PaintComponent paint = new PaintComponent();
		try
		{
			paint.setImage(new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
		}
		catch (AWTException e)
		{
			LOG.error("Bildschirmfoto konnte nicht erstellt werden", e);
			JOptionPane.showMessageDialog(parent, "Bildschirmfoto konnte nicht erstellt werden: " + e.getMessage(), "Bildschirmfoto", JOptionPane.ERROR_MESSAGE);
			// Returns before any dialog is built, so callers get null for a failed capture just as
			// for a cancel.
			return null;
		}

		// A Window passed as parent becomes the owner itself; any other component uses its
		// enclosing window, and null leaves the dialog without owner.
		Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
		if (parent instanceof Window)
		{
			owner = (Window) parent;
		}
		final JDialog dialog = new JDialog(owner, "Bildschirmfoto freigeben", Dialog.ModalityType.APPLICATION_MODAL);
		// One-element array so the listener lambda can store the result; it stays null unless an
		// approval succeeds.
		final BufferedImage[] approved = { null };
		JButton approve = new JButton("Freigeben");
		approve.addActionListener(e -> {
			// The dialog is passed as parent, so save's chooser and error messages appear over it;
			// a false result leaves the dialog open for another try.
			if (onApprove.test(dialog, paint))
			{
				approved[0] = paint.getImage();
				dialog.dispose();
			}
		});
		JButton cancel = new JButton("Abbrechen");
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(approve);
		buttons.add(cancel);
		dialog.add(paint, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		// Four fifths of the screen in each direction, e.g. 1536 x 864 on a 1920 x 1080 screen.
		dialog.setSize(screen.width * 4 / 5, screen.height * 4 / 5);
		dialog.setLocationRelativeTo(parent);
		// The dialog is application modal, so this call blocks until Freigeben, Abbrechen or the
		// close button disposes it; only then is approved[0] read.
		dialog.setVisible(true);
		return approved[0];
	}

	/**
	 * Returns true only after the PNG was written; cancelling the chooser or a write error returns
	 * false and keeps the screenshot dialog open.
	 */
	private static boolean save(Component parent, PaintComponent paint)
	{
		Config config = ClientImpl.getInstance().getConfig();
		JFileChooser chooser = new JFileChooser(config.getString(LAST_SELECTED_PATH, System.getProperty("user.home")));
		chooser.setFileFilter(new FileNameExtensionFilter("PNG-Bild", "png"));
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), "Bildschirmfoto.png"));
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
		{
			return false;
		}
		File file = chooser.getSelectedFile();
		// Appends .png when the name lacks it in any letter case: 'Bild' becomes 'Bild.png', while
		// 'Bild.PNG' stays as it is.
		if (!file.getName().toLowerCase().endsWith(".png"))
		{
			file = new File(file.getParentFile(), file.getName() + ".png");
		}
		try
		{
			ImageIO.write(paint.getImage(), "png", file);
		}
		catch (IOException e)
		{
			LOG.error("Bildschirmfoto konnte nicht gespeichert werden", e);
			JOptionPane.showMessageDialog(parent, "Bildschirmfoto konnte nicht gespeichert werden: " + e.getMessage(), "Bildschirmfoto", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The folder is remembered only after a successful write.
		config.setString(LAST_SELECTED_PATH, file.getParent());
		LOG.info("Bildschirmfoto gespeichert unter " + file.getAbsolutePath());
		return true;
	}
}
