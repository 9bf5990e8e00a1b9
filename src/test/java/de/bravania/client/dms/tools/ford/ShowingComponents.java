package de.bravania.client.dms.tools.ford;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Testhilfe: die Komponenten einer Art in den angezeigten Fenstern.
 */
public final class ShowingComponents
{
	private ShowingComponents()
	{
	}

	/**
	 * Arbeitet zuvor die Ereignisse ab, die schon in der Warteschlange stehen.
	 */
	public static <T extends Component> List<T> find(Class<T> type) throws Exception
	{
		List<T> found = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
			{
				if (window.isShowing())
					collect(window, type, found);
			}
		});
		return found;
	}

	/**
	 * Wartet bis zu 10 Sekunden, bis eine solche Komponente angezeigt wird.
	 */
	public static <T extends Component> T waitFor(Class<T> type) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		List<T> found;
		while ((found = find(type)).isEmpty())
		{
			assertTrue(System.currentTimeMillis() < end, "Nicht angezeigt: " + type.getSimpleName());
			Thread.sleep(50);
		}
		return found.get(0);
	}

	private static <T extends Component> void collect(Component component, Class<T> type, List<T> found)
	{
		if (type.isInstance(component))
			found.add(type.cast(component));
		if (component instanceof Container container)
		{
			for (Component child : container.getComponents())
				collect(child, type, found);
		}
	}
}
