/*
 * Builds a scrollable Swing settings form for company-wide interface configuration. It holds base
 * data (country code, dealer number), a data-transfer section (connection type, SFTP credentials,
 * time window) and on/off switches for DSMARIA, Autopart, ELSA and SAGA. The constructor runs
 * initComponents once; it creates every widget, nests them in titled sub-panels and puts the stack
 * into the scroll viewport. The getters expose the editable fields, description labels and
 * initially hidden error icons to code outside this class, which reads and writes the values. Two
 * item listeners keep the form consistent: they enable the data-transfer fields when it is
 * switched on, and they push the end time forward when the start time passes it.
 */
package de.bravania.client.server.settings.ui;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Extends JScrollPane rather than JPanel, so the tall stack of six section panels can scroll when
 * the window is smaller than their preferred height.
 */
public class M035CompanyPanel extends JScrollPane {
	public M035CompanyPanel() {
		// Every widget field is null until initComponents has run, so no getter may be used before
		// construction completes.
		initComponents();
	}


	public JTextField getDealerNumber() {
		return dealerNumber;
	}


	public JLabel getHgsiLabel2() {
		return hgsiLabel2;
	}


	public JComboBox<String> getDatatransferEnabled() {
		return datatransferEnabled;
	}


	public JTextField getDatatransferSFTPUser() {
		return datatransferSFTPUser;
	}


	/**
	 * The object returned is the JPasswordField built in initComponents, so input is shown masked
	 * even though the declared type is JTextField.
	 */
	public JTextField getDatatransferSFTPPassword() {
		return datatransferSFTPPassword;
	}


	public JComboBox<String> getDsmariaEnabled() {
		return dsmariaEnabled;
	}


	public JLabel getWaLabel() {
		return waLabel;
	}


	public JLabel getHgsiLabel() {
		return hgsiLabel;
	}


	public JComboBox<String> getAutopartEnabled() {
		return autopartEnabled;
	}


	public JTextField getCountryCode() {
		return countryCode;
	}


	public JComboBox<String> getDatatransferWANType() {
		return datatransferWANType;
	}


	public JComboBox<String> getDatatransferTimeFrom() {
		return datatransferTimeFrom;
	}


	public JComboBox<String> getDatatransferTimeTo() {
		return datatransferTimeTo;
	}


	/**
	 * Index 1 is "Aktiviert" in this box's model, so index 0 ("Deaktiviert") or -1 (nothing
	 * selected) disables all five dependent widgets. The event is ignored and the current
	 * selection is read instead, so both the DESELECTED and SELECTED events of one change give the
	 * same result. A programmatic setSelectedIndex also fires this listener, which means that
	 * loading a saved value updates the enabled state too.
	 */
	private void datatransferEnabledItemStateChanged(ItemEvent e) {
		// Example: selecting "Aktiviert" gives index 1, so b is true and the connection type,
		// user, password and both time boxes become editable.
		boolean b = datatransferEnabled.getSelectedIndex() == 1;

		datatransferWANType.setEnabled(b);
		datatransferSFTPUser.setEnabled(b);
		datatransferSFTPPassword.setEnabled(b);
		datatransferTimeFrom.setEnabled(b);
		datatransferTimeTo.setEnabled(b);
	}

	/**
	 * Compares list positions, not clock times. The "bis" list is shifted by one slot: position i
	 * in "von" is 08:00 plus 30·i minutes, and position i in "bis" is 08:30 plus 30·i minutes.
	 * Equal positions therefore mean a 30-minute window. Only changes to the start box run this
	 * check.
	 */
	private void datatransferTimeFromItemStateChanged(ItemEvent e) {
		// Example: "von" at index 4 (10:00) and "bis" at index 2 (09:30) gives 4 > 2, so "bis"
		// jumps to index 4 (10:30). If "bis" is still unset (-1), any start choice at index 0 or
		// above also copies its index into "bis". Both unset gives -1 > -1, which is false, so
		// nothing changes.
		if (datatransferTimeFrom.getSelectedIndex() > datatransferTimeTo.getSelectedIndex()) {
			datatransferTimeTo.setSelectedIndex(datatransferTimeFrom.getSelectedIndex());
		}
	}


