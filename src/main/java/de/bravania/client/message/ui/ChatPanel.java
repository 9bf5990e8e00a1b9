/*
 * Builds the Swing layout of the chat window and hands out its components through getters so other
 * code can fill and wire them: a vertical split with the read-only history on top and, below it, a
 * header row with presence icon, receiver label and emoticon button above a word-wrapping input
 * area.
 */
package de.bravania.client.message.ui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Layout des Chatfensters: oben der Verlauf, unten Empfänger mit Onlinestatus, Emoticon-Auswahl und
 * das Eingabefeld der Nachricht.
 */
public class ChatPanel extends JPanel
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Every component is created in initComponents here, so the getters return non-null components
	 * once construction has finished.
	 */
	public ChatPanel()
	{
		initComponents();
	}

	public JTextArea getMessage()
	{
		return message;
	}

	public JButton getEmoticonButton()
	{
		return emoticonButton;
	}

	public JLabel getReceiver()
	{
		return receiver;
	}

	public JEditorPane getHistoryPane()
	{
		return historyPane;
	}

	public JLabel getOnlineStateIcon()
	{
		return onlineStateIcon;
	}

	public JSplitPane getSplitPane()
	{
		return splitPane;
	}

	private void initComponents()
	{
		splitPane = new JSplitPane();
		historyScrollPane = new JScrollPane();
		historyPane = new JEditorPane();
		messagePanel = new JPanel();
		onlineStateIcon = new JLabel();
		receiver = new JLabel();
		emoticonButton = new JButton();
		messageScrollPane = new JScrollPane();
		message = new JTextArea();

		//======== this ========
		setLayout(new BorderLayout());

		//======== splitPane ========
		{
			splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			// A weight of 1.0 gives all extra height to the history when the split pane grows, so
			// the input area keeps its size.
			splitPane.setResizeWeight(1.0);

			//======== historyScrollPane ========
			{
				//---- historyPane ----
				historyPane.setEditable(false);
				historyScrollPane.setViewportView(historyPane);
			}
			splitPane.setTopComponent(historyScrollPane);

			//======== messagePanel ========
			{
				messagePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
				// Of the three columns only the middle one, holding the receiver, grows; of the
				// two rows only the second one, holding the input, grows. hidemode 3 makes hidden
				// components take no space.
				messagePanel.setLayout(new MigLayout(
					"insets 0,hidemode 3,gap 5",
					// columns
					"[]" +
					"[grow,fill]" +
					"[]",
					// rows
					"[]" +
					"[grow,fill]"));
				messagePanel.add(onlineStateIcon, "cell 0 0");
				messagePanel.add(receiver, "cell 1 0");

				//---- emoticonButton ----
				emoticonButton.setText(":-)");
				emoticonButton.setToolTipText("Emoticon einf\u00fcgen");
				messagePanel.add(emoticonButton, "cell 2 0");

				//======== messageScrollPane ========
				{
					//---- message ----
					message.setLineWrap(true);
					message.setWrapStyleWord(true);
					messageScrollPane.setViewportView(message);
				}
				// "cell 0 1 3 1" puts the input at column 0 of row 1, spanning all three columns,
				// so it sits under the whole header row.
				messagePanel.add(messageScrollPane, "cell 0 1 3 1,grow");
			}
			splitPane.setBottomComponent(messagePanel);
		}
		add(splitPane, BorderLayout.CENTER);
	}

	private JSplitPane	splitPane;
	private JScrollPane	historyScrollPane;
	private JEditorPane	historyPane;
	private JPanel		messagePanel;
	private JLabel		onlineStateIcon;
	private JLabel		receiver;
	private JButton		emoticonButton;
	private JScrollPane	messageScrollPane;
	private JTextArea	message;
}
