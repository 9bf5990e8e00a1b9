package de.bravania.client.ui.dialog;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Button row of the standard windows: three buttons from left to right, all hidden until the
 * user of the panel shows them. A button's action command is its text.
 */
public class ButtonPanel extends JPanel
{
	private static final long	serialVersionUID	= 1L;

	public ButtonPanel()
	{
		initComponents();
	}

	public JButton getButton1()
	{
		return button1;
	}

	public JButton getButton2()
	{
		return button2;
	}

	public JButton getButton3()
	{
		return button3;
	}

	private void initComponents()
	{
		button1 = new JButton();
		button2 = new JButton();
		button3 = new JButton();

		//======== this ========
		setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		//---- button1 ----
		button1.setVisible(false);
		add(button1);

		//---- button2 ----
		button2.setVisible(false);
		add(button2);

		//---- button3 ----
		button3.setVisible(false);
		add(button3);
	}

	private JButton	button1;
	private JButton	button2;
	private JButton	button3;
}
