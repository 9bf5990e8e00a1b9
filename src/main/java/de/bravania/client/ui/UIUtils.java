package de.bravania.client.ui;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef.HWND;

import de.bravania.client.ClientImpl;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.ProgressDialog;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.Utils;
import de.renvofen.commons.config.Config;
import de.renvofen.jna.User32;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialogs of the client and helpers for windows and components.
 * <p>
 * Message types: the callers use the product scheme (1 = error, 2 = information, 3 = warning)
 * as well as the JOptionPane constants. One mapping serves both: 0 and 1 error, 2 information,
 * 3 warning, any other value no icon.
 */
public class UIUtils
{
	private static final Logger	LOG						= LoggerFactory.getLogger(UIUtils.class);

	/** Result of showConfirmDialog when the user confirmed */
	private static final int	CONFIRMED				= 1;
	/** Result of showConfirmDialog and showInputDialog when the user cancelled or closed the dialog */
	private static final int	CANCELLED				= 2;
	/** Result of showInputDialog when the user pressed the OK button */
	private static final int	INPUT_OK				= 4;
	/** defaultButton of showConfirmDialog: the confirm button has the focus */
	private static final int	DEFAULT_BUTTON_CONFIRM	= 3;
	/** defaultButton of showConfirmDialog: the cancel button has the focus */
	private static final int	DEFAULT_BUTTON_CANCEL	= 4;

	/** Plain text with a longer line is wrapped at a fixed width */
	private static final int	MAX_LINE_LENGTH			= 100;

	private static final String	ESCAPE_ACTION_KEY		= "UIUtils.escape";

	/**
	 * Where showApproveableMessageDialog remembers that a message is not to be shown again.
	 */
	public enum ApproveTarget
	{
		/** the config of the logged in user */
		USER
	}

	/**
	 * Shows a modal message with an OK button. May be called from any thread; returns after the
	 * dialog was closed.
	 *
	 * @param message a text (HTML or plain text with \n) or a component
	 */
	public static void showMessageDialog(final Component parent, final Object message, final String title, final int messageType)
	{
		runOnEventDispatchThread(() ->
		{
			final StandardDialog dialog = createStandardDialog(parent, message, title, title, messageType);
			ButtonPanel buttonPanel = new ButtonPanel();
			JButton okButton = buttonPanel.getButton1();
			okButton.setText("OK");
			okButton.setIcon(IconUtils.loadIcon(IconUtils.PATH_ICON_16x16_ACTIONS_DIALOGOK));
			okButton.setVisible(true);
			okButton.addActionListener(e -> dialog.dispose());
			installEscapeCloseOperation(dialog);
			showModal(dialog, parent, buttonPanel, okButton);
		});
	}

	/**
	 * Like showConfirmDialog with the confirm button as default button.
	 */
	public static int showConfirmDialog(Component parent, Object message, String title, String header, int messageType)
	{
		return showConfirmDialog(parent, message, title, header, messageType, DEFAULT_BUTTON_CONFIRM);
	}

	/**
	 * Asks a yes/no question in a modal dialog. May be called from any thread.
	 *
	 * @param header the text in the header of the dialog
	 * @param defaultButton 3 = the confirm button, 4 = the cancel button has the focus
	 * @return 1 if the user confirmed, another value if not
	 */
	public static int showConfirmDialog(final Component parent, final Object message, final String title, final String header, final int messageType,
			final int defaultButton)
	{
		final int[] result = { CANCELLED };
		runOnEventDispatchThread(() ->
		{
			final StandardDialog dialog = createStandardDialog(parent, message, title, header, messageType);
			ButtonPanel buttonPanel = new ButtonPanel();
			JButton yesButton = buttonPanel.getButton1();
			yesButton.setText("Ja");
			yesButton.setIcon(IconUtils.loadIcon(IconUtils.PATH_ICON_16x16_ACTIONS_DIALOGOK));
			yesButton.setVisible(true);
			yesButton.addActionListener(e ->
			{
				result[0] = CONFIRMED;
				dialog.dispose();
			});
			JButton noButton = buttonPanel.getButton2();
			noButton.setText("Nein");
			noButton.setIcon(IconUtils.loadIcon(IconUtils.PATH_ICON_16x16_ACTIONS_DIALOGCANCEL));
			noButton.setVisible(true);
			noButton.addActionListener(e -> dialog.dispose());
			installEscapeOperation(dialog, noButton);
			showModal(dialog, parent, buttonPanel, defaultButton == DEFAULT_BUTTON_CANCEL ? noButton : yesButton);
		});
		return result[0];
	}

