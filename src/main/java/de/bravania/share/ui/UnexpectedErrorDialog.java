/*
 * Builds and shows a modal error dialog with these parts: a bold header with the look-and-feel
 * error icon, a body, an optional details area with a toggle button, and a close button. The body
 * is either a wrapped text area built from a message and an error number, or a component supplied
 * by the caller. Both showDialog overloads hand a dialog factory to show. show builds and shows
 * the dialog on the EDT: directly if it is already there, otherwise through invokeAndWait.
 */
package de.bravania.share.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modaler Dialog für unerwartete Fehler: Überschrift, Meldung (oder eine eigene Komponente),
 * aufklappbare Details (Stacktrace) und ein Schließen-Knopf. Die showDialog-Methoden dürfen aus
 * jedem Thread aufgerufen werden; sie zeigen den Dialog auf dem EDT und kehren erst nach dem
 * Schließen zurück.
 */
public class UnexpectedErrorDialog extends JDialog
{
	private static final long	serialVersionUID	= 1L;

	private static final Logger	LOG					= LoggerFactory.getLogger(UnexpectedErrorDialog.class);

	private static final String	DEFAULT_TITLE		= "Fehler";
	private static final String	DEFAULT_HEADER		= "Es ist ein unerwarteter Fehler aufgetreten";

	/**
	 * title and header may be null; the constructor then falls back to DEFAULT_TITLE and
	 * DEFAULT_HEADER.
	 */
	public static void showDialog(Component parent, String errorNumber, String message, String details, String title, String header)
	{
		show(() -> new UnexpectedErrorDialog(parent, createMessageArea(errorNumber, message), details, title, header));
	}

	/**
	 * Here header comes before title, the reverse of the first overload's order. Both are passed
	 * to the constructor in its own order.
	 */
	public static void showDialog(Component parent, Component body, String details, String header, String title)
	{
		show(() -> new UnexpectedErrorDialog(parent, body, details, title, header));
	}

	private static void show(Supplier<UnexpectedErrorDialog> dialogFactory)
	{
		// The dialog is also constructed inside the runnable, so its Swing components are created
		// on the EDT. setVisible on the modal dialog blocks until it is closed.
		Runnable showRunnable = () -> dialogFactory.get().setVisible(true);
		// invokeAndWait throws when called on the EDT, so the runnable runs directly there. The
		// modal dialog then pumps events itself.
		if (SwingUtilities.isEventDispatchThread())
		{
			showRunnable.run();
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(showRunnable);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag and returns at once; the queued runnable can still show
			// the dialog later.
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException e)
		{
			// Exceptions from building or showing the dialog are logged with their cause and do
			// not reach the caller.
			LOG.error("Der Fehlerdialog konnte nicht angezeigt werden", e.getCause());
		}
	}

	private static JTextArea createMessageArea(String errorNumber, String message)
	{
		// Example: message "Timeout" with errorNumber "42" gives "Timeout", then a blank line,
		// then "Fehlernummer: 42". A null errorNumber adds nothing.
		String text = message == null ? "" : message;
		if (errorNumber != null)
		{
			text += "\n\nFehlernummer: " + errorNumber;
		}
		JTextArea messageArea = new JTextArea(text);
		messageArea.setEditable(false);
		messageArea.setOpaque(false);
		// Nimbus malt den Hintergrund auch nicht-opaker Textbereiche
		messageArea.setBackground(new Color(0, 0, 0, 0));
		messageArea.setBorder(null);
		messageArea.setFocusable(false);
		messageArea.setFont(UIManager.getFont("Label.font"));
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		// Fifty columns fix the preferred width that the wrapped text is measured against.
		messageArea.setColumns(50);
		// mit fester Breite berechnet die Textarea die Höhe der umbrochenen Zeilen
		messageArea.setSize(messageArea.getPreferredSize().width, Short.MAX_VALUE);
		return messageArea;
	}

	private static Window findOwnerWindow(Component parent)
	{
		// A null parent gives an ownerless dialog. A Window parent becomes the owner itself rather
		// than being replaced by its ancestor.
		if (parent == null || parent instanceof Window)
		{
			return (Window) parent;
		}
		return SwingUtilities.getWindowAncestor(parent);
	}

	private final JScrollPane	detailsScrollPane;

	private UnexpectedErrorDialog(Component parent, Component body, String details, String title, String header)
	{
		// APPLICATION_MODAL blocks input to every window of the application while the dialog is
		// open.
		super(findOwnerWindow(parent), title == null ? DEFAULT_TITLE : title, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JLabel headerLabel = new JLabel(header == null ? DEFAULT_HEADER : header, UIManager.getIcon("OptionPane.errorIcon"), JLabel.LEFT);
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD, headerLabel.getFont().getSize2D() + 2f));
		headerLabel.setIconTextGap(10);

		JPanel messagePanel = new JPanel(new BorderLayout(0, 10));
		messagePanel.add(headerLabel, BorderLayout.NORTH);
		messagePanel.add(body, BorderLayout.CENTER);

		JTextArea detailsArea = new JTextArea(details);
		detailsArea.setEditable(false);
		detailsArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, detailsArea.getFont().getSize()));
		// Putting the caret at 0 makes the scroll pane open at the top of the details rather than
		// at the end.
		detailsArea.setCaretPosition(0);
		detailsScrollPane = new JScrollPane(detailsArea);
		// The fixed 700x300 preferred size keeps long stack traces from stretching the dialog once
		// the details are shown.
		detailsScrollPane.setPreferredSize(new Dimension(700, 300));
		detailsScrollPane.setVisible(false);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		// Without details, no toggle button exists, so the hidden details area can never be shown.
		if (details != null)
		{
			JButton detailsButton = new JButton("Details anzeigen");
			detailsButton.addActionListener(e -> {
				// Each click flips visibility and the button label, then pack grows or shrinks the
				// dialog by the details area and re-centres it on the parent.
				detailsScrollPane.setVisible(!detailsScrollPane.isVisible());
				detailsButton.setText(detailsScrollPane.isVisible() ? "Details ausblenden" : "Details anzeigen");
				pack();
				setLocationRelativeTo(parent);
			});
			buttonPanel.add(detailsButton);
		}
		JButton closeButton = new JButton("Schließen");
		// dispose matches DISPOSE_ON_CLOSE, so closing the window and clicking the button behave
		// alike, and both end the blocking setVisible in show.
		closeButton.addActionListener(e -> dispose());
		buttonPanel.add(closeButton);
		// As the default button, the close button also responds to Enter.
		getRootPane().setDefaultButton(closeButton);

		JPanel contentPanel = new JPanel(new BorderLayout(0, 10));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		// Messages go north and buttons south, so only the details area in the centre takes the
		// extra height after pack.
		contentPanel.add(messagePanel, BorderLayout.NORTH);
		contentPanel.add(detailsScrollPane, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(contentPanel);

		pack();
		setLocationRelativeTo(parent);
	}
}
