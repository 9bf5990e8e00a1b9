/*
 * Runs two session clients against one server: MMU starts through startProgram, and EMU signs in
 * directly. Each client forwards only generic messages whose target is "message" to its own
 * MessageEngine. Messages are injected by running a ServerConsole command. waitForPane then polls
 * the open frames on the event thread until it finds a ChatPanel whose title ends with the contact
 * and whose history holds the text. Clients, frames and server are shared by all tests and are
 * torn down only in stop(). Two tests need no clients: one checks the HTML masking and emoticons
 * of replaceSpecialCodesToHTML, the other checks how a Contact releases unread messages and which
 * listener events follow.
 */
package de.bravania.client.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.message.ui.ChatPanel;
import de.bravania.client.server.StandInServerClient;
import de.bravania.share.IdleState;
import de.bravania.share.Utils;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.shared.dto.message.PresenceStateDto;
import de.bravania.stub.dmsserver.DMSServer;
import de.bravania.stub.dmsserver.ServerConsole;
import de.kfz3000.generic.GenericRequest;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Der Chat zwischen MMU und EMU, jeder an einem eigenen Client am Ersatz-DMSServer: Nachrichten öffnen das Fenster des Kontakts,
 * die Antwort aus dem Fenster kommt beim Absender an, der Onlinestatus folgt der Erkennung der Benutzeraktivität.
 */
class ChatTest
{
	/**
	 * Each client gets its own subfolder of this directory in startChatClient.
	 */
	@TempDir
	static Path			dir;

	static DMSServer	server;
	static Client		mmu;
	static Client		emu;

