/*
 * Reports errors through the slf4j log, standard error and an error dialog. install() sets a
 * default handler for threads that have none of their own. Each uncaught throwable is logged,
 * printed with the thread name and shown in the dialog. An Error then halts the JVM with status 1.
 * The dialog overloads fill in a missing message from the throwable and turn its stack trace into
 * the details text.
 */
package de.bravania.share;

import de.bravania.share.ui.UnexpectedErrorDialog;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler {
	private static final Logger LOG = LoggerFactory.getLogger(ExceptionHandler.class);

	/**
	 * Runtime.halt skips shutdown hooks, unlike System.exit, and it is reached only after the
	 * logging and dialog call return.
	 */
	private static Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			ExceptionHandler.uncaughtException(t, e);
			if (e instanceof Error) {
				Runtime.getRuntime().halt(1);
			}
		}
	};

	
	private ExceptionHandler() {
	}

	public static void install() {
		Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
	}

	public static void printException(Throwable t) {
		t.printStackTrace();
	}
	
	/**
	 * The message is a MessageFormat pattern in which {0} becomes the throwable's localized
	 * message, e.g. "Load failed: {0}" turns into "Load failed: disk full"; single quotes in the
	 * pattern act as quoting and vanish.
	 */
	public static void printException(String message, Throwable t) {
		System.err.println(MessageFormat.format(message, t.getLocalizedMessage()));
		t.printStackTrace();
	}

	public static void logException(Throwable t, Logger logger) {
		logException(t, null, logger);
	}
	
	/**
	 * A null throwable is ignored, a null logger falls back to this class's logger, and a null
	 * message is replaced by the throwable's localized message, which may itself be null.
	 */
	public static void logException(Throwable t, String message, Logger logger) {
		if (t == null) {
			return;
		}
		if (logger == null) {
			logger = LOG;
		}
		if (message == null) {
			message = t.getLocalizedMessage();
		}
		logger.error(message, t);
	}

	public static void showUnexpectedErrordialog(Component parent, Throwable t, String errorNumber, String message) {
		showUnexpectedErrordialog(parent, t, errorNumber, message, null, null);
	}
	
	/**
	 * Without a message the throwable's localized message is used, or "Undefined" when there is no
	 * throwable either; details stay null without a throwable.
	 */
	public static void showUnexpectedErrordialog(Component parent, Throwable t, String errorNumber, String message, String title, String header) {
		if (message == null) {
			if (t != null) {
				message = t.getLocalizedMessage();
			} else {
				message = "Undefined";
			}
		}
		
		String details = null;
		if (t != null) {
			LOG.error("UnexpectedError: " + message, t);
			StringWriter w = new StringWriter();
			PrintWriter out = new PrintWriter(w);
			t.printStackTrace(out);

			details = w.toString();
		} else {
			LOG.error("UnexpectedError: " + message);
		}
		

		UnexpectedErrorDialog.showDialog(parent, errorNumber, message, details, title, header);
	
	}
	
	/**
	 * A JComponent message is shown as the dialog content with the stack trace as details; any
	 * other message must be non-null because its toString() becomes the text.
	 */
	public static void showUnexpectedErrordialog(Component parent, Throwable t, Object message, String title, String header) {
		
		if ( message instanceof JComponent ) {
			Component component = (Component)message;
			String details = null;
			if (t != null) {
				StringWriter w = new StringWriter();
				PrintWriter out = new PrintWriter(w);
				t.printStackTrace(out);
				details = w.toString();
			}
			UnexpectedErrorDialog.showDialog(parent, component, details, header, title);
		} else {
			showUnexpectedErrordialog(parent, t, null, message.toString(), title, header);
		}
			
	}
	
	public static void showUnexpectedErrordialog(Component parent, Throwable t) {
		showUnexpectedErrordialog(parent, t, null, null, null, null);
	}
	
	private static void uncaughtException(Thread t, Throwable e) {
		LOG.error(e.getLocalizedMessage(), e);
		// Prints the same thread prefix the JVM's default handler prints before the stack trace.
		System.err.print("Exception in thread \"" + t.getName() + "\" ");
		e.printStackTrace();
		
		ExceptionHandler.showUnexpectedErrordialog(null, e, null, "Unerwarteter Fehler", null, null);
	}

}
