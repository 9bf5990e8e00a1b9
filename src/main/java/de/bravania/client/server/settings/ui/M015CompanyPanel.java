/*
 * Builds a scrollable settings form for company-wide values and three interface sections, and
 * hands its inputs to other code through getters so that code can fill and read them. The
 * constructor runs initComponents once. That method creates every component, nests the components
 * in MigLayout and TableLayout panels, and installs panel3 as the viewport view. Only the DIH
 * section has behaviour. The DIH combo box sets the enabled state of seven detail controls, and
 * the IRIS checkbox together with that combo decides whether the initial-export button is usable.
 * The WAWeb and HGSI combos and all three status icons get no listeners in this panel.
 */
package de.bravania.client.server.settings.ui;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * The form extends a scroll pane rather than a plain panel, so the four stacked sections stay
 * reachable when the window is shorter than their combined preferred height.
 */
public class M015CompanyPanel extends JScrollPane {
	public M015CompanyPanel() {
		// Every component field stays null until this call returns, so no getter may be used
		// before construction finishes.
		initComponents();
	}

	/**
	 * Each getter returns the live component held in the field, so callers read and write its text
	 * or selection directly on the displayed widget.
	 */
	public JTextField getDealerNumber() {
		return dealerNumber;
	}

	public JTextField getDihAuthorizationKey() {
		return dihAuthorizationKey;
	}

	/**
	 * Item 0 is "Deaktiviert" and item 1 is "Aktiviert". A caller that changes the selection in
	 * code fires dihEnabledItemStateChanged just as a user would, which updates the DIH controls.
	 * Reselecting the current item fires nothing.
	 */
	public JComboBox<String> getDihEnabled() {
		return dihEnabled;
	}

	/**
	 * The button is usable only while DIH is "Aktiviert" and the IRIS checkbox is ticked. Both
	 * listeners below keep it that way.
	 */
	public JButton getDihIRISInitialExport() {
		return dihIRISInitialExport;
	}

	public JCheckBox getDihIRISInterface() {
		return dihIRISInterface;
	}

	public JTextField getDihMobisSuffix() {
		return dihMobisSuffix;
	}

	public JCheckBox getDihPartsOrderInterface() {
		return dihPartsOrderInterface;
	}

	public JButton getDihProperties() {
		return dihProperties;
	}

	public JTextField getDihSenderCode() {
		return dihSenderCode;
	}

	public JCheckBox getDihWholesaleInterface() {
		return dihWholesaleInterface;
	}

	public JTextField getHerstellercode() {
		return herstellercode;
	}

	/**
	 * Uses the same two-entry model as the DIH combo but has no listener, so changing it affects
	 * nothing else in this panel.
	 */
	public JComboBox<String> getHgsiEnabled() {
		return hgsiEnabled;
	}

	public JLabel getHgsiLabel() {
		return hgsiLabel;
	}

	/**
	 * This label holds the DIH description text at the top of the DIH section, not HGSI text.
	 */
	public JLabel getHgsiLabel2() {
		return hgsiLabel2;
	}

	public JLabel getWaLabel() {
		return waLabel;
	}

	/**
	 * Has no listener, so a selection change here only matters to whoever reads the combo.
	 */
	public JComboBox<String> getWorkshopAutomationEnabled() {
		return workshopAutomationEnabled;
	}

	/** The error icon beside the WAWeb activity state */
	public JLabel getStatusIcon1() {
		return statusIcon1;
	}

	/** The error icon beside the HGSI activity state */
	public JLabel getStatusIcon2() {
		return statusIcon2;
	}

	/** The error icon beside the DIH activity state */
	public JLabel getStatusIcon3() {
		return statusIcon3;
	}

