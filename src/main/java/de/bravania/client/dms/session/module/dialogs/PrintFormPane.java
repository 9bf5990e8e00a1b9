/*
 * Shows the forms of a PrintFormRequest in a modal table dialog and reports whether the user
 * confirmed. The constructor builds the table model and wires the two buttons. showDialog then
 * creates the dialog, blocks until a button disposes it, and reads the approved flag the approve
 * button set. The button listeners use the dialog field, so they work only after showDialog has
 * created it.
 */
package de.bravania.client.dms.session.module.dialogs;

import de.kfz3000.generic.GenericException;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.module.dialogs.ui.PrintFormPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.dialog.StandardDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintFormPane extends PrintFormPanel 
{
	private static final long serialVersionUID = -1504935037962299331L;

	private static final Logger LOG = LoggerFactory.getLogger(PrintFormPane.class);
	
	private DMSSession dmsSession;
	private PrintFormRequest request;
	
	// This is our table model
	private MyTableModel model;
	
	private StandardDialog dialog;
	
	/**
	 * Only the approve button sets this to true; the cancel button leaves it false.
	 */
	private boolean approved = false;
	
	public PrintFormPane(DMSSession dmsSession, PrintFormRequest request) throws GenericException
	{
		Objects.requireNonNull(dmsSession, "Die DMSSession muss angegeben sein");
		Objects.requireNonNull(request, "Der Request war null");
		
		this.dmsSession = dmsSession;
		this.request = request;
		
		this.init();
	}
	
	public PrintFormResponse showDialog()
	{
		PrintFormResponse response = new PrintFormResponse();
		
		this.dialog = new StandardDialog((Frame)null);
		this.dialog.setMainComponent(this);
		this.dialog.setLeftHeaderIcon(IconUtils.loadIcon("/icons/64x64/actions/print.png"));
		this.dialog.setTitle(this.request.getTitle());
		this.dialog.setHeaderTitle("Wählen Sie aus den unten stehenden Formularen");
		// The dialog is application-modal, so setVisible(true) does not return until a listener
		// disposes it. That is why approved can be read right afterwards.
		this.dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		this.dialog.setAlwaysOnTop(true);
		this.dialog.setSize(800, 600);
		this.dialog.setLocationRelativeTo(null);
		this.dialog.setVisible(true);
		
		// The response carries only the approve decision.
		response.setApproved(this.approved);
		
		return response;
	}
	
	private void init()
	{
		// The model receives the request's own form list and the single- or multiple-selection
		// flag.
		this.model = new MyTableModel(this.request.getForms(), this.request.isMultipleSelection());
		
		this.cancelButton.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						PrintFormPane.this.dialog.dispose();
					}
				});
		
		this.approveButton.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						PrintFormPane.this.approved = true;
						PrintFormPane.this.dialog.dispose();
					}
				});
		
		this.table.setModel(this.model);
		// Columns 0 and 1 are capped at 32 pixels and cannot be resized, so they stay narrow.
		this.table.getColumnModel().getColumn(0).setMaxWidth(32);
		this.table.getColumnModel().getColumn(0).setResizable(false);
		this.table.getColumnModel().getColumn(1).setMaxWidth(32);
		this.table.getColumnModel().getColumn(1).setResizable(false);
	}
}
