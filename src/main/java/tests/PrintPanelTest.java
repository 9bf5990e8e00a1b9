/*
 * Shows three separate PrinterOptionPanel instances in a one-column GridLayout, which gives each
 * row the same height, inside a frame packed to their preferred sizes. The system look and feel is
 * set first, and its checked exceptions are declared on main rather than caught.
 */
package tests;

import de.bravania.client.print.PrinterOptionPanel;
import de.bravania.client.ui.components.KFZFrame;

import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class PrintPanelTest {

	public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException,
			UnsupportedLookAndFeelException {

		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		KFZFrame frame = new KFZFrame();

		JPanel grid = new JPanel(new GridLayout(3, 1));
		grid.add(new PrinterOptionPanel());
		grid.add(new PrinterOptionPanel());
		grid.add(new PrinterOptionPanel());

		frame.setContentPane(grid);
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
