/*
 * Shows a support request form and mails its text, an optional approved screenshot and chosen
 * files to the support recipient through the client's mail server. showSupportPane creates a fresh
 * instance on the event thread; its components live in final fields shared by show,
 * screenshotToggled and send. screenshotToggled fills the screenshot field through
 * ScreenshotPane.approveScreenshot. send copies the form into local values and runs
 * sendSupportRequest on a background thread. That method writes the screenshot to a temporary PNG,
 * appends the text from details, and deletes the file afterwards.
 */
package de.bravania.client.tools.support;

import de.bravania.client.Client;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.server.LoginSession;
import de.bravania.client.tools.screenshot.ScreenshotPane;
import de.bravania.client.ui.UIUtils;
import de.bravania.shared.Utils;
import de.bravania.shared.communication.generic.server.mail.GenericMailServer.Attachment;
import de.bravania.shared.communication.generic.server.mail.MailException;
import de.bravania.shared.dto.CompanyDto;
import de.kfz3000.globals.mail.NotificationType;
import de.kfz3000.globals.mail.SpecialRecipient;

import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog für eine Supportanfrage.
 */
public class SupportPane
{
	private static final Logger			LOG			= LoggerFactory.getLogger(SupportPane.class);

	private static final String			TITLE		= "Supportanfrage";

	private final Client				client;
	private final LoginSession			loginSession;
	private final int					type;
	/**
	 * The owner is a null JDialog, so the dialog is a top-level window without parent.
	 */
	private final JDialog				dialog		= new JDialog((JDialog) null, TITLE);
	private final JTextField			subject		= new JTextField(40);
	private final JTextArea				message		= new JTextArea(12, 40);
	private final JCheckBox				attachScreenshot	= new JCheckBox("Bildschirmfoto anhängen");
	private final DefaultListModel<File>	files		= new DefaultListModel<>();
	private final JButton				sendButton	= new JButton("Senden");
	/**
	 * Screenshot approved by the user, or null; only screenshotToggled sets it and only send reads
	 * it.
	 */
	private BufferedImage				screenshot;

	private SupportPane(Client client, LoginSession loginSession, int type)
	{
		this.client = client;
		this.loginSession = loginSession;
		this.type = type;
	}

	/**
	 * Öffnet den Dialog mit vorbelegtem (änderbarem) Betreff und Nachricht und kehrt sofort zurück; "Senden" schickt die Anfrage
	 * als Benachrichtigung an den Support.
	 */
	public static void showSupportPane(Client client, LoginSession loginSession, int type, String subject, String message)
	{
		SwingUtilities.invokeLater(() -> new SupportPane(client, loginSession, type).show(subject, message));
	}