	public JComboBox<String> getElsaEnabled() {
		return elsaEnabled;
	}


	public JLabel getWaLabel2() {
		return waLabel2;
	}


	public JComboBox<String> getSagaEnabled() {
		return sagaEnabled;
	}


	public JLabel getWaLabel3() {
		return waLabel3;
	}


	/** The error icon beside the DSMARIA activity state */
	public JLabel getStatusIcon1() {
		return statusIcon1;
	}


	/** The error icon beside the Autopart activity state */
	public JLabel getStatusIcon2() {
		return statusIcon2;
	}


	/** The error icon beside the Datentransfer activity state */
	public JLabel getStatusIcon3() {
		return statusIcon3;
	}


	/** The error icon beside the ELSA activity state */
	public JLabel getStatusIcon4() {
		return statusIcon4;
	}


	/** The error icon beside the SAGA activity state */
	public JLabel getStatusIcon5() {
		return statusIcon5;
	}


	/**
	 * Creates all widgets first, then assembles them section by section. Sections are placed by
	 * the TableLayout row given in each constraint, not by the order of the add calls. The rows
	 * are: base data 0, ELSA 1, SAGA 2, data transfer 3, DSMARIA 4, Autopart 5.
	 */
	private void initComponents() {
		panel3 = new JPanel();
		panel5 = new JPanel();
		label39 = new JLabel();
		label11 = new JLabel();
		countryCode = new JTextField();
		label38 = new JLabel();
		label10 = new JLabel();
		panel6 = new JPanel();
		dealerNumber = new JTextField();
		panel9 = new JPanel();
		hgsiLabel2 = new JLabel();
		panel4 = new JPanel();
		label6 = new JLabel();
		statusIcon3 = new JLabel();
		datatransferEnabled = new JComboBox<>();
		label12 = new JLabel();
		datatransferWANType = new JComboBox<>();
		label7 = new JLabel();
		label1 = new JLabel();
		datatransferSFTPUser = new JTextField();
		label2 = new JLabel();
		datatransferSFTPPassword = new JPasswordField();
		label8 = new JLabel();
		label9 = new JLabel();
		label3 = new JLabel();
		datatransferTimeFrom = new JComboBox<>();
		label13 = new JLabel();
		datatransferTimeTo = new JComboBox<>();
		panel7 = new JPanel();
		panel1 = new JPanel();
		label4 = new JLabel();
		statusIcon1 = new JLabel();
		dsmariaEnabled = new JComboBox<>();
		waLabel = new JLabel();
		panel8 = new JPanel();
		hgsiLabel = new JLabel();
		panel2 = new JPanel();
		label5 = new JLabel();
		statusIcon2 = new JLabel();
		autopartEnabled = new JComboBox<>();
		panel10 = new JPanel();
		panel11 = new JPanel();
		label14 = new JLabel();
		statusIcon4 = new JLabel();
		elsaEnabled = new JComboBox<>();
		waLabel2 = new JLabel();
		panel12 = new JPanel();
		panel13 = new JPanel();
		label15 = new JLabel();
		statusIcon5 = new JLabel();
		sagaEnabled = new JComboBox<>();
		waLabel3 = new JLabel();

		//======== panel3 ========
		{
			panel3.setBorder(new EmptyBorder(10, 10, 10, 10));
			// The first array gives the columns (one column filling the width), and the second
			// gives six rows sized to the preferred height of their section.
			panel3.setLayout(new TableLayout(new double[][] {
				{TableLayout.FILL},
				{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED}}));
			((TableLayout)panel3.getLayout()).setHGap(10);
			((TableLayout)panel3.getLayout()).setVGap(10);

			//======== panel5 ========
			{
				panel5.setBorder(new CompoundBorder(
					new TitledBorder("Firmenspezifische Grundeinstellung"),
					new EmptyBorder(5, 5, 5, 5)));
				// The three columns are a fixed 150px label column, a fixed 16px column for a
				// status icon, and a field column of at least 400px that can grow. The inner
				// panels reuse this grid so labels line up across sections. A trailing 0 on a row
				// ("[]0") removes the gap below it, tying a field to its hint line underneath.
				panel5.setLayout(new MigLayout(
					"",
					// columns
					"[150px!,label]" +
					"[16px!,fill]" +
					"[400px,grow,left]",
					// rows
					"[]" +
					"[]0" +
					"[]" +
					"[]0" +
					"[]0"));

				//---- label39 ----
				label39.setText("<html>Die Angabe des L\u00e4ndercodes sowie der H\u00e4ndlernummer sind f\u00fcr manche Schnittstellen notwendig</html>");
				// "cell 0 0 3 1" starts at column 0, row 0 and spans three columns and one row, so
				// the explanation runs across the label, icon and field columns.
				panel5.add(label39, "cell 0 0 3 1,grow");

				//---- label11 ----
				label11.setText("L\u00e4ndercode");
				panel5.add(label11, "cell 0 1");

				//---- countryCode ----
				countryCode.setColumns(5);
				panel5.add(countryCode, "cell 2 1");

				//---- label38 ----
				label38.setText("<html>Z.B. \"DE\"</html>");
				// Hint labels use a font one point smaller than the default, derived from the
				// label's own font so the font family and style are kept.
				label38.setFont(label38.getFont().deriveFont(label38.getFont().getSize() - 1f));
				panel5.add(label38, "cell 2 2,grow");

				//---- label10 ----
				label10.setText("H\u00e4ndlernummer");
				panel5.add(label10, "cell 0 3");

				//======== panel6 ========
				{
					// Placing the field in the WEST slot of a BorderLayout keeps it at its
					// 10-column preferred width instead of stretching to fill the growing
					// MigLayout cell.
					panel6.setLayout(new BorderLayout(10, 0));

					//---- dealerNumber ----
					dealerNumber.setColumns(10);
					panel6.add(dealerNumber, BorderLayout.WEST);
				}
				panel5.add(panel6, "cell 2 3");
			}
			panel3.add(panel5, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

			//======== panel9 ========
			{
				panel9.setBorder(new CompoundBorder(
					new TitledBorder("Datentransfer"),
					new EmptyBorder(5, 5, 5, 5)));
				// One growing column. Row 0 holds the description and row 1 holds the nested
				// panel4 with the actual settings.
				panel9.setLayout(new MigLayout(
					"",
					// columns
					"[400,grow,fill]",
					// rows
					"[]" +
					"[fill]"));

				//---- hgsiLabel2 ----
				hgsiLabel2.setText("<html><body>\u00dcber diese Schnittstelle werden Dateien an SEAT \u00fcbertragen und von SEAT zur lokalen Einspielung geladen. Dabei wird das Programm seatsftp.cob verwendet.<ul>\n<li>Erzeugung und Upload der Datei \"ENVIOS\"</li>\n<li>Download einer oder mehrerer Dateien \"G0000V00\" und Einspielung im DMS</li>\n</ul></body></html>");
				panel9.add(hgsiLabel2, "cell 0 0");

				//======== panel4 ========
				{
					// "insets 0" drops panel4's own margins so its grid sits flush inside panel9's
					// border. Ten rows are declared and rows 3 and 5 hold user and password, so
					// row 4 stays empty as spacing between them.
					panel4.setLayout(new MigLayout(
						"insets 0,gap 10 10",
						// columns
						"[150px!,label]" +
						"[16px!,fill]" +
						"[400px,grow,left]",
						// rows
						"[]" +
						"[]0" +
						"[]" +
						"[]0" +
						"[]" +
						"[]" +
						"[]" +
						"[]0" +
						"[]" +
						"[]0"));

					//---- label6 ----
					label6.setText("Aktivit\u00e4tszustand");
					panel4.add(label6, "cell 0 0");

					//---- statusIcon3 ----
					statusIcon3.setName("enabled");
					// The icon is loaded from an absolute classpath path, so the image must be
					// packaged with the application for this line to build an icon.
					statusIcon3.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
					// Starts hidden. Outside code can reveal it through getStatusIcon3 to mark an
					// error next to the data-transfer switch.
					statusIcon3.setVisible(false);
					panel4.add(statusIcon3, "cell 1 0");

					//---- datatransferEnabled ----
					datatransferEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
						"Deaktiviert",
						"Aktiviert"
					}));
					// The listener is attached after the model is set, so the model's initial
					// selection of "Deaktiviert" fires no event. The dependent widgets therefore
					// start disabled through the explicit setEnabled(false) calls below, not
					// through this listener.
					datatransferEnabled.addItemListener(e -> datatransferEnabledItemStateChanged(e));
					panel4.add(datatransferEnabled, "cell 2 0");

					//---- label12 ----
					label12.setText("Verbindungstyp");
					panel4.add(label12, "cell 0 1");

					//---- datatransferWANType ----
					datatransferWANType.setModel(new DefaultComboBoxModel<>(new String[] {
						"INTERNET",
						"EXTRANET"
					}));
					datatransferWANType.setEnabled(false);
					// Index -1 leaves the box empty until a saved value is selected, so no
					// connection type is implied by default.
					datatransferWANType.setSelectedIndex(-1);
					panel4.add(datatransferWANType, "cell 2 1");

					//---- label7 ----
					label7.setText("Bei der Verbindung \u00fcber das Internet wird der \u00f6ffentliche DNS-Name verwendet");
					label7.setFont(label7.getFont().deriveFont(label7.getFont().getSize() - 1f));
					panel4.add(label7, "cell 2 2");

					//---- label1 ----
					label1.setText("SFTP Benutzername");
					panel4.add(label1, "cell 0 3");

					//---- datatransferSFTPUser ----
					datatransferSFTPUser.setColumns(20);
					datatransferSFTPUser.setEnabled(false);
					panel4.add(datatransferSFTPUser, "cell 2 3");

					//---- label2 ----
					label2.setText("SFTP Passwort");
					// Row 5, not row 4. The declared empty row 4 sits between the user and
					// password rows.
					panel4.add(label2, "cell 0 5");

					//---- datatransferSFTPPassword ----
					datatransferSFTPPassword.setColumns(20);
					datatransferSFTPPassword.setEnabled(false);
					panel4.add(datatransferSFTPPassword, "cell 2 5");

					//---- label8 ----
					label8.setText("Angabe von \"Inbound Key\" aus der DIH Schnittstellenfreigabe");
					label8.setFont(label8.getFont().deriveFont(label8.getFont().getSize() - 1f));
					panel4.add(label8, "cell 2 6");

					//---- label9 ----
					label9.setText("<html>Definition des Ausf\u00fchrungszeitpunktes der sich im folgenden Zeitfenster (zuf\u00e4llig gew\u00e4hlt) bewegen soll</html>");
					label9.setFont(label9.getFont().deriveFont(label9.getFont().getSize() - 1f));
					// Spans all three columns so the long explanation of the random execution
					// window is not squeezed into the field column.
					panel4.add(label9, "cell 0 7 3 1");

					//---- label3 ----
					label3.setText("Abfragezeit (von)");
					panel4.add(label3, "cell 0 8");

					//---- datatransferTimeFrom ----
					datatransferTimeFrom.setModel(new DefaultComboBoxModel<>(new String[] {
						"08:00",
						"08:30",
						"09:00",
						"09:30",
						"10:00",
						"10:30",
						"11:00",
						"11:30",
						"12:00",
						"12:30",
						"13:00",
						"13:30",
						"14:00",
						"14:30",
						"15:00",
						"15:30",
						"16:00",
						"16:30",
						"17:00",
						"17:30"
					}));
					datatransferTimeFrom.setEnabled(false);
					// Clearing the selection happens before the listener is attached on the next
					// line, so this -1 does not run the start/end check.
					datatransferTimeFrom.setSelectedIndex(-1);
					// Only the start box has a listener. The end box reacts to start changes, but
					// changing the end box itself triggers nothing.
					datatransferTimeFrom.addItemListener(e -> datatransferTimeFromItemStateChanged(e));
					panel4.add(datatransferTimeFrom, "cell 2 8");

					//---- label13 ----
					label13.setText("Abfragezeit (bis)");
					panel4.add(label13, "cell 0 9");

					//---- datatransferTimeTo ----
					datatransferTimeTo.setModel(new DefaultComboBoxModel<>(new String[] {
						"08:30",
						"09:00",
						"09:30",
						"10:00",
						"10:30",
						"11:00",
						"11:30",
						"12:00",
						"12:30",
						"13:00",
						"13:30",
						"14:00",
						"14:30",
						"15:00",
						"15:30",
						"16:00",
						"16:30",
						"17:00",
						"17:30",
						"18:00"
					}));
					datatransferTimeTo.setEnabled(false);
					datatransferTimeTo.setSelectedIndex(-1);
					panel4.add(datatransferTimeTo, "cell 2 9");
				}
				panel9.add(panel4, "cell 0 1");
			}
			// Row 3 of panel3, placing data transfer below ELSA (row 1) and SAGA (row 2) even
			// though it is added earlier.
			panel3.add(panel9, new TableLayoutConstraints(0, 3, 0, 3, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

			//======== panel7 ========
			{
				panel7.setBorder(new CompoundBorder(
					new TitledBorder("DSMARIA"),
					new EmptyBorder(5, 5, 5, 5)));
				// Row 0 holds the description and row 1, which grows, holds the activation switch,
				// so the text appears above the switch.
				panel7.setLayout(new MigLayout(
					"",
					// columns
					"[400,grow,fill]",
					// rows
					"[fill]" +
					"[grow,fill]"));

				//======== panel1 ========
				{
					// Unlike panel2 and panel4, this panel keeps its default insets, so its switch
					// row is indented slightly more than the Autopart switch.
					panel1.setLayout(new MigLayout(
						"gap 10 10",
						// columns
						"[150px!,label]" +
						"[16px!,fill]" +
						"[400px,grow,left]",
						// rows
						"[]"));

					//---- label4 ----
					label4.setText("Aktivit\u00e4tszustand");
					panel1.add(label4, "cell 0 0");

					//---- statusIcon1 ----
					statusIcon1.setName("enabled");
					statusIcon1.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
					statusIcon1.setVisible(false);
					panel1.add(statusIcon1, "cell 1 0");

					//---- dsmariaEnabled ----
					dsmariaEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
						"Deaktiviert",
						"Aktiviert"
					}));
					panel1.add(dsmariaEnabled, "cell 2 0");
				}
				panel7.add(panel1, "cell 0 1");

