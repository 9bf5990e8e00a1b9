/*
 * Builds Swing dialogs for sending SMS and submits each message as a serialized SendSMSRequest to
 * the remote SMSService. sendSMS and sendMassSMS are the entry points, and both schedule their
 * dialog on the event thread. sendMassSMS does so only after reading and validating the CSV file
 * synchronously. The single and mass dialogs share createMessagePanel for the text with its
 * character counter and showDialog for layout, buttons and closing, and both send through
 * sendToServer. A server error keeps the dialog open, so the user can retry.
 */
package de.bravania.client.tools.smsclient;

import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.components.KFZDialog;
import de.bravania.share.Utils;
import de.bravania.shared.communication.service.sms.SMSServiceMessages;
import de.dmsserver.api.comm.endpoint.RemoteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Versand von SMS über den DMSServer, einzeln oder als Massen-SMS.
 */
public class SMSSender
{
	private static final Logger	LOG					= LoggerFactory.getLogger(SMSSender.class);

	/** Zeichen einer einzelnen SMS */
	private static final int	SMS_LENGTH			= 160;
	/** Spalten der CSV-Datei einer Massen-SMS */
	private static final int	CSV_COLUMNS			= 14;
	/**
	 * Zero-based column indices in each semicolon-separated line; only these four columns are
	 * read, the others are merely counted.
	 */
	private static final int	CSV_NUMMER			= 0;
	private static final int	CSV_NAME			= 1;
	private static final int	CSV_ORT				= 6;
	private static final int	CSV_MOBILTELEFON	= 9;
	/** Absenderprogramm der Massen-SMS */
	private static final String	MASS_SENDER_PROGRAM	= "Massen-SMS";

	private final LoginSession	loginSession;
	private final ServerEngine	serverEngine;

	public SMSSender(LoginSession loginSession, ServerEngine serverEngine)
	{
		this.loginSession = loginSession;
		this.serverEngine = serverEngine;
	}

	/**
	 * Öffnet den Dialog für eine einzelne SMS an einen Kunden.
	 */
	public void sendSMS(String message, String customerNr, boolean isCustomer, String customerName, String street, String zip, String city, String salutation, String salutationName, String senderProgram, ReceiverNumber[] numbers)
	{
		// Returns at once; the dialog is built later on the Swing event thread.
		SwingUtilities.invokeLater(() -> showSingleDialog(message, customerNr, isCustomer, customerName, street, zip, city, salutation, salutationName, senderProgram, numbers));
	}

	/**
	 * Öffnet den Dialog für eine Massen-SMS an die Empfänger der CSV-Datei. Die Datei muss vor der
	 * Rückkehr gelesen sein, da der Aufrufer sie danach löscht.
	 */
	public void sendMassSMS(File csvFile) throws IOException
	{
		// Decoded as ISO-8859-1; the first line is the header and is checked only for its column
		// count, not for its names.
		List<String> lines = Files.readAllLines(csvFile.toPath(), StandardCharsets.ISO_8859_1);
		if (lines.isEmpty() || lines.get(0).split(";", -1).length != CSV_COLUMNS)
			throw new IOException("Die Datei " + csvFile + " hat keine Kopfzeile mit " + CSV_COLUMNS + " Spalten");
		List<String[]> receivers = new ArrayList<>();
		for (String line : lines.subList(1, lines.size()))
		{
			// The limit -1 keeps trailing empty fields, so 'a;;' gives three columns; any line
			// with a different count, including an empty line, aborts the whole import with an
			// IOException before a dialog opens.
			String[] columns = line.split(";", -1);
			if (columns.length != CSV_COLUMNS)
				throw new IOException("Die Zeile hat nicht " + CSV_COLUMNS + " Spalten: " + line);
			// Rows without a mobile number are left out; the trimmed number is stored after
			// Nummer, Name and Ort, the order used by the table and by receiver[0] and receiver[3]
			// when sending.
			if (!columns[CSV_MOBILTELEFON].isBlank())
				receivers.add(new String[] { columns[CSV_NUMMER], columns[CSV_NAME], columns[CSV_ORT], columns[CSV_MOBILTELEFON].trim() });
		}
		// The skipped count is data lines minus kept receivers, e.g. 10 data lines with 7 mobile
		// numbers give 3.
		SwingUtilities.invokeLater(() -> showMassDialog(receivers, lines.size() - 1 - receivers.size()));
	}

