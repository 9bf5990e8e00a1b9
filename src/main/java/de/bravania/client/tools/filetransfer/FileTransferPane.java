/*
 * Lets the user gather local files in a modeless dialog and upload them in one DataTransferer job
 * for the session returned by getFirstDMSLoginSession. The static entry point resolves that
 * session on the caller's thread and then builds the dialog on the event thread. The list model
 * `files` feeds both the displayed list and the upload. updateButtons derives the state of Remove
 * and Transfer from the model's contents and the list selection. transfer fills a new transferer
 * from the model, locks the controls and runs the upload in a SwingWorker, whose done method
 * unlocks them and clears the list only on success.
 */
package de.bravania.client.tools.filetransfer;

import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.datatransfer.DataTransferer;
import de.bravania.client.server.datatransfer.TransferException;
import de.bravania.client.ui.components.KFZDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog zum Übertragen von Dateien zwischen Client und DMSServer: der Anwender stellt lokale Dateien zusammen und lädt sie mit dem
 * {@link DataTransferer} hoch; den Fortschritt zeigt die Standard-Notification.
 */
public class FileTransferPane extends KFZDialog
{
	private static final long				serialVersionUID	= 1L;
	private static final Logger				LOG					= LoggerFactory.getLogger(FileTransferPane.class);

	/**
	 * Used only in transfer, to get a fresh DataTransferer from the client's server engine.
	 */
	private final Client					client;
	/**
	 * Holds absolute File objects without duplicates, because addFiles checks contains before
	 * adding. The JList shows this same model, so any removal here updates the list at once.
	 */
	private final DefaultListModel<File>	files				= new DefaultListModel<File>();
	private final JList<File>				fileList			= new JList<File>(files);
	private final JButton					addButton			= new JButton("Hinzufügen...");
	private final JButton					removeButton		= new JButton("Entfernen");
	private final JButton					transferButton		= new JButton("Übertragen");
	private final JButton					closeButton			= new JButton("Schließen");
	/**
	 * Null until the first approved chooser, so the first chooser opens in JFileChooser's default
	 * directory. After that it reopens where the last selection was made.
	 */
	private File							lastDirectory;

	/**
	 * Öffnet den Dialog für die erste angemeldete DMS-Sitzung; ohne eine solche wird nur ein Hinweis gezeigt. Kehrt sofort zurück.
	 */
	public static void ShowFileTransferPane(final Client client)
	{
		// A null DMS environment counts the same as no session, so in both cases the warning is
		// shown instead of the dialog.
		final LoginSession loginSession = client.getDMSEnvironment() == null ? null : client.getDMSEnvironment().getDmsSessionContext().getFirstDMSLoginSession();
		SwingUtilities.invokeLater(() -> {
			if (loginSession == null)
			{
				JOptionPane.showMessageDialog(null, "Es ist keine DMS-Sitzung angemeldet. Dateien können erst nach der Anmeldung übertragen werden.",
						"Dateiübertragung", JOptionPane.WARNING_MESSAGE);
				return;
			}
			// The constructor needs a non-null session, because it reads the user and the session
			// id from it.
			FileTransferPane pane = new FileTransferPane(client, loginSession);
			pane.setLocationRelativeTo(null);
			pane.setVisible(true);
		});
	}