	@BeforeAll
	static void start() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_chat");
		mmu = startChatClient("mmu");
		emu = startChatClient("emu");
		StandInServerClient.startProgram(mmu, null);
		// EMU signs in through the DMS environment with 2 as the KFZUser's third value, not
		// through startProgram.
		emu.getDMSEnvironment().startApplication(new KFZUser("EMU", "geheim", 2), null);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// All frames are disposed first, chat windows included, before the clients and the server
		// stop.
		for (Frame frame : Frame.getFrames())
			frame.dispose();
		StandInServerClient.stopSessionClient(mmu);
		StandInServerClient.stopSessionClient(emu);
		server.stop();
	}

	@Test
	void aMessageFromTheConsoleOpensThePaneAndTheAnswerFromThePaneReachesTheSenderButAnEmptyOneIsNotSent() throws Exception
	{
		// This console line sends from MMU to EMU. The tag and the :-) test masking and emoticon
		// replacement in the history shown at EMU.
		console("message MMU EMU Hallo <b>Erika</b> :-)");
		ChatPanel atEmu = waitForPane("Max Mustermann", "Erika");
		String history = atEmu.getHistoryPane().getText();
		// getText() returns the history as HTML, so the tag must appear as entities and the
		// emoticon as a smile.png image.
		assertTrue(history.contains("Hallo &lt;b&gt;Erika&lt;/b&gt;"), history);
		assertTrue(history.contains("smile.png"), history);

		JTextArea input = atEmu.getMessage();
		// On the event thread, the text is set, the caret is moved to its end, and a typed newline
		// is dispatched, as if Enter were pressed in the input area.
		SwingUtilities.invokeAndWait(() -> {
			input.setText("Danke\n");
			input.setCaretPosition(input.getText().length());
			input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
		});
		// The answer must appear in the other client's pane, and the input must be empty after
		// sending.
		assertTrue(waitForPane("Erika Musterfrau", "Danke").getHistoryPane().getText().contains("Danke"));
		assertEquals("", input.getText());

		// nur Zeilenumbrüche: nichts wird gesendet
		int length = atEmu.getHistoryPane().getDocument().getLength();
		SwingUtilities.invokeAndWait(() -> {
			input.setText("\n\n");
			input.setCaretPosition(2);
			input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
		});
		// The length was taken before the dispatch, so any message that was appended would make it
		// larger.
		assertEquals(length, atEmu.getHistoryPane().getDocument().getLength());
	}

	@Test
	void theIdleStateOfTheUserShowsAsPresenceAtTheColleague() throws Exception
	{
		console("message MMU EMU Bist du da?");
		waitForPane("Max Mustermann", "Bist du da?");

		// Idle states are fed straight into MMU's engine, and each change must reach EMU's pane as
		// a presence line.
		mmu.getMessageEngine().idleStateChanged(IdleState.IDLE);
		waitForPane("Max Mustermann", "Max Mustermann ist abwesend");
		// IDLE leads to presence state 2.
		assertEquals(2, mmu.getMessageEngine().getCurrentPresenceState());

		mmu.getMessageEngine().idleStateChanged(IdleState.AWAY);
		waitForPane("Max Mustermann", "Max Mustermann ist länger abwesend");
		mmu.getMessageEngine().idleStateChanged(IdleState.ONLINE);
		waitForPane("Max Mustermann", "Max Mustermann ist online");

		// nicht stören setzt der Server; die Erkennung der Benutzeraktivität ändert es nicht
		mmu.getMessageEngine().genericMessageReceived(null, GenericRequest.build("message", "setPresence", new JSONObject().put("state", 4)));
		waitForPane("Max Mustermann", "Max Mustermann ist beschäftigt");
		mmu.getMessageEngine().idleStateChanged(IdleState.IDLE);
		assertEquals(4, mmu.getMessageEngine().getCurrentPresenceState());
		// Setting state 1 again keeps the shared MMU client from staying at state 4 for later
		// tests.
		mmu.getMessageEngine().genericMessageReceived(null, GenericRequest.build("message", "setPresence", new JSONObject().put("state", 1)));
	}

	@Test
	void emoticonCodesBecomeImagesAndHtmlIsMasked()
	{
		String wink = "<img src=\"" + Utils.getResourceAsURL("/icons/emoticons/wink.png") + "\" alt=\";)\">";
		String grin = "<img src=\"" + Utils.getResourceAsURL("/icons/emoticons/grin.png") + "\" alt=\":-D\">";
		// Worked example: quotes, the ampersand, angle brackets and the apostrophe become
		// entities. The ;) right after the ) still becomes wink.png, the newline becomes <br>, and
		// :-D becomes grin.png.
		assertEquals("&lt;i&gt;&quot;a&amp;b&quot;&lt;/i&gt; &#39;x&#39;)" + wink + "<br>" + grin,
				MessageEngine.replaceSpecialCodesToHTML("<i>\"a&b\"</i> 'x');)\n:-D"));
	}

	@Test
	void unreadMessagesAreReleasedOnceAndThenBelongToTheHistory()
	{
		// A Contact with presence state 1 and a null first argument. The listener records each
		// event as a string so the exact order can be checked.
		Contact contact = new Contact(null, EmployeeDto.parseEmployee(new JSONObject().put("id", 7).put("companyCode", 1)), new PresenceStateDto(1, null));
		List<String> events = new ArrayList<>();
		contact.addContactListener(new ContactListener()
		{
			public void presenceStateChanged(Contact c, PresenceStateDto oldState, PresenceStateDto newState)
			{
				events.add("presence " + oldState.getState() + ">" + newState.getState());
			}

			public void newUnreadMessage(Contact c, int type)
			{
				events.add("new " + type);
			}

			public void unreadMessagesFlushed(Contact c, int type)
			{
				events.add("flushed " + type);
			}
		});
		MessageDto message = new MessageDto();
		// The added message is only unread, so the released list is still empty.
		contact.addUnreadChatMessage(message);
		assertEquals(List.of(), contact.getReleasedChatMessages());

		// Releasing returns the unread messages once and moves them into the released list, so a
		// second release returns an empty list.
		assertEquals(List.of(message), contact.releaseUnreadChatMessages());
		assertEquals(List.of(), contact.releaseUnreadChatMessages());
		assertEquals(List.of(message), contact.getReleasedChatMessages());
		// Setting the same state 1 again fires no event, and only the change to 2 does. The unread
		// events are recorded with type 2.
		contact.setPresenceState(new PresenceStateDto(1, null));
		contact.setPresenceState(new PresenceStateDto(2, null));
		assertEquals(List.of("new 2", "flushed 2", "presence 1>2"), events);
	}

	private static Client startChatClient(String name) throws Exception
	{
		Path clientDir = Files.createDirectories(dir.resolve(name));
		// The invocation handler answers only genericMessageReceived for target "message",
		// forwarding it to the client's own MessageEngine; any other call fails the test.
		return StandInServerClient.startSessionClient(server, clientDir, (proxy, method, args) -> {
			if (method.getName().equals("genericMessageReceived") && ((GenericRequest) args[1]).getTarget().equals("message"))
				return ((Client) proxy).getMessageEngine().genericMessageReceived((DMSSession) args[0], (GenericRequest) args[1]);
			throw new AssertionError("Unerwarteter Aufruf: " + method);
		});
	}

	private static void console(String line) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The console runs on exactly one line of input, and its output is captured. Requiring
		// "geht an 1 Client" makes a message that reached no client fail here instead of in
		// waitForPane.
		new ServerConsole(server, new ByteArrayInputStream((line + "\n").getBytes(StandardCharsets.UTF_8)), new PrintStream(out, true, StandardCharsets.UTF_8))
				.run();
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("geht an 1 Client"), out.toString(StandardCharsets.UTF_8));
	}

	/**
	 * Wartet bis zu 10 Sekunden auf das Chatfenster mit dem Kontakt, dessen Verlauf den Text enthält.
	 */
	private static ChatPanel waitForPane(String contact, String text) throws Exception
	{
		// This runs on the event thread. It reads the document's plain text rather than the pane's
		// HTML, so markup cannot split the text being searched for.
		Supplier<ChatPanel> find = () -> {
			for (Frame frame : Frame.getFrames())
			{
				if (frame.isVisible() && frame.getTitle().endsWith(contact) && frame instanceof JFrame jFrame
						&& jFrame.getContentPane() instanceof ChatPanel panel && panel.getHistoryPane().getDocument().getLength() > 0)
				{
					try
					{
						String history = panel.getHistoryPane().getDocument().getText(0, panel.getHistoryPane().getDocument().getLength());
						if (history.contains(text))
							return panel;
					}
					catch (javax.swing.text.BadLocationException e)
					{
						throw new IllegalStateException(e);
					}
				}
			}
			return null;
		};
		// 100 rounds of 100 ms give the ten seconds. The array carries the lambda's result out of
		// invokeAndWait.
		for (int i = 0; i < 100; i++)
		{
			ChatPanel[] panel = new ChatPanel[1];
			SwingUtilities.invokeAndWait(() -> panel[0] = find.get());
			if (panel[0] != null)
				return panel[0];
			Thread.sleep(100);
		}
		throw new AssertionError("Kein Chatfenster mit " + contact + " und dem Text " + text);
	}
}