	private void showSingleDialog(String message, String customerNr, boolean isCustomer, String customerName, String street, String zip, String city, String salutation, String salutationName, String senderProgram, ReceiverNumber[] numbers)
	{
		KFZDialog dialog = new KFZDialog(null, "SMS versenden", Dialog.ModalityType.MODELESS);

		JPanel customerPanel = new JPanel(new GridLayout(0, 1));
		customerPanel.setBorder(BorderFactory.createTitledBorder(isCustomer ? "Kunde" : "Interessent"));
		// nonNull turns missing values into empty strings, and trim drops the separator space when
		// one part is missing, e.g. zip null and city 'Bonn' give 'Bonn'.
		customerPanel.add(new JLabel(nonNull(customerNr) + "  " + nonNull(customerName)));
		customerPanel.add(new JLabel(nonNull(street)));
		customerPanel.add(new JLabel((nonNull(zip) + " " + nonNull(city)).trim()));
		customerPanel.add(new JLabel("Anrede: " + (nonNull(salutation) + " " + nonNull(salutationName)).trim()));

		// A null array gives an empty box whose selection is null, so Senden then only shows the
		// hint.
		JComboBox<ReceiverNumber> numberBox = new JComboBox<>(numbers != null ? numbers : new ReceiverNumber[0]);
		numberBox.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				ReceiverNumber number = (ReceiverNumber) value;
				// A null value, as for an empty box, renders as an empty string.
				return super.getListCellRendererComponent(list, number != null ? number.getNumber() + " (" + number.getType() + ")" : "", index, isSelected, cellHasFocus);
			}
		});
		JPanel numberPanel = new JPanel(new BorderLayout(5, 0));
		numberPanel.add(new JLabel("Empfänger:"), BorderLayout.WEST);
		numberPanel.add(numberBox, BorderLayout.CENTER);

		JTextArea messageArea = new JTextArea(nonNull(message), 5, 40);
		JPanel messagePanel = createMessagePanel(messageArea);

		JButton sendButton = new JButton("Senden");
		sendButton.addActionListener(e -> {
			ReceiverNumber number = (ReceiverNumber) numberBox.getSelectedItem();
			// Blank text counts as missing, just like an empty receiver box.
			if (number == null || messageArea.getText().isBlank())
			{
				UIUtils.showMessageDialog(dialog, "Bitte eine Empfängernummer und einen SMS-Text angeben.", "SMS versenden", 3);
				return;
			}
			try
			{
				// The text is sent as typed; its length is not checked against SMS_LENGTH. The
				// dialog closes only when the call did not throw.
				sendToServer(number.getNumber(), messageArea.getText(), customerNr, isCustomer, senderProgram);
				dialog.dispose();
			}
			catch (RemoteException ex)
			{
				LOG.error("Die SMS konnte nicht an den Server übergeben werden", ex);
				UIUtils.showMessageDialog(dialog, "Die SMS konnte nicht an den Server übergeben werden: " + ex.getLocalizedMessage(), "SMS versenden", 1);
			}
		});

		JPanel center = new JPanel(new BorderLayout(0, 5));
		center.add(numberPanel, BorderLayout.NORTH);
		center.add(messagePanel, BorderLayout.CENTER);
		showDialog(dialog, customerPanel, center, sendButton);
	}

	private void showMassDialog(List<String[]> receivers, int withoutMobile)
	{
		KFZDialog dialog = new KFZDialog(null, "Massen-SMS versenden", Dialog.ModalityType.MODELESS);

		// Anonymous subclass only to make every cell read-only.
		DefaultTableModel model = new DefaultTableModel(new Object[] { "Nummer", "Name", "Ort", "Mobiltelefon" }, 0)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		for (String[] receiver : receivers)
			model.addRow(receiver);
		JTable table = new JTable(model);
		JScrollPane tableScrollPane = new JScrollPane(table);
		tableScrollPane.setPreferredSize(new Dimension(500, 150));
		JPanel tablePanel = new JPanel(new BorderLayout());
		// Gives e.g. '7 Empfänger, 3 ohne Mobilnummer ausgelassen'; the suffix appears only when
		// rows were skipped.
		tablePanel.setBorder(BorderFactory.createTitledBorder(receivers.size() + " Empfänger" + (withoutMobile > 0 ? ", " + withoutMobile + " ohne Mobilnummer ausgelassen" : "")));
		tablePanel.add(tableScrollPane, BorderLayout.CENTER);

		JTextArea messageArea = new JTextArea(5, 40);
		JPanel messagePanel = createMessagePanel(messageArea);

		JButton sendButton = new JButton("Senden");
		// With no receivers nothing can be sent, so the button starts disabled and nothing enables
		// it later.
		sendButton.setEnabled(!receivers.isEmpty());
		sendButton.addActionListener(e -> {
			if (messageArea.getText().isBlank())
			{
				UIUtils.showMessageDialog(dialog, "Bitte einen SMS-Text angeben.", "Massen-SMS versenden", 3);
				return;
			}
			try
			{
				// Every mass SMS goes out as a customer message, with the CSV Nummer column as
				// customer number and the fixed sender program. The first RemoteException ends the
				// loop: receivers before it have already been submitted, and the dialog stays
				// open.
				for (String[] receiver : receivers)
					sendToServer(receiver[3], messageArea.getText(), receiver[0], true, MASS_SENDER_PROGRAM);
				dialog.dispose();
				// Shown without owner because the dialog has just been disposed.
				UIUtils.showMessageDialog(null, receivers.size() + " SMS wurden an den Server übergeben.", "Massen-SMS versenden", 2);
			}
			catch (RemoteException ex)
			{
				LOG.error("Die Massen-SMS konnte nicht an den Server übergeben werden", ex);
				UIUtils.showMessageDialog(dialog, "Die SMS konnten nicht an den Server übergeben werden: " + ex.getLocalizedMessage(), "Massen-SMS versenden", 1);
			}
		});
		showDialog(dialog, tablePanel, messagePanel, sendButton);
	}

	/**
	 * @return	Das Textfeld mit einem Zähler der Zeichen darunter
	 */
	private static JPanel createMessagePanel(JTextArea messageArea)
	{
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		JLabel counter = new JLabel();
		// Shows the current length against 160, e.g. '172 / 160 Zeichen'; it only informs and
		// never limits the text.
		Runnable updateCounter = () -> counter.setText(messageArea.getText().length() + " / " + SMS_LENGTH + " Zeichen");
		// Run once up front so that prefilled text, as in the single dialog, is counted before the
		// first edit.
		updateCounter.run();
		messageArea.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				updateCounter.run();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				updateCounter.run();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				updateCounter.run();
			}
		});
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder("SMS-Text"));
		panel.add(new JScrollPane(messageArea), BorderLayout.CENTER);
		panel.add(counter, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Shared frame of both dialogs: north panel, center panel and a right-aligned row with the
	 * given send button and a cancel button. Escape, Abbrechen and the close button all dispose
	 * the dialog.
	 */
	private static void showDialog(KFZDialog dialog, JPanel north, JPanel center, JButton sendButton)
	{
		JButton cancelButton = new JButton("Abbrechen");
		cancelButton.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(sendButton);
		buttons.add(cancelButton);

		JPanel content = new JPanel(new BorderLayout(0, 5));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(north, BorderLayout.NORTH);
		content.add(center, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		dialog.setDefaultCloseOperation(KFZDialog.DISPOSE_ON_CLOSE);
		UIUtils.installEscapeCloseOperation(dialog);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		UIUtils.bringToFront(dialog);
	}

	/**
	 * Übergibt eine SMS ohne Antwort an den SMSService des Servers (Methode 1), wie der Direktversand des DMSProtocolHandlers.
	 */
	private void sendToServer(String receiverNumber, String message, String customerNr, boolean isCustomer, String senderProgram) throws RemoteException
	{
		// kdnr stays 0 when customerNr is null, empty or not a whole number: ' 4711 ' gives 4711,
		// while 'K12' gives 0 and a warning.
		int kdnr = 0;
		try
		{
			kdnr = Integer.parseInt(nonNull(customerNr).trim());
		}
		catch (NumberFormatException e)
		{
			LOG.warn("Die angegebene Kundennummer ist nicht numerisch: " + customerNr);
		}
		String localIP;
		String localHost;
		try
		{
			localIP = Utils.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e)
		{
			// Host address and host name fall back to fixed placeholders, so a failed lookup does
			// not stop the SMS.
			localIP = "0.0.0.0";
		}
		try
		{
			localHost = Utils.getLocalHostName();
		}
		catch (UnknownHostException e)
		{
			localHost = "<unbekannt>";
		}
		SMSServiceMessages.SendSMSRequest.Builder request = SMSServiceMessages.SendSMSRequest.newBuilder();
		request.setLocalHost(localHost);
		request.setLocalIP(localIP);
		request.setLocalUser(Utils.getLocalUserName());
		request.setMessage(message);
		request.setReceiverNumber(receiverNumber);
		request.setKdnr(kdnr);
		request.setIsCustomer(isCustomer);
		request.setSenderProgramm(nonNull(senderProgram));
		// The request is handed over asynchronously as serialized bytes; the dialogs treat a
		// return without RemoteException as success.
		serverEngine.getCommEngine().callRemoteMethodAsync("SMSService", (short) 1, request.build().toByteArray(), null, null);
	}

	private static String nonNull(String value)
	{
		return value != null ? value : "";
	}
}
