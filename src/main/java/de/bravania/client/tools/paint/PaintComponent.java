/*
 * Lets the user draw freehand lines onto a BufferedImage shown in a scrollable canvas, using the
 * chosen colour and pen width. The image field is the shared state. The canvas paints it, the
 * mouse listener draws into it through drawLine, and setImage and getImage replace or return it.
 * drawLine grows the image to the right and bottom when a stroke reaches past its edges.
 */
package de.bravania.client.tools.paint;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Zeichenfläche, z.B. zum Markieren von Stellen in einem Screenshot: mit der Maus wird in der
 * gewählten Farbe und Stiftgröße gezeichnet.
 */
public class PaintComponent extends JPanel
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Starts as a 640x480 image, which clearImage fills white in the constructor, because a new
	 * TYPE_INT_RGB image is black.
	 */
	private BufferedImage		image				= new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
	private Color				color				= Color.RED;
	/**
	 * Pen width in pixels: 3 by default, limited to 1 to 50 in steps of 1. drawLine reads it for
	 * every segment, so a change applies from the next segment on.
	 */
	private final JSpinner		pencilSize			= new JSpinner(new SpinnerNumberModel(3, 1, 50, 1));
	/**
	 * Last mouse position of the current stroke. Each drag moves it, so consecutive segments join.
	 */
	private Point				lastPoint;
	private final JComponent	canvas;

	public PaintComponent()
	{
		super(new BorderLayout());
		clearImage(image);

		canvas = new JComponent()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g)
			{
				// Draws the image at its natural size. The preferred size taken from the image
				// lets the scroll pane scroll over all of it.
				g.drawImage(image, 0, 0, null);
			}
		};
		canvas.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		MouseAdapter pencil = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				lastPoint = e.getPoint();
				// A zero-length line with round caps leaves a dot, so a single click marks a spot.
				drawLine(lastPoint, lastPoint);
				canvas.repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				drawLine(lastPoint, e.getPoint());
				lastPoint = e.getPoint();
				canvas.repaint();
			}
		};
		canvas.addMouseListener(pencil);
		canvas.addMouseMotionListener(pencil);

		final JButton colorButton = new JButton("Farbe");
		colorButton.setForeground(color);
		colorButton.addActionListener(e -> {
			Color chosen = JColorChooser.showDialog(this, "Farbe wählen", color);
			if (chosen != null)
			{
				color = chosen;
				colorButton.setForeground(color);
			}
		});

		JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tools.add(colorButton);
		tools.add(new JLabel("Stiftgröße:"));
		tools.add(pencilSize);
		add(tools, BorderLayout.NORTH);
		add(new JScrollPane(canvas), BorderLayout.CENTER);
	}

	/**
	 * Zeigt das Bild zum Bemalen an, z.B. einen Screenshot.
	 */
	public void setImage(BufferedImage image)
	{
		this.image = image;
		canvas.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		canvas.revalidate();
		canvas.repaint();
	}

	/**
	 * Das Bild samt allem, was darauf gezeichnet wurde.
	 */
	public BufferedImage getImage()
	{
		return image;
	}

	private void drawLine(Point from, Point to)
	{
		if (to.x >= image.getWidth() || to.y >= image.getHeight())
		{
			// Example: a 640x480 image and a drag to (700, 100) give a 701x480 image. Each
			// dimension grows only as far as the point needs.
			BufferedImage larger = new BufferedImage(Math.max(image.getWidth(), to.x + 1), Math.max(image.getHeight(), to.y + 1), BufferedImage.TYPE_INT_RGB);
			// Cleared before the old image is copied in, so the added area is white, not black.
			clearImage(larger);
			larger.getGraphics().drawImage(image, 0, 0, null);
			// setImage also updates the canvas's preferred size, so the scroll pane extends over
			// the new area.
			setImage(larger);
		}
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color);
		// Round caps and joins make consecutive short segments look like one continuous line.
		g.setStroke(new BasicStroke((Integer) pencilSize.getValue(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.drawLine(from.x, from.y, to.x, to.y);
		g.dispose();
	}

	private static void clearImage(BufferedImage target)
	{
		Graphics2D g = target.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, target.getWidth(), target.getHeight());
		g.dispose();
	}
}
