/*
 * Drives PrintFormReceiver with Core::PrintForm showDialog requests and answers the dialog it
 * shows through Swing. Each request runs on a pool thread because the receiver returns only after
 * the dialog is closed. Meanwhile the test finds the showing PrintFormPane, ticks rows in its
 * table and clicks a button on the event thread, then reads the JSON response within 10 s. A
 * request with an unknown form type fails with a parameter error.
 */
package de.bravania.client.dms.session.module.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.LegacyDMSSession;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Die Route "Core::PrintForm": die Anfrage eines DMS-Programms, der Dialog und die Antwort mit den angekreuzten Formularen.
 */
class PrintFormReceiverTest
{
	/**
	 * Three forms in rows 0 to 2; the lowercase type liste still yields a dialog, unlike the type
	 * TELEFAX in anUnknownFormTypeIsAParameterError.
	 */
	private static final String	THREE_FORMS	= "{\"target\":\"Core::PrintForm\",\"method\":\"showDialog\",\"params\":{\"multipleSelection\":true,\"forms\":["
			+ "{\"id\":\"RE01\",\"name\":\"Rechnung\",\"type\":\"RECHNUNG\"},{\"id\":\"LS01\",\"name\":\"Lieferschein\",\"type\":\"liste\"},"
			+ "{\"id\":\"ET01\",\"name\":\"Reifenetikett\",\"type\":\"ETIKETT\"}]}}";

	private final DMSSession	dmsSession	= new LegacyDMSSession(null, null, new KFZUser("MMU", "START", 1), DMSApplication.Hauptmenü);

	@Test
	void approvedAnswersTheTickedForms() throws Exception
	{
		CompletableFuture<GenericResponse> response = ask(THREE_FORMS);
		PrintFormPane pane = waitForPane();
		SwingUtilities.invokeAndWait(() -> {
			JTable table = find(pane, JTable.class, null);
			// Rows 0 and 2 are ticked, so the answer lists RE01 and ET01 in table order.
			table.setValueAt(true, 0, 0);
			table.setValueAt(true, 2, 0);
			find(pane, JButton.class, "Übernehmen").doClick();
		});

		assertEquals("{\"approved\":true,\"forms\":[\"RE01\",\"ET01\"]}", response.get(10, TimeUnit.SECONDS).getResponse().toString());
	}

	@Test
	void withoutMultipleSelectionOnlyTheLastTickedFormIsAnswered() throws Exception
	{
		CompletableFuture<GenericResponse> response = ask(THREE_FORMS.replace("\"multipleSelection\":true", "\"multipleSelection\":false"));
		PrintFormPane pane = waitForPane();
		SwingUtilities.invokeAndWait(() -> {
			JTable table = find(pane, JTable.class, null);
			table.setValueAt(true, 0, 0);
			// With multipleSelection false the same two ticks leave only ET01, the form ticked
			// last.
			table.setValueAt(true, 2, 0);
			find(pane, JButton.class, "Übernehmen").doClick();
		});

		assertEquals("{\"approved\":true,\"forms\":[\"ET01\"]}", response.get(10, TimeUnit.SECONDS).getResponse().toString());
	}

	@Test
	void cancelAnswersNotApproved() throws Exception
	{
		CompletableFuture<GenericResponse> response = ask(THREE_FORMS);
		PrintFormPane pane = waitForPane();
		SwingUtilities.invokeAndWait(() -> {
			// The tick on row 1 is dropped: cancelling answers approved false with an empty forms
			// list.
			find(pane, JTable.class, null).setValueAt(true, 1, 0);
			find(pane, JButton.class, "Abbrechen").doClick();
		});

		assertEquals("{\"approved\":false,\"forms\":[]}", response.get(10, TimeUnit.SECONDS).getResponse().toString());
	}

	@Test
	void anUnknownFormTypeIsAParameterError()
	{
		GenericException error = assertThrows(GenericException.class, () -> new PrintFormReceiver().genericMessageReceived(dmsSession, GenericRequest
				.parseFrom("{\"target\":\"Core::PrintForm\",\"method\":\"showDialog\",\"params\":{\"forms\":[{\"id\":\"F1\",\"name\":\"Formular\",\"type\":\"TELEFAX\"}]}}")));

		assertEquals("Parameterfehler", error.getMessage());
	}

	private CompletableFuture<GenericResponse> ask(String json)
	{
		return CompletableFuture.supplyAsync(() -> {
			try
			{
				return new PrintFormReceiver().genericMessageReceived(dmsSession, GenericRequest.parseFrom(json));
			}
			catch (GenericException e)
			{
				// The checked GenericException cannot leave the supplier, so it is wrapped;
				// response.get would then throw an ExecutionException carrying it.
				throw new IllegalStateException(e);
			}
		});
	}

	private static PrintFormPane waitForPane() throws Exception
	{
		// Looks through every showing window, for up to 100 × 100 ms = 10 s.
		for (int i = 0; i < 100; i++)
		{
			for (Window window : Window.getWindows())
			{
				PrintFormPane pane = window.isShowing() ? find(window, PrintFormPane.class, null) : null;
				if (pane != null)
					return pane;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Kein Formularauswahl-Dialog");
	}

	/**
	 * @param text	Der Text des Knopfes oder null
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String text)
	{
		for (Component child : container.getComponents())
		{
			// A non-null text casts the match to AbstractButton, so text may only be given for
			// button types; the search is depth first and returns the first match in component
			// order, or null.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			T found = child instanceof Container inner ? find(inner, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