	private FileTransferPane(Client client, LoginSession loginSession)
	{
		// With a null owner and MODELESS modality, setVisible returns at once and the rest of the
		// client stays usable while the dialog is open.
		super(null, "Dateien zum DMSServer übertragen", Dialog.ModalityType.MODELESS);
		this.client = client;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// The session is only read here for the label. The upload itself goes through the client's
		// server engine.
		JLabel sessionLabel = new JLabel("Benutzer " + loginSession.getUser().getKuerzel() + " (LoginSession " + loginSession.getSessionId() + ")");
		sessionLabel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		JScrollPane scrollPane = new JScrollPane(fileList);
		scrollPane.setBorder(BorderFactory.createTitledBorder("Zu übertragende Dateien"));

		addButton.addActionListener(e -> addFiles());
		// getSelectedValuesList returns a separate list, so removing from the model inside the
		// loop does not disturb the iteration. Since the model holds no duplicates, removeElement
		// drops the single matching entry.
		removeButton.addActionListener(e -> {
			for (File file : fileList.getSelectedValuesList())
			{
				files.removeElement(file);
			}
			updateButtons();
		});
		transferButton.addActionListener(e -> transfer());
		closeButton.addActionListener(e -> dispose());
		fileList.addListSelectionListener(e -> updateButtons());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(addButton);
		buttons.add(removeButton);
		buttons.add(transferButton);
		buttons.add(closeButton);
		add(sessionLabel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		// Sets the initial state: with no selection and an empty list, both Remove and Transfer
		// start disabled.
		updateButtons();
		setSize(560, 360);
	}

	private void addFiles()
	{
		JFileChooser chooser = new JFileChooser(lastDirectory);
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle("Dateien auswählen");
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		// Stored only after approval, so cancelling keeps the previous start directory.
		lastDirectory = chooser.getCurrentDirectory();
		for (File file : chooser.getSelectedFiles())
		{
			// Comparing absolute files stops the same file from being listed twice when it is
			// picked again.
			if (!files.contains(file.getAbsoluteFile()))
				files.addElement(file.getAbsoluteFile());
		}
		updateButtons();
	}

	private void updateButtons()
	{
		// The two buttons are independent. For example, three files with nothing selected enable
		// Transfer but not Remove.
		removeButton.setEnabled(!fileList.isSelectionEmpty());
		transferButton.setEnabled(!files.isEmpty());
	}

	/**
	 * Lädt alle Dateien der Liste in einem Auftrag hoch; während der Übertragung ist der Dialog gesperrt.
	 */
	private void transfer()
	{
		// A new transferer is created for every run and filled in list order with each file's
		// absolute path, as addFiles stored them.
		final DataTransferer transferer = client.getServerEngine().createDataTransferer();
		for (int i = 0; i < files.size(); i++)
		{
			transferer.addFile(files.get(i).getPath());
		}
		transferer.setDisplayDefaultProgressNotification(true);
		// The count is captured before the worker starts, because done clears the list and the
		// success message must still report how many files were sent.
		final int count = files.size();
		// The controls are locked before execute, so the list cannot change while the background
		// thread uploads.
		setControlsEnabled(false);
		new SwingWorker<Void, Void>()
		{
			@Override
			protected Void doInBackground() throws TransferException
			{
				// Runs off the event thread. A TransferException thrown here reaches done as an
				// ExecutionException from get().
				transferer.startTransfer();
				return null;
			}

			@Override
			protected void done()
			{
				// Unlocks on both success and failure. Because enabled is true, setControlsEnabled
				// calls updateButtons, so Transfer comes back only if files remain.
				setControlsEnabled(true);
				try
				{
					get();
					// Reached only when get() returned without an exception, so after a failure
					// the same files stay listed for another try.
					files.clear();
					updateButtons();
					JOptionPane.showMessageDialog(FileTransferPane.this, count + " Datei(en) wurden zum DMSServer übertragen.", "Dateiübertragung",
							JOptionPane.INFORMATION_MESSAGE);
				}
				catch (ExecutionException | InterruptedException e)
				{
					// An ExecutionException wraps the exception from doInBackground, so its cause
					// carries the real message. An InterruptedException is reported as it is.
					Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
					LOG.error("Dateiübertragung fehlgeschlagen", cause);
					JOptionPane.showMessageDialog(FileTransferPane.this, "Die Übertragung ist fehlgeschlagen: " + cause.getLocalizedMessage(),
							"Dateiübertragung", JOptionPane.ERROR_MESSAGE);
				}
			}
		}.execute();
	}

	/**
	 * Locking forces Remove and Transfer off. Unlocking does not simply switch them on but
	 * recomputes them through updateButtons.
	 */
	private void setControlsEnabled(boolean enabled)
	{
		addButton.setEnabled(enabled);
		closeButton.setEnabled(enabled);
		fileList.setEnabled(enabled);
		if (enabled)
			updateButtons();
		else
		{
			removeButton.setEnabled(false);
			transferButton.setEnabled(false);
		}
	}
}
