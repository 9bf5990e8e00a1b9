/*
 * Builds a frame with three areas stacked in a BorderLayout content pane. The north area is a
 * white header with a bold title, an optional left icon and a fixed logo at the east edge. The
 * middle area holds an optional icon at the west and the caller's content. The south area is a
 * button area that starts hidden. The constructor runs initComponents once, which packs and
 * centres the frame. The setters only add, swap or toggle children and revalidate, so later
 * changes do not resize the window unless the caller packs again.
 */
package de.bravania.client.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Frame twin of StandardDialog: header with title, optional left icon and logo, the main area
 * with an optional icon, and a button area that stays hidden until a button panel is set.
 */
public class StandardFrame extends FadeoutAttentionFrame
{
	private static final long	serialVersionUID	= 1L;

	public StandardFrame()
	{
		initComponents();
	}

	/**
	 * @param c takes the place of the message area
	 */
	public void setMainComponent(final Component c)
	{
		// With no constraint, BorderLayout puts c in CENTER and lays out c there instead of
		// messagePanel, which stays a child but is no longer arranged. A second call displaces the
		// first component in the same way.
		mainPanel.add(c, 0);
		// validate lays out the new child at once, which matters when the frame is already
		// showing.
		mainPanel.validate();
	}

	/**
	 * @param i the icon, or null to hide it
	 */
	public void setLeftHeaderIcon(final Icon i)
	{
		if (i == null)
		{
			leftHeaderIcon.setVisible(false);
		}
		else
		{
			leftHeaderIcon.setIcon(i);
			leftHeaderIcon.setVisible(true);
		}
	}

	/**
	 * @param i the icon, or null to hide it
	 */
	public void setMainIcon(final Icon i)
	{
		if (i == null)
		{
			icon.setVisible(false);
			// Without an icon, messagePanel loses its border entirely, including the 5-pixel
			// padding set in initComponents. With an icon it gets only a 5-pixel left gap.
			messagePanel.setBorder(null);
		}
		else
		{
			icon.setIcon(i);
			icon.setVisible(true);
			messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		}
	}

	public void setHeaderTitle(final String title)
	{
		headerTitle.setText(title);
	}

	/**
	 * @param buttonPanel the button panel, or null to hide the button area
	 */
	public void setButtonPanel(final JPanel buttonPanel)
	{
		// The old panel is removed first because BorderLayout keeps only one CENTER component;
		// otherwise the old panel would stay a child of the container.
		if (this.buttonPanel != null)
		{
			buttonPanelContainer.remove(this.buttonPanel);
		}
		if (buttonPanel == null)
		{
			buttonPanelContainer.setVisible(false);
		}
		else
		{
			buttonPanelContainer.add(buttonPanel, BorderLayout.CENTER);
			buttonPanelContainer.setVisible(true);
			buttonPanelContainer.validate();
		}
		// The field is stored even when null, so the next call knows whether there is a panel to
		// remove.
		this.buttonPanel = buttonPanel;
	}

	private void initComponents()
	{
		headPanel = new JPanel();
		rightHeaderIcon = new JLabel();
		panel2 = new JPanel();
		headerTitle = new JLabel();
		leftHeaderIcon = new JLabel();
		mainPanel = new JPanel();
		icon = new JLabel();
		messagePanel = new JPanel();
		buttonPanelContainer = new JPanel();
		separator1 = new JSeparator();

		//======== this ========
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		//======== headPanel ========
		{
			// A 1-pixel light-gray bottom line separates the header from the main area, inside 10
			// pixels of padding.
			headPanel.setBorder(new CompoundBorder(
				new MatteBorder(0, 0, 1, 0, Color.lightGray),
				new EmptyBorder(10, 10, 10, 10)));
			headPanel.setBackground(Color.white);
			headPanel.setLayout(new BorderLayout());

			//---- rightHeaderIcon ----
			rightHeaderIcon.setIcon(new ImageIcon(getClass().getResource("/pics/StandardFrame_logo.png")));
			headPanel.add(rightHeaderIcon, BorderLayout.EAST);

			//======== panel2 ========
			{
				panel2.setBackground(Color.white);
				panel2.setLayout(new BorderLayout());

				//---- headerTitle ----
				headerTitle.setFont(headerTitle.getFont().deriveFont(headerTitle.getFont().getStyle() | Font.BOLD));
				// The title keeps its font and existing style, with bold added. It fills panel2's
				// centre, so the left icon sits directly before it.
				panel2.add(headerTitle, BorderLayout.CENTER);

				//---- leftHeaderIcon ----
				leftHeaderIcon.setVisible(false);
				leftHeaderIcon.setBorder(new EmptyBorder(0, 0, 0, 5));
				panel2.add(leftHeaderIcon, BorderLayout.WEST);
			}
			// panel2 goes WEST so the title and left icon stay left-aligned, with the logo at the
			// opposite edge.
			headPanel.add(panel2, BorderLayout.WEST);
		}
		contentPane.add(headPanel, BorderLayout.NORTH);

		//======== mainPanel ========
		{
			mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
			mainPanel.setLayout(new BorderLayout());

			//---- icon ----
			icon.setBorder(new EmptyBorder(5, 5, 5, 15));
			icon.setVisible(false);
			mainPanel.add(icon, BorderLayout.WEST);

			//======== messagePanel ========
			{
				messagePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
				messagePanel.setLayout(new BorderLayout());
			}
			mainPanel.add(messagePanel, BorderLayout.CENTER);
		}
		contentPane.add(mainPanel, BorderLayout.CENTER);

		//======== buttonPanelContainer ========
		{
			// The button area stays hidden until setButtonPanel gets a non-null panel. Its
			// separator sits NORTH, above the buttons.
			buttonPanelContainer.setVisible(false);
			buttonPanelContainer.setBorder(new EmptyBorder(5, 10, 5, 10));
			buttonPanelContainer.setLayout(new BorderLayout(5, 5));

			//---- separator1 ----
			buttonPanelContainer.add(separator1, BorderLayout.NORTH);
		}
		contentPane.add(buttonPanelContainer, BorderLayout.SOUTH);
		// pack sizes the frame to this initial, mostly empty layout. setLocationRelativeTo(null)
		// then centres it on the screen.
		pack();
		setLocationRelativeTo(null);
	}

	private JPanel		headPanel;
	private JLabel		rightHeaderIcon;
	private JPanel		panel2;
	private JLabel		headerTitle;
	private JLabel		leftHeaderIcon;
	private JPanel		mainPanel;
	private JLabel		icon;
	private JPanel		messagePanel;
	private JPanel		buttonPanel, buttonPanelContainer;
	private JSeparator	separator1;
}