	/**
	 * Shows the panel in a modal dialog with an OK and a cancel button. May be called from any
	 * thread.
	 *
	 * @param icon shown beside the panel, or null
	 * @return 4 if the user pressed OK, another value if not
	 */
	public static int showInputDialog(final Component parent, final JComponent panel, final String title, final String header, final String okLabel,
			final Icon icon)
	{
		final int[] result = { CANCELLED };
		runOnEventDispatchThread(() ->
		{
			final StandardDialog dialog = createStandardDialog(parent, panel, title, header, -1);
			dialog.setMainIcon(icon);
			ButtonPanel buttonPanel = new ButtonPanel();
			JButton okButton = buttonPanel.getButton1();
			okButton.setText(okLabel);
			okButton.setIcon(IconUtils.loadIcon(IconUtils.PATH_ICON_16x16_ACTIONS_DIALOGOK));
			okButton.setVisible(true);
			okButton.addActionListener(e ->
			{
				result[0] = INPUT_OK;
				dialog.dispose();
			});
			JButton cancelButton = buttonPanel.getButton2();
			cancelButton.setText("Abbrechen");
			cancelButton.setIcon(IconUtils.loadIcon(IconUtils.PATH_ICON_16x16_ACTIONS_DIALOGCANCEL));
			cancelButton.setVisible(true);
			cancelButton.addActionListener(e -> dialog.dispose());
			installEscapeOperation(dialog, cancelButton);
			showModal(dialog, parent, buttonPanel, okButton);
		});
		return result[0];
	}

	/**
	 * Shows a message the user may switch off ("nicht mehr anzeigen"). The choice is kept under
	 * approveKey in the config of the target; without such a config the message is always shown.
	 */
	public static void showApproveableMessageDialog(final Component parent, final String message, final String title, final int messageType,
			final String approveKey, final ApproveTarget target)
	{
		runOnEventDispatchThread(() ->
		{
			Config config = target == ApproveTarget.USER ? ClientImpl.getInstance().getFirstLoginSessionConfig() : null;
			if (config != null && config.getBoolean(approveKey))
			{
				return;
			}
			JPanel panel = new JPanel(new BorderLayout(5, 10));
			panel.add(createMessageComponent(message), BorderLayout.CENTER);
			JCheckBox approveCheckBox = new JCheckBox("Diese Meldung nicht mehr anzeigen");
			panel.add(approveCheckBox, BorderLayout.SOUTH);
			showMessageDialog(parent, panel, title, messageType);
			if (config != null && approveCheckBox.isSelected())
			{
				config.setBoolean(approveKey, true);
			}
		});
	}

	/**
	 * Creates a wait dialog the user cannot close. It is not yet visible.
	 */
	public static ProgressDialogControl createProgressDialog(final Component parent, final String title, final String message)
	{
		final ProgressDialogControl[] control = { null };
		runOnEventDispatchThread(() ->
		{
			Window window = getWindow(parent);
			ProgressDialog dialog;
			if (window instanceof Dialog)
			{
				dialog = new ProgressDialog((Dialog) window);
			}
			else
			{
				dialog = new ProgressDialog(window instanceof Frame ? (Frame) window : null);
			}
			dialog.setTitle(title);
			dialog.getHeaderTitle().setText(title);
			dialog.getMessage().setText(message);
			dialog.pack();
			dialog.setLocationRelativeTo(parent);
			control[0] = new ProgressDialogControl(dialog);
		});
		return control[0];
	}

	/**
	 * Restores the window if it is iconified and puts it in front of all others.
	 */
	public static void bringToFront(Window window)
	{
		if (window instanceof Frame)
		{
			Frame frame = (Frame) window;
			if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
			{
				frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
			}
		}
		// briefly always on top, as toFront alone may only flash the task bar entry
		boolean alwaysOnTop = window.isAlwaysOnTop();
		window.setAlwaysOnTop(true);
		window.toFront();
		window.requestFocus();
		window.setAlwaysOnTop(alwaysOnTop);
	}

	/**
	 * Puts the window in front through the Windows API; on other systems like bringToFront.
	 *
	 * @return false if Windows refused (see getLastErrorNative)
	 */
	public static boolean bringToFrontNative(Window window)
	{
		if (!Utils.isWindowsOS())
		{
			bringToFront(window);
			return true;
		}
		HWND hwnd = new HWND(Native.getComponentPointer(window));
		User32.INSTANCE.BringWindowToTop(hwnd);
		return User32.INSTANCE.SetForegroundWindow(hwnd).booleanValue();
	}

	/**
	 * @return the error code of the last native call of this thread
	 */
	public static int getLastErrorNative()
	{
		return Native.getLastError();
	}

