/*
 * Shows a login form with short name, password and company. Pressing OK, or Enter through the
 * default button, runs login. It checks the input, builds a KFZUser and disables every control.
 * Then it calls DMSEnvironment.startApplication for the main menu on a thread named "DMS-Login".
 * On success the dialog is disposed; on a DMSException it shows the message, clears the password
 * and enables the controls again. Cancel, the window's close button and a successful login all end
 * in dispose, and that fires windowClosed, which releases the lifecycle reference the caller took
 * before showing the dialog.
 */
package de.bravania.client.dms;

import de.bravania.client.LifecycleService;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.shared.dto.CompanyDto;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Anmeldedialog für das Hauptmenü: Kürzel, Passwort und Firma. Die Anmeldung läuft auf einem
 * eigenen Thread; scheitert sie, zeigt der Dialog den Grund und bleibt für einen neuen Versuch offen.
 * Beim Schließen gibt er seine Lifecycle-Referenz frei.
 */
class LoginDialog extends StandardDialog
{
	private static final long			serialVersionUID	= 1L;
	private static final Logger			LOG					= LoggerFactory.getLogger(LoginDialog.class);

	private final DMSEnvironment		dmsEnvironment;
	private final JTextField			kuerzelField		= new JTextField(12);
	private final JPasswordField		passwordField		= new JPasswordField(12);
	private final JComboBox<CompanyDto>	companyBox;
	private final JLabel				messageLabel		= new JLabel(" ");
	private final ButtonPanel			buttonPanel			= new ButtonPanel();

	LoginDialog(DMSEnvironment dmsEnvironment, List<CompanyDto> companies, LifecycleService lifecycleService)
	{
		this.dmsEnvironment = dmsEnvironment;
		// An empty company list gives an empty box with no selection, and login then refuses to
		// start.
		companyBox = new JComboBox<>(companies.toArray(new CompanyDto[0]));
		companyBox.setRenderer(new DefaultListCellRenderer()
		{
			private static final long	serialVersionUID	= 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// Each company is shown as "code - name"; with nothing selected the value is null
				// and the cell stays empty.
				CompanyDto company = (CompanyDto) value;
				String text = company == null ? "" : company.getCompanyCode() + " - " + company.getName();
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		messageLabel.setForeground(Color.red);

		JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		addRow(form, 0, "Kürzel:", kuerzelField);
		addRow(form, 1, "Passwort:", passwordField);
		addRow(form, 2, "Firma:", companyBox);
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 3;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(8, 0, 0, 0);
		form.add(messageLabel, c);

		buttonPanel.getButton1().setText("OK");
		buttonPanel.getButton1().setVisible(true);
		buttonPanel.getButton1().addActionListener(e -> login());
		buttonPanel.getButton2().setText("Abbrechen");
		buttonPanel.getButton2().setVisible(true);
		buttonPanel.getButton2().addActionListener(e -> dispose());

		setTitle("Anmeldung");
		setHeaderTitle("Anmeldung am DMS");
		setMainComponent(form);
		setButtonPanel(buttonPanel);
		getRootPane().setDefaultButton(buttonPanel.getButton1());
		// Closing the window must dispose it, because only then does windowClosed fire and release
		// the lifecycle reference.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				// This balances the incrementLifecycleReference made in
				// DMSEnvironment.startApplication before the dialog was shown, so the client can
				// shut down once it holds no other references.
				lifecycleService.decrementLifecycleReference();
			}
		});
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * The label goes first in the row; the field sits in column 1, is stretched horizontally and
	 * takes all the extra width through weightx 1.
	 */
	private static void addRow(JPanel form, int row, String label, Component field)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 0, 2, 8);
		form.add(new JLabel(label), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		form.add(field, c);
	}

	/**
	 * Meldet mit den Eingaben an und startet das Hauptmenü.
	 */
	private void login()
	{
		CompanyDto company = (CompanyDto) companyBox.getSelectedItem();
		// A blank short name or a missing company stops here with a message and starts no thread;
		// an empty password is let through.
		if (kuerzelField.getText().isBlank() || company == null)
		{
			messageLabel.setText("Bitte Kürzel und Firma angeben");
			return;
		}
		// The short name is trimmed, so " abc " logs in as "abc"; the password is built from the
		// field's char array.
		KFZUser user = new KFZUser(kuerzelField.getText().trim(), new String(passwordField.getPassword()), company.getCompanyCode());
		// Disabling every control, Cancel included, keeps a second login thread from starting and
		// keeps the dialog from closing while a login is running.
		setInputEnabled(false);
		messageLabel.setText("Anmeldung läuft ...");
		// The login runs off the event thread because startApplication can wait up to 15 seconds
		// for the DMS server and then starts a session.
		new Thread(() -> {
			try
			{
				dmsEnvironment.startApplication(user, DMSApplication.Hauptmenü);
				// Disposing here fires windowClosed, which releases the lifecycle reference.
				SwingUtilities.invokeLater(this::dispose);
			}
			catch (DMSException e)
			{
				LOG.warn("Anmeldung von " + user.getKuerzel() + " fehlgeschlagen: " + e.getLocalizedMessage());
				SwingUtilities.invokeLater(() -> {
					messageLabel.setText(e.getLocalizedMessage());
					passwordField.setText("");
					setInputEnabled(true);
					// The error text may be wider than the form, so the dialog is sized again.
					pack();
					passwordField.requestFocusInWindow();
				});
			}
		}, "DMS-Login").start();
	}

	private void setInputEnabled(boolean enabled)
	{
		kuerzelField.setEnabled(enabled);
		passwordField.setEnabled(enabled);
		companyBox.setEnabled(enabled);
		buttonPanel.getButton1().setEnabled(enabled);
		buttonPanel.getButton2().setEnabled(enabled);
	}
}
