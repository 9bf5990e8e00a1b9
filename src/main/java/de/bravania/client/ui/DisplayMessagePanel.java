/*
 * Builds a panel with a gray line and a 10px margin. It shows a bold title on top, a top-aligned
 * message label in the middle and a right-aligned close button below. The getters hand out the
 * three controls, so the texts and the close action are set from outside.
 */
package de.bravania.client.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Content of a message window: title, message (HTML) and a close button.
 */
public class DisplayMessagePanel extends JPanel
{
	private static final long	serialVersionUID	= 1L;

	public DisplayMessagePanel()
	{
		initComponents();
	}

	public JLabel getTitle()
	{
		return title;
	}

	public JLabel getMessage()
	{
		return message;
	}

	public JButton getButton()
	{
		return button;
	}

	private void initComponents()
	{
		title = new JLabel();
		message = new JLabel();
		buttonPanel = new JPanel();
		button = new JButton();

		//======== this ========
		setBorder(new CompoundBorder(new LineBorder(Color.gray), new EmptyBorder(10, 10, 10, 10)));
		setLayout(new BorderLayout(10, 10));

		//---- title ----
		title.setText("Nachricht");
		// The title starts from the label's default font, adds bold to its style and grows by two
		// points, so it scales with the look and feel.
		title.setFont(title.getFont().deriveFont(title.getFont().getStyle() | Font.BOLD, title.getFont().getSize() + 2f));
		add(title, BorderLayout.NORTH);

		//---- message ----
		message.setVerticalAlignment(JLabel.TOP);
		add(message, BorderLayout.CENTER);

		//======== buttonPanel ========
		{
			// Zero gaps keep the button flush with the panel's right inner edge, because the
			// compound border already supplies the margin.
			buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

			//---- button ----
			button.setText("Schließen");
			buttonPanel.add(button);
		}
		add(buttonPanel, BorderLayout.SOUTH);
	}

	private JLabel	title;
	private JLabel	message;
	private JPanel	buttonPanel;
	private JButton	button;
}
