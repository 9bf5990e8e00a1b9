/*
 * Builds a five-row form. The first three rows show the document number in bold, the format and a
 * note. Below them a card panel shows either an indeterminate progress bar or a status text, and a
 * row of three buttons follows. The panel only lays out controls. Through the getters, other code
 * fills the labels, switches cards by the names 'progressBar' and 'statusLabel', and enables the
 * buttons. Both the note label and its caption are exposed, so hiding the two removes the whole
 * note row.
 */
package de.bravania.client.ui;

import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Content of the window of an electronic document: document number, format, note, progress or
 * status and the buttons to open, save or mail the document. The buttons start disabled.
 */
public class PrintJobMessagePanel extends JPanel
{
	private static final long	serialVersionUID	= 1L;

	public PrintJobMessagePanel()
	{
		initComponents();
	}

	/**
	 * CardLayout with the cards "progressBar" and "statusLabel".
	 */
	public JPanel getCardLayoutPanel()
	{
		return cardLayoutPanel;
	}

	public JLabel getStatusLabel()
	{
		return statusLabel;
	}

	public JLabel getBelegLabel()
	{
		return belegLabel;
	}

	public JLabel getFormatLabel()
	{
		return formatLabel;
	}

	public JLabel getHinweisLabel()
	{
		return hinweisLabel;
	}

	public JLabel getHinweisLabelName()
	{
		return hinweisLabelName;
	}

	public JButton getOpenButton()
	{
		return openButton;
	}

	public JButton getSaveAsButton()
	{
		return saveAsButton;
	}

	public JButton getSendMailButton()
	{
		return sendMailButton;
	}

	private void initComponents()
	{
		label1 = new JLabel();
		belegLabel = new JLabel();
		label2 = new JLabel();
		formatLabel = new JLabel();
		hinweisLabelName = new JLabel();
		hinweisLabel = new JLabel();
		cardLayoutPanel = new JPanel();
		progressBar = new JProgressBar();
		statusLabel = new JLabel();
		buttonPanel = new JPanel();
		openButton = new JButton();
		saveAsButton = new JButton();
		sendMailButton = new JButton();

		//======== this ========
		setBorder(new EmptyBorder(5, 5, 5, 5));
		// hidemode 3: a hidden note takes no room
		setLayout(new MigLayout(
			"hidemode 3,gapx 10",
			// columns
			"[100px,fill]" +
			"[300px::,grow,fill]",
			// rows
			"[]" +
			"[]" +
			"[top]" +
			"[]" +
			"[]"));

		//---- label1 ----
		label1.setText("Beleg:");
		add(label1, "cell 0 0");

		//---- belegLabel ----
		belegLabel.setFont(belegLabel.getFont().deriveFont(belegLabel.getFont().getStyle() | Font.BOLD));
		add(belegLabel, "cell 1 0");

		//---- label2 ----
		label2.setText("Format:");
		add(label2, "cell 0 1");
		add(formatLabel, "cell 1 1");

		//---- hinweisLabelName ----
		hinweisLabelName.setText("Hinweis:");
		add(hinweisLabelName, "cell 0 2");
		add(hinweisLabel, "cell 1 2");

		//======== cardLayoutPanel ========
		{
			// CardLayout shows the first card added, so the progress bar is visible until the
			// layout is switched to statusLabel. The status label's preset text appears only after
			// that switch.
			cardLayoutPanel.setLayout(new CardLayout());

			//---- progressBar ----
			progressBar.setIndeterminate(true);
			cardLayoutPanel.add(progressBar, "progressBar");

			//---- statusLabel ----
			statusLabel.setText("Das Dokument wird vorbereitet...");
			cardLayoutPanel.add(statusLabel, "statusLabel");
		}
		// 'cell 0 3 2 1' spans the card panel across both columns, as the button row below does.
		add(cardLayoutPanel, "cell 0 3 2 1");

		//======== buttonPanel ========
		{
			// Left alignment with a 5px horizontal gap and no vertical gap lines the buttons up
			// with the label column's left edge.
			buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

			//---- openButton ----
			openButton.setText("Öffnen");
			openButton.setEnabled(false);
			buttonPanel.add(openButton);

			//---- saveAsButton ----
			saveAsButton.setText("Speichern unter...");
			saveAsButton.setEnabled(false);
			buttonPanel.add(saveAsButton);

			//---- sendMailButton ----
			sendMailButton.setText("Per E-Mail versenden");
			sendMailButton.setEnabled(false);
			buttonPanel.add(sendMailButton);
		}
		add(buttonPanel, "cell 0 4 2 1");
	}

	private JLabel			label1;
	private JLabel			belegLabel;
	private JLabel			label2;
	private JLabel			formatLabel;
	private JLabel			hinweisLabelName;
	private JLabel			hinweisLabel;
	private JPanel			cardLayoutPanel;
	private JProgressBar	progressBar;
	private JLabel			statusLabel;
	private JPanel			buttonPanel;
	private JButton			openButton;
	private JButton			saveAsButton;
	private JButton			sendMailButton;
}
