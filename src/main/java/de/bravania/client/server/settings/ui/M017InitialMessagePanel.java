/*
 * Builds the confirmation panel for an initial export. The start button stays disabled until the
 * confirmation checkbox is ticked, and after that it follows the checkbox. The constructor builds
 * everything through initComponents. No button gets an action listener here, so callers take the
 * buttons, checkbox and finish-action combo from the getters and attach their own handling.
 */
package de.bravania.client.server.settings.ui;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

/**
 * Confirmation panel of the initial export: warning text, confirmation checkbox, choice of the finishing action, and cancel/start buttons.
 */
public class M017InitialMessagePanel extends JPanel {
	public M017InitialMessagePanel() {
		initComponents();
	}

	public JCheckBox getApproveCheckBox() {
		return approveCheckBox;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}

	public JButton getExecuteButton() {
		return executeButton;
	}

	/**
	 * A ChangeListener also fires on armed, pressed and rollover changes, not only on selection.
	 * The button state is therefore recomputed from isSelected instead of being toggled, and
	 * repeated calls give the same result.
	 */
	private void approveCheckBoxStateChanged(ChangeEvent e) {
		executeButton.setEnabled(approveCheckBox.isSelected());
	}

	/**
	 * Index 0 means automatic sending and index 1 means leaving the data in the TMP folder for
	 * manual sending. Callers that read the selected index depend on this order.
	 */
	public JComboBox<String> getFinishAction() {
		return finishAction;
	}

	private void initComponents() {
		label1 = new JLabel();
		label3 = new JLabel();
		approveCheckBox = new JCheckBox();
		label2 = new JLabel();
		finishAction = new JComboBox<String>();
		panel1 = new JPanel();
		cancelButton = new JButton();
		executeButton = new JButton();

		// ======== this ========
		setLayout(new TableLayout(new double[][] {
				// columns
				{ TableLayout.PREFERRED, TableLayout.FILL },
				// rows
				{ TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED } }));
		((TableLayout) getLayout()).setHGap(10);
		((TableLayout) getLayout()).setVGap(10);

		// ---- label1 ----
		label1.setText("<html><body>"
				+ "<p><b>Wichtig:</b> Ein initialer Export von Daten muss zuvor mit Jaguar/LandRover abgesprochen sein und darf "
				+ "nicht ohne vorherige Ank\u00fcndigung durchgef\u00fchrt werden!</p>\n"
				+ "<p>Wenn Sie an dieser Stelle einen initialen Export starten, kann dieser Vorgang nicht "
				+ "mehr unterbrochen werden und wird nach Best\u00e4tigung dieser Meldung unmittlebar durchgef\u00fchrt!</p>");
		add(label1, new TableLayoutConstraints(0, 0, 1, 0, TableLayout.FULL, TableLayout.FULL));

		// ---- label3 ----
		label3.setText("Best\u00e4tigung:");
		add(label3, new TableLayoutConstraints(0, 1, 0, 1, TableLayout.FULL, TableLayout.FULL));

		// ---- approveCheckBox ----
		approveCheckBox.setText("Ich best\u00e4tige obige Meldung und m\u00f6chte den Export durchf\u00fchren");
		// The change listener enables the start button as soon as the box is ticked and disables
		// it again when unticked.
		approveCheckBox.addChangeListener(e -> approveCheckBoxStateChanged(e));
		add(approveCheckBox, new TableLayoutConstraints(1, 1, 1, 1, TableLayout.LEFT, TableLayout.FULL));

		// ---- label2 ----
		label2.setText("Abschlussvorgang:");
		add(label2, new TableLayoutConstraints(0, 2, 0, 2, TableLayout.FULL, TableLayout.FULL));

		// ---- finishAction ----
		finishAction.setModel(new DefaultComboBoxModel<String>(new String[] {
				"Automatischer Versand an RIM",
				"Daten f\u00fcr einen manuellen Versand im TMP-Ordner abstellen" }));
		add(finishAction, new TableLayoutConstraints(1, 2, 1, 2, TableLayout.LEFT, TableLayout.FULL));

		// ======== panel1 ========
		{
			panel1.setLayout(new TableLayout(new double[][] {
					// columns
					{ TableLayout.PREFERRED, TableLayout.PREFERRED },
					// rows
					{ TableLayout.PREFERRED } }));
			((TableLayout) panel1.getLayout()).setHGap(10);
			((TableLayout) panel1.getLayout()).setVGap(10);

			// ---- cancelButton ----
			cancelButton.setText("Abbruch");
			cancelButton.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/actions/dialog-cancel.png")));
			panel1.add(cancelButton, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.FULL, TableLayout.FULL));

			// ---- executeButton ----
			executeButton.setText("Export starten");
			executeButton.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/actions/run.png")));
			// The button starts disabled to match the unticked checkbox. Only the change listener
			// enables it later.
			executeButton.setEnabled(false);
			panel1.add(executeButton, new TableLayoutConstraints(1, 0, 1, 0, TableLayout.FULL, TableLayout.FULL));
		}
		// RIGHT alignment pushes both buttons to the right edge of the fill column instead of
		// stretching them across it.
		add(panel1, new TableLayoutConstraints(1, 3, 1, 3, TableLayout.RIGHT, TableLayout.FULL));
	}

	private JLabel label1;
	private JLabel label3;
	protected JCheckBox approveCheckBox;
	private JLabel label2;
	protected JComboBox<String> finishAction;
	private JPanel panel1;
	protected JButton cancelButton;
	protected JButton executeButton;
}
