/*
 * Builds the content of the connection-state dialog as a two-column MigLayout grid. An HTML
 * explanation spans the top row, with the state icon and bold state text below it, then the
 * address link and the address label. The panel itself only sets the default "Offline" text. The
 * caller fills everything else through the getters.
 */
package de.bravania.client.server;

import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Inhalt des Dialogs "Verbindungszustand": Erklärungstext, aktueller Zustand mit Symbol und die
 * Serveradresse mit einem Link zum Ändern.
 */
public class OnlineStatePanel extends JPanel
{

	public OnlineStatePanel()
	{
		initComponents();
	}

	public JLabel getImageCurrentState()
	{
		return imageCurrentState;
	}

	public JLabel getLabelCurrentState()
	{
		return labelCurrentState;
	}

	public JEditorPane getLabelMessageText()
	{
		return labelMessageText;
	}

	public JLabel getLabelServerAddress()
	{
		return labelServerAddress;
	}

	public JEditorPane getServerAddressLink()
	{
		return serverAddressLink;
	}

	/**
	 * The first row grows, so the explanation takes any spare height. "para" leaves a paragraph
	 * gap below it.
	 */
	private void initComponents()
	{
		labelMessageText = new JEditorPane();
		imageCurrentState = new JLabel();
		labelCurrentState = new JLabel();
		serverAddressLink = new JEditorPane();
		labelServerAddress = new JLabel();

		//======== this ========
		setLayout(new MigLayout(
			"insets 10,hidemode 3",
			// columns
			"[fill]" +
			"[grow,fill]",
			// rows
			"[grow,fill]para" +
			"[]rel" +
			"[]"));

		//---- labelMessageText ----
		labelMessageText.setContentType("text/html");
		// Not editable and not opaque, so the HTML pane reads like a label on the panel
		// background.
		labelMessageText.setEditable(false);
		labelMessageText.setOpaque(false);
		// "cell 0 0 2 1" spans both columns.
		add(labelMessageText, "cell 0 0 2 1");

		//---- imageCurrentState ----
		add(imageCurrentState, "cell 0 1");

		//---- labelCurrentState ----
		labelCurrentState.setText("Offline");
		// Bold, 4 points larger than the default label font.
		labelCurrentState.setFont(labelCurrentState.getFont().deriveFont(Font.BOLD, labelCurrentState.getFont().getSize() + 4f));
		add(labelCurrentState, "cell 1 1");

		//---- serverAddressLink ----
		// Nicht editierbar, damit die Hyperlink-Ereignisse ausgelöst werden.
		serverAddressLink.setContentType("text/html");
		serverAddressLink.setEditable(false);
		serverAddressLink.setOpaque(false);
		add(serverAddressLink, "cell 0 2");

		//---- labelServerAddress ----
		add(labelServerAddress, "cell 1 2");
	}

	private JEditorPane labelMessageText;
	private JLabel imageCurrentState;
	private JLabel labelCurrentState;
	private JEditorPane serverAddressLink;
	private JLabel labelServerAddress;
}