				//---- waLabel ----
				waLabel.setText("<html>Die Schnittstelle (Marktchancen) DSMARIA \u00fcbermittelt Rechnungsinformationen (<b>\u00fcber IA-XD</b>) an SEAT um dort eine Marktanalysen betreiben zu k\u00f6nnen.<br>\nErzeugung und \u00dcbertraung der Daten t\u00e4glich (Montags bis Samstags) um 20:00 Uhr</html>");
				// Top alignment keeps the text at the top edge when the filled row is taller than
				// the text needs.
				waLabel.setVerticalAlignment(SwingConstants.TOP);
				panel7.add(waLabel, "cell 0 0");
			}
			panel3.add(panel7, new TableLayoutConstraints(0, 4, 0, 4, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

			//======== panel8 ========
			{
				panel8.setBorder(new CompoundBorder(
					new TitledBorder("Autopart"),
					new EmptyBorder(5, 5, 5, 5)));
				panel8.setLayout(new MigLayout(
					"",
					// columns
					"[400,grow,fill]",
					// rows
					"[]" +
					"[fill]"));

				//---- hgsiLabel ----
				hgsiLabel.setText("<html><body>Meldung von Teileverbr\u00e4uchen bzw Einspielen von Informationen \u00fcber verschiedene Datenstr\u00f6me (<b>\u00fcber IA-XD</b>):<ul><li>Ausgehend <b>PTVERBS</b>: Verbr\u00e4uche, Zug\u00e4nge, Korrekturen, Lagerort\u00e4nderungen</li>\n<li>Ausgehend <b>PTVERBSZ</b>: Stammsatzaufbau und \u2013\u00e4nderung f\u00fcr sonstige Handelswaren (\u201eZZZ\u201c-Teile)</li>\n<li>Ausgehend <b>PTVERBSN</b>: Notmeldungen</li>\n<li>Ausgehend <b>PTINVS</b>: Inventurdaten</li>\n<li>Eingehend <b>PTBESTAS</b>: Bestands\u00fcbernahme SEAT</li>\n<li>Eingehend <b>PTPREISV</b>: OT-Preissortiment VW/SEAT</li>\n<li>Eingehend <b>PTZUGVS</b>: Lagerzugang VW/SEAT</li>\n</ul>Der Export der Daten findet t\u00e4glich (Montags bis Samstags) um 18:00 Uhr statt<br>\nDer Import von Daten wird t\u00e4glich (Montags bsi Samstags) um 6,7,8,12 und 16:00 Uhr gepr\u00fcft\n</body></html>");
				panel8.add(hgsiLabel, "cell 0 0");

				//======== panel2 ========
				{
					// "insets 0" aligns the Autopart switch flush with the description above it,
					// matching the data-transfer section.
					panel2.setLayout(new MigLayout(
						"insets 0",
						// columns
						"[150px!,label]" +
						"[16px!,fill]" +
						"[400px,grow,left]",
						// rows
						"[]"));

					//---- label5 ----
					label5.setText("Aktivit\u00e4tszustand");
					panel2.add(label5, "cell 0 0");

					//---- statusIcon2 ----
					statusIcon2.setName("enabled");
					statusIcon2.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
					statusIcon2.setVisible(false);
					panel2.add(statusIcon2, "cell 1 0");

					//---- autopartEnabled ----
					autopartEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
						"Deaktiviert",
						"Aktiviert"
					}));
					panel2.add(autopartEnabled, "cell 2 0");
				}
				panel8.add(panel2, "cell 0 1");
			}
			panel3.add(panel8, new TableLayoutConstraints(0, 5, 0, 5, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

			//======== panel10 ========
			{
				panel10.setBorder(new CompoundBorder(
					new TitledBorder("ELSA"),
					new EmptyBorder(5, 5, 5, 5)));
				panel10.setLayout(new MigLayout(
					"",
					// columns
					"[400,grow,fill]",
					// rows
					"[fill]" +
					"[grow,fill]"));

				//======== panel11 ========
				{
					panel11.setLayout(new MigLayout(
						"gap 10 10",
						// columns
						"[150px!,label]" +
						"[16px!,fill]" +
						"[400px,grow,left]",
						// rows
						"[]"));

					//---- label14 ----
					label14.setText("Aktivit\u00e4tszustand");
					panel11.add(label14, "cell 0 0");

					//---- statusIcon4 ----
					statusIcon4.setName("enabled");
					statusIcon4.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
					statusIcon4.setVisible(false);
					panel11.add(statusIcon4, "cell 1 0");

					//---- elsaEnabled ----
					elsaEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
						"Deaktiviert",
						"Aktiviert"
					}));
					panel11.add(elsaEnabled, "cell 2 0");
				}
				panel10.add(panel11, "cell 0 1");

				//---- waLabel2 ----
				waLabel2.setText("<html>ELSA ist ein Teilekatalog von VW und ben\u00f6tigt dem DMSBB zur Kommunikation</html>");
				waLabel2.setVerticalAlignment(SwingConstants.TOP);
				panel10.add(waLabel2, "cell 0 0");
			}
			// Row 1, placing ELSA directly under the base-data section.
			panel3.add(panel10, new TableLayoutConstraints(0, 1, 0, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

			//======== panel12 ========
			{
				panel12.setBorder(new CompoundBorder(
					new TitledBorder("SAGA"),
					new EmptyBorder(5, 5, 5, 5)));
				panel12.setLayout(new MigLayout(
					"",
					// columns
					"[400,grow,fill]",
					// rows
					"[fill]" +
					"[grow,fill]"));

				//======== panel13 ========
				{
					panel13.setLayout(new MigLayout(
						"gap 10 10",
						// columns
						"[150px!,label]" +
						"[16px!,fill]" +
						"[400px,grow,left]",
						// rows
						"[]"));

					//---- label15 ----
					label15.setText("Aktivit\u00e4tszustand");
					panel13.add(label15, "cell 0 0");

					//---- statusIcon5 ----
					statusIcon5.setName("enabled");
					statusIcon5.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
					statusIcon5.setVisible(false);
					panel13.add(statusIcon5, "cell 1 0");

					//---- sagaEnabled ----
					sagaEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
						"Deaktiviert",
						"Aktiviert"
					}));
					panel13.add(sagaEnabled, "cell 2 0");
				}
				panel12.add(panel13, "cell 0 1");

				//---- waLabel3 ----
				waLabel3.setText("<html>SAGA ist die Garantieabwicklung von VW und ben\u00f6tigt dem DMSBB zur Kommunikation</html>");
				waLabel3.setVerticalAlignment(SwingConstants.TOP);
				panel12.add(waLabel3, "cell 0 0");
			}
			// Row 2, placing SAGA between ELSA and data transfer.
			panel3.add(panel12, new TableLayoutConstraints(0, 2, 0, 2, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
		}
		// Without this call panel3 would not be shown; the scroll pane displays only its viewport
		// view.
		setViewportView(panel3);
	}

	private JPanel panel3;
	private JPanel panel5;
	private JLabel label39;
	private JLabel label11;
	/**
	 * Fields the getters return are protected, while pure layout labels and panels stay private
	 * because nothing outside needs them.
	 */
	protected JTextField countryCode;
	private JLabel label38;
	private JLabel label10;
	private JPanel panel6;
	protected JTextField dealerNumber;
	private JPanel panel9;
	protected JLabel hgsiLabel2;
	private JPanel panel4;
	private JLabel label6;
	protected JLabel statusIcon3;
	protected JComboBox<String> datatransferEnabled;
	private JLabel label12;
	protected JComboBox<String> datatransferWANType;
	private JLabel label7;
	private JLabel label1;
	protected JTextField datatransferSFTPUser;
	private JLabel label2;
	/**
	 * Declared as JTextField but assigned a JPasswordField in initComponents, which the getter
	 * returns unchanged.
	 */
	protected JTextField datatransferSFTPPassword;
	private JLabel label8;
	private JLabel label9;
	private JLabel label3;
	protected JComboBox<String> datatransferTimeFrom;
	private JLabel label13;
	protected JComboBox<String> datatransferTimeTo;
	private JPanel panel7;
	private JPanel panel1;
	private JLabel label4;
	protected JLabel statusIcon1;
	protected JComboBox<String> dsmariaEnabled;
	protected JLabel waLabel;
	private JPanel panel8;
	protected JLabel hgsiLabel;
	private JPanel panel2;
	private JLabel label5;
	protected JLabel statusIcon2;
	protected JComboBox<String> autopartEnabled;
	private JPanel panel10;
	private JPanel panel11;
	private JLabel label14;
	protected JLabel statusIcon4;
	protected JComboBox<String> elsaEnabled;
	protected JLabel waLabel2;
	private JPanel panel12;
	private JPanel panel13;
	private JLabel label15;
	protected JLabel statusIcon5;
	protected JComboBox<String> sagaEnabled;
	protected JLabel waLabel3;
}
