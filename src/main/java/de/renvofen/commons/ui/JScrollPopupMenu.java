/*
 * A popup menu whose custom layout shows only the items that fit on the invoker's screen, with a
 * hidden scroll bar revealed when they overflow. The scroll bar's value is the index of the first
 * visible row. Moving it, by dragging or by the mouse wheel, triggers revalidate, and
 * layoutContainer then places the rows from that index onward.
 */
package de.renvofen.commons.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

/**
 * Ein Popup-Menü, das eine Bildlaufleiste erhält, wenn seine Einträge nicht auf den Bildschirm
 * passen. Geblättert wird zeilenweise mit der Leiste oder dem Mausrad.
 */
public class JScrollPopupMenu extends JPopupMenu
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * A child of the menu like the items, but both layout methods skip it when measuring and
	 * placing rows.
	 */
	private final JScrollBar	scrollBar			= new JScrollBar(JScrollBar.VERTICAL);

	public JScrollPopupMenu()
	{
		setLayout(new ScrollPopupMenuLayout());
		super.add(scrollBar);
		// Hidden until layoutContainer finds that the items overflow.
		scrollBar.setVisible(false);
		// Re-lays out on each value change so the shown rows follow the scroll position.
		scrollBar.addAdjustmentListener(e -> {
			revalidate();
			repaint();
		});
		// Unit increment is one row (set in layout), so a wheel rotation of 2 scrolls two rows.
		// The event is consumed even when nothing scrolls.
		addMouseWheelListener(e -> {
			if (scrollBar.isVisible())
				scrollBar.setValue(scrollBar.getValue() + e.getWheelRotation() * scrollBar.getUnitIncrement());
			e.consume();
		});
	}

	/**
	 * @return die Höhe, die auf dem Bildschirm des Aufrufers für das Menü zur Verfügung steht
	 */
	private int getAvailableHeight()
	{
		Component invoker = getInvoker();
		// Measures the screen the menu is invoked from, falling back to the menu's own
		// configuration when there is no invoker.
		GraphicsConfiguration configuration = invoker != null ? invoker.getGraphicsConfiguration() : getGraphicsConfiguration();
		// Without any configuration, the whole default screen height is used, with no insets taken
		// off.
		if (configuration == null)
			return Toolkit.getDefaultToolkit().getScreenSize().height;

		Rectangle bounds = configuration.getBounds();
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
		// Subtracts screen insets such as a taskbar.
		return bounds.height - screenInsets.top - screenInsets.bottom;
	}

	/**
	 * Ordnet die Einträge ab der durch die Bildlaufleiste gewählten Zeile untereinander an.
	 */
	private class ScrollPopupMenuLayout implements LayoutManager
	{
		@Override
		public void addLayoutComponent(String name, Component component)
		{
		}

		@Override
		public void removeLayoutComponent(Component component)
		{
		}

		@Override
		public Dimension preferredLayoutSize(Container parent)
		{
			Insets insets = parent.getInsets();
			int availableHeight = getAvailableHeight() - insets.top - insets.bottom;
			int width = 0;
			int height = 0;
			int visibleHeight = 0;
			for (Component component : parent.getComponents())
			{
				if (component == scrollBar || !component.isVisible())
					continue;
				Dimension size = component.getPreferredSize();
				width = Math.max(width, size.width);
				height += size.height;
				// visibleHeight stops growing at the first item that overflows. With 500 available
				// and twenty 30-pixel items, height reaches 600 but visibleHeight stays at 480.
				if (height <= availableHeight)
					visibleHeight = height;
			}

			if (height > availableHeight)
			{
				// Makes room for the scroll bar beside the items when they overflow.
				width += scrollBar.getPreferredSize().width;
				height = visibleHeight;
			}
			return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent)
		{
			// Minimum equals preferred, so the menu is never sized smaller than the rows it can
			// show.
			return preferredLayoutSize(parent);
		}

		@Override
		public void layoutContainer(Container parent)
		{
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - insets.left - insets.right;
			int height = parent.getHeight() - insets.top - insets.bottom;

			int rows = 0;
			int totalHeight = 0;
			int rowHeight = 0;
			for (Component component : parent.getComponents())
			{
				if (component == scrollBar || !component.isVisible())
					continue;
				int componentHeight = component.getPreferredSize().height;
				totalHeight += componentHeight;
				rowHeight = Math.max(rowHeight, componentHeight);
				rows++;
			}

			boolean scrolling = totalHeight > height;
			int firstRow = 0;
			if (scrolling)
			{
				// Visible rows are counted with the tallest item's height. With 480 pixels and
				// 30-pixel rows that is 16; both max(1, …) guards avoid division by zero and a
				// zero extent.
				int visibleRows = Math.max(1, height / Math.max(1, rowHeight));
				int scrollBarWidth = scrollBar.getPreferredSize().width;
				width -= scrollBarWidth;
				// Values are in rows, not pixels. With 20 rows and 16 visible, the largest first
				// row is 4; an old value above that is pulled back.
				scrollBar.setValues(Math.min(scrollBar.getValue(), rows - visibleRows), visibleRows, 0, rows);
				scrollBar.setUnitIncrement(1);
				scrollBar.setBlockIncrement(visibleRows);
				scrollBar.setBounds(insets.left + width, insets.top, scrollBarWidth, height);
				firstRow = scrollBar.getValue();
			}
			scrollBar.setVisible(scrolling);

			int row = 0;
			int y = insets.top;
			for (Component component : parent.getComponents())
			{
				if (component == scrollBar || !component.isVisible())
					continue;
				int componentHeight = component.getPreferredSize().height;
				// Rows before the first visible one, or past the bottom, get empty bounds, so they
				// take no space and cannot be seen.
				if (row < firstRow || y + componentHeight > insets.top + height)
					component.setBounds(0, 0, 0, 0);
				else
				{
					component.setBounds(insets.left, y, width, componentHeight);
					y += componentHeight;
				}
				row++;
			}
		}
	}
}
