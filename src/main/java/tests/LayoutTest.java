/*
 * Three experiments in swapping a centred panel for a smaller one after the window is showing, and
 * getting the layout to follow. Each method builds a frame, shows it and sleeps on the calling
 * thread. It then queues a Runnable on the event dispatch thread that removes the blue 600x600
 * panel, adds a green 400x400 one and requests relayout and repaint in its own way. main and test1
 * centre the content with a GridBagLayout, while test2 puts it into a FadeoutAttentionFrame's
 * content pane.
 */
package tests;

import de.bravania.client.ui.components.KFZFrame;
import de.bravania.client.ui.dialog.FadeoutAttentionFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LayoutTest {

	public static void main(String[] args) {

		final KFZFrame f = new KFZFrame();
		f.setUndecorated(true);

		Container contentPane = f.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		((GridBagLayout) contentPane.getLayout()).columnWidths = new int[] { 0, 0, 0, 0 };
		((GridBagLayout) contentPane.getLayout()).rowHeights = new int[] { 0, 0, 0, 0 };
		((GridBagLayout) contentPane.getLayout()).columnWeights = new double[] { 1.0, 0.0, 1.0, 0.0001 };
		((GridBagLayout) contentPane.getLayout()).rowWeights = new double[] { 1.0, 0.0, 1.0, 0.0001 };

		final Container container = new JPanel();
		container.setLayout(new BorderLayout());
		contentPane.add(container,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		final JPanel p = new JPanel();
		p.setPreferredSize(new Dimension(600, 600));
		p.setBackground(Color.BLUE);
		container.add(p, BorderLayout.CENTER);
		// Frame.setBackground with alpha below 255 requires an undecorated frame, which is why
		// setUndecorated(true) is called above. Alpha 128 makes the area around the panel
		// half-transparent.
		f.setBackground(new Color(0, 0, 0, 128));
		f.setSize(800, 800);
		f.setLocationRelativeTo(null);
		f.setVisible(true);

		try {
			// The sleep runs on the main thread, so the first layout stays visible for two seconds
			// before the swap is queued.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				JPanel p2 = new JPanel();
				p2.setBackground(Color.GREEN);
				p2.setPreferredSize(new Dimension(400, 400));
				container.remove(p);
				container.add(p2, BorderLayout.CENTER);

				// The remove and add mark the container invalid. validate on the content pane then
				// lays out the tree beneath it again, so the cell shrinks to 400x400 and stays
				// centred.
				container.invalidate();
				contentPane.validate();
			}
		});
	}
	
	/**
	 * Same swap on a FadeoutAttentionFrame, with repaintContentPanes() called after the relayout.
	 */
	public static void test2(String[] args) {

		final FadeoutAttentionFrame f = new FadeoutAttentionFrame(true);

		JPanel center = new JPanel();
		center.setLayout(new BorderLayout());
		
		f.getContentPane().add(center, BorderLayout.CENTER);
		final JPanel p = new JPanel();
		p.setPreferredSize(new Dimension(600, 600));
		p.setBackground(Color.BLUE);
		center.add(p,BorderLayout.CENTER);
		
		// pack sizes the frame to the 600x600 panel. The swap below does not pack again, so the
		// frame keeps this size around the smaller green panel.
		f.pack();
		f.setVisible(true);

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				System.out.println("Setze neuen Inhalt");
				JPanel p2 = new JPanel();
				p2.setBackground(Color.GREEN);
				p2.setPreferredSize(new Dimension(400, 400));
				center.remove(p);
				center.add(p2, BorderLayout.CENTER);

				f.getContentPane().revalidate();
				f.repaint();
				f.repaintContentPanes();
			}
		});
	}

	public static void test1(String[] args) {

		final KFZFrame f = new KFZFrame();
		final Container main = f.getContentPane();
		main.setLayout(new GridBagLayout());

		((GridBagLayout) main.getLayout()).columnWidths = new int[] { 0, 0, 0, 0 };
		((GridBagLayout) main.getLayout()).rowHeights = new int[] { 0, 0, 0, 0 };
		((GridBagLayout) main.getLayout()).columnWeights = new double[] { 1.0, 0.0, 1.0, 0.0001 };
		((GridBagLayout) main.getLayout()).rowWeights = new double[] { 1.0, 0.0, 1.0, 0.0001 };

		// The black content pane shows around the blue panel and makes the bounds of the centred
		// cell visible.
		main.setBackground(Color.BLACK);
		final JPanel p = new JPanel();
		p.setPreferredSize(new Dimension(600, 600));
		p.setBackground(Color.BLUE);
		main.add(p,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		f.setSize(800, 800);
		f.setLocationRelativeTo(null);
		f.setVisible(true);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				System.out.println("Setze neuen Inhalt");
				JPanel p2 = new JPanel();
				p2.setBackground(Color.GREEN);
				p2.setPreferredSize(new Dimension(400, 400));
				main.remove(p);
				main.add(p2,
						new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				// Unlike in main, the panel sits directly in the GridBag cell, so re-adding it
				// needs the same constraints. invalidate, validate and repaint then run in one
				// pass on the content pane.
				main.invalidate();
				main.validate();
				main.repaint();
			}
		});
	}
}
