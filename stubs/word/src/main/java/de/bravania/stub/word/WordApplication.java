// stands in (off Windows) for MS Word's COM object Word.Application, reached through the Jacob stand-in in com.jacob
package de.bravania.stub.word;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ein Word ohne Word: hält seine Dokumente als .docx-Dateien (Apache POI) im tmp-Ordner des
 * DMS (sonst java.io.tmpdir), ersetzt darin Text, führt Seriendrucke aus und "druckt" in eine
 * Datei in diesem Ordner. Sichtbar zeigt es das aktive Dokument in einem
 * Fenster; wer dieses schließt, beendet Word (Ereignis Quit).
 */
public class WordApplication implements Dispatch.Members
{
	private static final Logger		LOG			= LoggerFactory.getLogger(WordApplication.class);

	private final Dispatch			dispatch	= new Dispatch(this);
	private final List<Object>		eventSinks	= new ArrayList<>();
	private final List<WordDocument>	documents	= new ArrayList<>();
	private WordDocument			activeDocument;
	private static int				fileCount;
	private boolean					visible;
	private JFrame					window;

	public Dispatch getDispatch()
	{
		return dispatch;
	}

	public synchronized void addEventSink(Object eventSink)
	{
		eventSinks.add(eventSink);
	}

	@Override
	public synchronized Object invoke(String name, int wFlags, Object[] args)
	{
		switch (name)
		{
			case "Application":
				return dispatch;
			case "Version":
				return "16.0";
			case "Visible":
				if (wFlags == Dispatch.Put)
				{
					visible = new Variant(args[0]).getBoolean();
					showWindow();
				}
				return visible;
			case "Documents":
				return new Dispatch((member, flags, memberArgs) -> {
					if (!"Add".equals(member))
						throw unknown("Documents." + member);
					return add(memberArgs.length > 0 ? (String) new Variant(memberArgs[0]).toJavaObject() : null);
				});
			case "Selection":
				// Find sucht im aktiven Dokument: Execute(FindText, MatchCase, ..., ReplaceWith [9], Replace [10])
				Dispatch find = new Dispatch((member, flags, findArgs) -> {
					if (!"Execute".equals(member))
						throw unknown("Find." + member);
					if (activeDocument == null)
						throw new ComFailException("Dieser Befehl ist nicht verfügbar, weil kein Dokument geöffnet ist.");
					boolean found = activeDocument.replace(findArgs[0].toString(), new Variant(findArgs[1]).getBoolean(), findArgs[9].toString(),
							new Variant(findArgs[10]).getInt());
					showWindow();
					return found;
				});
				return new Dispatch((member, flags, selectionArgs) -> {
					if (!"Find".equals(member))
						throw unknown("Selection." + member);
					return find;
				});
			case "BackgroundPrintingStatus":
				// gedruckt wird sofort, die Warteschlange ist immer leer
				return 0;
			default:
				throw unknown(name);
		}
	}

	static ComFailException unknown(String member)
	{
		return new ComFailException("Unbekannter Name: " + member);
	}

	/** Documents.Add: ein neues Dokument nach der Vorlage (null: leer), es wird das aktive */
	private Dispatch add(String template)
	{
		WordDocument document = new WordDocument(this, template == null ? null : new File(template), newFile("Dokument"));
		LOG.info("Word (Ersatz): neues Dokument " + document.getFile() + (template != null ? " nach " + template : ""));
		return open(document);
	}

	synchronized Dispatch open(WordDocument document)
	{
		documents.add(document);
		activeDocument = document;
		showWindow();
		return document.getDispatch();
	}

	synchronized void close(WordDocument document)
	{
		documents.remove(document);
		activeDocument = documents.isEmpty() ? null : documents.get(documents.size() - 1);
		showWindow();
	}

	/** Eine neue Datei im tmp-Ordner des DMS, dessen Programmpfad der Client in dms.base.path setzt (ohne ihn in java.io.tmpdir), z.B. Dokument1.docx */
	static synchronized File newFile(String prefix)
	{
		String dmsBasePath = System.getProperty("dms.base.path");
		File folder = dmsBasePath != null ? new File(dmsBasePath, "tmp") : new File(System.getProperty("java.io.tmpdir"));
		return new File(folder, prefix + (++fileCount) + ".docx");
	}

	/** Ruft die Methode event(Variant[]) der angemeldeten Empfänger auf */
	void fireEvent(String event, Object... args)
	{
		Variant[] variants = new Variant[args.length];
		for (int i = 0; i < args.length; i++)
			variants[i] = new Variant(args[i]);
		List<Object> sinks;
		synchronized (this)
		{
			sinks = new ArrayList<>(eventSinks);
		}
		for (Object sink : sinks)
		{
			try
			{
				sink.getClass().getMethod(event, Variant[].class).invoke(sink, (Object) variants);
			}
			catch (NoSuchMethodException e)
			{
				// der Empfänger wartet nicht auf dieses Ereignis
			}
			catch (ReflectiveOperationException e)
			{
				LOG.error("Word (Ersatz): Fehler beim Ereignis " + event, e);
			}
		}
	}

	/** Zeigt das aktive Dokument, solange Word sichtbar ist */
	synchronized void showWindow()
	{
		String title = activeDocument == null ? "Word (Ersatz)" : activeDocument.getFile().getName() + " - Word (Ersatz)";
		String path = activeDocument == null ? "" : activeDocument.getFile().getAbsolutePath();
		String text = activeDocument == null ? "" : activeDocument.getText();
		boolean show = visible;
		if (show)
			LOG.info("Word (Ersatz) zeigt " + (activeDocument == null ? "kein Dokument" : path));
		SwingUtilities.invokeLater(() -> {
			if (!show)
			{
				if (window != null)
					window.setVisible(false);
				return;
			}
			if (window == null)
			{
				window = new JFrame();
				window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				window.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowClosing(WindowEvent e)
					{
						quit();
					}
				});
				window.setSize(640, 720);
				window.setLocationRelativeTo(null);
			}
			JTextArea textArea = new JTextArea(text);
			textArea.setEditable(false);
			window.getContentPane().removeAll();
			window.getContentPane().add(new JLabel(path), BorderLayout.NORTH);
			window.getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
			window.setTitle(title);
			window.revalidate();
			window.setVisible(true);
			window.toFront();
		});
	}

	/** Der Benutzer schließt Word: die Dokumente werden verworfen */
	private void quit()
	{
		synchronized (this)
		{
			LOG.info("Word (Ersatz) wird beendet");
			documents.clear();
			activeDocument = null;
			visible = false;
			window = null;
		}
		fireEvent("Quit");
	}
}