	private void show(String subjectText, String messageText)
	{
		subject.setText(subjectText);
		message.setText(messageText);
		message.setLineWrap(true);
		message.setWrapStyleWord(true);
		attachScreenshot.addActionListener(e -> screenshotToggled());

		JList<File> fileList = new JList<>(files);
		fileList.setVisibleRowCount(3);
		JButton addFiles = new JButton("Hinzufügen …");
		addFiles.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setMultiSelectionEnabled(true);
			if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION)
			{
				for (File file : chooser.getSelectedFiles())
				{
					// No duplicate check is made, so the same file can be added more than once.
					files.addElement(file);
				}
			}
		});
		JButton removeFiles = new JButton("Entfernen");
		removeFiles.addActionListener(e -> fileList.getSelectedValuesList().forEach(files::removeElement));

		sendButton.addActionListener(e -> send());
		JButton cancel = new JButton("Abbrechen");
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		buttons.add(sendButton);
		buttons.add(cancel);

		// Three columns with the middle one growing; rows 2 and 4, message and attachment list,
		// take any extra height.
		JPanel panel = new JPanel(new MigLayout("", "[][grow,fill][]", "[][][grow][][grow][]"));
		panel.add(new JLabel("Art des Supports:"));
		panel.add(new JLabel(String.valueOf(type)), "wrap");
		panel.add(new JLabel("Betreff:"));
		panel.add(subject, "span, wrap");
		panel.add(new JLabel("Nachricht:"), "aligny top");
		panel.add(new JScrollPane(message), "span, grow, wrap");
		// skip leaves column 0 empty, so the checkbox lines up under the fields.
		panel.add(attachScreenshot, "skip, span, wrap");
		panel.add(new JLabel("Anhänge:"), "aligny top");
		panel.add(new JScrollPane(fileList), "grow");
		// The two buttons stack vertically in the third column and get one common width through
		// the size group 'files'.
		panel.add(addFiles, "split 2, flowy, top, sgx files");
		panel.add(removeFiles, "sgx files, wrap");
		panel.add(buttons, "span, growx");

		dialog.setContentPane(panel);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		UIUtils.installEscapeCloseOperation(dialog);
		dialog.getRootPane().setDefaultButton(sendButton);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		UIUtils.bringToFront(dialog);
	}

	/**
	 * Beim Anhaken wird der Dialog ausgeblendet, damit die Aufnahme ihn nicht zeigt; verworfen bleibt kein Bildschirmfoto angehängt.
	 */
	private void screenshotToggled()
	{
		// Cleared first, so unticking discards the previous screenshot and a new tick never keeps
		// an old one.
		screenshot = null;
		if (!attachScreenshot.isSelected())
		{
			return;
		}
		dialog.setVisible(false);
		// A one-shot 500 ms Swing timer runs the capture on the event thread after the dialog was
		// hidden. approveScreenshot blocks in its modal dialog until the user decides, and a
		// cancel or a failed capture unticks the box again.
		Timer timer = new Timer(500, e -> {
			screenshot = ScreenshotPane.approveScreenshot(null);
			attachScreenshot.setSelected(screenshot != null);
			dialog.setVisible(true);
		});
		timer.setRepeats(false);
		timer.start();
	}

	private void send()
	{
		// Disabled against a second send while the thread runs; it is enabled again only after a
		// failure, since success disposes the dialog.
		sendButton.setEnabled(false);
		// Form values are copied here, on the event thread, so the background thread works only on
		// these copies.
		String subjectText = subject.getText();
		String messageText = message.getText();
		BufferedImage image = screenshot;
		List<File> attachments = Collections.list(files.elements());
		new Thread(() -> {
			try
			{
				sendSupportRequest(client, loginSession, type, subjectText, messageText, image, attachments);
				SwingUtilities.invokeLater(dialog::dispose);
				UIUtils.showMessageDialog(null, "Die Supportanfrage wurde versendet.", TITLE, 2);
			}
			catch (MailException e)
			{
				LOG.error("Supportanfrage konnte nicht versendet werden", e);
				UIUtils.showMessageDialog(dialog, "Die Supportanfrage konnte nicht versendet werden:\n" + e.getLocalizedMessage(), TITLE, 1);
				SwingUtilities.invokeLater(() -> sendButton.setEnabled(true));
			}
		}, "Supportanfrage").start();
	}

	/**
	 * Sendet die Anfrage über den Mailserver des Clients an den Support; an die Nachricht werden Benutzer, Firma, Client, Rechner
	 * und Version angehängt, das Bildschirmfoto geht als PNG mit.
	 *
	 * @param screenshot das freigegebene Bildschirmfoto oder null
	 */
	static void sendSupportRequest(Client client, LoginSession loginSession, int type, String subject, String message, BufferedImage screenshot,
			List<File> files) throws MailException
	{
		List<Attachment> attachments = new ArrayList<>();
		File screenshotFile = null;
		try
		{
			if (screenshot != null)
			{
				// The screenshot goes to a temporary file because attachments are passed as files;
				// it is sent under the fixed name Bildschirmfoto.png instead of the temporary
				// name.
				screenshotFile = File.createTempFile("support-", ".png");
				ImageIO.write(screenshot, "png", screenshotFile);
				attachments.add(new FileAttachment("Bildschirmfoto.png", screenshotFile));
			}
			for (File file : files)
			{
				// User-chosen files are attached under their own names.
				attachments.add(new FileAttachment(file.getName(), file));
			}
			client.getMailServer().sendNotification(loginSession, NotificationType.INFORMATION, SpecialRecipient.SUPPORT, subject,
					message + "\n\n" + details(client, loginSession, type), attachments.toArray(new Attachment[0]));
			LOG.info("Supportanfrage versendet: " + subject);
		}
		catch (IOException e)
		{
			// An IOException, e.g. from creating or writing the temporary screenshot, is rethrown
			// as MailException, so send handles every failure in one catch.
			throw new MailException("Bildschirmfoto konnte nicht gespeichert werden: " + e.getLocalizedMessage(), e);
		}
		finally
		{
			// Runs after success and after failure, so the temporary PNG is removed in either
			// case.
			if (screenshotFile != null)
			{
				screenshotFile.delete();
			}
		}
	}

	/**
	 * Builds lines such as 'Art des Supports: 2' followed by Benutzer, Mitarbeiter, Firma and
	 * LoginSession where known; with a null loginSession only type, Client, Rechner and Version
	 * remain.
	 */
	private static String details(Client client, LoginSession loginSession, int type)
	{
		StringBuilder details = new StringBuilder("Art des Supports: ").append(type);
		if (loginSession != null)
		{
			User user = loginSession.getUser();
			details.append("\nBenutzer: ").append(user);
			if (loginSession.getMitarbeiter() != null)
			{
				details.append("\nMitarbeiter: ").append(loginSession.getMitarbeiter().getFullName());
			}
			if (user instanceof KFZUser && ((KFZUser) user).getFirma() != null)
			{
				CompanyDto firma = ((KFZUser) user).getFirma();
				// The company name follows the code only when it is present.
				details.append("\nFirma: ").append(firma.getCompanyCode()).append(firma.getName() == null ? "" : " " + firma.getName());
			}
			details.append("\nLoginSession: ").append(loginSession.getSessionId());
		}
		details.append("\nClient: ").append(client.getUuid());
		details.append("\nRechner: ").append(Utils.getLocalHostName("N/A"));
		details.append("\nVersion: ").append(client.getVersion());
		return details.toString();
	}

	/**
	 * Binds a display name to a file, so the temporary screenshot can carry a readable name.
	 */
	private static final class FileAttachment implements Attachment
	{
		private final String	fileName;
		private final File		file;

		private FileAttachment(String fileName, File file)
		{
			this.fileName = fileName;
			this.file = file;
		}

		@Override
		public String getFileName()
		{
			return fileName;
		}

		@Override
		public File getFile()
		{
			return file;
		}
	}
}
