/*
 * Reads a changelog XML file through JAXB and shows, as HTML in a read-only pane, each changelog
 * whose id is greater than the last one seen, newest first. The constructor reads the file, builds
 * the components and then fills the pane; the pane only exists after initComponents has run. The
 * frame never reads the "mark as seen" check box itself; callers get it through
 * getMarkAsSeenCheckBox and act on its state.
 */
package de.bravania.client.dms.changelogs;

import de.bravania.client.dms.changelogs.xml.ChangelogDef;
import de.bravania.client.dms.changelogs.xml.ChangelogsDef;
import de.bravania.client.dms.changelogs.xml.ObjectFactory;
import de.bravania.client.ui.components.KFZFrame;
import de.bravania.share.Utils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.xml.transform.stream.StreamSource;

/**
 * Zeigt die Changelogs der DMS-Installation, die neuesten zuerst.
 */
public class ChangelogFrame extends KFZFrame
{
	private static final long	serialVersionUID	= 1L;

	private JEditorPane			changelogPane;
	private JScrollPane			scrollPane;
	private JPanel				buttonPanel;
	private JCheckBox			markAsSeenCheckBox;
	private JButton				closeButton;

	/**
	 * @param changelog die Changelog-Datei (changelog.dat)
	 * @param lastSeen die id des zuletzt gesehenen Changelogs; nur neuere werden gezeigt, -1 zeigt
	 *            alle
	 * @throws JAXBException wenn die Datei fehlt oder nicht gelesen werden kann
	 */
	public ChangelogFrame(File changelog, long lastSeen) throws JAXBException
	{
		super("Änderungen im DMS");

		// The file is read as a ChangelogsDef; a missing or malformed file makes the constructor
		// throw JAXBException before any component is built.
		ChangelogsDef changelogs = JAXBContext.newInstance(ObjectFactory.class)
				.createUnmarshaller()
				.unmarshal(new StreamSource(changelog), ChangelogsDef.class)
				.getValue();

		initComponents();

		// The pane is created in initComponents, so setting the text before that call would fail
		// with a NullPointerException.
		changelogPane.setText(toHTML(changelogs, lastSeen));
		// Putting the caret at 0 scrolls the view to the top, where the newest changelog is.
		changelogPane.setCaretPosition(0);
	}

	public JCheckBox getMarkAsSeenCheckBox()
	{
		return markAsSeenCheckBox;
	}

	/**
	 * Worked example: with lastSeen 5 and ids 3, 8 and 6, only 8 and 6 remain and they are shown
	 * in the order 8, 6. With lastSeen -1, every changelog with id 0 or more is shown.
	 */
	private static String toHTML(ChangelogsDef changelogs, long lastSeen)
	{
		List<ChangelogDef> unseen = new ArrayList<>();
		for (ChangelogDef changelog : changelogs.getChangelog())
		{
			if (changelog.getId() > lastSeen)
			{
				unseen.add(changelog);
			}
		}
		unseen.sort(Comparator.comparingLong(ChangelogDef::getId).reversed());

		StringBuilder html = new StringBuilder("<html><body>");
		// If nothing is newer than lastSeen, a single notice takes the place of the list.
		if (unseen.isEmpty())
		{
			html.append("<p>Es liegen keine neuen Änderungen vor.</p>");
		}
		for (ChangelogDef changelog : unseen)
		{
			// A heading is written only if there is a version or a date. Both give "Version X vom
			// <date>", a date alone gives just the date, and a version alone gives "Version X".
			if (changelog.getVersion() != null || changelog.getDate() != null)
			{
				html.append("<h2>");
				if (changelog.getVersion() != null)
				{
					// Version, title and entries are escaped because they are inserted into HTML.
					html.append("Version ").append(Utils.escapeHTML(changelog.getVersion()));
				}
				if (changelog.getDate() != null)
				{
					html.append(changelog.getVersion() != null ? " vom " : "")
							.append(Utils.df_fullDate.format(changelog.getDate().toGregorianCalendar().getTime()));
				}
				html.append("</h2>");
			}
			if (changelog.getTitle() != null)
			{
				html.append("<p><b>").append(Utils.escapeHTML(changelog.getTitle())).append("</b></p>");
			}
			// Each changelog gets a list, even if it has no entries.
			html.append("<ul>");
			for (String entry : changelog.getEntry())
			{
				html.append("<li>").append(Utils.escapeHTML(entry)).append("</li>");
			}
			html.append("</ul>");
		}
		html.append("</body></html>");
		return html.toString();
	}

	private void initComponents()
	{
		scrollPane = new JScrollPane();
		changelogPane = new JEditorPane();
		buttonPanel = new JPanel();
		markAsSeenCheckBox = new JCheckBox();
		closeButton = new JButton();

		//======== this ========
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		//======== scrollPane ========
		{
			//---- changelogPane ----
			changelogPane.setContentType("text/html");
			changelogPane.setEditable(false);
			scrollPane.setViewportView(changelogPane);
		}
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		//======== buttonPanel ========
		{
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			buttonPanel.setLayout(new BorderLayout());

			//---- markAsSeenCheckBox ----
			markAsSeenCheckBox.setText("Diese Änderungen als gelesen markieren");
			buttonPanel.add(markAsSeenCheckBox, BorderLayout.WEST);

			//---- closeButton ----
			closeButton.setText("Schließen");
			// Closing the frame only disposes it; the check box state is left for the caller to
			// read.
			closeButton.addActionListener(e -> dispose());
			buttonPanel.add(closeButton, BorderLayout.EAST);
		}
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}
}