	/**
	 * Centers the window over the rectangle (e.g. a native parent window), but keeps it on the
	 * screen that holds the center of the rectangle.
	 */
	public static void centerOverRectClamped(Window window, Rectangle rect)
	{
		Rectangle screen = getScreenBounds((int) rect.getCenterX(), (int) rect.getCenterY());
		int x = rect.x + (rect.width - window.getWidth()) / 2;
		int y = rect.y + (rect.height - window.getHeight()) / 2;
		x = Math.max(screen.x, Math.min(x, screen.x + screen.width - window.getWidth()));
		y = Math.max(screen.y, Math.min(y, screen.y + screen.height - window.getHeight()));
		window.setLocation(x, y);
	}

	/**
	 * ESC runs the close operation of the window, as the close button of the title bar does.
	 */
	public static void installEscapeCloseOperation(final RootPaneContainer container)
	{
		installEscapeOperation(container, e ->
		{
			Window window = SwingUtilities.getWindowAncestor(container.getRootPane());
			if (window != null)
			{
				window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	/**
	 * ESC clicks the button.
	 */
	public static void installEscapeOperation(RootPaneContainer container, final JButton button)
	{
		installEscapeOperation(container, e -> button.doClick());
	}

	/**
	 * ESC anywhere in the window calls the listener.
	 */
	public static void installEscapeOperation(RootPaneContainer container, final ActionListener listener)
	{
		JRootPane rootPane = container.getRootPane();
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCAPE_ACTION_KEY);
		rootPane.getActionMap().put(ESCAPE_ACTION_KEY, new AbstractAction()
		{
			private static final long	serialVersionUID	= 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				listener.actionPerformed(e);
			}
		});
	}

	/**
	 * Adds the context menu cut, copy, paste and select all.
	 */
	public static void installStandardRightClickMenu(final JTextComponent textComponent)
	{
		final JMenuItem cutItem = new JMenuItem("Ausschneiden");
		cutItem.addActionListener(e -> textComponent.cut());
		final JMenuItem copyItem = new JMenuItem("Kopieren");
		copyItem.addActionListener(e -> textComponent.copy());
		final JMenuItem pasteItem = new JMenuItem("Einfügen");
		pasteItem.addActionListener(e -> textComponent.paste());
		JMenuItem selectAllItem = new JMenuItem("Alles markieren");
		selectAllItem.addActionListener(e -> textComponent.selectAll());

		JPopupMenu menu = new JPopupMenu()
		{
			private static final long	serialVersionUID	= 1L;

			@Override
			public void show(Component invoker, int x, int y)
			{
				boolean selection = textComponent.getSelectionStart() != textComponent.getSelectionEnd();
				cutItem.setEnabled(selection && textComponent.isEditable());
				copyItem.setEnabled(selection);
				pasteItem.setEnabled(textComponent.isEditable());
				super.show(invoker, x, y);
			}
		};
		menu.add(cutItem);
		menu.add(copyItem);
		menu.add(pasteItem);
		menu.addSeparator();
		menu.add(selectAllItem);
		textComponent.setComponentPopupMenu(menu);
	}

	/**
	 * Activated links are opened in the browser.
	 */
	public static void installStandardHyperlinkListener(JEditorPane editorPane)
	{
		editorPane.addHyperlinkListener(e ->
		{
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			{
				String url = e.getURL() != null ? e.getURL().toString() : e.getDescription();
				try
				{
					browse(url);
				}
				catch (IOException | URISyntaxException ex)
				{
					LOG.error("Der Link konnte nicht geöffnet werden: " + url, ex);
				}
			}
		});
	}

	/**
	 * Opens the address in the browser of the system.
	 */
	public static void browse(String url) throws IOException, URISyntaxException
	{
		URI uri = new URI(url);
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
		{
			throw new IOException("Es kann kein Browser geöffnet werden: " + url);
		}
		Desktop.getDesktop().browse(uri);
	}

	/**
	 * Opens the file with the program the system has for it.
	 */
	public static void open(File file) throws IOException
	{
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
		{
			throw new IOException("Die Datei kann nicht geöffnet werden: " + file.getAbsolutePath());
		}
		Desktop.getDesktop().open(file);
	}

	/**
	 * Scrolls to the top once the pending changes of the content are laid out.
	 */
	public static void scrollToTop(final JScrollPane scrollPane)
	{
		SwingUtilities.invokeLater(() -> scrollPane.getVerticalScrollBar().setValue(0));
	}

	/**
	 * Scrolls to the bottom once the pending changes of the content are laid out.
	 */
	public static void scrollToBottom(final JScrollPane scrollPane)
	{
		SwingUtilities.invokeLater(() ->
		{
			JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
			scrollBar.setValue(scrollBar.getMaximum());
		});
	}

	/**
	 * Gives the column a fixed width the user cannot change.
	 */
	public static void adjustFixedTableColumnWidth(JTable table, int column, int width)
	{
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		tableColumn.setMinWidth(width);
		tableColumn.setMaxWidth(width);
		tableColumn.setPreferredWidth(width);
	}

	/**
	 * The mouse wheel scrolls 16 pixels a step instead of one.
	 */
	public static void adjustScrollPaneWheelSpeed(JScrollPane scrollPane)
	{
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
	}

	/**
	 * Makes a text component look like a label: read only, without background and border, in the
	 * font of a label. The text can still be selected and copied.
	 */
	public static void adjustComponentAsLabel(JTextComponent textComponent)
	{
		textComponent.setEditable(false);
		textComponent.setOpaque(false);
		textComponent.setBorder(null);
		textComponent.setFont(UIManager.getFont("Label.font"));
		textComponent.setForeground(UIManager.getColor("Label.foreground"));
	}

	/**
	 * HTML in the editor pane is shown in the font of a label instead of the font of the HTML
	 * style sheet.
	 */
	public static void setDefaultSystemFont(JEditorPane editorPane)
	{
		editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		editorPane.setFont(UIManager.getFont("Label.font"));
	}

	/**
	 * @return the resource folder of the tray icon, ending with "/"
	 */
	public static String getTrayIconPath()
	{
		return "/icons/";
	}

	private static StandardDialog createStandardDialog(Component parent, Object message, String title, String header, int messageType)
	{
		Window window = getWindow(parent);
		StandardDialog dialog;
		if (window instanceof Frame)
		{
			dialog = new StandardDialog((Frame) window);
		}
		else if (window instanceof Dialog)
		{
			dialog = new StandardDialog((Dialog) window);
		}
		else
		{
			dialog = new StandardDialog();
		}
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setTitle(title);
		dialog.setHeaderTitle(header);
		dialog.setMainIcon(getMessageIcon(messageType));
		dialog.setMainComponent(createMessageComponent(message));
		return dialog;
	}

	private static void showModal(StandardDialog dialog, Component parent, ButtonPanel buttonPanel, JButton defaultButton)
	{
		dialog.setButtonPanel(buttonPanel);
		dialog.getRootPane().setDefaultButton(defaultButton);
		dialog.setModal(true);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		defaultButton.requestFocusInWindow();
		dialog.setVisible(true);
	}

	private static Icon getMessageIcon(int messageType)
	{
		switch (messageType)
		{
			case 0:
			case 1:
				return UIManager.getIcon("OptionPane.errorIcon");
			case 2:
				return UIManager.getIcon("OptionPane.informationIcon");
			case 3:
				return UIManager.getIcon("OptionPane.warningIcon");
			default:
				return null;
		}
	}

	/**
	 * Components are used as they are, HTML text as a label; plain text is escaped and its line
	 * breaks kept.
	 */
	private static Component createMessageComponent(Object message)
	{
		if (message instanceof Component)
		{
			return (Component) message;
		}
		String text = String.valueOf(message);
		if (text.regionMatches(true, 0, "<html>", 0, 6))
		{
			return new JLabel(text);
		}
		String body = text.lines().anyMatch(line -> line.length() > MAX_LINE_LENGTH) ? "<body style='width: 450px'>" : "<body>";
		return new JLabel("<html>" + body + text.replace("\n", "<br>") + "</body></html>");
	}

	private static Window getWindow(Component component)
	{
		if (component == null || component instanceof Window)
		{
			return (Window) component;
		}
		return SwingUtilities.getWindowAncestor(component);
	}

	/**
	 * The screen holding the point, without task bars; the main screen if none holds it.
	 */
	private static Rectangle getScreenBounds(int x, int y)
	{
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		for (GraphicsDevice device : environment.getScreenDevices())
		{
			GraphicsConfiguration configuration = device.getDefaultConfiguration();
			Rectangle bounds = configuration.getBounds();
			if (bounds.contains(x, y))
			{
				Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
				return new Rectangle(bounds.x + insets.left, bounds.y + insets.top, bounds.width - insets.left - insets.right,
						bounds.height - insets.top - insets.bottom);
			}
		}
		return environment.getMaximumWindowBounds();
	}

	/**
	 * Runs the code on the event dispatch thread and waits for it. If the waiting thread is
	 * interrupted, it returns at once with its interrupt flag set.
	 */
	private static void runOnEventDispatchThread(Runnable runnable)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			runnable.run();
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(runnable);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof RuntimeException)
			{
				throw (RuntimeException) e.getCause();
			}
			if (e.getCause() instanceof Error)
			{
				throw (Error) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		}
	}
}