	/**
	 * Keeps the DIH detail controls in step with the DIH combo box.
	 * Only the SELECTED half of a selection change is handled. A JComboBox also fires DESELECTED
	 * for the old item, and handling that too would toggle the fields twice per change.
	 */
	private void dihEnabledItemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// The item is the newly selected model entry, one of the two Strings set in
			// initComponents.
			Object item = e.getItem();
			// The case-insensitive match selects exactly the model entry "Aktiviert".
			// "Deaktiviert", or any other text, disables the DIH fields.
			// This string match is the only link to the combo model entry "Aktiviert". The
			// case-insensitive compare absorbs the capital A. Renaming that model entry would
			// leave every DIH control disabled.
			boolean enabled = "aktiviert".equalsIgnoreCase(item.toString());
			// One flag goes to all seven detail controls, so switching DIH never leaves some of
			// them enabled and others disabled.
			dihSenderCode.setEnabled(enabled);
			dihAuthorizationKey.setEnabled(enabled);
			dihProperties.setEnabled(enabled);
			dihMobisSuffix.setEnabled(enabled);
			dihPartsOrderInterface.setEnabled(enabled);
			dihWholesaleInterface.setEnabled(enabled);
			dihIRISInterface.setEnabled(enabled);
			// The checkbox state is read rather than assumed. With IRIS ticked, switching to
			// "Aktiviert" gives true && true, so the button becomes enabled. With IRIS unticked it
			// stays disabled, and switching to "Deaktiviert" always disables it.
			dihIRISInitialExport
					.setEnabled(enabled && dihIRISInterface.isSelected());
		}
	}

	/**
	 * Runs on both ticking and unticking, so the export button follows the checkbox, and only while
	 * DIH is active: code that ticks the checkbox while DIH is off leaves the button disabled.
	 * dihEnabledItemStateChanged recomputes this button whenever DIH becomes active or inactive.
	 */
	private void dihIRISInterfaceItemStateChanged(ItemEvent e) {
		// String.valueOf turns a null selection into "null", which fails the match and so counts
		// as inactive. For example, with DIH "Aktiviert" and the box just unticked, the result is
		// false && true, so the button is disabled.
		dihIRISInitialExport.setEnabled(dihIRISInterface.isSelected() && "aktiviert".equalsIgnoreCase(String.valueOf(dihEnabled.getSelectedItem())));
	}

	/**
	 * Builds the whole tree. It creates every component first, then fills the four sections,
	 * company basics, DIH, WAWeb and HGSI, into rows 0 to 3 of panel3. Only the constructor calls
	 * it.
	 */
	private void initComponents() {
		panel3 = new JPanel();
		panel5 = new JPanel();
		label10 = new JLabel();
		panel6 = new JPanel();
		dealerNumber = new JTextField();
		label38 = new JLabel();
		label16 = new JLabel();
		herstellercode = new JTextField();
		label17 = new JLabel();
		panel9 = new JPanel();
		hgsiLabel2 = new JLabel();
		panel4 = new JPanel();
		label6 = new JLabel();
		statusIcon3 = new JLabel();
		dihEnabled = new JComboBox<String>();
		label1 = new JLabel();
		dihSenderCode = new JTextField();
		label7 = new JLabel();
		label2 = new JLabel();
		dihAuthorizationKey = new JTextField();
		label8 = new JLabel();
		label9 = new JLabel();
		dihMobisSuffix = new JTextField();
		label11 = new JLabel();
		label12 = new JLabel();
		panel10 = new JPanel();
		dihPartsOrderInterface = new JCheckBox();
		label13 = new JLabel();
		dihWholesaleInterface = new JCheckBox();
		label14 = new JLabel();
		dihIRISInterface = new JCheckBox();
		label15 = new JLabel();
		label3 = new JLabel();
		panel11 = new JPanel();
		dihProperties = new JButton();
		dihIRISInitialExport = new JButton();
		panel7 = new JPanel();
		panel1 = new JPanel();
		label4 = new JLabel();
		statusIcon1 = new JLabel();
		workshopAutomationEnabled = new JComboBox<String>();
		waLabel = new JLabel();
		panel8 = new JPanel();
		hgsiLabel = new JLabel();
		panel2 = new JPanel();
		label5 = new JLabel();
		statusIcon2 = new JLabel();
		hgsiEnabled = new JComboBox<String>();

		// ======== panel3 ========
		{
			panel3.setBorder(new EmptyBorder(10, 10, 10, 10));
			// The single FILL column stretches each section to the full width. The four PREFERRED
			// rows give each section its natural height and match the row indices 0 to 3 used in
			// the add calls below.
			panel3.setLayout(new TableLayout(new double[][] {
					// columns
					{ TableLayout.FILL },
					// rows
					{ TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
							TableLayout.PREFERRED } }));
			((TableLayout) panel3.getLayout()).setHGap(10);
			((TableLayout) panel3.getLayout()).setVGap(10);

			// ======== panel5 ========
			{
				panel5.setBorder(new CompoundBorder(new TitledBorder("Firmenspezifische Grundeinstellung"),
						new EmptyBorder(5, 5, 5, 5)));
				// The columns are a fixed 150px label column, a fixed 16px column that holds the
				// status icons in the other sections, and a growing field column. panel4, panel1
				// and panel2 repeat this spec, so labels line up across sections. The "0" row gaps
				// glue each hint row to the field above it.
				panel5.setLayout(new MigLayout("gap 10 10", "[150px!,label][16px!,fill][400px,grow,left]", "[]0[][]0[]"));

				// ---- label10 ----
				label10.setText("H\u00e4ndlernummer");
				panel5.add(label10, "cell 0 0");

				// ======== panel6 ========
				{
					// Placing the field at WEST keeps it at its 10-column preferred width instead
					// of letting it stretch across the whole cell.
					panel6.setLayout(new BorderLayout(10, 0));

					// ---- dealerNumber ----
					dealerNumber.setColumns(10);
					panel6.add(dealerNumber, BorderLayout.WEST);
				}
				panel5.add(panel6, "cell 2 0");

				// ---- label38 ----
				label38.setText(
						"<html>Die Angabe der H\u00e4ndlernummer ist f\u00fcr manche Schnittstellen notwendig</html>");
				// deriveFont with a float changes only the size, here one point below the current
				// font, which marks the text as a hint.
				label38.setFont(label38.getFont().deriveFont(label38.getFont().getSize() - 1f));
				panel5.add(label38, "cell 2 1,grow");

				// ---- label16 ----
				label16.setText("Herstellercode");
				panel5.add(label16, "cell 0 2");

				// ---- herstellercode ----
				herstellercode.setColumns(2);
				panel5.add(herstellercode, "cell 2 2");

				// ---- label17 ----
				label17.setText("<html>Herstellercode f\u00fcr die Hyundai-Daten im DMS</html>");
				panel5.add(label17, "cell 2 3");
			}
			// FULL in both directions makes the section fill its table cell. The same constraint
			// is used for rows 1, 2 and 3 below.
			panel3.add(panel5, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.FULL, TableLayout.FULL));

			// ======== panel9 ========
			{
				panel9.setBorder(new CompoundBorder(new TitledBorder("DIH"), new EmptyBorder(5, 5, 5, 5)));
				// Row 0 holds the description label. Row 1 holds the nested settings grid, which
				// fills its cell.
				panel9.setLayout(new MigLayout("", "[400,grow,fill]", "[][fill]"));

				// ---- hgsiLabel2 ----
				hgsiLabel2.setText("<html><body>"
						+ "Der Data Integration Hub (DIH) ist keine Schnittstelle per se, sondern eine Plattform mit vielen Schnittstellen."
						+ "<ul>"
						+ "<li>Datenaustausch Stammdaten</li>\n<li>Teilebestellungen</li>\n<li>Lieferscheine</li>\n<li>uvm</li>"
						+ "</ul>\n" + "Die Plattform bedarf einer kleinen Konfiguration an dieser Stelle. "
						+ "Die einzelnen Schnittstellen werden dann vom DMS gesteuert.</body></html>");
				panel9.add(hgsiLabel2, "cell 0 0");

				// ======== panel4 ========
				{
					// The "cell x y" coordinates below must stay in step with these nine rows.
					// Each input row is followed by its hint row, and "rel" puts related-gap
					// spacing between groups.
					// insets 0 lets this grid line up with the neighbouring sections even though
					// it is nested inside panel9. The "rel" gaps after the hint rows use
					// MigLayout's related-component spacing.
					panel4.setLayout(new MigLayout("insets 0,gap 10 10", "[150px!,label][16px!,fill][400px,grow,left]",
							"[][]rel[][]rel[][]rel[][][]"));

					// ---- label6 ----
					label6.setText("Aktivit\u00e4tszustand");
					panel4.add(label6, "cell 0 0");

					// ---- statusIcon3 ----
					statusIcon3.setName("enabled");
					// The icon must be on the classpath. If it is missing, getResource returns
					// null and the ImageIcon constructor fails, so the whole panel fails to build.
					// The same holds for the other icon paths here.
					statusIcon3.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
					// The status icons start hidden. All three carry the same name "enabled", so a
					// lookup by name does not tell them apart; M015Settings takes them by getter.
					statusIcon3.setVisible(false);
					panel4.add(statusIcon3, "cell 1 0");

					// ---- dihEnabled ----
					dihEnabled.setModel(new DefaultComboBoxModel<String>(new String[] { "Deaktiviert", "Aktiviert" }));
					// The listener is added after the model is set, so the initial "Deaktiviert"
					// selection fires no event. The DIH controls start disabled only because of
					// their own setEnabled(false) calls below.
					dihEnabled.addItemListener(e -> dihEnabledItemStateChanged(e));
					panel4.add(dihEnabled, "cell 2 0");

					// ---- label1 ----
					label1.setText("H\u00e4ndlerkennung");
					panel4.add(label1, "cell 0 1");

					// ---- dihSenderCode ----
					dihSenderCode.setColumns(10);
					// This starting state must match the initial "Deaktiviert" selection, because
					// nothing recomputes it until the combo's selection changes.
					dihSenderCode.setEnabled(false);
					panel4.add(dihSenderCode, "cell 2 1");

					// ---- label7 ----
					label7.setText("Angabe von \"Dealer\" aus der DIH Schnittstellenfreigabe");
					label7.setFont(label7.getFont().deriveFont(label7.getFont().getSize() - 1f));
					panel4.add(label7, "cell 2 2");

					// ---- label2 ----
					label2.setText("H\u00e4ndlerschl\u00fcssel");
					panel4.add(label2, "cell 0 3");

					// ---- dihAuthorizationKey ----
					dihAuthorizationKey.setColumns(35);
					dihAuthorizationKey.setEnabled(false);
					panel4.add(dihAuthorizationKey, "cell 2 3");

					// ---- label8 ----
					label8.setText("Angabe von \"Inbound Key\" aus der DIH Schnittstellenfreigabe");
					label8.setFont(label8.getFont().deriveFont(label8.getFont().getSize() - 1f));
					panel4.add(label8, "cell 2 4");

					// ---- label9 ----
					label9.setText("Mobis-Suffix");
					panel4.add(label9, "cell 0 5");

					// ---- dihMobisSuffix ----
					dihMobisSuffix.setColumns(10);
					dihMobisSuffix.setEnabled(false);
					panel4.add(dihMobisSuffix, "cell 2 5");

					// ---- label11 ----
					label11.setText("Der Mobis-Suffix ist H\u00e4ndlerspezifisch und wird f\u00fcr manche Abfragen ben\u00f6igt");
					label11.setFont(label11.getFont().deriveFont(label11.getFont().getSize() - 1f));
					panel4.add(label11, "cell 2 6");

					// ---- label12 ----
					label12.setText("Schnittstellen");
					// With aligny top and growy 0, the caption sits at the top of the tall
					// checkbox row instead of being centred beside three checkboxes.
					panel4.add(label12, "cell 0 7,aligny top,growy 0");

					// ======== panel10 ========
					{
						// hidemode 3 makes invisible components take no space. The "0" gaps pair
						// each checkbox row with its italic hint row.
						panel10.setLayout(new MigLayout("insets 0,hidemode 3,gap 5 5", "[grow,fill]",
								"[grow,fill]0[][grow,fill]0[][]0[]"));

						// ---- dihPartsOrderInterface ----
						dihPartsOrderInterface.setText("Teilebestellungen");
						dihPartsOrderInterface.setEnabled(false);
						panel10.add(dihPartsOrderInterface, "cell 0 0");

						// ---- label13 ----
						label13.setText("\u2192 Automatischer Abruf von Bestellbest\u00e4tigungen und Lieferscheinen");
						// The style bits are kept and ITALIC is ORed in, and the size drops by one
						// point, both through deriveFont(int, float).
						label13.setFont(label13.getFont().deriveFont(label13.getFont().getStyle() | Font.ITALIC, label13.getFont().getSize() - 1f));
						panel10.add(label13, "cell 0 1");

						// ---- dihWholesaleInterface ----
						dihWholesaleInterface.setText("Fahrzeugrechnungen");
						dihWholesaleInterface.setEnabled(false);
						panel10.add(dihWholesaleInterface, "cell 0 2");

						// ---- label14 ----
						label14.setText("\u2192 Automatischer Abruf von Fahrzeugrechnungen");
						label14.setFont(label14.getFont().deriveFont(label14.getFont().getStyle() | Font.ITALIC, label14.getFont().getSize() - 1f));
						panel10.add(label14, "cell 0 3");

						// ---- dihIRISInterface ----
						dihIRISInterface.setText("IRIS");
						dihIRISInterface.setEnabled(false);
						// The checkbox starts disabled, so a user cannot tick it until DIH is
						// activated. Ticking it in code still fires this listener.
						dihIRISInterface.addItemListener(e -> dihIRISInterfaceItemStateChanged(e));
						panel10.add(dihIRISInterface, "cell 0 4");

						// ---- label15 ----
						label15.setText("\u2192 T\u00e4gliche Meldung von Teilebewegungen zur automatischen Lagerhaltung");
						label15.setFont(label15.getFont().deriveFont(label15.getFont().getStyle() | Font.ITALIC, label15.getFont().getSize() - 1f));
						panel10.add(label15, "cell 0 5");
					}
					panel4.add(panel10, "cell 2 7");

					// ---- label3 ----
					label3.setText("Erweitert");
					panel4.add(label3, "cell 0 8");

					// ======== panel11 ========
					{
						// Two PREFERRED columns place the two buttons side by side at their
						// natural widths.
						panel11.setLayout(new TableLayout(new double[][] {
								// columns
								{ TableLayout.PREFERRED, TableLayout.PREFERRED },
								// rows
								{ TableLayout.PREFERRED } }));
						((TableLayout) panel11.getLayout()).setHGap(10);
						((TableLayout) panel11.getLayout()).setVGap(10);

						// ---- dihProperties ----
						dihProperties.setText("Einstellungen verwalten");
						// Only the DIH combo enables this button. Unlike the export button, it
						// does not depend on the IRIS checkbox.
						dihProperties.setEnabled(false);
						dihProperties.setIcon(new ImageIcon(getClass().getResource("/icons/Development/16x16/module.png")));
						panel11.add(dihProperties, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.LEFT, TableLayout.CENTER));

						// ---- dihIRISInitialExport ----
						dihIRISInitialExport.setText("IRIS Initialexport durchf\u00fchren");
						// The button stays disabled until DIH is active and IRIS is ticked, as
						// both listeners compute.
						dihIRISInitialExport.setEnabled(false);
						panel11.add(dihIRISInitialExport, new TableLayoutConstraints(1, 0, 1, 0, TableLayout.LEFT, TableLayout.CENTER));
					}
					panel4.add(panel11, "cell 2 8");
				}
				panel9.add(panel4, "cell 0 1");
			}
			panel3.add(panel9, new TableLayoutConstraints(0, 1, 0, 1, TableLayout.FULL, TableLayout.FULL));

			// ======== panel7 ========
			{
				panel7.setBorder(new CompoundBorder(new TitledBorder("Workshop Automation (WAWeb)"), new EmptyBorder(5, 5, 5, 5)));
				// Row 0 holds the description label and row 1 the activity-state grid. The growing
				// fill column lets the HTML text use the full section width.
				panel7.setLayout(new MigLayout("", "[400,grow,fill]", "[fill][grow,fill]"));

				// ======== panel1 ========
				{
					panel1.setLayout(new MigLayout("gap 10 10", "[150px!,label][16px!,fill][400px,grow,left]", "[]"));

					// ---- label4 ----
					label4.setText("Aktivit\u00e4tszustand");
					panel1.add(label4, "cell 0 0");

					// ---- statusIcon1 ----
					statusIcon1.setName("enabled");
					statusIcon1.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
					statusIcon1.setVisible(false);
					panel1.add(statusIcon1, "cell 1 0");

					// ---- workshopAutomationEnabled ----
					workshopAutomationEnabled.setModel(new DefaultComboBoxModel<String>(
							new String[] { "Deaktiviert", "Aktiviert" }));
					panel1.add(workshopAutomationEnabled, "cell 2 0");
				}
				panel7.add(panel1, "cell 0 1");

				// ---- waLabel ----
				waLabel.setText("<html>"
						+ "Workshop Automation ist die digitale Serviceannahme von Hyundai. "
						+ "Die Bedienung erfolgt vollst\u00e4ndig \u00fcber ein von Hyundai zur Verf\u00fcgung gestelltes Programm. "
						+ "Die Kommunikation findet anschlie\u00dfend \u00fcber diese Schnittstelle mit dem DMS statt."
						+ "<br/>\n<br/>"
						+ "<b>Wichtig:</b> F\u00fcr eine korrekte Funktionsweise dieser Schnittstelle ist die Hinterlegung der H\u00e4ndlernummer "
						+ "beim entsprechenden Herstellercode im Programm zwingend notwendig!" + "</html>");
				// TOP alignment keeps the text at the top of its cell when the row is taller than
				// the label.
				waLabel.setVerticalAlignment(SwingConstants.TOP);
				panel7.add(waLabel, "cell 0 0");
			}
			panel3.add(panel7, new TableLayoutConstraints(0, 2, 0, 2, TableLayout.FULL, TableLayout.FULL));

			// ======== panel8 ========
			{
				panel8.setBorder(new CompoundBorder(new TitledBorder("HGSI"), new EmptyBorder(5, 5, 5, 5)));
				// This section has the same two-row arrangement as the DIH section, with the
				// description above and the activity-state grid below.
				panel8.setLayout(new MigLayout("", "[400,grow,fill]", "[][fill]"));

				// ---- hgsiLabel ----
				hgsiLabel.setText("<html><body>"
						+ "Die HGSI-Schnittstelle \u00fcbertr\u00e4gt die Daten f\u00fcr die Kundenzufriedenheitsanalyse an den beauftragten Dienstleister.<br>\n"
						+ "<br>\n"
						+ "Die Ausl\u00f6sung einer Daten\u00fcbermittlung findet entweder manuell durch den Anwender \u00fcber das Programm statt, oder automatisiert durch die Nachtroutine "
						+ "sofern sie dort aktiviert wurde." + "</body></html>");
				panel8.add(hgsiLabel, "cell 0 0");

				// ======== panel2 ========
				{
					// insets 0 keeps this grid aligned with the description label above it.
					panel2.setLayout(new MigLayout("insets 0", "[150px!,label][16px!,fill][400px,grow,left]", "[]"));

					// ---- label5 ----
					label5.setText("Aktivit\u00e4tszustand");
					panel2.add(label5, "cell 0 0");

					// ---- statusIcon2 ----
					statusIcon2.setName("enabled");
					statusIcon2.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
					statusIcon2.setVisible(false);
					panel2.add(statusIcon2, "cell 1 0");

					// ---- hgsiEnabled ----
					hgsiEnabled.setModel(new DefaultComboBoxModel<String>(
							new String[] { "Deaktiviert", "Aktiviert" }));
					panel2.add(hgsiEnabled, "cell 2 0");
				}
				panel8.add(panel2, "cell 0 1");
			}
			panel3.add(panel8, new TableLayoutConstraints(0, 3, 0, 3, TableLayout.FULL, TableLayout.FULL));
		}
		// Installing panel3 as the view is what makes the form scroll. Scroll bars appear only
		// when the viewport is smaller than panel3's preferred size.
		setViewportView(panel3);
	}

	/**
	 * Every protected field below has a getter above, and no private field has one. The private
	 * fields are only labels and container panels.
	 */
	private JPanel panel3;
	private JPanel panel5;
	private JLabel label10;
	private JPanel panel6;
	protected JTextField dealerNumber;
	private JLabel label38;
	private JLabel label16;
	protected JTextField herstellercode;
	private JLabel label17;
	private JPanel panel9;
	protected JLabel hgsiLabel2;
	private JPanel panel4;
	private JLabel label6;
	protected JLabel statusIcon3;
	protected JComboBox<String> dihEnabled;
	private JLabel label1;
	protected JTextField dihSenderCode;
	private JLabel label7;
	private JLabel label2;
	protected JTextField dihAuthorizationKey;
	private JLabel label8;
	private JLabel label9;
	protected JTextField dihMobisSuffix;
	private JLabel label11;
	private JLabel label12;
	private JPanel panel10;
	protected JCheckBox dihPartsOrderInterface;
	private JLabel label13;
	protected JCheckBox dihWholesaleInterface;
	private JLabel label14;
	protected JCheckBox dihIRISInterface;
	private JLabel label15;
	private JLabel label3;
	private JPanel panel11;
	protected JButton dihProperties;
	protected JButton dihIRISInitialExport;
	private JPanel panel7;
	private JPanel panel1;
	private JLabel label4;
	protected JLabel statusIcon1;
	protected JComboBox<String> workshopAutomationEnabled;
	protected JLabel waLabel;
	private JPanel panel8;
	protected JLabel hgsiLabel;
	private JPanel panel2;
	private JLabel label5;
	protected JLabel statusIcon2;
	protected JComboBox<String> hgsiEnabled;
}
